/*
 * Loads a splash ad through the ad SDK and turns the SDK's callbacks into the base class's match,
 * display, click, dismiss and failure notifications. onLoad reads the placement id, initializes
 * the shared SDK helper if needed, creates a SplashAd and attaches a listener, then requests a
 * bid. A successful bid triggers preload, and the loaded callback reports a match and shows the ad
 * in the container given to onLoad. An empty id, a failed bid, a failed load or no ad each end in
 * notifyFailed. Dismissal can come from the dismiss or the timer-finish callback, and a flag on
 * the listener reports only the first of them.
 */
package net.vallara.ads.adadapter.AdcaffepandaSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.splash.SplashAd;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaSplashAd extends AcbSplashAd {

    private static String TAG = AdcaffepandaSplashAd.class.getSimpleName();

    /**
     * Replaced on every onLoad; the bid callback reads this field to start preloading the same
     * instance.
     */
    private SplashAd splashAd;

    public AdcaffepandaSplashAd(AcbVendorConfig config) {
        super(config);
    }

    @Override
    public void onLoad(final Activity activity, final ViewGroup viewContainer) {

        // Only the first configured placement id is used. A null or empty id fails with
        // ID_SETTING_INCORRECT before any SDK object is created.
        final String placementId = getVendorConfig().getPlamentId()[0];
        if (TextUtils.isEmpty(placementId)) {
            notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // The SDK is initialized synchronously, with null arguments, before the SplashAd below is
        // built.
        if (!AdcaffepandaAdCommon.isAlreadyInit()) {
            AdcaffepandaAdCommon.initializeSDKSync(null, null);
        }

        splashAd = new SplashAd(activity);
        // The listener is attached before requestBid, so the callbacks that follow preload arrive
        // here.
        splashAd.setSplashAdListener(new SplashAd.SplashAdListener() {

            // Shared by onDismiss and onTimerFinish. Whichever fires first reports the dismissal,
            // and the other is then ignored. A new listener is made on each load, so the flag
            // starts false each time.
            private boolean isDismiss = false;

            @Override
            public void onLoaded(SplashAd splashAd) {
                AcbLog.i(TAG, "onLoaded");
                // The match is reported before showAd, so the base class knows of the ad before
                // display callbacks arrive.
                notifyAdMatched();
                splashAd.showAd(viewContainer);
            }

            @Override
            public void onFail(Exception exception) {
                AcbLog.i(TAG, "onFail");
                String message;
                // A null exception gets fixed text; otherwise the cause and the message are joined
                // into one string.
                if (exception == null) {
                    message = "Adcaffepanda Error null";
                } else {
                    message = "Adcaffepanda Error code " + exception.getCause() + " Error msg " + exception.getMessage();
                }
                notifyFailed(AcbAdError.create3rdSDKError("AdcaffepandaSplash", message));
            }

            @Override
            public void onClick(SplashAd splashAd) {
                AcbLog.i(TAG, "onClick");
                notifyAdClicked(AdcaffepandaSplashAd.this);
            }

            @Override
            public void onShow(SplashAd splashAd) {
                AcbLog.i(TAG, "onShow");
                notifyAdDisplayed(AdcaffepandaSplashAd.this);
            }

            @Override
            public void onDismiss(SplashAd splashAd) {
                AcbLog.i(TAG, "onDismiss button click");
                if (!isDismiss) {
                    notifyAdDissmissed(AdcaffepandaSplashAd.this);
                    isDismiss = true;
                }
            }

            @Override
            public void onNoAdAvailable(SplashAd splashAd) {
                AcbLog.i(TAG, "onNoAdAvailable");

                notifyFailed(AcbAdError.create3rdSDKError("AdcaffepandaSplash", "no onNoAdAvailable"));
            }

            @Override
            public void onTimerFinish(SplashAd splashAd) {
                AcbLog.i(TAG, "onTimerFinish");
                if (!isDismiss) {
                    notifyAdDissmissed(AdcaffepandaSplashAd.this);
                    isDismiss = true;
                }
            }
        });

        // The bid is the first network step. Only a successful bid leads to preload, which then
        // ends in onLoaded, onFail or onNoAdAvailable.
        splashAd.requestBid(placementId, new BidRequestListener() {
            @Override
            public void onResponse(AdCaffeAd adCaffeAd) {
                AcbLog.d(TAG, "Get bid success");
                splashAd.preload();
            }

            @Override
            public void onFail(Exception exception) {
                AcbLog.d(TAG, "Get bid fail");
                exception.printStackTrace();

                notifyFailed(AcbAdError.create3rdSDKError("AdcaffepandaSplash", "Get bid fail"));
            }
        });
    }
}
