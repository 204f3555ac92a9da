// Stand-in for the GroMore mediation SDK (com.bytedance.msdk): no network, ads are plain views made here.
package com.bytedance.msdk.api;

import android.content.Context;
import android.text.TextUtils;

public class TTAdsSdk {
    /** Set by initialize; loads are refused until then. */
    private static TTAdConfig config;

    /** Loads the mediation config too; it is there on the main looper's next turn. */
    public static void initialize(Context context, TTAdConfig adConfig) {
        config = adConfig;
        TTMediationAdSdk.loadConfig();
    }

    public static void registerConfigCallback(TTSettingConfigCallback callback) {
        TTMediationAdSdk.registerConfigCallback(callback);
    }

    /** Stand-in plumbing: why a request for the ad unit can't be served, or null when it can. */
    public static AdError refusal(String adUnitId) {
        if (config == null || TextUtils.isEmpty(config.appId)) {
            return new AdError(AdError.ERROR_REFUSED, "SDK not initialized");
        }
        return TextUtils.isEmpty(adUnitId) ? new AdError(AdError.ERROR_REFUSED, "no ad unit id") : null;
    }
}
