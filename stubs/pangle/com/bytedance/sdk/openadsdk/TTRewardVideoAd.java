// Stand-in for the Pangle ad SDK's rewarded video ad (com.bytedance.sdk.openadsdk): shows a plain full screen view, rewards on close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }

    private static final int REWARD_AMOUNT = 1;

    private final String title;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String title) {
        this.title = title;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The stand-in shows no download bar: its ads download nothing. */
    public void setShowDownLoadBar(boolean show) {
    }

    /** The stand-in's ads are no app downloads, so the listener only hears that the download is idle. */
    public void setDownloadListener(TTAppDownloadListener downloadListener) {
        downloadListener.onIdle();
    }

    /** The "video" is the view itself: it plays to its end, and earns the reward, when the user closes it. */
    public void showRewardVideoAd(Activity activity) {
        View view = TTAdNative.adView(activity, title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdVideoBarClick();
                }
            }
        });
        TTAdNative.whenShown(view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }
        });
        TTAdNative.showFullScreen(activity, view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoComplete();
                    listener.onRewardVerify(true, REWARD_AMOUNT, "reward", 0, "");
                    listener.onAdClose();
                }
            }
        });
    }
}
