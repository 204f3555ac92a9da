/*
 * Wraps an already-loaded rewarded video view as a reward ad that the base class can show and
 * release. The constructor installs its own listener, which forwards show, click, reward and
 * dismiss events to the base-class callbacks. onShow plays the video only when the view reports it
 * is loaded. doRelease frees the view once and clears the field.
 */
package net.vallara.ads.adadapter.AdcaffepandaRewardedVideoAdapter;

import android.app.Activity;

import com.ad.adcaffe.adview.rewardedvideo.RewardedVideoView;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdcaffepandaRewardedVideoAd extends AcbRewardAd {

    private static final String TAG = "AcbAdcaffepandaNativeAd";
    private RewardedVideoView rewardedVideoView;

    /**
     * The load-phase callbacks stay empty because the adapter builds this object only after the
     * view has loaded. From then on, only the display lifecycle matters here.
     */
    private RewardedVideoView.RewardedvideoAdListener rewardedVideoAdListener = new RewardedVideoView.RewardedvideoAdListener() {
        @Override
        public void onLoaded(RewardedVideoView pRewardedVideoView) {

        }

        @Override
        public void onShow(RewardedVideoView pRewardedVideoView) {
            AcbLog.d(TAG, "onShow");
            onAdDisplay();
        }

        @Override
        public void onClick(RewardedVideoView pRewardedVideoView) {
            AcbLog.d(TAG, "onClick");
            onAdClicked();
        }

        @Override
        public void onReward(RewardedVideoView pRewardedVideoView) {
            AcbLog.d(TAG, "onReward");
            onRewarded();
        }

        @Override
        public void onDismiss(RewardedVideoView pRewardedVideoView) {
            AcbLog.d(TAG, "onDismiss");
            onAdClosed();
        }

        @Override
        public void onFail(Exception pE) {
        }

        @Override
        public void onNoAdAvailable(RewardedVideoView pRewardedVideoView) {

        }
    };

    public AcbAdcaffepandaRewardedVideoAd(AcbVendorConfig vendorConfig, RewardedVideoView aRewardedVideoView) {
        super(vendorConfig);
        rewardedVideoView = aRewardedVideoView;
        // This replaces the adapter's load listener on the same view. Display events then reach
        // this ad, whereas the adapter's display callbacks do nothing.
        rewardedVideoView.setRewardedvideoAdListener(rewardedVideoAdListener);
    }

    @Override
    public void doRelease() {
        super.doRelease();
        if (rewardedVideoView != null) {
            rewardedVideoView.release();
            // Clearing the field makes a second release a no-op, and later onShow calls return
            // without showing anything.
            rewardedVideoView = null;
        }
    }

    @Override
    public void onShow(Activity context) {
        AcbLog.i(TAG, "show(), rewardedVideoView = " + rewardedVideoView);
        if (rewardedVideoView == null) {
            return;
        }

        AcbLog.i(TAG, "showAd(), rewardedVideoAd.isLoaded() = " + rewardedVideoView.isAdLoaded());
        try {
            if (rewardedVideoView.isAdLoaded()) {
                rewardedVideoView.showAd();
            } else {
                // A view that is not loaded is reported as a display failure with the generic
                // unexpected-exception error. It is not shown.
                onAdDisplayFailed(AcbAdError.createError(AcbAdError.UNEXPECTED_EXCEPTION));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Anything the SDK throws while showing is turned into a display failure instead of
            // propagating to the caller.
            onAdDisplayFailed(AcbAdError.createError(AcbAdError.UNEXPECTED_EXCEPTION));
        }

    }
}
