// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): a full-screen video ad, shown as a page.
package com.kwad.sdk.api;

import android.app.Activity;

public class KsFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onSkippedVideo();

        void onVideoPlayEnd();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayStart();
    }

    private final long posId;
    private FullScreenVideoAdInteractionListener listener;

    KsFullScreenVideoAd(long posId) {
        this.posId = posId;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Closing the page before the video ends skips it. */
    public void showFullScreenVideoAd(Activity activity, KsVideoPlayConfig config) {
        // The config argument is ignored in this stub, while the real SDK reads its display
        // options from it.
        StandIn.showPage(activity, "Kuaishou full-screen video, pos id " + posId, new StandIn.Play() {
            @Override
            void onStart() {
                if (listener != null) {
                    listener.onVideoPlayStart();
                }
            }

            @Override
            void onClick() {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            void onEnd() {
                if (listener != null) {
                    listener.onVideoPlayEnd();
                }
            }

            @Override
            void onClose(boolean ended) {
                if (listener == null) {
                    return;
                }
                if (!ended) {
                    listener.onSkippedVideo();
                }
                listener.onPageDismiss();
            }
        });
    }
}
