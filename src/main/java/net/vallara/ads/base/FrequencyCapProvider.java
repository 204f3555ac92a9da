/*
 * Answers a single call method, canLoadAdAndRecordLoadingAd. It reads an AdapterConfig from the
 * extras and replies whether the load may go ahead, counting the load when it may. For each
 * adapter name it keeps a queue of load start times in this provider's memory, and times older
 * than the window drop out as it slides. The other provider operations do nothing.
 */
package net.vallara.ads.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each vendor's loads in one process: a vendor may start at most its frequency cap of loads
 * within its frequency time (in minutes). A cap of 0 or less means no cap.
 */
public class FrequencyCapProvider extends ContentProvider {
    private final Map<String, Deque<Long>> loadTimes = new HashMap<>();

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".acb_frequency_cap");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // An unknown method, or a call without extras, gets a null reply rather than a bundle.
        if (!"canLoadAdAndRecordLoadingAd".equals(method) || extras == null) {
            return null;
        }
        AdapterConfig adapterConfig = (AdapterConfig) extras.getSerializable("adapterconfig");
        Bundle result = new Bundle();
        result.putBoolean("CanLoadAd", canLoadAndRecord(adapterConfig, System.currentTimeMillis()));
        return result;
    }

    /**
     * Synchronized so that the check and the record happen as one step when calls come in on
     * several threads.
     */
    private synchronized boolean canLoadAndRecord(AdapterConfig adapterConfig, long now) {
        Deque<Long> times = loadTimes.get(adapterConfig.name());
        if (times == null) {
            times = new ArrayDeque<>();
            loadTimes.put(adapterConfig.name(), times);
        }
        // Example: a frequency time of 30 minutes at now = 10,000,000 ms gives windowStart
        // 8,200,000, and times at or before that are dropped.
        long windowStart = now - adapterConfig.getFrequencyTime() * 60 * 1000L;
        while (!times.isEmpty() && times.peekFirst() <= windowStart) {
            times.pollFirst();
        }
        int cap = adapterConfig.getFrequencyCap();
        // With a cap of 3 and three times still in the window, the load is refused and nothing is
        // recorded.
        if (cap > 0 && times.size() >= cap) {
            return false;
        }
        times.addLast(now);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
