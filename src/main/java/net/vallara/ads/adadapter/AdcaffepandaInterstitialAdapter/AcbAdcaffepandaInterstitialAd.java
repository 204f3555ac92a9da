/*
 * Wraps a loaded Adcaffe InterstitialView as the framework's interstitial ad. It relays the view's
 * click, show and dismiss callbacks to the base class hooks onAdClicked, onAdDisplayed and
 * onAdClosed. The constructor replaces the view's listener, so from then on this object, not the
 * adapter that loaded the view, receives its events.
 */
package net.vallara.ads.adadapter.AdcaffepandaInterstitialAdapter;

import android.app.Activity;

import com.ad.adcaffe.adview.interstitial.InterstitialView;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdcaffepandaInterstitialAd extends AcbInterstitialAd {
    private static final String TAG = "AcbAdcaffepandaNativeAd";

    private InterstitialView interstitialView;

    /**
     * The load-related callbacks have empty bodies: this wrapper is only built from the adapter's
     * onLoaded, after loading has finished.
     */
    private InterstitialView.InterstitialAdListener interstitialAdListener = new InterstitialView.InterstitialAdListener() {

        @Override
        public void onLoaded(InterstitialView interstitialView) {

        }

        @Override
        public void onNoAdAvailable(InterstitialView interstitialView) {

        }

        @Override
        public void onClick(InterstitialView interstitialView) {
            onAdClicked();
        }

        @Override
        public void onShow(InterstitialView interstitialView) {
            onAdDisplayed();
        }

        @Override
        public void onDismiss(InterstitialView interstitialView) {
            onAdClosed();
        }

        @Override
        public void onFail(Exception e) {

        }

    };

    /**
     * The view must be non-null, because its listener is set here immediately.
     */
    public AcbAdcaffepandaInterstitialAd(AcbVendorConfig vendorConfig, InterstitialView interstitialView) {
        super(vendorConfig);

        this.interstitialView = interstitialView;
        this.interstitialView.setInterstitialAdListener(interstitialAdListener);
    }

    /**
     * A null view returns quietly and reports no display failure, unlike the not-loaded case
     * below.
     */
    @Override
    public void onShow(Activity activity) {
        AcbLog.i(TAG, "show(), interstitialView = " + interstitialView);
        if (interstitialView == null) {
            return;
        }
        AcbLog.i(TAG, "showAd(), interstitialAd.isLoaded() = " + interstitialView.isAdLoaded());
        // If the view reports it is not loaded, nothing is shown and error 9 is reported, as it is
        // when the SDK throws.
        try {
            if (interstitialView.isAdLoaded()) {
                interstitialView.showAd();
            } else {
                onAdDisplayFailed(AcbAdError.createError(AcbAdError.UNEXPECTED_EXCEPTION));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            onAdDisplayFailed(AcbAdError.createError(AcbAdError.UNEXPECTED_EXCEPTION));
        }
    }

}
