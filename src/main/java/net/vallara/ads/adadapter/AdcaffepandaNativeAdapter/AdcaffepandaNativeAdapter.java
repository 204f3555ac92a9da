/*
 * Gets an Adcaffe native ad in two phases, bid and then load. bidInternal builds an
 * AdCaffeNativeAd with a NativeAdAdapter on the main thread and requests a bid. The bid listener
 * stores the returned ad, reports its price and cancels any load timeout. onLoad needs that stored
 * ad, checks the placement id and frequency cap, marks the bid as won and preloads. onAdLoaded
 * wraps the result in AcbAdcaffepandaNativeAd priced at the bid. cancel drops the reference only
 * while isBidWon is false.
 */
package net.vallara.ads.adadapter.AdcaffepandaNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.native_ad.AdCaffeNativeAd;
import com.ad.adcaffe.adview.native_ad.NativeAdAdapter;
import com.ad.adcaffe.adview.native_ad.NativeAdManager;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaNativeAdapter extends AcbInterstitialAdapter {
    public AdcaffepandaNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * Reads the shared init state from AdcaffepandaAdCommon.
     */
    protected  boolean isAlreadyInit() {
        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    private static final String TAG = "AdcaffepandaNativeAdapter";

    /**
     * Read from the ad when loading starts and set as both the eCPM and the realtime bidding price
     * of the wrapped ad.
     */
    private double biddingPrice;
    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(30 * 60, 100, 5);
    }

    /**
     * Returns false below ICE_CREAM_SANDWICH_MR1 (API 15) and true otherwise.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable initFinished) {
        AdcaffepandaAdCommon.initializeSDK(application, initFinished, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Becomes true when onLoad's main-thread runnable starts, so cancel no longer drops the ad.
     */
    private boolean isBidWon = false;
    private AdCaffeNativeAd adCaffeNativeAd;

    // Drops the bid ad if it was never used for loading.
    private void notifyAdCaffeLoss() {
        // This only clears the reference; the interstitial adapter calls release on its view
        // instead.
        if (adCaffeNativeAd != null && !isBidWon) {
            adCaffeNativeAd = null;
        }
    }

    @Override
    public void onLoad() {
        // The ad object exists only after bidInternal has run, so a load without a bid fails with
        // INVALID_LOAD_PARAMETER.
        if (null == adCaffeNativeAd) {
            AcbLog.e("Adcaffepanda native adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.INVALID_LOAD_PARAMETER, "Adcaffepanda native adapter should bid before loading"));
            return;
        }

        // An empty placement array fails with ID_SETTING_INCORRECT before the frequency-cap call.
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

        // Runs on the main thread, the same queue as cancel's runnable, so whichever was posted
        // first decides whether the ad is kept.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    isBidWon = true;
                    logRequestForTrident();
                    biddingPrice = adCaffeNativeAd.getPrice();
                    // Installs the load listener before preload, so the result of preloading
                    // reaches nativeAdListener.
                    adCaffeNativeAd.setListener(nativeAdListener);
                    adCaffeNativeAd.preload();
                } catch (Throwable e) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyAdCaffeLoss();
            }
        });
    }

    /**
     * Gets the preload outcome. onAdLoaded posts to the main handler, while onFail reports
     * straight away. Click and show are forwarded by the ad wrapper's own listener.
     */
    private NativeAdManager.NativeAdListener nativeAdListener = new NativeAdManager.NativeAdListener() {

        @Override
        public void onAdLoaded(final AdCaffeNativeAd adCaffeNativeAd) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + adCaffeNativeAd);
                    }
                    // A null ad is reported as NO_AD_RETURNED.
                    if (adCaffeNativeAd == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
                        return;
                    }
                    AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                    // The wrapper's constructor replaces this listener on the SDK ad with its own.
                    AcbAdcaffepandaNativeAd ad = new AcbAdcaffepandaNativeAd(vendorConfig, adCaffeNativeAd);
                    // Example: a bid price of 0.8 becomes 0.8f for both the eCPM and the realtime
                    // bidding price.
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
        public void onAdClick() {

        }

        @Override
        public void onShow() {

        }

        @Override
        public void onNoAdAvailable() {

        }

        @Override
        public void onFail(final Exception e) {
            AcbLog.i(TAG, "onLoadFailed");
            // The exception message is passed on as a third-party SDK error.
            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));
        }

    };

    @Override
    protected void bidInternal() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                adCaffeNativeAd = new AdCaffeNativeAd(context);
                // The four sizes are passed as fixed values to NativeAdAdapter, which is attached
                // before the bid is requested.
                NativeAdAdapter adAdapter = new NativeAdAdapter(50, 50, 380, 200);
                adCaffeNativeAd.setAdapter(adAdapter);
                adCaffeNativeAd.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
            }
        });
    }

    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(AdCaffeAd adCaffeAd) {
            // On the main thread, stores the returned ad, reports its price, and then cancels and
            // clears loadTimeoutTimer if one is set.
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    adCaffeNativeAd = (AdCaffeNativeAd) adCaffeAd;
                    notifyBidSuccessed(adCaffeNativeAd.getPrice());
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
            // A bid failure reports the SDK message as THIRD_SDK_ERROR and leaves adCaffeNativeAd
            // as bidInternal set it.
            notifyBidFailed(AcbAdError.createCustomMsgError(AcbAdError.THIRD_SDK_ERROR, e.getMessage()));
        }
    };
}
