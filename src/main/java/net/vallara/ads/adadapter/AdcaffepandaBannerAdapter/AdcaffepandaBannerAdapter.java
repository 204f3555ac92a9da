/*
 * A bidding adapter for Adcaffe that serves either a banner or a native ad, chosen by what the SDK
 * pool holds for the first placement ID. bidInternal picks the type and requests a bid.
 * bidRequestListener stores the returned object and reports its price. onLoad then preloads that
 * object with a load listener, and the loaded result is wrapped as AcbAdcaffepandaBannerAd or
 * AcbAdcaffepandaNativeAd, priced at the bid. The choice made at bid time in isAdTypeBanner routes
 * both load and cancel. isBidWon is set when a load starts, and it decides whether cancel drops
 * the bid object. Nearly all SDK calls and state changes are posted to the main handler.
 */
package net.vallara.ads.adadapter.AdcaffepandaBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.banner.BannerView;
import com.ad.adcaffe.adview.native_ad.AdCaffeNativeAd;
import com.ad.adcaffe.adview.native_ad.NativeAdAdapter;
import com.ad.adcaffe.adview.native_ad.NativeAdManager;
import com.ad.adcaffe.network.AdPoolNew;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.adadapter.AdcaffepandaNativeAdapter.AcbAdcaffepandaNativeAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaBannerAdapter extends AcbInterstitialAdapter {

    private static final String TAG = "AdcaffepandaNativeAdapter";
    private AdCaffeNativeAd adCaffeNativeAd;
    private BannerView bannerView;
    /**
     * Read from the bid object when loading starts. It is later cast to float and used as both the
     * eCPM and the realtime bidding price of the wrapped ad.
     */
    private double biddingPrice;

    // 广告类型:true 为自适应banner, false 为nativead
    private boolean isAdTypeBanner = true;
    // 是否竞价获胜
    private boolean isBidWon = false;

    @Override
    protected boolean isAlreadyInit() {
        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(1800, 100, 5);
    }

    public AdcaffepandaBannerAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * Only checks the platform level: it returns false below API 15 (ICE_CREAM_SANDWICH_MR1) and
     * true otherwise, and it initializes nothing.
     */
    public static boolean initSDK(Context context) {
        // 系统版本低于 Android 4.0.3 时不创建广告
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    /**
     * Delegates to the shared Adcaffe initializer, passing the main handler alongside the caller's
     * runnable.
     */
    public static void initializeSDK(Application application, final Runnable runnable) {
        AdcaffepandaAdCommon.initializeSDK(application, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Dispatches on the type chosen during the last bid, so only the object of that type is
     * considered for release.
     */
    private void notifyAdCaffeLoss() {
        if (isAdTypeBanner) {
            notifyAdCaffeBannerLoss();
        } else {
            notifyAdCaffeNativeLoss();
        }
    }

    /**
     * Drops the native bid object only if loading never started. Once loadAdCaffeNativeAd's
     * runnable has set isBidWon, the reference is kept for the pending load callbacks.
     */
    private void notifyAdCaffeNativeLoss() {
        if (adCaffeNativeAd != null) {
            if (!isBidWon) {
                adCaffeNativeAd = null;
            }
        }
    }

    /**
     * Same rule as the native case: the banner view is released only while isBidWon is still
     * false.
     */
    private void notifyAdCaffeBannerLoss() {
        if (bannerView != null) {
            if (!isBidWon) {
                bannerView = null;
            }
        }
    }

    @Override
    protected void bidInternal() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the first placement ID is used, both here and in the bid requests below.
                String placeId = vendorConfig.getPlamentId()[0];
                // Banner takes priority: if the pool has both kinds for this placement, a banner
                // bid is made. If it has neither, the bid fails immediately without contacting the
                // SDK.
                if (AdPoolNew.getInstance().isBannerHaveItem(placeId)) {
                    isAdTypeBanner = true;
                    bidAdCaffeBannerAd();
                } else if (AdPoolNew.getInstance().isNativeHaveItem(placeId)) {
                    isAdTypeBanner = false;
                    bidAdCaffeNativeAd();
                } else {
                    notifyBidFailed(AcbAdError.createCustomMsgError(AcbAdError.THIRD_SDK_ERROR, "No banner ad bid"));
                }
            }
        });
    }

    private void bidAdCaffeNativeAd() {
        adCaffeNativeAd = new AdCaffeNativeAd(context);
        adCaffeNativeAd.setAdapter(new NativeAdAdapter(50, 50, 380, 200));

        adCaffeNativeAd.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
    }

    private void bidAdCaffeBannerAd() {
        // A fresh view is created for each bid. The bid response then overwrites bannerView with
        // the object the SDK returns.
        bannerView = new BannerView(context);

        bannerView.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
    }

    @Override
    public void onLoad() {
        // Uses the type fixed by the last bid. Without a prior bid, isAdTypeBanner keeps its
        // default of true and bannerView is null, so the load fails with INVALID_LOAD_PARAMETER.
        if (isAdTypeBanner) {
            loadAdCaffeBannerAd();
        } else {
            loadAdCaffeNativeAd();
        }
    }

    /**
     * Validation runs in this order: a bid object exists, a placement ID is configured, then the
     * frequency-cap check. A failure at any step ends the load with its own error.
     */
    private void loadAdCaffeNativeAd() {
        if (adCaffeNativeAd == null) {
            AcbLog.e("Adcaffepanda native adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.INVALID_LOAD_PARAMETER,
                    "Adcaffepanda native adapter should bid before loading"));
            return;
        }

        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Marked before preload, so a cancel that is queued later on the main handler
                    // no longer discards the object being loaded.
                    isBidWon = true;
                    logRequestForTrident();
                    // The price is taken before the listener is attached, so the wrapped ad
                    // carries the bid value, not anything learned during preload.
                    biddingPrice = adCaffeNativeAd.getPrice();
                    adCaffeNativeAd.setListener(mAdCaffeNativeAdLoadListener);
                    adCaffeNativeAd.preload();
                } catch (Throwable e) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION,
                            "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });
    }

    /**
     * Mirrors loadAdCaffeNativeAd for the banner path, with the same checks in the same order.
     */
    private void loadAdCaffeBannerAd() {
        if (bannerView == null) {
            AcbLog.e("Adcaffepanda banner adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.INVALID_LOAD_PARAMETER,
                    "Adcaffepanda banner adapter should bid before loading"));
            return;
        }

        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same ordering as the native path: the flag is set before preload, so a
                    // cancel queued after this runnable keeps the view.
                    isBidWon = true;
                    logRequestForTrident();
                    biddingPrice = bannerView.getPrice();
                    bannerView.setBannerAdListener(mAdCaffeBannerLoadAdListener);
                    bannerView.preload();
                } catch (Throwable e) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION,
                            "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // Posting the release keeps it in main-handler order. If a load runnable was queued first,
        // it sets isBidWon before this runs, and the bid object survives.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyAdCaffeLoss();
            }
        });
    }

    /**
     * onResponse casts the returned AdCaffeAd to the type chosen at bid time and stores it,
     * replacing the object created in bidAd…. onFail reports directly on the SDK's calling thread
     * instead of posting.
     */
    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(final AdCaffeAd adCaffeAd) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isAdTypeBanner) {
                        bannerView = (BannerView) adCaffeAd;
                        notifyBidSuccessed(bannerView.getPrice());
                    } else {
                        adCaffeNativeAd = (AdCaffeNativeAd) adCaffeAd;
                        notifyBidSuccessed(adCaffeNativeAd.getPrice());
                    }
                    // Stops the inherited load timeout once a bid has arrived. Any exception from
                    // cancelling is only printed, so the success notice already sent stands.
                    try {
                        if (loadTimeoutTimer != null) {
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
            notifyBidFailed(AcbAdError.createCustomMsgError(AcbAdError.THIRD_SDK_ERROR, e.getMessage()));
        }
    };


    /**
     * Only onAdLoaded and onFail act. The show, click and no-ad callbacks do nothing in this load
     * listener.
     */
    private NativeAdManager.NativeAdListener mAdCaffeNativeAdLoadListener = new NativeAdManager.NativeAdListener() {

        @Override
        public void onShow() {

        }

        @Override
        public void onAdLoaded(final AdCaffeNativeAd adCaffeNativeAd) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + adCaffeNativeAd);
                    }
                    // This checks the callback parameter, which shadows the field of the same
                    // name. A null result is reported as NO_AD_RETURNED.
                    if (adCaffeNativeAd == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
                        return;
                    }

                    AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                    // Sets the ad type on the shared vendor config before wrapping. The banner
                    // path does not set it.
                    vendorConfig.setAdType("adcaffepandanative");
                    AcbAdcaffepandaNativeAd ad = new AcbAdcaffepandaNativeAd(vendorConfig, adCaffeNativeAd);
                    ad.setEcpm((float) biddingPrice);
                    ad.setRealtimeBiddingPrice((float) biddingPrice);
                    AcbLog.d("Single:[RealtimeBiddingPrice]=" + biddingPrice);
                    // The load result is always a single-element list holding the wrapped ad.
                    ArrayList ads = new ArrayList<>();
                    ads.add(ad);


                    adsLoadFinished(ads);
                }
            });
        }

        @Override
        public void onFail(Exception e) {
            AcbLog.i(TAG, "onLoadFailed");

            // Unlike success, a load failure is reported on the SDK's calling thread without
            // posting to the main handler.
            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));
        }

        @Override
        public void onNoAdAvailable() {

        }

        @Override
        public void onAdClick() {

        }
    };

    /**
     * Mirrors the native load listener. Here the onLoaded parameter shadows the bannerView field,
     * and the wrapper is built from the parameter.
     */
    private BannerView.BannerAdListener mAdCaffeBannerLoadAdListener = new BannerView.BannerAdListener() {
        @Override
        public void onLoaded(final BannerView bannerView) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + bannerView);
                    }
                    if (bannerView == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
                        return;
                    }

                    AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                    // The wrapper later swaps this listener for its own when the view is shown,
                    // which is why clicks and shows are left empty below.
                    AcbAdcaffepandaBannerAd ad = new AcbAdcaffepandaBannerAd(vendorConfig, bannerView);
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
        public void onFail(Exception e) {
            AcbLog.i(TAG, "onLoadFailed");

            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));
        }

        @Override
        public void onClick(BannerView view) {
        }

        @Override
        public void onNoAdAvailable(BannerView view) {

        }

        @Override
        public void onShow(BannerView bannerView) {
        }
    };


}
