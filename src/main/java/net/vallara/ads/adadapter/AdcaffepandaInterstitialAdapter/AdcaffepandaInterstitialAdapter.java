/*
 * Gets an Adcaffe interstitial in two phases, bid and then load. bidInternal creates an
 * InterstitialView on the main thread and requests a bid. The bid listener stores the returned
 * view, reports its price through notifyBidSuccessed and cancels any load timeout. onLoad then
 * needs that stored view, checks the placement id and frequency cap, marks the bid as won and
 * preloads the view. On success, onLoaded wraps the view in AcbAdcaffepandaInterstitialAd priced
 * at the bid. cancel releases the view only while isBidWon is still false.
 */
package net.vallara.ads.adadapter.AdcaffepandaInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.interstitial.InterstitialView;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaInterstitialAdapter extends AcbInterstitialAdapter {
    public AdcaffepandaInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * Delegates to the static AdcaffepandaAdCommon, so the init state is shared with the other
     * adapters that use it.
     */
    protected  boolean isAlreadyInit() {
        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    private static final String TAG = "AdcaffepandaInterstitialAdapter";

    /**
     * Read from the view when loading starts and applied to the resulting ad as both its eCPM and
     * its realtime bidding price.
     */
    private double biddingPrice;

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(30 * 60, 100, 5);
    }

    /**
     * Checks only the platform version: returns false below ICE_CREAM_SANDWICH_MR1 (API 15) and
     * true otherwise.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    /**
     * Hands initFinished to the shared helper together with the main-thread handler.
     */
    public static void initializeSDK(Application application, Runnable initFinished) {
        AdcaffepandaAdCommon.initializeSDK(application, initFinished, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Becomes true on the main thread once onLoad's runnable starts. From then on the view belongs
     * to the loaded ad and cancel must not release it.
     */
    private boolean isBidWon = false;
    private InterstitialView interstitialView;

    // Releases the bid view if it was never used for loading.
    private void notifyAdCaffeLoss() {
        // Example: a bid returns a view and cancel runs before onLoad, so isBidWon is false and
        // the view is released. If onLoad's runnable has already run, the view is kept.
        if (interstitialView != null && !isBidWon) {
            interstitialView.release();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Posting to the main handler puts this check behind any onLoad runnable already queued
        // there, so a load posted before cancel sets isBidWon first and keeps its view.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyAdCaffeLoss();
            }
        });
    }

    @Override
    public void onLoad() {
        // The view is only created by bidInternal, so a load without a prior bid fails here with
        // INVALID_LOAD_PARAMETER.
        if (null == interstitialView) {
            AcbLog.e("Adcaffepanda interstitial adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.INVALID_LOAD_PARAMETER, "Adcaffepanda interstitial adapter should bid before loading"));
            return;
        }

        // An empty placement array fails with ID_SETTING_INCORRECT before the frequency-cap call
        // is reached.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // A false result fails the load with REACH_FREQUENCY_CAP, and nothing is preloaded.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set first, so a cancel posted after this runnable finds the bid won, even if
                    // preload then throws.
                    isBidWon = true;
                    logRequestForTrident();
                    biddingPrice = interstitialView.getPrice();
                    // Swaps in the load listener before preload, so the result of preloading
                    // arrives at interstitialAdListener below.
                    interstitialView.setInterstitialAdListener(interstitialAdListener);
                    interstitialView.preload();
                } catch (Throwable e) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });
    }


    /**
     * Gets the outcome of preload. onLoaded moves its work to the main handler, while onFail
     * reports straight away on the SDK's calling thread. Click, show and dismiss are handled by
     * the ad wrapper, which installs its own listener.
     */
    private InterstitialView.InterstitialAdListener interstitialAdListener = new InterstitialView.InterstitialAdListener() {

        @Override
        public void onLoaded(final InterstitialView interstitialView) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + interstitialView);
                    }
                    // A null view is reported as NO_AD_RETURNED instead of building an ad around
                    // it.
                    if (interstitialView == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
                        return;
                    }
                    AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                    // The wrapper's constructor takes over the view's listener, so later show,
                    // click and dismiss events go to the ad, not to this adapter.
                    AcbAdcaffepandaInterstitialAd ad = new AcbAdcaffepandaInterstitialAd(vendorConfig, interstitialView);
                    // Example: a bid price of 1.25 gives an eCPM of 1.25f and a realtime bidding
                    // price of 1.25f, after narrowing from double to float.
                    ad.setEcpm((float) biddingPrice);
                    ad.setRealtimeBiddingPrice((float) biddingPrice);
                    AcbLog.d("Single:[RealtimeBiddingPrice]=" + biddingPrice);
                    ArrayList ads = new ArrayList<>();
                    ads.add(ad);
                    adsLoadFinished(ads);
                }
            });
        }

        @Override
        public void onNoAdAvailable(InterstitialView interstitialView) {
            AcbLog.i(TAG, "onNoAdAvailable");
        }

        @Override
        public void onClick(InterstitialView interstitialView) {

        }

        @Override
        public void onShow(InterstitialView interstitialView) {

        }

        @Override
        public void onDismiss(InterstitialView interstitialView) {

        }

        @Override
        public void onFail(final Exception e) {
            AcbLog.i(TAG, "onLoadFailed");
            // The SDK's exception message is passed on as a third-party SDK error.
            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));
        }

    };

    @Override
    protected void bidInternal() {
        // Each bid creates a new view, replacing any earlier one in the field without releasing
        // it.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                interstitialView = new InterstitialView(context);
                interstitialView.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
            }
        });
    }

    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(AdCaffeAd adCaffeAd) {
            // Runs on the controller handler. It stores the view the SDK returned, reports its
            // price, and then cancels and clears the base class's loadTimeoutTimer if one is set.
            AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {
                @Override
                public void run() {
                    interstitialView = (InterstitialView) adCaffeAd;
                    notifyBidSuccessed(interstitialView.getPrice());
                    try {
                        if (null != loadTimeoutTimer) {
                            loadTimeoutTimer.cancel();
                            loadTimeoutTimer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        public void onFail(Exception e) {
            // A bid failure reports the SDK message as THIRD_SDK_ERROR. interstitialView keeps the
            // view created in bidInternal.
            notifyBidFailed(AcbAdError.createCustomMsgError(AcbAdError.THIRD_SDK_ERROR, e.getMessage()));
        }
    };

}
