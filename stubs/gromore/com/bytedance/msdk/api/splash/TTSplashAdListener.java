// Stand-in for the GroMore mediation SDK's splash listener (com.bytedance.msdk.api.splash).
package com.bytedance.msdk.api.splash;

public interface TTSplashAdListener {
    void onAdClicked();

    void onAdShow();

    void onAdSkip();

    void onAdDismiss();
}
