/*
 * Turns ad lifecycle facts into analytics by building event maps from vendor configs and ad
 * chances, bucketing time spans into label strings, and sending results to Firebase and the ETL
 * logger. Generic events go through logEvent on the default work handler, while the ad-chance
 * calls post to the main thread. logAdChanceStart and logAdChanceEnd share pairsAdChanceMap, so
 * each start should be matched by one end for the same name, and checkAndLogAdChanceEnd flushes
 * any left open. checkAndUpdateAdsCountInSP keeps per-placement ad counts in default preferences,
 * and recordDeadAds later reports them as dead discards and zeroes them.
 */
package net.vallara.ads.base.LogEvent;

import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.preference.AcbPreferenceHelper;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.common.utils.SlackUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public class AcbAdsAnalyticsUtils {
    /**
     * These are bucket widths and caps in seconds for getTimeString: load times use 2 s buckets up
     * to 30, adapter times 2 s up to 60, and request times 0.5 s up to 10.
     */
    private static final int LOAD_TIME_STEP_VALUE = 2;
    private static final int LOAD_TIME_MAX_VALUE = 30;

    private static final double ADAPTER_TIME_STEP_VALUE = 2;
    private static final double ADAPTER_TIME_MAX_VALUE = 60;

    private static final double REQUEST_TIME_STEP_VALUE = 0.5;
    private static final double REQUEST_TIME_MAX_VALUE = 10;

    /**
     * Holds open ad chances keyed by name, each with its placement type and start time.
     * logAdChanceStart adds entries, logAdChanceEnd removes them, and checkAndLogAdChanceEnd
     * clears the whole map.
     */
    private static Map<String, AdChance> pairsAdChanceMap = new HashMap<>();

    /**
     * The same event and map are sent count times on the work handler, so a count of zero or less
     * sends nothing. Nothing is sent unless AcbAds.logEventListener is non-null when the task
     * runs, and the map is read at that later time.
     */
    public static void logEvent(@AcbAdEventConstant.EventType final String event, final Map<String, String> eventInfo, final int count) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    if(AcbAds.logEventListener != null){
//                        到Firebase的日志
                        AcbFirebaseLogEventManager.logFirebaseEvent(event,eventInfo);
                    }
                }
            }
        });
    }

    /**
     * Reports a single untimed chance: a toast and log in test mode, a Firebase event, and an ETL
     * record with duration -1.
     */
    public static void logAdChance(final String adChance, final String placementType) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (AcbAds.getInstance().isAnyTestMode()) {
                    notifyWithToastAndLog("logAdChance AD Chance => " + adChance);
                }
//                上报firebase日志
                AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_AdChance", AcbAdEventConstant.ACB_AD_EVENT_AD_CHANCE, adChance);
                ETLParamsUtils.logAdChance(new AdChance(adChance, placementType), -1);
            }
        });
    }

    public static void logAdChanceStart(final String adChance, final String placementType) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A repeated start for a name that is still open is ignored and keeps the first
                // start time; the warning shows only when debugging.
                if (pairsAdChanceMap.containsKey(adChance)) {
                    if (AcbLog.isDebugging())
                        postAdChanceWarning("请确保 logAdChanceStart、logAdChanceEnd 成对调用！AD Chance => " + adChance);
                    return;
                }
                pairsAdChanceMap.put(adChance, new AdChance(adChance, placementType));
            }
        });
    }

    public static void logAdChanceEnd(final String adChance) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdChance adChanceBean = pairsAdChanceMap.get(adChance);
                // An end with no matching start is dropped.
                if (adChanceBean == null) {
                    if (AcbLog.isDebugging())
                        postAdChanceWarning("请确保 logAdChanceStart、logAdChanceEnd 成对调用！AD Chance => " + adChance);
                    return;
                }

                // The duration is wall-clock ms since the start; for example, a start at 1000 and
                // an end at 3500 give 2500, which is sent to Firebase as the name followed by
                // "$&2500".
                long duration = System.currentTimeMillis() - adChanceBean.start;
