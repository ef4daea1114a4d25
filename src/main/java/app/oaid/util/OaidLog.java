/*
 * Wraps Log.d in one static call; the tests read these lines back through ShadowLog.
 */
package app.oaid.util;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log at debug level.
 */
public class OaidLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
