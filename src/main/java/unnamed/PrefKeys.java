/*
 * Stores long settings in the private "settings" preferences file, using each Key constant's name
 * as the preference key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept across launches in its preferences.
 */
public class PrefKeys {

    public enum Key {
        LAST_DOWNLOAD_SUBS
    }

    private final SharedPreferences preferences;

    public PrefKeys(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public long getLong(Key key) {
        // A key never written reads as 0.
        return preferences.getLong(key.name(), 0);
    }

    public void putLong(Key key, long value) {
        // apply saves in the background but updates the in-memory value at once, so a following
        // getLong sees it.
        preferences.edit().putLong(key.name(), value).apply();
    }
}
