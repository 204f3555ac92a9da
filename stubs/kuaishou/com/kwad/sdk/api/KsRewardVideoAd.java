// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): a rewarded video ad, shown as a page.
package com.kwad.sdk.api;

import android.app.Activity;

public class KsRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onRewardVerify();
    }

    private final long posId;
    private RewardAdInteractionListener listener;

    KsRewardVideoAd(long posId) {
        this.posId = posId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The reward comes when the video has played to its end; closing earlier earns none. */
    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        // The config is never read, so its settings, such as videoSoundEnable, change nothing in
        // this stub, while the real SDK plays the rewarded video by them.
        StandIn.showPage(activity, "Kuaishou rewarded video, pos id " + posId, new StandIn.Play() {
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
                    listener.onRewardVerify();
                }
            }

            @Override
            void onClose(boolean ended) {
                if (listener != null) {
                    listener.onPageDismiss();
                }
            }
        });
    }
}
