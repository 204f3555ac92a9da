// Stand-in for the GroMore mediation SDK's banner listener (com.bytedance.msdk.api.banner).
package com.bytedance.msdk.api.banner;

public interface TTAdBannerListener {
    void onAdOpened();

    void onAdLeftApplication();

    void onAdClosed();

    void onAdClicked();

    void onAdShow();
}
