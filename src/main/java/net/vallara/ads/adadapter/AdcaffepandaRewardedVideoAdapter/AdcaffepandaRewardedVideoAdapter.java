/*
 * Runs a bid-then-load flow for rewarded video. bidInternal creates a view and requests a bid. The
 * response stores the view, reports its price and stops the load timer. onLoad must come after a
 * successful bid: it checks the view, the placement id and the frequency cap, marks the bid as
 * won, keeps the price and preloads. When the SDK reports the video loaded, the view is wrapped in
 * an AcbAdcaffepandaRewardedVideoAd priced with the bid and passed to adsLoadFinished. cancel
 * releases the view only if loading never started.
 */
package net.vallara.ads.adadapter.AdcaffepandaRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.rewardedvideo.RewardedVideoView;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

/**
 * AcbRewardAdapter for Adcaffepanda.
 */
public class AdcaffepandaRewardedVideoAdapter extends AcbRewardAdapter {
    private static final String TAG = "AdcaffepandaNativeAdapter";

    /********************************************************************************************************************
     *                                                      Required
     *******************************************************************************************************************/
    public AdcaffepandaRewardedVideoAdapter(Context aContext, AcbVendorConfig aVendorConfig) {
        super(aContext, aVendorConfig);
    }

    @Override
    protected boolean isAlreadyInit() {
        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(1800, 100, 5);
    }

