// Stand-in for the Baidu ad SDK (com.baidu.mobads): hears a SplashAd's events.
package com.baidu.mobads;

public interface SplashAdListener {
    void onAdPresent();

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdClick();

    void onADLoaded();
}
