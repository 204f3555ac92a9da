/*
 * Test rewarded ad that reuses AcbFakeInterstitialActivity. onShow registers this ad with the
 * activity and starts it, and the activity's callbacks are forwarded to the reward base class.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.content.Intent;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;

public class AcbFakeRewardedVideoAd extends AcbRewardAd implements AcbFakeInterstitialActivity.IFakeInterstitialAd {
    public AcbFakeRewardedVideoAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    public void onShow(Activity activityHint) {
        // A failure to launch is reported as a failed display, and no reward follows.
        try {
            Intent intent = new Intent(AcbApplicationHelper.getContext(), AcbFakeInterstitialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AcbFakeInterstitialActivity.setAd(this);
            AcbApplicationHelper.getContext().startActivity(intent);
        } catch (Throwable throwable) {
            onAdDisplayFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "start activity failed: " + throwable));
        }
    }

    @Override
    public void fakeNotifyAdDisplayed() {
        // Display and reward are reported together, so the reward is granted as soon as the test
        // screen appears, with no watch time or completion needed. Display is reported first, so
        // listeners see the display before the reward.
        onAdDisplay();
        onRewarded();
    }

    @Override
    public void fakeNotifyAdClosed() {
        onAdClosed();
    }

    @Override
    public void fakeNotifyAdClicked() {
        onAdClicked();
    }
}
