/*
 * Wraps a loaded Kuaishou rewarded video ad. The constructor reads the mute setting and attaches a
 * listener that maps SDK playback events to the base reward-ad callbacks. onShow plays the ad in
 * the given activity with sound on or off accordingly. Playback start becomes a display, page
 * dismiss a close, play error a display failure, and reward verification a reward. Video end is
 * only logged.
 */
package net.vallara.ads.adadapter.KuaishouRewardedVideoAdapter;

import android.app.Activity;

import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsVideoPlayConfig;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbKuaishouRewardedVideoAd extends AcbRewardAd {

    private static final String TAG = "AcbKuaishouRewardedVideoAd";
    KsRewardVideoAd mRewardVideoAd;
    boolean videoStartMuted;

    public AcbKuaishouRewardedVideoAd(AcbVendorConfig config, KsRewardVideoAd videoAd) {
        super(config);
        // The flag defaults to true when absent, so the video plays muted unless the special
        // config sets it to false.
        videoStartMuted = AcbMapUtils.optBoolean(config.getSpecialConfig(), true, "videoStartMuted");
        mRewardVideoAd = videoAd;
        // Field initializers run after super(config) and before this body, so
        // rewardAdInteractionListener is already set when it is attached here.
        mRewardVideoAd.setRewardAdInteractionListener(rewardAdInteractionListener);
    }

    @Override
    public void onShow(Activity activityContext) {
        // Nothing is shown when the SDK ad reference is null.
        if (mRewardVideoAd!= null) {
            KsVideoPlayConfig config;
            if (videoStartMuted){
                config = new KsVideoPlayConfig.Builder().
                        videoSoundEnable(false)
                        .build();
            }else {
                config = new KsVideoPlayConfig.Builder().
                        videoSoundEnable(true)
                        .build();
            }
            mRewardVideoAd.showRewardVideoAd(activityContext, config);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
    }

    private KsRewardVideoAd.RewardAdInteractionListener rewardAdInteractionListener = new KsRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdClicked() {
            AcbLog.d(TAG, "onAdClicked");
            AcbKuaishouRewardedVideoAd.super.onAdClicked();
        }

        @Override
        public void onPageDismiss() {
            AcbLog.d(TAG, "onAdClosed");
            AcbKuaishouRewardedVideoAd.super.onAdClosed();
        }

        @Override
        public void onVideoPlayError(int i, int i1) {
            AcbLog.d(TAG, "onVideoPlayError");
            // Only the SDK's first error code is carried into the AcbError; the second int is not
            // passed on.
            AcbKuaishouRewardedVideoAd.super.onAdDisplayFailed(new AcbError(i, TAG + "onVideoPlayError"));
        }

        @Override
        public void onVideoPlayEnd() {
            AcbLog.d(TAG, "onVideoPlayEnd");
        }

        @Override
        public void onVideoPlayStart() {
            AcbLog.d(TAG, "onAdDisplay");
            AcbKuaishouRewardedVideoAd.super.onAdDisplay();
        }

        @Override
        public void onRewardVerify() {
            AcbLog.d(TAG, "onRewarded");
            AcbKuaishouRewardedVideoAd.super.onRewarded();
        }

    };
}
