/*
 * Static helpers over SharedPreferences, opened by store name in MODE_PRIVATE on every call.
 * Writes use apply(), so they return before the data reaches disk and report no failure. Reads
 * return the caller's default value when the key is absent.
 */
package keychain;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferencesStore {

    public static void remove(Context context, String store, String key) {
        PreferencesStore.getPreferences(context, store).edit().remove(key).apply();
    }

    public static void clear(Context context, String store) {
        PreferencesStore.getPreferences(context, store).edit().clear().apply();
    }

    public static String getString(Context context, String store, String key, String defaultValue) {
        return PreferencesStore.getPreferences(context, store).getString(key, defaultValue);
    }

    private static SharedPreferences getPreferences(Context context, String store) {
        // MODE_PRIVATE limits the file to this app; the same store name always opens the same
        // file.
        return context.getSharedPreferences(store, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String store, String key, String value) {
        PreferencesStore.getPreferences(context, store).edit().putString(key, value).apply();
    }
}
