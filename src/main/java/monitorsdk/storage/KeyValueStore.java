/*
 * Writes one string with apply(), which updates memory at once and saves to disk in the
 * background.
 */
package monitorsdk.storage;

import android.content.Context;

/**
 * Keeps values in the app's SharedPreferences named "monitorsdk".
 */
public class KeyValueStore {

    public static void put(Context context, String key, String value) {
        context.getSharedPreferences("monitorsdk", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
