/*
 * Wraps one SharedPreferences file with typed getters and setters, where reads go straight to the
 * preferences and every write goes through one editor kept for the helper's lifetime, followed at
 * once by apply(). getDefault lazily builds a single shared helper whose file name is derived from
 * the current process name. create builds a new, unshared helper over a caller-named file on every
 * call.
 */
package net.vallara.ads.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.Utils;

public class AcbPreferenceHelper {
    private final SharedPreferences preferences;
    /**
     * One editor is reused for every write, and each put, remove or clear calls apply() right
     * away, so no edits are left pending between calls.
     */
    private final SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * volatile is required by the double-checked locking in getDefault, so another thread never
     * sees a partly built helper.
     */
    private static volatile AcbPreferenceHelper pref = null;

    private AcbPreferenceHelper(Context context) {
        String processName = Utils.getProcessName();
        // The file name is the fixed prefix plus whatever Utils.getProcessName returns, so helpers
        // in processes with different names use different files.
        preferences = context.getSharedPreferences("goldeneye_pre_" + processName, Context.MODE_PRIVATE);
        sharedPreferencesEditor = preferences.edit();
    }

    private AcbPreferenceHelper(String type) {
        Context context = AcbApplicationHelper.getContext();
        // Here type is used directly as the file name, and the context always comes from
        // AcbApplicationHelper rather than from the caller.
        preferences = context.getSharedPreferences(type, Context.MODE_PRIVATE);
        sharedPreferencesEditor = preferences.edit();
    }

    /**
     * Nothing is cached, so two calls with the same type give two helpers over the same file, each
     * with its own editor.
     */
    public static AcbPreferenceHelper create(String type) {
        return new AcbPreferenceHelper(type);
    }

    public static AcbPreferenceHelper getDefault() {
        // The unlocked first check skips the lock once the helper exists, and the second check
        // under the lock stops two racing threads from each building one.
        if (pref == null) {
            synchronized (AcbPreferenceHelper.class) {
                if (pref == null) {
                    pref = new AcbPreferenceHelper(AcbApplicationHelper.getContext());
                }
            }
        }
        return pref;
    }

    public void clear() {
        sharedPreferencesEditor.clear().apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        sharedPreferencesEditor.remove(key).apply();
    }

    public int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public float getFloat(String key, float def) {
        return preferences.getFloat(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void putString(String key, String value) {
        sharedPreferencesEditor.putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        sharedPreferencesEditor.putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        sharedPreferencesEditor.putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferencesEditor.putBoolean(key, value).apply();
    }

    public void putFloat(String key, float value) {
        sharedPreferencesEditor.putFloat(key, value).apply();
    }
}
