/*
 * Shows a test interstitial by launching AcbFakeInterstitialActivity and handing it this ad
 * through a static setter. The activity then calls the three fakeNotify methods, which forward
 * display, close and click to the interstitial base-class callbacks.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.content.Intent;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;

public class AcbFakeInterstitialAd extends AcbInterstitialAd implements AcbFakeInterstitialActivity.IFakeInterstitialAd {
    public AcbFakeInterstitialAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    public void onShow(Activity activityHint) {
        // A failure to launch is reported as a failed display.
        try {
            Intent intent = new Intent(AcbApplicationHelper.getContext(), AcbFakeInterstitialActivity.class);
            // The application context is not an activity, so NEW_TASK is required to start an
            // activity from it; SINGLE_TOP reuses the activity if it is already on top instead of
            // stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The ad is registered before startActivity, so it is already in place before the
            // activity can run.
            AcbFakeInterstitialActivity.setAd(this);
            AcbApplicationHelper.getContext().startActivity(intent);
        } catch (Throwable throwable) {
            onAdDisplayFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "start activity failed: " + throwable));
        }
    }

    @Override
    public void fakeNotifyAdDisplayed() {
        onAdDisplayed();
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
