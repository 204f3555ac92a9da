/*
 * Wraps one private SharedPreferences file in a singleton created lazily. init or getInstance has
 * to run with a Context before any other call. Keys and values are whatever callers pass to
 * saveData.
 */
package com.ad.adcaffe.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps the tracking URLs that failed to send, keyed by the time they failed, so that they can
 * be sent again at the next init.
 */
public class AdSharedPreferenceManager {
    private static final String PREFERENCE_NAME = "adcaffe_delay_track";

    private static AdSharedPreferenceManager mInstance;

    private final SharedPreferences mPreferences;

    private AdSharedPreferenceManager(Context context) {
        // Keeps the application context, so the singleton holds no reference to an activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new AdSharedPreferenceManager(context);
        }
    }

    public static AdSharedPreferenceManager getInstance(Context context) {
        // The first call creates the instance; contexts passed on later calls are ignored.
        init(context);
        return mInstance;
    }

    public Map<String, ?> getAllRecord() {
        return mPreferences.getAll();
    }

    public int getSize() {
        // Reads every entry each time, just to count them.
        return mPreferences.getAll().size();
    }

    public void saveData(String key, String url) {
        // apply writes in the background; saving under an existing key replaces its earlier URL.
        mPreferences.edit().putString(key, url).apply();
    }

    public void deleteRecord(String key) {
        mPreferences.edit().remove(key).apply();
    }

    public void clearData() {
        mPreferences.edit().clear().apply();
    }
}
