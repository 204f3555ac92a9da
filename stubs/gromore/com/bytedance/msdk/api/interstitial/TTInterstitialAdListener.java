// Stand-in for the GroMore mediation SDK's interstitial listener (com.bytedance.msdk.api.interstitial).
package com.bytedance.msdk.api.interstitial;

public interface TTInterstitialAdListener {
    void onInterstitialShow();

    void onInterstitialAdClick();

    void onInterstitialClosed();

    void onAdOpened();

    void onAdLeftApplication();
}
