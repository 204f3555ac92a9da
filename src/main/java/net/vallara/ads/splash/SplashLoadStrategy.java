/*
 * Loads one splash ad for a placement: a server strategy supplies either a single server-bid
 * vendor or a waterfall tier, and the vendors in that list are tried one at a time, each drawn
 * into its own frame inside the caller's container. The constructor settles the placement config
 * and builds the first tier's vendor list. startLoad arms an optional timeout and starts the
 * server request. Its callback is posted to the main handler, which rebuilds the list and calls
 * loadAd(0). Outcomes reach the caller's listener through the notify methods. notifyFailed sets
 * stopped, which blocks further attempts. release frees the timer, the current adapter and the
 * strategy.
 */
package net.vallara.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.ETLModel;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerConfigUtils;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerStrategy;

/**
 * Registered as both listeners on its own strategy, so pool results and refreshed configs come
 * back here.
 */
class SplashLoadStrategy implements AcbAdServerStrategy.AdServerStrategyListener, AcbAdServerStrategy.WaterFallRequestListener {
    private static final String TAG = SplashLoadStrategy.class.getSimpleName();
    private Activity activity;
    private String adChanceName;
    private AcbSplashAdListener listener;
    private AcbSplashAd ad;
    private ViewGroup adContainer;
    private AcbAdPlacementConfig placementConfig;
    private AcbAdServerStrategy adServerStrategy;
    private AcbAdPlacementConfig.WaterfallItemConfig waterfallItemConfig;
    private List<AcbVendorConfig> vendorConfigList;
    private AcbTaskTimer acbTaskTimer;
    /**
     * Set only by notifyFailed. Once true, loadAd returns at once and no further onAdFailed
     * reaches the listener.
     */
    private boolean stopped;
    /**
     * Created on the first real load attempt. A timeout before that logs a null list.
     */
    private ArrayList<ETLModel.Vendor> requestETLVendorList;
    private String adTitle;
    private String adDesc;

    SplashLoadStrategy(Activity activity, String adChanceName, ViewGroup adContainer, AcbAdPlacementConfig placementConfig, AcbSplashAdListener listener) {

        // With a null config this.placementConfig stays null and no strategy is built, so
        // startLoad reports PLACEMENT_NOT_FOUND.
        if (placementConfig != null) {

            // Waterfall data stored under the placement name, when present, is applied over the
            // passed config before use.
            String waterFallData = AcbAdServerConfigUtils.readLatestWaterFallData(activity, placementConfig.getPlacementName());
            if (waterFallData != null) {
                this.placementConfig = AcbAdServerConfigUtils.refreshPlacementConfigFormWaterfall(waterFallData, placementConfig);
            } else {
                this.placementConfig = placementConfig;
            }

        }

        this.adChanceName = adChanceName;
        this.listener = listener;
        this.activity = activity;
        this.adContainer = adContainer;

        if (this.placementConfig!=null) {
            adServerStrategy = new AcbAdServerStrategy(this.activity, this.placementConfig);
            adServerStrategy.setListener(this);
            adServerStrategy.setWaterFallRequestListener(this);
        }

        // Depends on adServerStrategy having been built above whenever placementConfig is
        // non-null.
        setupLoadData();
    }

    @Override
    public void onWaterFallRequestFinished(AcbAdPlacementConfig placementConfig) {
        // A null config is ignored. The vendor list is not rebuilt here; that happens in
        // handleWaterfall when the pool changed.
        if(placementConfig != null) {
            this.placementConfig = placementConfig;
            this.adServerStrategy.setPlacementConfig(placementConfig);
        }
    }

    private void setupLoadData() {
        if (placementConfig == null) {
            waterfallItemConfig = null;
        } else {
            // Only the first tier is taken at setup.
            waterfallItemConfig = getTopWaterfallConfig(adServerStrategy.getCreateServerStrategyPoolConfig());
        }

        // A fresh list on each call, so it is never null, only empty when there is no tier.
        vendorConfigList = new ArrayList<>();
        if (waterfallItemConfig != null) {
            vendorConfigList.addAll(waterfallItemConfig.getParallelList());
        }
    }

