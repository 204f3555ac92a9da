package net.vallara.ads.expressad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.LogEvent.AcbFirebaseLogEventManager;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.Utils;
import net.vallara.ads.expressad.animation.SwitchAnimationStyle;
import net.vallara.ads.expressad.nativeExpressAd.AcbNativeExpressAd;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;
import net.vallara.ads.loadcontroller.AcbAdType;
import net.vallara.canary.Canary;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public class AcbExpressAdView extends RelativeLayout implements AcbAdPlacementController.OnNewAdsLoadedListener,
        VisibleCheckHelper.VisibleChangeHandler {
    private static final String TAG = "AcbExpressAdView";
    /**
     * Bit flags; combine them with | and pass the result to setAutoSwitchAd.
     */
    public static final int AutoSwitchAd_None = 0; //0000 0000
    public static final int AutoSwitchAd_Timer = 1; //0000 0001
    public static final int AutoSwitchAd_VisibilityChanged = 1 << 1; //0000 0010
    public static final int AutoSwitchAd_All = AutoSwitchAd_Timer | AutoSwitchAd_VisibilityChanged; //0000 0011

    private float adDisplayedEcpm = 0;
    private float adDisplayedCpmInfo = 0;

    private enum BehaviorAfterAdLoaded {
        None(0), AutoSwitch(1), VisibilityChange(2), InitiativeSwitch(3);

        private int priority;

        BehaviorAfterAdLoaded(int priority) {
            this.priority = priority;
        }

        /**
         * Strictly greater: equal priority does not replace the current value.
         */
        boolean isPriorTo(BehaviorAfterAdLoaded setValue) {
            return priority > setValue.priority;
        }
    }

    private enum AdLoadTrigger {
        None(0), Auto(1), App(2);

        private int priority;

        AdLoadTrigger(int priority) {
            this.priority = priority;
        }

        boolean isPriorTo(AdLoadTrigger setValue) {
            return priority > setValue.priority;
        }
    }

    public interface AcbExpressAdViewListener {
        void onAdShown(AcbExpressAdView expressAdView);

        void onAdClicked(AcbExpressAdView expressAdView);

        void onAdDislike(AcbExpressAdView expressAdView);
    }

    public interface PrepareAdListener {
        void onAdReady(AcbExpressAdView expressAdView, float cpmInfo);

        void onAdDislike(AcbExpressAdView expressAdView);

        void onPrepareAdFailed(AcbExpressAdView expressAdView, AcbError acbError);
    }

    public interface PrepareAdPlusListener {
        void onAdReady(AcbExpressAdView expressAdView, float cpmInfo);
    }

    /**
     * Pairs a shown ad with its container view; a start time of -1 means showing has not started.
     */
    private class ExpressAdWrapper {
        private AcbExpressAd ad;
        private View view;
        private long startShowTime;
        // Once clicked, the ad counts as shown long enough.
        private boolean hasClicked = false;

        private ExpressAdWrapper(AcbExpressAd ad, View view) {
            this.ad = ad;
            this.view = view;
            startShowTime = -1;
        }

        private void startShow() {
            // Only the first call records the time; later calls keep the original start.
            if (startShowTime == -1) {
                startShowTime = System.currentTimeMillis();
            }
        }

        private void recordClicked() {
            hasClicked = true;
        }

        private boolean isShownLongEnough() {
            if (startShowTime == -1) {
                return false;
            }
            // Min show time is in seconds. With 5 s and 3200 ms elapsed this is false unless the
            // ad was clicked; an ad never started is never long enough.
            return hasClicked || System.currentTimeMillis() - startShowTime >= ad.getVendor().getMinShowTime() * 1000;
        }

        private int getRemainingShownTimeInMs() {
            if (startShowTime == -1) {
                return ad.getVendor().getMinShowTime() * 1000;
            }
            // With 5 s min show time and 3200 ms elapsed this gives 1800; it turns negative once
            // the time has passed, so callers use it only when the ad is not yet shown long
            // enough.
            return (int) (ad.getVendor().getMinShowTime() * 1000 - (System.currentTimeMillis() - startShowTime));
        }
    }

    private static final int COMPRESSED_ICON_BOUND_DP = 80;
    private static final String CUSTOM_LAYOUT_DEFAULT = "default";

    private AcbExpressAdViewListener listener;
    private final String placementName;
    private String adChance;
    private int priority;

    private AcbExpressAdLoader loader;
    private ExpressAdWrapper showingExpressAd;
    private AcbExpressAd toShowExpressAd;
    private AcbAdPlacementConfig placementConfig;
    private AcbTaskTimer refreshTimer;
    private VisibleCheckHelper visibleCheckHelper;
    private Map<String, AcbContentLayout> customLayoutMap = new HashMap<>();

    private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

    private BehaviorAfterAdLoaded behaviorAfterAdLoaded = BehaviorAfterAdLoaded.None;
    private AdLoadTrigger adLoadTrigger = AdLoadTrigger.None;
    private boolean isSwitchAdAnimating = false;
    private View defaultView;
    private boolean hasShowedAd;
    private int autoSwitchAd = AutoSwitchAd_None;
    private PrepareAdListener prepareAdListener = null;
    private PrepareAdPlusListener prepareAdPlusListener;
    private boolean isDestroyed;
    private String customUIAssetsPath;
    private AcbError lastLoadError;

    // for show preemption feature
    private AcbTaskTimer delayShowTimer = null;

    /**
     * Registers for config changes and controller loads; destroy must be called to unregister
     * both. Auto switching starts off, so no visibility checks run until setAutoSwitchAd.
     */
    public AcbExpressAdView(Context context, String placementName, String adChance, int priority) {
        super(context);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setGravity(Gravity.CENTER);
        this.adChance = adChance;
        this.placementName = placementName;

        loadPlacementConfig(placementName);
        autoSwitchAd = AutoSwitchAd_None;

        visibleCheckHelper = new VisibleCheckHelper(this, this);
        this.priority = priority;
        AdConfig.addAcbAdConfigChangeListener(configChangeListener);
        AcbAdPlacementController controller = AcbExpressAdManager.getInstance().dispatchController(getContext(), placementName);
        if (controller != null) {
            controller.addOnNewAdLoadedListeners(this);
        }
        AcbLog.d(TAG, "new AcbExpressAdView");
    }

    public float getAdDisplayedEcpm() {
        return adDisplayedEcpm;
    }

    public float getAdDisplayedCpmInfo() {
        return adDisplayedCpmInfo;
    }

    public AcbExpressAdView(Context context, String placementName, String adChance) {
        this(context, placementName, adChance, 0);
    }


    public void setExpressAdViewListener(AcbExpressAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * because it can happen on different threads
     */
    /**
     * 允许多线程调用，内部会做好同步
     */
    public void switchAd() {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }

                innerRefreshAd(AdLoadTrigger.App, BehaviorAfterAdLoaded.InitiativeSwitch);
            }
        });
    }

    public void prepareAd(final PrepareAdListener prepareAdListener) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }

                // A new prepare call replaces an earlier listener that has not fired yet.
                AcbExpressAdView.this.prepareAdListener = prepareAdListener;
                innerLoadAd(AdLoadTrigger.App, BehaviorAfterAdLoaded.None);
            }
        });
    }

    public void prepareAdPlus(final PrepareAdPlusListener prepareAdPlusListener) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }

                AcbExpressAdView.this.prepareAdPlusListener = prepareAdPlusListener;
                innerLoadAd(AdLoadTrigger.App, BehaviorAfterAdLoaded.None);
            }
        });
    }

    public boolean isPreparedAdReady() {
        return toShowExpressAd != null && !toShowExpressAd.isExpired();
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        this.gravity = gravity;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        visibleCheckHelper.onAttachedToWindow();
    }


    // Inner feature :
    // 1. auto switch ads.
    // 2. can switch by users.
    // 3. while switching by users, should call listeners
    // 4. auto refreshInterval while visibility changed
    //
    // Conflict :
    // 1. 开发者在switchAd时，可能取不到ad（如没网，拿不到广告），此时应报告switchAd后未能取到，但
    //      所显示的广告仍然是旧的。此过程中，不应改变正在显示的广告
    // 2. 当正在switchAd时，可能onVisibilityChanged触发，需要能优先切换广告
    //
    // Solution : 单线程。主线程 内部工作连接。切换时传AUTO/INITIATIVE
    // 注意，广告容器显示时，广告容器宽高可能为0

    /** The method *must* be called in Main Thread
     * 原子操作
     * 保证加载到广告后会尝试show出来
     */
    private void innerLoadAd(AdLoadTrigger adLoadTrigger, final BehaviorAfterAdLoaded behaviorAfterAdLoaded) {
        // Behavior and trigger only escalate while a load is pending, so a weaker request arriving
        // mid-load keeps the stronger one; both are reset to None when the finish runnable runs.
        if (behaviorAfterAdLoaded.isPriorTo(this.behaviorAfterAdLoaded)) {
            this.behaviorAfterAdLoaded = behaviorAfterAdLoaded;
        }

        if (adLoadTrigger.isPriorTo(this.adLoadTrigger)) {
            this.adLoadTrigger = adLoadTrigger;
        }

        // This reads the fields, not the parameter, so it acts on the strongest behavior requested
        // before the load ended.
        final Runnable onAdFinishedRunnable = new Runnable() {
            @Override
            public void run() {
                notifyAdReady();
                notifyAdReadyPlus();
                startSwitchAdAnimation(AcbExpressAdView.this.behaviorAfterAdLoaded);
                AcbExpressAdView.this.behaviorAfterAdLoaded = BehaviorAfterAdLoaded.None;
                AcbExpressAdView.this.adLoadTrigger = AdLoadTrigger.None;
            }
        };

        // A still valid prepared ad is reused without a new load; the finish runnable is posted
        // rather than run, so callers get their callbacks later, as after a real load.
        if (toShowExpressAd != null && !toShowExpressAd.isExpired()) {
            new Handler().post(onAdFinishedRunnable);
            return;
        }

        if (toShowExpressAd != null && toShowExpressAd.isExpired()) {
            toShowExpressAd.release();
            toShowExpressAd = null;
        }

        // The loading Action is single.
        if (loader == null) {
            // While a loader exists, further calls only raise the priorities above and share this
            // load's single onAdFinished.
            loader = AcbExpressAdManager.getInstance().createLoaderWithPlacement(placementName);
            AcbLog.d(TAG, "start load ad");
            loader.load(1, new AcbExpressAdLoader.AcbExpressAdLoadListener() {

                private List<AcbExpressAd> fetchedAds = new ArrayList<>();

                @Override
                public void onAdReceived(AcbExpressAdLoader loader, List<AcbExpressAd> ads) {
                    if (ads != null) {
                        fetchedAds.addAll(ads);
                    }
                }

                @Override
                public void onAdFinished(AcbExpressAdLoader loader, AcbError error) {
                    AcbLog.d(TAG, "load ad finished : " + error);
                    lastLoadError = error;

                    // Cleared before the runnable so later loads and onNewAdsLoaded are not
                    // blocked by the finished loader.
                    AcbExpressAdView.this.loader = null;
                    if (!fetchedAds.isEmpty()) {
                        if (AcbLog.isDebugging() && toShowExpressAd != null) {
                            throw new AssertionError("toShowExpressAd should be null");
                        }
                        toShowExpressAd = fetchedAds.get(0);
                        printShowingAd();
                    }
                    // Runs even when nothing was fetched, so prepare listeners hear
                    // onPrepareAdFailed and the pending behavior and trigger are reset.
                    onAdFinishedRunnable.run();
                }
            });
        }
    }

    private void autoPreloadAd() {
        if (autoSwitchAd != AutoSwitchAd_None) {
            AcbExpressAdManager.getInstance().preload(1, placementName);
        }
    }

    /**
     * Acts only on a change: cancels loads not requested by the app, starts or stops the timer per
     * the Timer bit, and checks visibility for any nonzero value.
     */
    public void setAutoSwitchAd(int value) {
        if (autoSwitchAd != value) {
            autoSwitchAd = value;
            cancelLoadAd(false);
            if ((autoSwitchAd & AutoSwitchAd_Timer) == 0) {
                stopInnerRefreshTimer();
            } else {
                startInnerRefreshTimer();
            }
            if (autoSwitchAd == AutoSwitchAd_None) {
                visibleCheckHelper.stopCheckingVisible();
            } else {
                visibleCheckHelper.startCheckingVisible();
            }
        }
    }

    public void setDefaultView(View view) {
        // The default view is added only before any ad was shown; the first switch animates away
        // from it.
        defaultView = view;
        if (!hasShowedAd) {
            defaultView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(defaultView);
        }
    }

    public void destroy() {
        // isDestroyed is set last; main-thread tasks posted earlier check it and return.
        this.removeAllViews();

        stopInnerRefreshTimer();
        cancelLoadAd(true);
        visibleCheckHelper.stopCheckingVisible();
        visibleCheckHelper.clearActivity();
        cancelShowTimer();
        if (showingExpressAd != null) {
            showingExpressAd.ad.release();
            showingExpressAd.view.animate().setListener(null);
        }
        if (toShowExpressAd != null) {
            toShowExpressAd.release();
        }
        listener = null;

        AdConfig.removeAcbAdConfigChangeListener(configChangeListener);
        AcbAdPlacementController controller = AcbExpressAdManager.getInstance().dispatchController(getContext(), placementName);
        if (controller != null) {
            controller.removeOnNewAdLoadedListeners(this);
        }

        // tryRun keeps a failure of the leak watch from breaking destroy.
        Utils.tryRun(new Runnable() {
            @Override
            public void run() {
                Canary.refWatcher.watch(AcbExpressAdView.this);
            }
        }, "Canary");

        isDestroyed = true;
    }

    public void setCustomLayout(AcbContentLayout layout) {
        customLayoutMap.put(CUSTOM_LAYOUT_DEFAULT, layout);
    }

    public void setCustomLayout(String vendor, AcbContentLayout layout) {
        // Locale.ENGLISH keeps keys matching vendor names regardless of the device locale.
        customLayoutMap.put(vendor.toLowerCase(Locale.ENGLISH), layout);
    }

    private void loadPlacementConfig(String placementName) {
        Map<String, ?> map = AdConfig.getMap(AcbAdType.EXPRESS.getConfigPath(), placementName);
        placementConfig = AcbAdPlacementConfig.createPlacementConfig(AcbAdType.EXPRESS.getPlcType(),
                placementName, map);
    }

    private void cancelLoadAd(boolean cancelAll) {
        // Without cancelAll a load the app requested keeps running. A cancelled load is replaced
        // by a manager preload when auto switching is on.
        if (!cancelAll && adLoadTrigger == AdLoadTrigger.App) {
            return;
        }
        if (loader != null) {
            loader.cancel();
            loader = null;
            autoPreloadAd();
        }
    }

    private void cancelShowTimer() {
        if (delayShowTimer != null) {
            delayShowTimer.cancel();
            delayShowTimer = null;
        }
    }

    private int getRefreshIntervalInMs() {
        // Interval is configured in seconds: 30 gives 30000 ms. Without config it is 0.
        return placementConfig == null ? 0 : placementConfig.getAutoRefresh().getInterval() * 1000;
    }

    private void startInnerRefreshTimer() {
        if (placementConfig == null || !placementConfig.getAutoRefresh().isEnabled()) {
            return;
        }

        if ((autoSwitchAd & AutoSwitchAd_Timer) == 0) {
            return;
        }

        // Stopping first keeps at most one pending refresh; the chain continues because each
        // finished refresh calls this again.
        stopInnerRefreshTimer();
        refreshTimer = new AcbTaskTimer();
        refreshTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                // Re-checked because the Timer bit may have been cleared after scheduling.
                if ((autoSwitchAd & AutoSwitchAd_Timer) == 0) {
                    return;
                }

                innerRefreshAd(AdLoadTrigger.Auto, BehaviorAfterAdLoaded.AutoSwitch);
            }
        }, getRefreshIntervalInMs());
    }

    private void stopInnerRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    private void printShowingAd() {
        if (!AcbLog.isDebugging()) {
            return;
        }
        if (showingExpressAd != null) {
            AcbLog.d(TAG, String.format("Showing ad : (vendor = %s, CPM = %f)", showingExpressAd.ad.getVendor().name(), showingExpressAd.ad.getCpmInfo()));
        } else {
            AcbLog.d(TAG, "Showing ad : ");
        }
        if (toShowExpressAd != null) {
            AcbLog.d(TAG, String.format("toShow ad : (vendor = %s, CPM = %f)", toShowExpressAd.getVendor().name(), toShowExpressAd.getCpmInfo()));
        } else {
            AcbLog.d(TAG, "toShow ad : ");
        }
    }


    ////// Auto refreshing the ads //////

    private void onInnerRefreshAdFinished() {
        autoPreloadAd();
        startInnerRefreshTimer();
    }

    public interface AdChanceListener {
        void onAdChanceArrived();
    }

    private AdChanceListener adChanceListener;

    public void setAdChanceListener(AdChanceListener listener) {
        this.adChanceListener = listener;
    }

    private void innerRefreshAd(final AdLoadTrigger adLoadTrigger, final BehaviorAfterAdLoaded behaviorAfterAdLoaded) {
        // A refused switch still preloads and rearms the timer, so auto refresh keeps going.
        if (!shouldSwitchAd(behaviorAfterAdLoaded)) {
            onInnerRefreshAdFinished();
            return;
        }

        AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_Info_ExpressAdViewRefresh", "refresh", this.placementName + "$&" + behaviorAfterAdLoaded.toString());
        if (this.adChanceListener != null) {
            adChanceListener.onAdChanceArrived();
        }

        AcbLog.d(TAG, "start switchAd");

        innerLoadAd(adLoadTrigger, behaviorAfterAdLoaded);
    }


    // Animation Related Code

    private void onSwitchAdAnimationFinished() {
        isSwitchAdAnimating = false;
        onInnerRefreshAdFinished();
    }

    private void startSwitchAdAnimation(BehaviorAfterAdLoaded behaviorAfterAdLoaded) {
        // Only one switch runs at a time; every exit path below must call
        // onSwitchAdAnimationFinished, or the flag stays set and no later switch can start.
        if (isSwitchAdAnimating) {
            return;
        }

        isSwitchAdAnimating = true;

        if (toShowExpressAd == null) {
            onSwitchAdAnimationFinished();
            return;
        }

        // Rechecked after loading because visibility or show time may have changed meanwhile; a
        // refused ad stays in toShowExpressAd for later.
        if (!shouldSwitchAd(behaviorAfterAdLoaded)) {
            onSwitchAdAnimationFinished();
            return;
        }

        // RGB_565 uses 2 bytes per pixel instead of 4. With density 2.0 the icon bound is 160 px;
        // on a 1080 px wide screen the image is capped at 1080 by 568 px (1080 / 1.9 = 568.4).
        if (placementConfig != null && placementConfig.needCompressImage() && toShowExpressAd instanceof AcbNativeExpressAd) {
            ((AcbNativeExpressAd) toShowExpressAd).setBitmapConfig(Bitmap.Config.RGB_565);
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int bound = (int) (COMPRESSED_ICON_BOUND_DP * metrics.density);
            final int maxWidth = metrics.widthPixels;
            final int maxHeight = (int) (metrics.widthPixels / 1.9);

            ((AcbNativeExpressAd) toShowExpressAd).setTargetSizePX(bound, bound, maxWidth, maxHeight);
        }

        View toShowExpressAdView;
        if (toShowExpressAd instanceof AcbNativeExpressAd) {
            // Keys are lowercased as in setCustomLayout; falls back to the default layout, which
            // is null if none was set.
            AcbContentLayout contentLayout = customLayoutMap.get(toShowExpressAd.getVendor().name().toLowerCase(Locale.ENGLISH));
            if (contentLayout == null) {
                contentLayout = customLayoutMap.get(CUSTOM_LAYOUT_DEFAULT);
            }
            toShowExpressAdView = ((AcbNativeExpressAd) toShowExpressAd).getExpressAdView(getContext(), contentLayout, this.adChance);
        } else {
            toShowExpressAdView = toShowExpressAd.getExpressAdView(getContext(), this.adChance);
        }

        if (toShowExpressAdView == null) {
            toShowExpressAd.release();
            toShowExpressAd = null;

            onSwitchAdAnimationFinished();
            return;
        }

        RelativeLayout showingExpressAdView;
        if (AcbExpressAdManager.getInstance().isUseFlurryForAutoClick()) {
            showingExpressAdView = new SingleExpressAdView(getContext(), toShowExpressAd.getVendorConfig());
        } else {
            showingExpressAdView = new RelativeLayout(getContext());
        }
        showingExpressAdView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showingExpressAdView.setGravity(gravity);
        showingExpressAdView.addView(toShowExpressAdView);

        // The new container is stacked over the old one; the previous ad is kept in showedExpress
        // and released only when the animation calls shownRunnable.
        addView(showingExpressAdView);
        final ExpressAdWrapper showedExpress = showingExpressAd;
        showingExpressAd = new ExpressAdWrapper(toShowExpressAd, showingExpressAdView);

        List<AcbAd> list = new ArrayList<>();
        list.add(toShowExpressAd);
        UnreleasedAdWatcher.getInstance().addWatchedAd(placementName, list);

        showingExpressAd.ad.setOnClickListener(new AcbExpressAd.AcbExpressAdOnClickListener() {
            @Override
            public void onExpressAdClicked(AcbExpressAd ad) {
                if (listener != null) {
                    listener.onAdClicked(AcbExpressAdView.this);
                }
                showingExpressAd.recordClicked();

                String vendor = showingExpressAd.ad.getVendor().name().toLowerCase(Locale.ENGLISH);
                if (!TextUtils.isEmpty(vendor)
                        && (vendor.endsWith("express") || vendor.endsWith("banner"))) {
                    Map<String, Object> value = new HashMap<>();
                    value.put(showingExpressAd.ad.getVendorConfig().getPlacementName(), "");
                    AcbAnalytics.logEventToAppsFlyer("lib_3", value);
                    AcbAnalytics.logEventToAppsFlyer("lib_3", null);
                }
            }

            @Override
            public void onExpressAdDislike(AcbExpressAd expressAd) {
                if (listener != null) {
                    listener.onAdDislike(AcbExpressAdView.this);
                }
            }
        });

        // The ad now belongs to showingExpressAd; clearing this makes the next innerLoadAd fetch a
        // fresh one.
        toShowExpressAd = null;
        printShowingAd();

        if (AcbLog.isDebugging()) {
            Toast.makeText(getContext(), "ExpressAd Switching:[" + placementName + "]", Toast.LENGTH_SHORT).show();
        }

        String vendor = showingExpressAd.ad.getVendor().name().toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendor)
                && (vendor.endsWith("express") || vendor.endsWith("banner"))) {
            Map<String, Object> value = new HashMap<>();
            value.put(showingExpressAd.ad.getVendorConfig().getPlacementName(), "");
        }

        showingExpressAd.startShow();
        hasShowedAd = true;
        // Runs when the switch animation ends: releases the outgoing ad, records eCPM values only
        // when a listener is set, notifies it and clears the animating flag.
        final Runnable shownRunnable = new Runnable() {
            @Override
            public void run() {
                if (showingExpressAd.ad instanceof AcbNativeExpressAd) {
                    ((AcbNativeExpressAd) showingExpressAd.ad).startFlashAnimationIfEnable();
                }

                if (showedExpress != null) {
                    showedExpress.ad.release();
                    showedExpress.view.animate().setListener(null);
                }

                if (listener != null) {
                    try {
                        if (showingExpressAd != null && showingExpressAd.ad != null) {
                            adDisplayedEcpm = showingExpressAd.ad.getEcpm();
                            adDisplayedCpmInfo = showingExpressAd.ad.getCpmInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.onAdShown(AcbExpressAdView.this);
                }
                onSwitchAdAnimationFinished();
            }
        };

        final SwitchAnimationStyle switchAnimationStyle = SwitchAnimationStyle
                .from(placementConfig != null ? placementConfig.getSwitchAnimationStyle() : null);
        // Before the first layout the container can measure 0, so the animation waits for the next
        // global layout and unregisters itself after one call.
        if (this.getMeasuredWidth() <= 0 || this.getMeasuredHeight() <= 0) {
            this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16; older releases need
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        showingExpressAd.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        showingExpressAd.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    switchAnimationStyle.startSwitchAdAnimation(AcbExpressAdView.this,
                            showedExpress == null ? defaultView : showedExpress.view,
                            showingExpressAd.view, shownRunnable);
                }
            });
        } else {
            switchAnimationStyle.startSwitchAdAnimation(this, showedExpress == null ? defaultView : showedExpress.view,
                    showingExpressAd.view, shownRunnable);
        }
    }

    @Override
    public void handleVisibleChanged() {
        // Visible: refresh per the enabled bits, and with the timer on, fill an empty view at
        // once. Invisible: stop the timer, cancel automatic loads and pending preemption.
        if (visibleCheckHelper.isVisible()) {
            if ((autoSwitchAd & AutoSwitchAd_VisibilityChanged) == AutoSwitchAd_VisibilityChanged) {
                innerRefreshAd(AdLoadTrigger.Auto, BehaviorAfterAdLoaded.VisibilityChange);
            }
            if ((autoSwitchAd & AutoSwitchAd_Timer) == AutoSwitchAd_Timer) {
                startInnerRefreshTimer();
                if (showingExpressAd == null) {
                    innerRefreshAd(AdLoadTrigger.Auto, BehaviorAfterAdLoaded.AutoSwitch);
                }
            }
        } else {
            stopInnerRefreshTimer();
            cancelLoadAd(false);
            cancelShowTimer();
        }
    }

    // Controller：告知应该切广告
    private boolean shouldSwitchAd(BehaviorAfterAdLoaded behaviorAfterAdLoaded) {
        if (isDestroyed) {
            AcbLog.d(TAG, "Already Destroyed, should NOT.");
            return false;
        }

        // With auto switching on, an invisible view refuses every switch except one the app asked
        // for; with it off, only InitiativeSwitch may switch at all.
        if (autoSwitchAd != AutoSwitchAd_None) {
            if (!visibleCheckHelper.isVisible() && behaviorAfterAdLoaded != BehaviorAfterAdLoaded.InitiativeSwitch) {
                AcbLog.d(TAG, "Not visible, should NOT.");
                return false;
            }

            if (showingExpressAd == null) {
                AcbLog.d(TAG, "No Ads showing, should SWITCH.");
                return true;
            }

            // Min show time is enforced when there is no config, when the config is strict, or
            // when the behavior ranks no higher than AutoSwitch (None or AutoSwitch);
            // VisibilityChange and InitiativeSwitch may cut a young ad short only if the config is
            // not strict.
            if ((placementConfig == null || placementConfig.isStrictMinShowTime()
                    || !behaviorAfterAdLoaded.isPriorTo(BehaviorAfterAdLoaded.AutoSwitch))
                    && !showingExpressAd.isShownLongEnough()) {
                AcbLog.d(TAG, "Not ShownLongEnough, should NOT.");
                return false;
            } else {
                AcbLog.d(TAG, "ShownLongEnough, should SWITCH.");
                return true;
            }
        } else {
            if (behaviorAfterAdLoaded != BehaviorAfterAdLoaded.InitiativeSwitch) {
                AcbLog.d(TAG, "Not InitiativeRefreshAd, should NOT.");
                return false;
            }

            if (showingExpressAd == null) {
                AcbLog.d(TAG, "No Ads showing, should SWITCH.");
                return true;
            }

            if ((placementConfig == null || placementConfig.isStrictMinShowTime()
                    || !behaviorAfterAdLoaded.isPriorTo(BehaviorAfterAdLoaded.AutoSwitch))
                    && !showingExpressAd.isShownLongEnough()) {
                AcbLog.d(TAG, "Not ShownLongEnough, should NOT.");
                return false;
            } else {
                AcbLog.d(TAG, "ShownLongEnough, should SWITCH.");
                return true;
            }
        }
    }

    //show preemption
    private boolean canPreemptShowAdInController() {
        AcbAdPlacementController controller = AcbExpressAdManager.getInstance()
                .dispatchController(getContext(), placementName);

        // Without a controller the highest CPM counts as 0, which never preempts a shown ad.
        float cpm = controller == null ? 0 : controller.getHighestCpmInfo();
        return canPreemptShowAd(cpm);
    }

    /**
     * Preemption needs the new CPM above the shown one and at least the shown CPM times the vendor
     * ratio. With CPM 2.0 and ratio 1.5, 3.0 preempts but 2.5 does not. An empty view can always
     * be filled.
     */
    private boolean canPreemptShowAd(float cpm) {
        if (showingExpressAd == null) {
            return true;
        }
        AcbLog.i(TAG, "Can Preempt Show Ad = " + showingExpressAd.ad.getCpmInfo());
        if (showingExpressAd.ad.getCpmInfo() < cpm) {
            AcbVendorConfig vendorConfig = showingExpressAd.ad.getVendorConfig();

            if (showingExpressAd.ad.getCpmInfo() * vendorConfig.getShowPreemptionRatio() <= cpm) {
                return true;
            }
        }
        AcbLog.d(TAG, "Can not preempt show because CPM is not high enough");
        return false;
    }

    private boolean isShowPreemptionEnabled() {
        return placementConfig != null && placementConfig.getShowPreemptionConfig() != null &&
                placementConfig.getShowPreemptionConfig().isEnabled();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void onNewAdsLoaded() {
        if (loader != null) {
            AcbLog.d(TAG, "is loading ad，so not showPreemption");
            return;
        }

        if (isDestroyed) {
            AcbLog.d(TAG, "The expressAdView is destroyed, so not showPreemption");
            return;
        }

        if (delayShowTimer != null) {
            AcbLog.d(TAG, "already delay showPreemption");
            return;
        }

        int delayMs = 0;
        if (showingExpressAd != null && !showingExpressAd.isShownLongEnough()) {
            delayMs = showingExpressAd.getRemainingShownTimeInMs();
        }
        AcbLog.d(TAG, "delay " + delayMs + "ms to preemptShow");

        delayShowTimer = new AcbTaskTimer();
        delayShowTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, "try showPreemption");
                // Cleared first so a later onNewAdsLoaded can schedule a new attempt.
                delayShowTimer = null;
                if (loader != null) {
                    return;
                }
                // An empty, visible view is filled at once whatever the preemption config;
                // otherwise preemption must be enabled, a switch allowed and the pool's best CPM
                // high enough.
                if ((showingExpressAd == null && visibleCheckHelper.isVisible())
                        || (isShowPreemptionEnabled()
                        && shouldSwitchAd(BehaviorAfterAdLoaded.AutoSwitch)
                        && canPreemptShowAdInController())) {
                    AcbExpressAd acbExpressAd;
                    AcbAdPlacementController controller = AcbExpressAdManager.getInstance()
                            .dispatchController(getContext(), placementName);
                    List<AcbAd> fetchAds = controller == null ? null : controller.fetchAd(1, null, placementName);
                    if (fetchAds != null && !fetchAds.isEmpty()) {
                        AcbExpressAdView.this.notifyAdReadyPlus();
                        acbExpressAd = AcbExpressAdLoader.toExpressAd(fetchAds.get(0), controller.getAdPlacementConfig());
                        AcbLog.d(TAG, "Fetch Ad from controller and try showPreemption");
                        AcbLog.d(TAG, "On New Ads Loaded = " + acbExpressAd.getCpmInfo());
                        if (showingExpressAd == null  //如果是没有广告显示，立马显示
                                || canPreemptShowAd(acbExpressAd.getCpmInfo())) {
                            AcbLog.d(TAG, "Do showPreemption");
                            // A displaced prepared ad goes back to the controller pool if still
                            // valid, else it is released.
                            if (toShowExpressAd != null) {
                                if (toShowExpressAd.isExpired()) {
                                    toShowExpressAd.release();
                                } else {
                                    controller.addAd2Source(Collections.<AcbAd>singletonList(toShowExpressAd));
                                }
                            }
                            toShowExpressAd = acbExpressAd;
                            printShowingAd();
                            startSwitchAdAnimation(BehaviorAfterAdLoaded.AutoSwitch);
                        } else {
                            AcbLog.d(TAG, "Put ad back into pool");
                            // A fetched ad that may not preempt is returned to the pool, not
                            // released.
                            controller.addAd2Source(fetchAds);
                        }
                    }
                }
            }
        }, delayMs);
    }

    private AcbConfigChangeListener configChangeListener = new AcbConfigChangeListener() {
        @Override
        public void onChanged() {
            // Reloaded on the main thread, where placementConfig is read.
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadPlacementConfig(placementName);
                }
            });
        }
    };

    private void notifyAdReady() {
        // One-shot: the listener is cleared after a single success or failure callback; failure
        // reports the last load error.
        if (prepareAdListener != null) {
            if (toShowExpressAd != null) {
                prepareAdListener.onAdReady(this, toShowExpressAd.getCpmInfo());
            } else {
                prepareAdListener.onPrepareAdFailed(this, lastLoadError);
            }
            prepareAdListener = null;
        }
    }

    private void notifyAdReadyPlus() {
        // Hears only success, but is cleared either way.
        if (prepareAdPlusListener != null) {
            if (toShowExpressAd != null) {
                prepareAdPlusListener.onAdReady(this, toShowExpressAd.getCpmInfo());
            }
            prepareAdPlusListener = null;
        }
    }

    private interface LoadAdListener {
        void onAdLoaded(AcbExpressAd value);
    }

}
