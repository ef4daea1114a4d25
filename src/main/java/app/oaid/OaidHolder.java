/*
 * Holds the shared state of one id fetch in static fields: oaid carries the result, fetching marks
 * a fetch in progress, and release() wakes callers waiting on the class monitor. It also tells two
 * ROM families apart by whether a system property, read by reflection, is non-empty.
 */
package app.oaid;

import app.oaid.util.OaidLog;

import android.text.TextUtils;

/**
 * The state of the app's OAID fetch. A caller waits on OaidHolder.class for the result, which
 * OaidFetcher keeps in oaid before it calls release().
 */
public class OaidHolder {

    public static volatile String oaid;

    /**
     * volatile, so a value set on one thread is seen on the fetch thread. Checking and setting it
     * are separate calls, so a caller does both while holding the class monitor, as the test does.
     */
    private static volatile boolean fetching;

    /**
     * True on a Freeme OS ROM.
     */
    public static boolean isFreemeRom() {
        // TextUtils.isEmpty treats null as empty, so a property that can't be read counts as
        // absent.
        return !TextUtils.isEmpty(getProperty("ro.build.freeme.label"));
    }

    /**
     * True on an SSUI ROM.
     */
    public static boolean isSsuiRom() {
        return !TextUtils.isEmpty(getProperty("ro.ssui.product"));
    }

    public static void onResult(boolean empty) {
        // Only logs. The tests look for "onResult empty:true" under this tag to confirm that an
        // empty result was reported.
        OaidLog.log("OAIDHelper", "onResult empty:" + empty);
    }

    public static boolean isFetching() {
        return fetching;
    }

    public static void setFetching(boolean fetching) {
        OaidHolder.fetching = fetching;
    }

    /**
     * Wakes every thread waiting on OaidHolder.class for the result.
     */
    public static void release() {
        synchronized (OaidHolder.class) {
            // A thread that has not yet reached wait() misses this wake-up. Waiters therefore hold
            // the monitor from before the fetch starts until they wait.
            OaidHolder.class.notifyAll();
        }
    }

    // android.os.SystemProperties is hidden from apps, so it is read by reflection; null where it
    // can't be read.
    private static String getProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
