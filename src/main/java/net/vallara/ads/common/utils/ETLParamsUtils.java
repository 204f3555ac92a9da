/*
 * Every public method fills a new HashMap of fields and passes it, with a kind, to send. send
 * turns the kind into the event name "etl_" + kind and hands it to the event manager singleton
 * with 0 and the tag "etl". Impression, impression callback, click and reward events share the
 * seven fields built by adMeta, and click and reward add show_time. The request event stores the
 * vendor list as one value, the ad chance event reads an AdChance's name and placement type, and
 * the device event reads Build and the app version name.
 */
package net.vallara.ads.common.utils;

import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.LogEvent.AdChance;
import net.vallara.ads.event.BasilEventRequestManager;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

/**
 * Builds the ETL records of requests, impressions, clicks, rewards, ad chances and the device, and
 * sends each as a custom event ("etl_" + kind) to the event service.
 */
public class ETLParamsUtils {

    public static void logRequest(AcbAdPlacementConfig placementConfig, String waterfallId,
                                  List<ETLModel.Vendor> vendors, int strategyId) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("placement", placementConfig.getPlacementName());
        meta.put("waterfall_id", waterfallId);
        meta.put("strategy_id", strategyId);
        meta.put("vendors", vendors);
        send("request", meta);
    }

    /**
     * Takes screenName before adChance, while logAdClick and logAdReward take adChance first. All
     * three are Strings, so a swapped argument still compiles and its value lands under the wrong
     * key.
     */
    public static void logAdImpression(String waterfallId, String screenName, String adChance,
                                       AcbVendorConfig vendorConfig, int strategyId) {
        send("impression", adMeta(waterfallId, adChance, screenName, vendorConfig, strategyId));
    }

    public static void logAdImpressionCallback(String waterfallId, String screenName, String adChance,
                                               AcbVendorConfig vendorConfig, int strategyId) {
        send("impression_callback", adMeta(waterfallId, adChance, screenName, vendorConfig, strategyId));
    }

    public static void logAdClick(String waterfallId, String adChance, String screenName, long showTime,
                                  AcbVendorConfig vendorConfig, int strategyId) {
        // adMeta returns a fresh mutable map, so adding show_time here touches only this event.
        Map<String, Object> meta = adMeta(waterfallId, adChance, screenName, vendorConfig, strategyId);
        meta.put("show_time", showTime);
        send("click", meta);
    }

    public static void logAdReward(String waterfallId, String adChance, String screenName, long showTime,
                                   AcbVendorConfig vendorConfig, int strategyId) {
        Map<String, Object> meta = adMeta(waterfallId, adChance, screenName, vendorConfig, strategyId);
        meta.put("show_time", showTime);
        send("reward", meta);
    }

    public static void logAdChance(AdChance adChance, long duration) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("ad_chance", adChance.name);
        meta.put("placement_type", adChance.placementType);
        meta.put("duration", duration);
        send("ad_chance", meta);
    }

    public static void logDeviceInfo() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("model", Build.MODEL);
        meta.put("os_version", Build.VERSION.RELEASE);
        meta.put("app_version", AcbVersionControlUtils.getAppVersionName());
        send("device", meta);
    }

    /**
     * vendorConfig must be non-null, since its placement name, name and eCPM are read without a
     * check. Null strings are stored as null values, which HashMap allows.
     */
    private static Map<String, Object> adMeta(String waterfallId, String adChance, String screenName,
                                              AcbVendorConfig vendorConfig, int strategyId) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("waterfall_id", waterfallId);
        meta.put("ad_chance", adChance);
        meta.put("screen", screenName);
        meta.put("placement", vendorConfig.getPlacementName());
        meta.put("vendor", vendorConfig.name());
        meta.put("ecpm", vendorConfig.getEcpm());
        meta.put("strategy_id", strategyId);
        return meta;
    }

    /**
     * The single exit for every event, so the etl_ prefix and the etl tag are set in one place.
     */
    private static void send(String kind, Map<String, Object> meta) {
        BasilEventRequestManager.getInstance().logCustomEvent("etl_" + kind, 0, "etl", meta);
    }
}
