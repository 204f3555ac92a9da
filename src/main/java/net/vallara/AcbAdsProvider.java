/*
 * Lets callers in any process record an ad show or click, or ask whether today's limit is reached,
 * through the provider's call() rather than by touching the counters directly. The static helpers
 * send a method name and a kind ("show" or "click") to the provider URI. call() dispatches by that
 * name to event upload, the session callbacks or the daily counters. The counters live in one
 * SharedPreferences file, under a key made from the kind and the current local date, and reach-max
 * compares that count with the limit from AdConfig.
 */
package net.vallara;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.HashMap;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.session.CommonSessionMgr;
import net.vallara.ads.common.session.CommonSessionUtils;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbContentProviderUtils;
import net.vallara.ads.event.BasilEventRequestManager;

/**
 * The SDK's common provider (authority "<package>.acb_ads_common"), so that every process reaches
 * the one that hosts it: it uploads custom events, keeps the session (CommonSessionMgr) and counts
 * the day's ad shows and clicks against the config's "dailyLimit" ("maxShow", "maxClick"; none or
 * 0 means no limit).
 */
public class AcbAdsProvider extends ContentProvider {
    private static final String PREFS = "acb_ads_daily_count";
    private static final String SHOW = "show";
    private static final String CLICK = "click";

    /**
     * Both the daily counters and the session and event calls go through this one URI, which
     * CommonSessionUtils builds.
     */
    public static Uri createRemoteConfigContentUri(Context context) {
        return CommonSessionUtils.createSessionContentUri(context);
    }

    public static void recordAdShow() {
        callSelf("METHOD_RECORD", SHOW);
    }

    public static void recordAdClick() {
        callSelf("METHOD_RECORD", CLICK);
    }

    /**
     * A null result, from a failed call or an unhandled method, reads as not reached, so a failing
     * call never blocks shows.
     */
    public static boolean reachMaxShow() {
        Bundle result = callSelf("METHOD_REACH_MAX", SHOW);
        return result != null && result.getBoolean("EXTRA_REACHED");
    }

    public static boolean reachMaxClick() {
        Bundle result = callSelf("METHOD_REACH_MAX", CLICK);
        return result != null && result.getBoolean("EXTRA_REACHED");
    }

    /**
     * Uses the context held by AcbApplicationHelper and passes the kind as the call's arg, with no
     * extras.
     */
    private static Bundle callSelf(String method, String kind) {
        Context context = AcbApplicationHelper.getContext();
        return AcbContentProviderUtils.call(context, createRemoteConfigContentUri(context), method, kind, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any method name not listed here falls to default and returns null, which the static
        // reachMax helpers treat as false.
        switch (method) {
            case "METHOD_LOG_CUSTOM_EVENT":
                BasilEventRequestManager.getInstance().uploadCustomEventOnMainProcess(arg);
                return null;
            case "METHOD_LOG_CACHED_EVENT":
                BasilEventRequestManager.getInstance().uploadCachedEventOnMainProcess();
                return null;
            case "METHOD_ON_ACTIVITY_START":
                CommonSessionMgr.getInstance().onActivityStart(null);
                return null;
            case "METHOD_ON_ACTIVITY_STOP":
                // This case needs non-null extras; a missing key reads as false, the Bundle
                // default.
                CommonSessionMgr.getInstance().onActivityStop(null, extras.getBoolean("EXTRA_IS_BACK_PRESSED"));
                return null;
            case "METHOD_UPDATE_AD_CLICK_TIME":
                // The map, meta string and click time all come from extras; a missing click time
                // reads as 0.
                CommonSessionMgr.getInstance().onUpdateAdClick(
                        (HashMap<String, String>) extras.getSerializable("EXTRA_AD_EVENT_INFO"),
                        extras.getString("EXTRA_AD_META"), extras.getLong("EXTRA_AD_CLICK_TIME"));
                return null;
            case "METHOD_RECORD":
                // The read of today's count and the write of count + 1 sit under one lock on this
                // provider. Without it, two records arriving together could both read 4 and both
                // write 5, losing one.
                synchronized (this) {
                    todayCounts().edit().putInt(countKey(arg), todayCount(arg) + 1).apply();
                }
                return null;
            case "METHOD_REACH_MAX":
                // A missing limit gives 0, which means no limit; any arg other than "show" is
                // checked against "maxClick". For example, with maxShow 3 and a "show" count of 3,
                // the result is reached; with maxShow 0 it is never reached.
                int max = AdConfig.optInteger(0, "dailyLimit", SHOW.equals(arg) ? "maxShow" : "maxClick");
                Bundle result = new Bundle();
                result.putBoolean("EXTRA_REACHED", max > 0 && todayCount(arg) >= max);
                return result;
            default:
                return null;
        }
    }

    private SharedPreferences todayCounts() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int todayCount(String kind) {
        return todayCounts().getInt(countKey(kind), 0);
    }

    /**
     * Counts are kept per day, so yesterday's never count against today.
     */
    private static String countKey(String kind) {
        // The key is the kind, an underscore and the eight-digit year, month and day from the
        // device's local clock, so a new day starts from a key with no value, which reads as 0.
        return kind + "_" + DateFormat.format("yyyyMMdd", System.currentTimeMillis());
    }

    /**
     * The provider serves only call(); each data operation below returns null or 0.
     */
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