    /**
     * Must Need
     * Adapter SDK initializer. Call it before you want to load ads from Adcaffe
     *
     * @param context Context used as a parameter
     * @return Boolean of Adcaffe SDK initialize result.
     */
    public static boolean initSDK(Context context) {
        // Returns false below API level 15 (ICE_CREAM_SANDWICH_MR1), so the SDK is not used on
        // older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    /**
     * Must Need
     * initialize Adcaffe SDK.
     *
     * @param application Android application.
     * @param aRunnable   The Runnable can run after init finish.
     */
    public static void initializeSDK(final Application application, Runnable aRunnable) {
        // Delegates to the shared Adcaffe setup and passes the main handler on which the
        // completion runnable is delivered.
        AdcaffepandaAdCommon.initializeSDK(application, aRunnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Copied from the bid view when loading starts. It later becomes both the eCPM and the
     * realtime bidding price of the loaded ad.
     */
    private double biddingPrice;
    private RewardedVideoView rewardedVideoView;
    /**
     * Set once onLoad starts preloading. Afterward, notifyAdCaffeLoss leaves the view alone
     * because the load path and the ad object own it.
     */
    private boolean isBidWon = false;

    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(final AdCaffeAd rewardedVideoView) {
            // Posted to the controller handler, so the field write, the bid notification and the
            // timer cancel run on that thread.
            AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {
                @Override
                public void run() {
                    AdcaffepandaRewardedVideoAdapter.this.rewardedVideoView = (RewardedVideoView) rewardedVideoView;
                    notifyBidSuccessed(AdcaffepandaRewardedVideoAdapter.this.rewardedVideoView.getPrice());
                    try {
                        // Bidding has answered, so the pending load-timeout timer is stopped and
                        // dropped.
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
            // Reported straight from the SDK callback without posting to a handler, unlike
            // onResponse.
            notifyBidFailed(AcbAdError.createCustomMsgError(AcbAdError.THIRD_SDK_ERROR, e.getMessage()));
        }
    };
    private AcbAdcaffepandaRewardedVideoAd rewardedVideoAd;

    private void notifyAdCaffeLoss() {
        // Releases only a view whose bid did not lead to a load. After isBidWon is set, the view
        // is kept for the ad.
        if (rewardedVideoView != null && !isBidWon) {
            rewardedVideoView.release();
        }
    }

    @Override
    public void onLoad() {
        // Loading requires a view produced by a successful bid. Without one, the load fails at
        // once.
        if (rewardedVideoView == null) {
            AcbLog.e("Adcaffepanda interstitial adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.INVALID_LOAD_PARAMETER, "Adcaffepanda interstitial adapter should bid before loading"));
            return;
        }
        // An empty placement id array fails the load; bidInternal reads element 0 of the same
        // array.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe RewardedVideo Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // This check also records the load attempt, so the attempt counts against the cap even if
        // the later preload fails.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    // Checked again inside the posted runnable, because it runs later on the main
                    // thread.
                    if (rewardedVideoView == null) {
                        adsLoadFailed(AcbAdError.createCustomMsgError(91, "adcaffe must bidding"));
                        return;
                    }
                    isBidWon = true;
                    logRequestForTrident();
                    biddingPrice = rewardedVideoView.getPrice();
                    // The listener is attached before preload so that load results from this
                    // request reach the adapter.
                    rewardedVideoView.setRewardedvideoAdListener(rewardedvideoAdListener);
                    rewardedVideoView.preload();
                } catch (Throwable ex) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION,
                            "Unexpected exception " + Log.getStackTraceString(ex)));
                }

            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // The release runs on the main thread, the same thread on which the view was created and
        // preloaded.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyAdCaffeLoss();
            }
        });
    }

    /**
     * Handles only load results. The display callbacks are empty because the ad object installs
     * its own listener when it is constructed.
     */
    private RewardedVideoView.RewardedvideoAdListener rewardedvideoAdListener = new RewardedVideoView.RewardedvideoAdListener() {
        @Override
        public void onLoaded(final RewardedVideoView pRewardedVideoView) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + pRewardedVideoView);
                    }
                    // A null view in a success callback is treated as no ad returned.
                    if (pRewardedVideoView == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
                    } else {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, Adcaffe!");
                        rewardedVideoAd = new AcbAdcaffepandaRewardedVideoAd(vendorConfig, pRewardedVideoView);
                        // The bid price is narrowed from double to float, for example 1.25 becomes
                        // 1.25f. The same value is also used for the realtime bidding price.
                        rewardedVideoAd.setEcpm((float) biddingPrice);
                        AcbLog.d("Single:[RealtimeBiddingPrice]=" + biddingPrice);
                        rewardedVideoAd.setRealtimeBiddingPrice((float) biddingPrice);
                        // adsLoadFinished receives a list holding exactly one ad.
                        ArrayList videoList = new ArrayList<>();
                        videoList.add(rewardedVideoAd);
                        adsLoadFinished(videoList);
                    }
                }
            });

        }

        @Override
        public void onFail(Exception pE) {
            AcbLog.i(TAG, "onLoadFailed");
            // The SDK exception message is wrapped as a third-party SDK error for "Adcaffe
            // RewardedVideo".
            adsLoadFailed(AcbAdError.create3rdSDKError("Adcaffe RewardedVideo", pE.getMessage()));
        }


        @Override
        public void onClick(RewardedVideoView pRewardedVideoView) {
            // 这里不能调用onAdClicked
        }

        @Override
        public void onShow(RewardedVideoView pRewardedVideoView) {
            // 这里不能调用onAdDisplay
        }

        @Override
        public void onReward(RewardedVideoView pRewardedVideoView) {
            // 这里不能调用onRewarded
        }

        @Override
        public void onDismiss(RewardedVideoView pRewardedVideoView) {
            // 这里不能调用onAdClosed
        }

        @Override
        public void onNoAdAvailable(RewardedVideoView pRewardedVideoView) {
            AcbLog.i(TAG, "onNoAdAvailable");
        }
    };

    @Override
    protected void bidInternal() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A new view is created on the main thread for each bid and requests a bid with
                // the first placement id. The result comes back through bidRequestListener.
                rewardedVideoView = new RewardedVideoView(context);
                rewardedVideoView.requestBid(vendorConfig.getPlamentId()[0],
                        bidRequestListener);
            }
        });
    }
}
