/*
 * Wraps a loaded mediation-SDK rewarded ad as an AcbRewardAd. onShow passes the SDK ad a listener
 * that forwards show, click, close and reward events to the base-class hooks, and doRelease
 * destroys the SDK ad on the main thread. The listener reads the network placement and eCPM from
 * the SDK ad when it is shown, so these values are recorded only once the ad has been displayed.
 */
package net.vallara.ads.adadapter.ToutiaomdRewardedVideoAdapter;

import android.app.Activity;

import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.reward.TTRewardAd;
import com.bytedance.msdk.api.reward.TTRewardedAdListener;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AcbToutiaomdRewardedVideoAd extends AcbRewardAd {
    private static final String TAG = "AcbToutiaomdRewardedVideoAd";
    TTRewardAd ttRewardVideoAd;
    private TTRewardedAdListener mTTRewardedAdListener = new TTRewardedAdListener() {
        // Shared by onVideoComplete and onRewardVerify, so onRewarded fires once per ad object
        // even if both callbacks arrive. It is never reset, so showing the same object a second
        // time grants no further reward.
        private boolean rewarded = false;

        @Override
        public void onRewardedAdShow() {
            AcbLog.d(TAG, "onRewardedAdShow");

            config.setTtmdPlamentId(ttRewardVideoAd.getAdNetworkRitId());
            try {
                AcbLog.d(TAG, "TtmdPlamentId :" + ttRewardVideoAd.getAdNetworkRitId() + ",PreEcpm" + ttRewardVideoAd.getPreEcpm());
                // The pre-eCPM string is divided by 100, so "250" becomes 2.5. A null or
                // non-numeric value throws inside the try, which leaves the earlier eCPM in place,
                // and the display is still reported below.
                config.setEcpm(Float.parseFloat(ttRewardVideoAd.getPreEcpm()) / 100);

                AcbToutiaomdRewardedVideoAd.this.setEcpm(Float.parseFloat(ttRewardVideoAd.getPreEcpm()) / 100);
            } catch (Throwable e) {

            }
            AcbToutiaomdRewardedVideoAd.this.onAdDisplay();
        }

        @Override
        public void onRewardClick() {
            AcbLog.d(TAG, "onRewardClick");
            AcbToutiaomdRewardedVideoAd.this.onAdClicked();
        }

        @Override
        public void onRewardedAdClosed() {
            AcbLog.d(TAG, "onRewardedAdClosed");
            AcbToutiaomdRewardedVideoAd.this.onAdClosed();
        }


        @Override
        public void onVideoComplete() {
            AcbLog.d(TAG, "onVideoComplete");
            if (!rewarded) {
                rewarded = true;
                AcbToutiaomdRewardedVideoAd.this.onRewarded();
            }
        }

        @Override
        public void onVideoError() {
            AcbLog.d(TAG, "onVideoError");
        }

        @Override
        public void onRewardVerify(RewardItem rewardItem) {
            AcbLog.d(TAG, "onRewardVerify");
            if (!rewarded) {
                rewarded = true;
                AcbToutiaomdRewardedVideoAd.this.onRewarded();
            }
        }

        @Override
        public void onSkippedVideo() {

        }

    };

    public AcbToutiaomdRewardedVideoAd(AcbVendorConfig vendorConfig, TTRewardAd ttRewardAd) {
        super(vendorConfig);
        this.ttRewardVideoAd = ttRewardAd;
    }


    @Override
    public void onShow(Activity activity) {
        if (ttRewardVideoAd != null) {
            ttRewardVideoAd.showRewardAd(activity, mTTRewardedAdListener);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();

        // The destroy call runs on the main handler. The null check and the clearing of the field
        // make a repeated release harmless, and any later onShow does nothing.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ttRewardVideoAd != null) {
                    ttRewardVideoAd.destroy();
                    ttRewardVideoAd = null;
                }
            }
        });
    }
}