    /**
     * Returns null for a null pool or an empty tier list, otherwise the tier at position 0.
     */
    private AcbAdPlacementConfig.WaterfallItemConfig getTopWaterfallConfig(AcbAdPlacementConfig.AcbAdPoolConfig acbAdPoolConfig) {

        if (acbAdPoolConfig == null) {
            return null;
        }

        List<AcbAdPlacementConfig.WaterfallItemConfig> waterfallConfigList = acbAdPoolConfig.getWaterfallItemList();

        if (waterfallConfigList == null || waterfallConfigList.isEmpty()) {
            return null;
        }

        return waterfallConfigList.get(0);
    }

    void startLoad() {
        // Any missing piece ends the attempt before a request is sent.
        if (placementConfig == null || waterfallItemConfig == null || vendorConfigList.isEmpty()) {
            notifyFailed(AcbAdError.createError(AcbAdError.PLACEMENT_NOT_FOUND));
            return;
        }

        if (waterfallItemConfig.getLoadTimeoutInMillisecond() > 0) {

            // The strategy gets 200 ms less than the overall timer; for example 3000 ms gives the
            // strategy 2800 ms. A timeout of 0 or less arms neither.
            adServerStrategy.setTimeout(waterfallItemConfig.getLoadTimeoutInMillisecond() - 200);

            acbTaskTimer = new AcbTaskTimer();
            // The timer task uses these values read now, not the strategy's state when it fires.
            final String bid = adServerStrategy.getBid();
            final int stgid = adServerStrategy.getStrategyId();
            acbTaskTimer.runAsync(new Runnable() {
                @Override
                public void run() {
                    notifyFailed(AcbAdError.createError(AcbAdError.LOAD_TIMEOUT));
                    // notifyFailed has already cancelled and cleared acbTaskTimer, so the task
                    // does not leave a live timer behind.
                    ETLParamsUtils.logRequest(placementConfig, bid, requestETLVendorList,stgid);
                }
            }, waterfallItemConfig.getLoadTimeoutInMillisecond());

        }

        adServerStrategy.startRequest();
    }

