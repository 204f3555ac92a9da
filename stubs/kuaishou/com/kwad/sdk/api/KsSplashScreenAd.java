// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): a splash ad; it shows once.
package com.kwad.sdk.api;

import android.app.Activity;
import android.view.View;

public class KsSplashScreenAd {
    public interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowError(int code, String extra);

        void onAdShowEnd();

        void onAdShowStart();

        void onSkippedAd();
    }

    private final long posId;
    private boolean viewTaken;

    KsSplashScreenAd(long posId) {
        this.posId = posId;
    }

    public boolean isAdEnable() {
        return !viewTaken;
    }

    public View getView(Activity activity, final SplashScreenAdInteractionListener listener) {
        viewTaken = true;
        return StandIn.playView(activity, "Kuaishou splash, pos id " + posId, "Skip", new StandIn.Play() {
            @Override
            void onStart() {
                listener.onAdShowStart();
            }

            @Override
            void onClick() {
                listener.onAdClicked();
            }

            @Override
            void onEnd() {
                listener.onAdShowEnd();
            }

            @Override
            void onClose(boolean ended) {
                if (!ended) {
                    listener.onSkippedAd();
                }
            }
        });
    }
}
