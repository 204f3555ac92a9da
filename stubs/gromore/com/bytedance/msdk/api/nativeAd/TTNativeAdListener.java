// Stand-in for the GroMore mediation SDK's native ad listener (com.bytedance.msdk.api.nativeAd).
package com.bytedance.msdk.api.nativeAd;

public interface TTNativeAdListener {
    void onAdClick();

    void onAdShow();
}