    /**
     * Expects index within vendorConfigList. With an empty list, get throws; from
     * handleServerRequestFinished that is caught and reported as PLACEMENT_NOT_FOUND.
     */
    private void loadAd(int index) {
        if (stopped) {
            return;
        }

        final AcbSplashAd acbSplashAd = AcbSplashAd.createAcbSplashAd(vendorConfigList.get(index));
        if (acbSplashAd == null) {
            // A vendor whose adapter cannot be created is skipped. After the last one, the request
            // is logged and CREATE_ADAPTER_FAILED is reported.
            if (++index < vendorConfigList.size()) {
                loadAd(index);
            } else {
                try {
                    ETLParamsUtils.logRequest(placementConfig, adServerStrategy.getBid(), requestETLVendorList, adServerStrategy.getStrategyId());
                    notifyFailed(AcbAdError.createError(AcbAdError.CREATE_ADAPTER_FAILED));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }


        reallyLoadAd(acbSplashAd, index);
    }

    private void reallyLoadAd(final AcbSplashAd splashAd, final int index) {

        if (requestETLVendorList == null) {
            requestETLVendorList = new ArrayList<>();
        }
        splashAd.setAdChance(adChanceName);

        try {
            splashAd.setWaterfallId(adServerStrategy.getBid());
            splashAd.setStrategyId(adServerStrategy.getStrategyId());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each attempt gets its own full-size frame (-1 is MATCH_PARENT). A failure clears every
        // view in the container before the next vendor is tried.
        final FrameLayout layout = new FrameLayout(adContainer.getContext());
        adContainer.addView(layout, -1, -1);

        splashAd.setAdTitle(adTitle);
        splashAd.setAdDesc(adDesc);
        splashAd.loadAd(activity, layout, new AcbSplashAdListener() {
            @Override
            public void onAdDisplayed(AcbSplashAd ad) {
                try {

                    // The winner's record is appended before logging, so the logged list ends with
                    // it.
                    requestETLVendorList.add(splashAd.getETLVendor());
                    notifyAdDisplayed(ad);

                    ETLParamsUtils.logRequest(placementConfig, adServerStrategy.getBid(), requestETLVendorList, adServerStrategy.getStrategyId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdFailed(AcbError error) {
                try {

                    adContainer.removeAllViews();
                    requestETLVendorList.add(splashAd.getETLVendor());

                    // Failure moves on to the next vendor. Only the last vendor's error reaches
                    // the listener; with three vendors, a failure at index 2 ends the attempt.
                    if (index + 1 < vendorConfigList.size()) {
                        loadAd(index + 1);
                    } else {
                        notifyFailed(error);
                        ETLParamsUtils.logRequest(placementConfig, adServerStrategy.getBid(), requestETLVendorList, adServerStrategy.getStrategyId());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdClick(AcbSplashAd ad) {
                notifyAdClicked(ad);
            }

            @Override
            public void onAdDismissed(AcbSplashAd ad) {
                notifyAdDissmissed(ad);
            }
        });

        // Holds the adapter most recently started, which release frees.
        this.ad = splashAd;
    }

    /**
     * Cancelling the timer first keeps a pending timeout from firing afterwards. The stopped check
     * means a second failure, such as an adapter failing after a timeout, is not reported again.
     */
    private void notifyFailed(AcbError error) {
        if (acbTaskTimer != null) {
            acbTaskTimer.cancel();
            acbTaskTimer = null;
        }
        if (listener != null&&!stopped) {
            listener.onAdFailed(error);
        }
        if (adServerStrategy != null && adServerStrategy.isRunning()) {
            adServerStrategy.stopRequest();
        }
        if (activity != null) {
            activity = null;
        }
        stopped = true;
    }

    /**
     * Display cancels the timeout but does not set stopped.
     */
    private void notifyAdDisplayed(AcbSplashAd ad) {
        if (acbTaskTimer != null) {
            acbTaskTimer.cancel();
            acbTaskTimer = null;
        }
        if (listener != null) {
            listener.onAdDisplayed(ad);
        }
    }

    private void notifyAdClicked(AcbSplashAd ad) {
        if (listener != null) {
            listener.onAdClick(ad);
        }
    }

    private void notifyAdDissmissed(AcbSplashAd ad) {
        if (listener != null) {
            listener.onAdDismissed(ad);
        }
        // Drops the activity reference once the ad is dismissed.
        if (activity != null) {
            activity = null;
        }
    }

    @Override
    public void onAdServerRequestFinished(final boolean requestPoolChanged, AcbError error, List<AcbAd> acbAdList) {
        // Handling is moved onto the main handler, where loadAd adds views to the container. The
        // error and ad list passed in are not used.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                handleServerRequestFinished(requestPoolChanged);
            }
        });
    }

    private void handleServerRequestFinished(boolean requestPoolChanged) {
        try{
            // May be null when no bid vendor was received.
            AcbVendorConfig adCaffeVendorConfig = adServerStrategy.getReceiveAdCaffeVendorConfig();

            if (adServerStrategy.isServerBidding()) {
                handleServerBidding(adCaffeVendorConfig);
            } else {
                handleWaterfall(requestPoolChanged, adCaffeVendorConfig);
            }
        }catch (Exception e){
            e.printStackTrace();
            // After release the strategy is gone and nothing is reported.
            if (adServerStrategy != null) {
                notifyFailed(AcbAdError.createError(AcbAdError.PLACEMENT_NOT_FOUND));
            }
        }

    }

    private void handleWaterfall(boolean requestPoolChanged, AcbVendorConfig adCaffeVendorConfig) {
        List<AcbAdPlacementConfig.WaterfallItemConfig> waterfallConfigList = adServerStrategy.getCreateServerStrategyPoolConfig().getWaterfallItemList();

        // The bid vendor is merged into a waterfall only when there are at least two tiers.
        // Otherwise the first tier is used, re-read when the pool changed.
        if (waterfallConfigList.size() > 1 && null != adCaffeVendorConfig) {
            refreshWaterfallList(requestPoolChanged, waterfallConfigList);
            addAdcaffeInWaterfall(adCaffeVendorConfig);
            loadAd(0);
        } else {
            if (requestPoolChanged) {
                setupLoadData();
            }
            loadAd(0);
        }
    }

    private void refreshWaterfallList(boolean requestPoolChanged, List<AcbAdPlacementConfig.WaterfallItemConfig> waterfallConfigList) {
        if (requestPoolChanged) {
            // A changed pool switches to the second tier. An unchanged pool keeps the list built
            // at setup.
            waterfallItemConfig = waterfallConfigList.get(1);
            if (waterfallItemConfig != null) {
                vendorConfigList.clear();
                vendorConfigList.addAll(waterfallItemConfig.getParallelList());
            }
        }
    }

    // Inserts the bid vendor after the last vendor whose eCPM is at least the multiplied bid price.
    private void addAdcaffeInWaterfall(AcbVendorConfig adCaffeVendorConfig) {
        // For example, a bid eCPM of 2 with multiplier 1.5 gives 3.
        float multiplierPrice = adCaffeVendorConfig.getEcpm() * placementConfig.getBidPriceMultiplier();

        int index = -1;
        boolean needAdd = true;

        for (int i = 0; i < vendorConfigList.size(); i++) {
            float ecpm = vendorConfigList.get(i).getEcpm();

            // needAdd stays true only when the list is empty or every eCPM is negative; then the
            // bid vendor is appended.
            if (ecpm >= 0) {
                needAdd = false;
            }

            // index ends as the last position meeting the price, not the first.
            if (ecpm >= multiplierPrice) {
                index = i;
            }
        }

        if (needAdd) {
            vendorConfigList.add(adCaffeVendorConfig);

        } else {
            // A following vendor with eCPM exactly -1 pushes the insert one place further. With
            // eCPMs [5, 3, -1] and price 2, index is 1, moves to 2, and the bid vendor goes last.
            // With [5, 1] it goes between them.
            if (index < vendorConfigList.size() - 1 && -1 == vendorConfigList.get(index + 1).getEcpm()) {
                index++;
            }

            vendorConfigList.add(index + 1, adCaffeVendorConfig);

        }
    }

    /**
     * Server bidding replaces the whole list with the single bid vendor. No bid vendor means
     * NO_AD_RETURNED.
     */
    private void handleServerBidding(AcbVendorConfig adCaffeVendorConfig) {
        if (adCaffeVendorConfig != null) {
            vendorConfigList.clear();
            vendorConfigList.add(adCaffeVendorConfig);
            loadAd(0);
        } else {
            notifyFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
        }
    }

    /**
     * Neither notifies the listener nor sets stopped. After this adServerStrategy is null, so a
     * later callback's catch reports nothing.
     */
    public void release() {
        try {
            if (acbTaskTimer != null) {
                acbTaskTimer.cancel();
                acbTaskTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ad != null) {
            ad.release();
            ad = null;
        }

        if (adServerStrategy != null) {
            adServerStrategy.destroy();
            adServerStrategy = null;
        }
    }

    /**
     * reallyLoadAd copies these into each adapter as it starts, so values set later reach only
     * later attempts.
     */
    public void setSplashAdTitleAndDesc(String title, String desc) {
        this.adTitle = title;
        this.adDesc = desc;
    }
}