//                上报firebase日志
                AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_AdChance", AcbAdEventConstant.ACB_AD_EVENT_AD_CHANCE, adChance+"$&"+duration);
                ETLParamsUtils.logAdChance(adChanceBean, duration);
                pairsAdChanceMap.remove(adChance);
            }
        });
    }

    /**
     * Logs each still-open chance with a warning and its elapsed time, as if it ended now, then
     * empties the map. This method runs on the caller's thread instead of posting to the main
     * thread.
     */
    public static void checkAndLogAdChanceEnd() {
        if (!pairsAdChanceMap.isEmpty()) {
            for (Map.Entry<String, AdChance> entry : pairsAdChanceMap.entrySet()) {
                if (entry.getValue() != null) {
                    String adChance = entry.getKey();
                    AdChance adChanceBean = entry.getValue();

                    long duration = System.currentTimeMillis() - adChanceBean.start;
                    postAdChanceWarning("请确保 logAdChanceStart、logAdChanceEnd 成对调用！AD Chance => " + adChance);
                    AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_AdChance", AcbAdEventConstant.ACB_AD_EVENT_AD_CHANCE, adChance+"$&"+duration);
                    ETLParamsUtils.logAdChance(adChanceBean, duration);
                }
            }
            pairsAdChanceMap.clear();
        }
    }

    private static void notifyWithToastAndLog(String str) {
        Toast.makeText(AcbApplicationHelper.getContext(), str, Toast.LENGTH_SHORT).show();

        AcbLog.logGEAdChance(str);
    }

    /**
     * Does nothing unless debugging; then it shows a toast, logs the text and sends it to Slack.
     */
    public static void postAdChanceWarning(String content) {
        if (AcbLog.isDebugging()) {
            notifyWithToastAndLog(content);

            SlackUtils.sendAdChanceWarning(content);
        }
    }

    private static Map<String, String> buildAdChanceEventInfo(AdChance adChance) {
        Map<String, String> eventInfo = new HashMap<>();
        eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_PLC_TYPE, adChance.placementType);
        eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_AD_CHANCE, adChance.name);
        return eventInfo;
    }

    private static JsonObject buildAdChanceMeta(long duration) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("chance_duration", duration);
        return jsonObject;
    }

    /**
     * Builds a map with the placement name, vendor enum name and placement type, then adds the ids
     * through takeRecordIds.
     */
    public static HashMap<String, String> buildVendorEventInfo(AcbVendorConfig acbVendorConfig) {
        HashMap<String, String> eventInfo = new HashMap<>();
        eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_PLACEMENT_NAME, acbVendorConfig.getPlacementName());
        eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_VENDOR, acbVendorConfig.getVendor().name());
        eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_PLC_TYPE, acbVendorConfig.getPlacementType());

        String[] ids = acbVendorConfig.getPlamentId();

        takeRecordIds(eventInfo, ids);

        return eventInfo;
    }

    /**
     * 记录广告源id，最多记录前三个广告源id
     *
     * @param eventInfo
     * @param ids
     */
    public static void takeRecordIds(Map<String, String> eventInfo, String[] ids) {
        if (ids != null && ids.length > 0) {
            // In arrays longer than three, every index from 2 on rewrites id2 with ids[2]; for
            // example, {a,b,c,d} gives id0=a, id1=b, id2=c.
            for (int i = 0; i < ids.length; i++) {
                if (i == 0) {
                    eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ID_0, ids[0]);
                } else if (i == 1) {
                    eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ID_1, ids[1]);
                } else {
                    eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ID_2, ids[2]);
                }
            }
        } else {
            eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ID_0, "defaultId");
        }
    }

    /**
     * Milliseconds become seconds before bucketing; for example, 3100 ms becomes 3.1, which gives
     * "2.0-4.0s".
     */
    public static String getLoadTimeString(long diff) {
        return getTimeString(diff / (float) 1000, LOAD_TIME_MAX_VALUE, LOAD_TIME_STEP_VALUE);
    }

    /**
     * For example, 1200 ms gives "1.0-1.5s", and 10000 ms or more gives "10.0s-".
     */
    public static String getRequestTimeString(long time) {
        return getTimeString(time / (float) 1000, REQUEST_TIME_MAX_VALUE, REQUEST_TIME_STEP_VALUE);
    }

    /**
     * For example, 59000 ms gives "58.0-60.0s", and 60000 ms or more gives "60.0s-".
     */
    public static String getAdapterTimeString(long time) {
        return getTimeString(time / (float) 1000, ADAPTER_TIME_MAX_VALUE, ADAPTER_TIME_STEP_VALUE);
    }

    /**
     * Whole seconds are divided by step with integer division, so the label is a bucket index:
     * diff 5000, max 30, step 2 gives "2s", and diff 31000 gives "30+". A step of 0 throws
     * ArithmeticException when seconds <= max.
     */
    public static String getSecond(long diff, int max, int step) {
        int seconds = (int) (diff / 1000);
        if (seconds <= max) {
            return seconds / step + "s";
        }
        return max + "+";
    }

    /**
     * Each bucket includes its lower bound and excludes its upper. If no bucket matches, the result is maxValue
     * followed by "s-", e.g. a time of 45 with max 30 gives "30.0s-". Labels come from doubles, so
     * they read "2.0", not "2".
     */
    private static String getTimeString(double time, double maxValue, double stepValue) {
        String valueString = "";
        double checkTime = 0;
        // Because checkTime starts at 0, negative times match no bucket and also get the maxValue
        // label.
        while (checkTime < maxValue) {
            if (checkTime <= time && time < checkTime + stepValue) {
                valueString = checkTime + "-" + (checkTime + stepValue) + "s";
                break;
            }
            checkTime += stepValue;
        }
        if (valueString.length() == 0) {
            valueString = maxValue + "s-";
        }
        return valueString;
    }

    public static void checkAndUpdateAdsCountInSP(AcbAdPlacementConfig placementConfig, int adCount) {
        String SP_KEY = "AdsCount_" + placementConfig.getPlacementName();
        // A missing key reads as 0. Preferences are written only when the value changes, so a
        // stored 3 with adCount 3 leaves them untouched.
        int count = AcbPreferenceHelper.getDefault().getInt(SP_KEY, 0);
        if (count != adCount) {
            AcbLog.v("AcbAdPlacementController_AdsCount", "Count changed: " + count + " to " + adCount);
            AcbPreferenceHelper.getDefault().putInt(SP_KEY, adCount);
        }
    }

    public static void recordDeadAds(AcbAdPlacementConfig placementConfig) {
        String SP_KEY = "AdsCount_" + placementConfig.getPlacementName();
        // A stored count N for this placement is reported as N separate "ad_discard" events with
        // reason "dead". The count is then reset to 0 so the same ads are not reported again.
        Integer count = AcbPreferenceHelper.getDefault().getInt(SP_KEY, 0);
        if (count != 0) {
            AcbLog.v("AcbAdPlacementController_AdsCount", "Dead Ads: " + count);
            HashMap<String, String> eventInfo = new HashMap<>();
            eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_PLACEMENT_NAME, placementConfig.getPlacementName());
            eventInfo.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_REASON, "dead");
            logEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_DISCARD, eventInfo, count);
            AcbPreferenceHelper.getDefault().putInt(SP_KEY, 0);
        }
    }

    public static void logEventAdDisplayFailed(AcbVendorConfig acbVendorConfig) {
        logEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_FAILED, buildVendorEventInfo(acbVendorConfig), 1);
    }
}
