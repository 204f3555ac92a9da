// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk): no network, ads are plain views made here.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    /** Set by init; loads are refused until then. */
    static TTAdConfig config;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
