/*
 * Keeps a per-placement pool of loaded ads ordered by CPM and decides, after each change, which of
 * four loaders should run: an ad-server request, a normal load strategy, a higher-CPM strategy and
 * a preemption strategy. Broadcasts (screen, connectivity, session), most public calls and the
 * server and waterfall callbacks post their work onto the controller handler and end in
 * strategyModified. strategyModified re-evaluates the server strategy first and then the other
 * three in the priority order of strategyList. Loaded ads enter the pool through addAd2Source, are
 * handed to waiting AcbAdLoaders or taken by fetchAd, and leave through removeAd. The fetch
 * counters and preload counters shared by these paths steer how much gets loaded.
 */
package net.vallara.ads.loadcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.preference.AcbPreferenceHelper;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.BroadcastCenter;
import net.vallara.ads.common.utils.BroadcastListener;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerConfigUtils;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerStrategy;
import net.vallara.ads.loadcontroller.strategy.AcbAdLoadHigherCPMStrategy;
import net.vallara.ads.loadcontroller.strategy.AcbAdLoadStrategy;
import net.vallara.ads.loadcontroller.strategy.AcbAdPreemptionStrategy;
import net.vallara.ads.loadcontroller.strategy.AcbAdStrategy;

/**
 * Acts as listener for server results, waterfall updates, strategy results and broadcasts, and
 * registers itself with each of them as it creates or registers them.
 */
public class AcbAdPlacementController implements AcbAdServerStrategy.AdServerStrategyListener,
        AcbAdServerStrategy.WaterFallRequestListener, AcbAdStrategy.StrategyListener, BroadcastListener {
    /**
     * Static, so it counts across every controller instance: each strategy start adds one, and
     * each onAdLoadFinished takes one away but never goes below zero.
     */
    static int runningControllerCount = 0;
    private static final String TAG = "AcbAdPlacementController";
    private AcbAdLoadStrategy loadStrategy;
    private AcbAdLoadHigherCPMStrategy loadHigherCPMStrategy;
    private AcbAdPreemptionStrategy preemptionStrategy;
    private AcbAdServerStrategy adServerStrategy;
    /**
     * Loaders waiting for ads. A non-empty list alone is enough to keep loading going (see
     * shouldLoadAd). Loaders are dropped once served, or failed when the load strategy finishes.
     */
    private List<AcbAdLoader> loaders = new ArrayList<AcbAdLoader>();
    /**
     * The pool, kept in descending CPM order by addAd2Source, with equal CPMs ordered
     * soonest-expiring first; getHighestCpmInfo and getMaxCPMInAdPool rely on this order.
     */
    private LinkedList<AcbAd> ads = new LinkedList<AcbAd>();
    private List<AcbAdStrategy> strategyList;
    /**
     * Set by loadAdInternal when an automatic (loader-less) load is requested and preload is
     * allowed; stopPreLoad clears it.
     */
    private boolean autoReloadStarted;
    /**
     * True when freeLoad left a run going, so onAdLoadFinished or doDestroy must remove the
     * LoadWatcher exe listener later.
     */
    private boolean autoCpuWatch;
    private AcbAdPlacementConfig adPlacementConfig;
    /**
     * Ads still wanted by startInitiativePreload; -1 or 0 means none wanted, and addAd2Source
     * lowers it by the pool's net growth.
     */
    private int initiativePreloadCount = 0;
    private AcbAdControllerDispatcher dispatcher;
    private boolean destroyed = false;
    private final ArrayList<OnNewAdsLoadedListener> onNewAdsLoadedListeners = new ArrayList<OnNewAdsLoadedListener>();
    private ConnectivityManager connectivityMgr;
    /**
     * Last seen connectivity. It starts false, so the first connected broadcast counts as a
     * change.
     */
    private boolean isNetworkConnected;
    private AcbError acbError;
    /**
     * The call and success counters are persisted to the default preferences under fixed keys, so
     * every controller reads and writes the same two entries.
     */
    private int callFetchCount = 0;
    private int fetchSuccessCount = 0;
    /**
     * Pool CPM that the higher-CPM strategy must beat; -1 means that mode is off. While it is
     * above 0, getPreloadNeedLoadCount returns 0 and only the higher-CPM strategy preloads.
     */
    private float baseCPMInPool = -1;

    public AcbAdPlacementController(Context context, AcbAdPlacementConfig adPlacementConfig,
                                    AcbAdControllerDispatcher dispatcher) {
        AcbLog.d("AcbAdPlacementController  construct  " + this);
        AcbLog.d("AcbAdPlacementController  construct  isPreload  "
                + (adPlacementConfig != null && null != adPlacementConfig.getPreloadConfig()));
        // When readLatestWaterFallData returns data for this placement name, the config is rebuilt
        // from it; otherwise the passed config is kept as is.
        if (null != adPlacementConfig) {
            String configStr = AcbAdServerConfigUtils.readLatestWaterFallData(context, adPlacementConfig.getPlacementName());
            if (null != configStr) {
                this.adPlacementConfig = AcbAdServerConfigUtils.refreshPlacementConfigFormWaterfall(configStr,
                        adPlacementConfig);
            } else {
                this.adPlacementConfig = adPlacementConfig;
            }
        }
        this.dispatcher = dispatcher;
        // The server strategy is created before initStrategyList because each strategy is built
        // from its pool config; the getters would also create it on demand.
        getAdServerStrategy();
        initStrategyList();
        // Both counters resume from preferences, so fetchSuccessRate carries over to new
        // controllers.
        fetchSuccessCount = AcbPreferenceHelper.getDefault().getInt("fetchSuccessCount", 0);
        callFetchCount = AcbPreferenceHelper.getDefault().getInt("callFetchCount", 0);
        AcbAdsAnalyticsUtils.recordDeadAds(this.adPlacementConfig);
        // SCREEN_OFF is always watched. Connectivity is added for APP and SESSION preload, session
        // start and end only for SESSION, and SCREEN_ON only for APP; updateConfig rebuilds the
        // same filter.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (this.adPlacementConfig.isAppStrategy() || this.adPlacementConfig.isSessionStrategy()) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (this.adPlacementConfig.isSessionStrategy()) {
                filter.addAction(BroadcastCenter.ACB_DIVERSE_SESSION_START);
                filter.addAction(BroadcastCenter.ACB_DIVERSE_SESSION_END);
            }
            if (this.adPlacementConfig.isAppStrategy()) {
                filter.addAction(Intent.ACTION_SCREEN_ON);
            }
            // The first preload decision is posted rather than run inline, so it runs on the
            // controller handler after construction returns.
            AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

                @Override
                public void run() {
                    updatePreloadStrategy();
                }
            });
        }

        BroadcastCenter.register(this, filter);
    }

    public int callFetchCount() {
        return callFetchCount;
    }

    /**
     * Share of fetches that got every requested ad, 0 before any call; e.g. 3 successes in 4 calls
     * give 0.75.
     */
    public float fetchSuccessRate() {
        if (callFetchCount == 0) {
            return 0;
        } else {
            return (float) fetchSuccessCount / (float) callFetchCount;
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Work is posted to the controller handler and skipped once destroy has set destroyed.
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (null != intent) {
                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        // Only a real change of connected state re-evaluates preload, so repeated
                        // broadcasts with the same state do nothing.
                        boolean temp = AcbAdUtils.isNetworkConnected();
                        if (temp != isNetworkConnected) {
                            updatePreloadStrategy();
                            isNetworkConnected = temp;
                        }
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        // With preload on, updatePreloadStrategy sees the screen off and stops
                        // preloading. Without preload, loading is stopped only if the screen rule
                        // forbids it while the screen is off.
                        if (adPlacementConfig.isPreload()) {
                            updatePreloadStrategy();
                        } else if (!canLoadAdByScreenStatus(false)) {
                            strategyModified(false);
                        }
                    } else if (Intent.ACTION_SCREEN_ON.equals(action)
                            || BroadcastCenter.ACB_DIVERSE_SESSION_START.equals(action)
                            || BroadcastCenter.ACB_DIVERSE_SESSION_END.equals(action)) {
                        updatePreloadStrategy();
                    }
                }
            }
        });

    }

    public AcbAdPlacementConfig getAdPlacementConfig() {
        return adPlacementConfig;
    }

    /**
     * True while the server request or any of the three load strategies is running; freeLoad uses
     * it to decide whether to keep watching.
     */
    public boolean isRunning() {
        if ((null != adServerStrategy && adServerStrategy.isRunning())
                || (null != loadStrategy && loadStrategy.getStatus() == AcbAdStrategy.StrategyStatus.RUNNING)
                || (null != loadHigherCPMStrategy && loadHigherCPMStrategy.getStatus() == AcbAdStrategy.StrategyStatus.RUNNING)
                || (null != preemptionStrategy && preemptionStrategy.getStatus() == AcbAdStrategy.StrategyStatus.RUNNING)) {
            return true;
        }
        return false;
    }

    public AcbError getAcbError() {
        return acbError;
    }

    /**
     * Allows automatic preload only when preload is configured and an active network is connected,
     * and for Wi-Fi-only configs only on Wi-Fi. If the system lookup throws, activeNetwork stays
     * null and the answer is false.
     */
    private boolean isPreloadAllowed() {
        if (!adPlacementConfig.isPreload()) {
            return false;
        }
        NetworkInfo activeNetwork = null;
        try {
            if (null == connectivityMgr) {
                connectivityMgr = (ConnectivityManager) AcbApplicationHelper.getContext()
                        .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            activeNetwork = connectivityMgr.getActiveNetworkInfo();
        } catch (Throwable t) {

        }
        return activeNetwork != null && activeNetwork.isConnected()
                && (!adPlacementConfig.isPreloadOnlyInWifi() || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * SESSION preloads only during a started session with the screen on, and APP whenever the
     * screen is on; both either register with LoadWatcher as a CPU watcher, or unregister and stop
     * preload. INITIATIVE never registers and only stops preload when the screen is off.
     */
    private void updatePreloadStrategy() {
        boolean screenOn = isCurrentScreenOn();

        if (null != adPlacementConfig.getPreloadConfig()) {
            switch (adPlacementConfig.getPreloadConfig().getStrategy()) {
                case SESSION:
                    if (AcbSessionMgr.isSessionStarted() && screenOn) {
                        LoadWatcher.addCpuWatcher(this);
                    } else {
                        LoadWatcher.removeCpuWatcher(this);
                        stopPreLoad();
                    }
                    break;
                case APP:
                    if (screenOn) {
                        LoadWatcher.addCpuWatcher(this);
                    } else {
                        LoadWatcher.removeCpuWatcher(this);
                        stopPreLoad();
                    }
                    break;
                case INITIATIVE:

                    if (!screenOn) {
                        stopPreLoad();
                    }

                    break;
            }
        }

    }

    /**
     * Returns false if the power service cannot be reached, which blocks loading unless the
     * territory check in canLoadAdByScreenStatus passes.
     */
    private Boolean isCurrentScreenOn() {
        boolean isscreenon = false;
        try {
            PowerManager pm = (PowerManager) AcbApplicationHelper.getContext().getSystemService(
                    Context.POWER_SERVICE);
            isscreenon = pm.isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isscreenon;
    }


    /**
     * A null config is ignored. Otherwise the swap is posted to the controller handler, queued
     * behind work already posted there.
     */
    public void updateConfig(final AcbAdPlacementConfig config) {
        if (null == config) {
            return;
        }
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                adPlacementConfig = config;
                // The receiver is unregistered and registered again because the new config may
                // need a different set of actions.
                BroadcastCenter.unregister(AcbAdPlacementController.this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                if (adPlacementConfig.isAppStrategy()
                        || adPlacementConfig.isSessionStrategy()) {
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    if (adPlacementConfig.isSessionStrategy()) {
                        filter.addAction(BroadcastCenter.ACB_DIVERSE_SESSION_START);
                        filter.addAction(BroadcastCenter.ACB_DIVERSE_SESSION_END);
                    }
                    if (adPlacementConfig.isAppStrategy()) {
                        filter.addAction(Intent.ACTION_SCREEN_ON);
                    }
                }

                BroadcastCenter.register(AcbAdPlacementController.this, filter);
                AcbLog.d("AcbAdPlacementController  updateConfig  isPreload  "
                        + (config != null && null != config.getPreloadConfig()));
                // Turning preload off stops any preload in progress before the strategies get the
                // new config.
                if (!adPlacementConfig.isPreload()) {
                    stopPreLoad();
                }
                // Every strategy takes the new config first; reloadPoolConfig then reads pool data
                // from the server strategy, and updatePreloadStrategy re-checks the preload mode
                // last.
                getLoadStrategy().setPlacementConfig(config);
                getLoadHigherCPMStrategy().setPlacementConfig(config);
                getPreemptionStrategy().setPlacementConfig(config);
                getAdServerStrategy().setPlacementConfig(config);
                reloadPoolConfig();
                updatePreloadStrategy();
            }
        });
    }

    /**
     * The load and higher-CPM strategies use the load strategy config, while preemption uses the
     * preemption config; all three take the pool config built by the server strategy.
     */
    private void reloadPoolConfig() {
        getLoadStrategy().reloadConfig(getAdServerStrategy().getCreateServerStrategyPoolConfig(),
                adPlacementConfig.getLoadStrategyConfig());
        getLoadHigherCPMStrategy().reloadConfig(getAdServerStrategy().getCreateServerStrategyPoolConfig(),
                adPlacementConfig.getLoadStrategyConfig());
        getPreemptionStrategy().reloadConfig(getAdServerStrategy().getCreateServerStrategyPoolConfig(),
                adPlacementConfig.getPreemptionConfig());
    }

    /**
     * Created once, lazily, with this controller registered as both the server result listener and
     * the waterfall listener.
     */
    private synchronized AcbAdServerStrategy getAdServerStrategy() {
        if (null == adServerStrategy) {
            adServerStrategy = new AcbAdServerStrategy(AcbApplicationHelper.getContext(), adPlacementConfig);
            adServerStrategy.setListener(this);
            adServerStrategy.setWaterFallRequestListener(this);
        }
        return adServerStrategy;
    }

    /**
     * The pool head holds the highest CPM because of the pool order. Returns 0 when the pool is
     * empty, and the head may already be expired.
     */
    public synchronized float getHighestCpmInfo() {
        if (ads.isEmpty()) {
            return 0;
        }
        return ads.getFirst().getCpmInfo();
    }

    /**
     * Unlike getHighestCpmInfo, this scans every pooled ad, since the pool is not ordered by eCPM;
     * it returns -1 for an empty pool.
     */
    public synchronized float getHighestEcpm() {
        float realHigh = -1;
        for (AcbAd ad : ads) {
            if (ad.getEcpm() > realHigh) {
                realHigh = ad.getEcpm();
            }
        }
        return realHigh;
    }

    /**
     * Matching ads are gathered first and removed afterwards, because removeAd changes the list
     * being iterated.
     */
    public void cleanActivityAds(final Activity activity) {
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                List<AcbAd> discardList = null;
                for (Iterator<AcbAd> it = ads.iterator(); it.hasNext(); ) {
                    AcbAd ad = it.next();
                    if (activity == ad.getLoadActivity()) {
                        if (null == discardList) {
                            discardList = new ArrayList<AcbAd>();
                        }
                        discardList.add(ad);
                    }
                }
                if (null != discardList) {
                    for (AcbAd ad : discardList) {
                        removeAd(ad);
                    }
                }
            }
        });
    }

    /**
     * Defaults to picking in CPM order.
     */
    public synchronized List<AcbAd> fetchAd(int request, AcbAdLoader nativeAdLoader, String uiTag) {
        return fetchAd(request, nativeAdLoader, uiTag, true);
    }

    /**
     * Picks up to request unexpired ads, in pool (CPM) order when preferHigherCpm is set, else
     * from a copy sorted by descending eCPM. Picked and expired ads leave the pool after the walk.
     * Strategies are then re-evaluated on the controller handler so the pool can be refilled.
     */
    public synchronized List<AcbAd> fetchAd(int request, AcbAdLoader nativeAdLoader, String uiTag, boolean preferHigherCpm) {
        // At Integer.MAX_VALUE both counters are halved instead of incremented, which keeps the
        // success ratio close; e.g. 2147483647 calls with 1000000000 successes become 1073741823
        // and 500000000.
        if (callFetchCount == Integer.MAX_VALUE) {
            callFetchCount /= 2;
            fetchSuccessCount /= 2;
        } else {
            callFetchCount++;
        }
        AcbPreferenceHelper.getDefault().putInt("callFetchCount", callFetchCount);

        List<AcbAd> bestAds = new ArrayList<AcbAd>();
        List<AcbAd> expiredAds = new ArrayList<AcbAd>();
        // A request below 1 still counts as a call, but returns an empty list and leaves the pool
        // alone.
        if (request < 1) {
            return bestAds;
        }
        if (preferHigherCpm) {
            for (AcbAd ad : ads) {
                // Expired ads are only collected here; removing them during the loop would break
                // iteration over the pool.
                if (ad.isExpired()) {
                    expiredAds.add(ad);
                } else {
                    // Placement-level de-dup compares against ads already picked in this call. The
                    // loader-level check compares against what that loader has already recorded,
                    // and records the ad when it passes.
                    if (getAdPlacementConfig().isLoaderDeDuplicate()
                            && AcbAdUtils.containDuplicateAd(bestAds, ad)) {
                        if (AcbLog.isDebugging()) {
                            AcbLog.d("Duplicate" + " ad {" + ad.getAdinfo() + "}");
                        }
                        continue;
                    }
                    if (nativeAdLoader != null && nativeAdLoader.needDeDuplicate()) {
                        if (nativeAdLoader.isDuplicate(ad)) {
                            continue;
                        } else {
                            nativeAdLoader.recordLoadedAd(ad);
                        }
                    }
                    ad.setUITag(uiTag);
                    bestAds.add(ad);
                }

                // A fetch counts as successful only when exactly request ads are gathered. The
                // walk then stops, so expired ads further down stay in the pool for now.
                if (bestAds.size() == request) {
                    if (fetchSuccessCount == Integer.MAX_VALUE) {
                        callFetchCount /= 2;
                        fetchSuccessCount /= 2;
                    } else {
                        fetchSuccessCount++;
                    }
                    AcbPreferenceHelper.getDefault().putInt("fetchSuccessCount", fetchSuccessCount);
                    break;
                }
            }
        } else {
            List<AcbAd> sortedList = new ArrayList<AcbAd>(ads);
            // Sorts by descending eCPM; ties keep pool order because Collections.sort is stable.
            Collections.sort(sortedList, new Comparator<AcbAd>() {
                public int compare(AcbAd lhs, AcbAd rhs) {
                    if (rhs.getEcpm() == lhs.getEcpm()) {
                        return 0;
                    } else if (rhs.getEcpm() > lhs.getEcpm()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            for (AcbAd ad : sortedList) {
                if (ad.isExpired()) {
                    expiredAds.add(ad);
                } else {
                    if (getAdPlacementConfig().isLoaderDeDuplicate()
                            && AcbAdUtils.containDuplicateAd(bestAds, ad)) {
                        if (AcbLog.isDebugging()) {
                            AcbLog.d("Duplicate" + " ad {" + ad.getAdinfo() + "}");
                        }
                        continue;
                    }
                    if (nativeAdLoader != null && nativeAdLoader.needDeDuplicate()) {
                        if (nativeAdLoader.isDuplicate(ad)) {
                            continue;
                        } else {
                            nativeAdLoader.recordLoadedAd(ad);
                        }
                    }
                    ad.setUITag(uiTag);
                    bestAds.add(ad);
                }

                if (bestAds.size() == request) {
                    if (fetchSuccessCount == Integer.MAX_VALUE) {
                        callFetchCount /= 2;
                        fetchSuccessCount /= 2;
                    } else {
                        fetchSuccessCount++;
                    }
                    AcbPreferenceHelper.getDefault().putInt("fetchSuccessCount", fetchSuccessCount);
                    break;
                }
            }
        }

        // Picked ads leave the pool without being released, because removeAd releases only expired
        // ones and these now go to the caller.
        for (AcbAd ad : bestAds) {
            removeAd(ad);
        }
        for (AcbAd ad : expiredAds) {
            removeAd(ad);
        }

        // Fetch analytics are logged only for direct fetches without a loader. The failure count
        // is request minus ads returned (3 requested and 1 returned logs 2), and the reason
        // depends on whether the load strategy is idle.
        if (null == nativeAdLoader) {
            Map<String, String> infos = new HashMap<String, String>();
            infos.put("placement_name", getAdPlacementConfig().getPlacementName());
            AcbAdsAnalyticsUtils.logEvent("ad_fetch", infos, request);
            AcbAdsAnalyticsUtils.logEvent("ad_fetch_success", infos, bestAds.size());
            Map<String, String> infoFail = new HashMap<String, String>();
            infoFail.put("placement_name", getAdPlacementConfig().getPlacementName());
            if (getLoadStrategy().getStatus() != AcbAdStrategy.StrategyStatus.IDLE) {
                infoFail.put("reason", "ad_fetch_failed_when_loading");
            } else {
                infoFail.put("reason", "ad_fetch_failed_loading_finished");
            }
            AcbAdsAnalyticsUtils.logEvent("ad_fetch_failed", infoFail,
                    request - bestAds.size());
        }
        // Posted rather than called inline, so the re-evaluation runs on the controller handler
        // after this synchronized fetch returns.
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                strategyModified();
            }
        });
        return bestAds;
    }

    /**
     * 获取Pool中第一个未过期AcbAd的CPM
     *
     * @return Pool中第一个未过期AcbAd的CPM，如果不存在，返回Float.MAX_VALUE
     */
    private synchronized Float getMaxCPMInAdPool() {
        for (AcbAd ad : ads) { // ads列表是有序的，取第一个未过期的即可
            if (!ad.isExpired()) {
                AcbLog.i(TAG, "Get Max Cpm In Ad Pool = " + ad.getCpmInfo());
                return ad.getCpmInfo();
            }
        }

        return Float.MAX_VALUE;
    }

    private synchronized boolean isPoolEmpty() {
        return ads.isEmpty();
    }

    /**
     * A null argument removes the pool head instead. With an empty pool nothing is removed, but
     * the count update and re-evaluation still run.
     */
    private synchronized void removeAd(AcbAd ad) {
        if (null != ad) {
            // Listeners are cleared so that a later expiry callback on this ad cannot post another
            // removal.
            ad.setAdExpireListener(null);
            ad.setAdCacheExpireListener(null);
            ads.remove(ad);
        } else if (ads.size() > 0) {
            ad = ads.get(0);
            ad.setAdExpireListener(null);
            ad.setAdCacheExpireListener(null);
            ads.remove(0);
        } else {
            ad = null;
        }
        AcbAdsAnalyticsUtils.checkAndUpdateAdsCountInSP(adPlacementConfig, ads.size());
        if (null != ad) {
            // Only expired ads are logged as discarded and released; ads removed for other
            // reasons, such as fetched or activity-cleaned ones, are not released here.
            if (ad.isExpired()) {
                Map<String, String> discardInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(ad.getVendorConfig());
                discardInfo.put("reason", "expired");
                AcbAdsAnalyticsUtils.logEvent("ad_discard", discardInfo, 1);
                ad.release();
            }
        }
        if (AcbLog.isDebugging()) {
            AcbLog.d("AdPlacementController Inventory", "Ad Inventory : " + ads.size() + "   :remove" + "d");
        }
        // A removal can drop the pool below inventory, so strategies are re-evaluated on the
        // controller handler.
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                strategyModified();
            }
        });
    }

    /**
     * List order sets the priority used by noHigherPriorityStrategyRunning: load first, then
     * higher CPM, then preemption.
     */
    private void initStrategyList() {
        strategyList = new ArrayList<AcbAdStrategy>();
        strategyList.add(getLoadStrategy());
        strategyList.add(getLoadHigherCPMStrategy());
        strategyList.add(getPreemptionStrategy());
    }

    /**
     * Each strategy getter creates its strategy once, from the server strategy's current pool
     * config and the placement config, with this controller as listener.
     */
    private synchronized AcbAdLoadStrategy getLoadStrategy() {
        if (null == loadStrategy) {
            loadStrategy = new AcbAdLoadStrategy(getAdServerStrategy().getServerStrategyPoolConfig(),
                    adPlacementConfig.getLoadStrategyConfig());
            loadStrategy.setPlacementConfig(adPlacementConfig);
            loadStrategy.setListener(this);
        }
        return loadStrategy;
    }

    private synchronized AcbAdLoadHigherCPMStrategy getLoadHigherCPMStrategy() {
        if (null == loadHigherCPMStrategy) {
            loadHigherCPMStrategy = new AcbAdLoadHigherCPMStrategy(getAdServerStrategy().getServerStrategyPoolConfig(),
                    adPlacementConfig.getLoadStrategyConfig());
            loadHigherCPMStrategy.setPlacementConfig(adPlacementConfig);
            loadHigherCPMStrategy.setListener(this);
        }
        return loadHigherCPMStrategy;
    }

    private synchronized AcbAdPreemptionStrategy getPreemptionStrategy() {
        if (null == preemptionStrategy) {
            preemptionStrategy = new AcbAdPreemptionStrategy(getAdServerStrategy().getServerStrategyPoolConfig(),
                    adPlacementConfig.getPreemptionConfig());
            preemptionStrategy.setPlacementConfig(adPlacementConfig);
            preemptionStrategy.setListener(this);
        }
        return preemptionStrategy;
    }

    /**
     * A loader joins the waiting list. A null loader means an automatic load, which turns
     * autoReloadStarted on or off according to isPreloadAllowed. Any exception is swallowed, which
     * skips the re-evaluation.
     */
    private void loadAdInternal(Context context, AcbAdLoader nativeAdLoader) {
        try {
            if (nativeAdLoader != null) {
                AcbLog.d(AcbAdLog.TAG_TEST, nativeAdLoader.adPlacement + ": initiative request");
                loaders.add(nativeAdLoader);
            } else if (isPreloadAllowed()) {
                autoReloadStarted = true;

            } else {
                autoReloadStarted = false;
            }
            strategyModified();
        } catch (Exception e) {
        }
    }

    public void loadAd(final Context context, final AcbAdLoader nativeAdLoader) {
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                loadAdInternal(context, nativeAdLoader);
            }
        });
    }

    /**
     * Runs an automatic load. If something is running afterwards, autoCpuWatch keeps the exe
     * listener registered until onAdLoadFinished or doDestroy; otherwise it is removed at once.
     */
    public void freeLoad() {
        AcbLog.i("LoadWatcher", "freeLoad  " + adPlacementConfig.getPlacementName());
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                loadAdInternal(null, null);
                if (isRunning()) {
                    autoCpuWatch = true;
                } else {
                    LoadWatcher.removeExeListener(AcbAdPlacementController.this);
                }
            }
        });
    }

    /**
     * Removing the loader and re-evaluating lets loading stop when nothing else needs it; a null
     * loader does nothing.
     */
    void cancelLoadAd(final AcbAdLoader adLoader) {
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                if (null != adLoader) {
                    AcbLog.d(AcbAdLog.TAG_TEST, adLoader.adPlacement + ": cancelled");
                    loaders.remove(adLoader);
                    strategyModified();
                }
            }
        });
    }

    /**
     * Detaches from the dispatcher, releases every pooled ad, and drops the LoadWatcher and
     * broadcast registrations. It does not touch the strategies, which destroy handles before
     * calling it.
     */
    private synchronized void doDestroy() {
        AcbLog.d("AcbAdPlacementController  destory  " + this);
        if (null != dispatcher) {
            dispatcher.removeController(this);
            dispatcher = null;
        }
        if (null != ads) {
            for (AcbAd ad : ads) {
                if (null != ad) {
                    ad.release();
                }
            }
            ads.clear();
        }
        if (autoCpuWatch) {
            LoadWatcher.removeExeListener(this);
            autoCpuWatch = false;
        }
        LoadWatcher.removeCpuWatcher(this);
        BroadcastCenter.unregister(this);
    }

    public void destroy() {
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                // Set first, so broadcast work still queued on the handler returns early.
                destroyed = true;
                getLoadStrategy().destroy();
                getLoadHigherCPMStrategy().destroy();
                getAdServerStrategy().destroy();
                // Waiting loaders are finished with PLACEMENT_NOT_FOUND and then cleared, so none
                // is left without a result.
                for (AcbAdLoader loader : loaders) {
                    loader.finishLoadAdInMainThread(AcbAdError.createError(AcbAdError.PLACEMENT_NOT_FOUND));
                }
                loaders.clear();
                getPreemptionStrategy().destroy();
                doDestroy();
            }
        });

    }


    /**
     * Orders by CPM, then by expiry. It returns 1 when ad1 has the higher CPM, or an equal CPM and
     * the earlier expiry; e.g. CPMs 4 vs 3 give 1, and equal CPMs with expiry 100 vs 200 also give
     * 1.
     */
    private int compareAd(AcbAd ad1, AcbAd ad2) {
        if (ad1.getCpmInfo() > ad2.getCpmInfo()) {
            return 1;
        } else if (ad1.getCpmInfo() < ad2.getCpmInfo()) {
            return -1;
        } else {
            if (ad1.getExpiredTime() > ad2.getExpiredTime()) {
                return -1;
            } else if (ad1.getExpiredTime() < ad2.getExpiredTime()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * 获取配置中CPM最高的数据源CPM值
     */
    private float getMaxCPMInConfig(AcbAdPlacementConfig.AcbAdPoolConfig config) {
        // Only the first entry of each waterfall item's parallel list counts; empty lists are
        // skipped, and 0 is returned when none are left. E.g. first CPMs 2, 7 and 5 give 7.
        float maxCPM = 0;
        for (int i = 0; i < config.getWaterfallItemList().size(); i++) {
            if (!config.getWaterfallItemList().get(i).getParallelList().isEmpty()) {
                float cpm = config.getWaterfallItemList().get(i).getParallelList().get(0).getCpmInfo();
                if (cpm > maxCPM) { // 仅比对各个ParallelList的第一个
                    maxCPM = cpm;
                }
            }
        }
        return maxCPM;
    }

    /**
     * Acts only for preload placements; for other configs it just logs in debug mode.
     */
    public void startInitiativePreload(final Context context, final int count) {
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                if (adPlacementConfig.isPreload()) {
                    Map<String, String> infos = new HashMap<String, String>();
                    infos.put("placement_name", getAdPlacementConfig().getPlacementName());
                    AcbAdsAnalyticsUtils.logEvent("ad_preload", infos, count);
                    // When the pool holds fewer than count ads, the missing number is loaded the
                    // normal way; e.g. count 5 with 2 pooled sets initiativePreloadCount to 3.
                    if (count > ads.size()) { // 请求的数量大于Pool内的数量，按照原始方案执行
                        initiativePreloadCount = count - ads.size();
                        baseCPMInPool = -1;
                        loadAdInternal(context, null);
                    } else { // 请求的数量小于或等于Pool内的数量
                        // If higher-CPM preload is off, a pool that already holds count ads needs
                        // nothing and no load starts.
                        if (getAdPlacementConfig().isPreloadHigherCpm()) { // 判断是否支持 LoadHigherCPM
                            // 比对Pool内第count位的CPM与数据源配置中最大CPM
                            AcbLog.i(TAG, "Start Initiative Preload = " + ads.get(count - 1).getCpmInfo());
                            // The count-th pooled ad (index count - 1) sets the bar, so this
                            // branch needs count to be at least 1. E.g. pool CPMs 8, 5, 3 with
                            // count 2 give 5, and a config maximum of 7 starts a higher-CPM load
                            // for 2 ads.
                            baseCPMInPool = ads.get(count - 1).getCpmInfo();
                            if (baseCPMInPool < getMaxCPMInConfig(getAdServerStrategy().getServerStrategyPoolConfig())) { // Pool内的CPM值小于配置中最大CPM，使用 LoadHigherCPMStrategy
                                initiativePreloadCount = count;
                                loadAdInternal(context, null);
                            } else { // 不使用 LoadHigherCPMStrategy
                                initiativePreloadCount = -1;
                                baseCPMInPool = -1;
                            }
                        }
                    }
                } else {
                    if (AcbLog.isDebugging()) {
                        AcbLog.d("Controller Preload strategy is not initiative, can't call this function");
                    }
                }
            }
        });
    }

    /**
     * Clears all preload demand and the higher-CPM bar, then re-evaluates, which stops strategies
     * that ran only for preloading.
     */
    private void stopPreLoad() {
        initiativePreloadCount = -1;
        baseCPMInPool = -1;
        autoReloadStarted = false;
        strategyModified();
    }

    /**
     * Reads the screen state once and shares it across all four checks.
     */
    private void strategyModified() {
        strategyModified(isCurrentScreenOn());
    }

    private void strategyModified(boolean isCurrentScreenOn) {
        strategyModified(isCurrentScreenOn, false);
    }

    /**
     * The server strategy is handled first, so its running state is already up to date when the
     * later three checks read it.
     */
    private void strategyModified(boolean isCurrentScreenOn, boolean afterServerReturned) {
        adServerStrategyModified(isCurrentScreenOn, afterServerReturned);
        loadStrategyModified(isCurrentScreenOn);
        higherCPMStrategyModified(isCurrentScreenOn);
        preemptionStrategyModified(isCurrentScreenOn);
    }

    /**
     * Right after the server returns, its request is always stopped. Otherwise it starts only when
     * the load strategy is idle, no request is running and there is something to load.
     */
    private void adServerStrategyModified(boolean isCurrentScreenOn, boolean afterServerReturned) {
        int needLoadCount = getPreloadNeedLoadCount();
        if (shouldStopLoadAd(isCurrentScreenOn, needLoadCount) || afterServerReturned) {
            adServerStrategy.stopRequest();
        } else if (shouldUpdateAdServerStrategy(isCurrentScreenOn, needLoadCount) && !afterServerReturned) {
            adServerStrategy.startRequest();
        }
    }

    private boolean shouldUpdateAdServerStrategy(boolean isCurrentScreenOn, int needLoadCount) {
        return loadStrategy.getStatus() == AcbAdStrategy.StrategyStatus.IDLE
                && adServerStrategy.isRunning() == false
                && shouldLoadAd(isCurrentScreenOn, needLoadCount);
    }

    /**
     * True when the screen rule allows loading and either an automatic preload still needs ads or
     * a loader is waiting.
     */
    private boolean shouldLoadAd(boolean isCurrentScreenOn, int needLoadCount) {
        if (!canLoadAdByScreenStatus(isCurrentScreenOn)) {
            return false;
        }
        return (adPlacementConfig.getPreloadConfig() != null && this.autoReloadStarted && needLoadCount > 0) || loaders.size() != 0;
    }

    /**
     * The exact complement of shouldLoadAd for the same arguments, so exactly one of the two is
     * true.
     */
    private boolean shouldStopLoadAd(boolean isCurrentScreenOn, int needLoadCount) {
        return (!(canLoadAdByScreenStatus(isCurrentScreenOn))) || (!((adPlacementConfig.getPreloadConfig() != null) && autoReloadStarted && needLoadCount > 0) && loaders.size() == 0);
    }

    /**
     * A running server request blocks every strategy; otherwise only strategies earlier in
     * strategyList count. E.g. preemption (index 2) waits while load or higher CPM runs. A
     * strategy missing from the list gets index -1 and skips the loop.
     */
    private boolean noHigherPriorityStrategyRunning(AcbAdStrategy adStrategy) {
        if (adServerStrategy.isRunning()) {
            return false;
        }
        int index = 0;
        try {
            index = strategyList.indexOf(adStrategy);
        } catch (Throwable t) {

        }
        for (int i = 0; i < index; i++) {
            if (strategyList.get(i).getStatus() == AcbAdStrategy.StrategyStatus.RUNNING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normally preload needs inventory minus pool size, e.g. inventory 5 with 3 pooled needs 2; a
     * negative result counts as nothing. A pending initiative count takes precedence, and the
     * INITIATIVE strategy needs nothing without one.
     */
    private int getPreloadNeedLoadCount() {
        int needLoadCount = 0;
        if (adPlacementConfig.isPreload() && !(baseCPMInPool > 0)) { // baseCPMInPool大于0时不计算需要加载的数量
            if (initiativePreloadCount > 0) {
                needLoadCount = initiativePreloadCount;
            } else if (!adPlacementConfig.isInitativeStrategy()) {
                needLoadCount = adPlacementConfig.getPreloadConfig().getInventory() - ads.size();
            }
        }
        return needLoadCount;
    }

    private void loadStrategyModified(boolean isCurrentScreenOn) {
        int needLoadCount = getPreloadNeedLoadCount();
        // The load strategy yields while the server request runs, so it starts only after the
        // server returns and its request is stopped.
        if (adServerStrategy.isRunning() || shouldStopLoadAd(isCurrentScreenOn, needLoadCount)) {
            getLoadStrategy().stopLoad();
            if (AcbLog.isDebugging()) {
                AcbLog.d("AdPlacementController", "Stop AdLoad Strategy");
            }
        } else if (shouldLoadAd(isCurrentScreenOn, needLoadCount)) {
            // The request type records why loading runs: waiting loaders first, then initiative
            // preload, else automatic.
            if (loaders.size() > 0) {
                getLoadStrategy().setRequestType("loader");
            } else if (initiativePreloadCount > 0) {
                getLoadStrategy().setRequestType("preload");
            } else {
                getLoadStrategy().setRequestType("auto");
            }
            runningControllerCount++;
            getLoadStrategy().startLoad();
            if (AcbLog.isDebugging()) {
                AcbLog.d("AdPlacementController", "Start AdLoad Strategy");
            }
        }
    }

    private void higherCPMStrategyModified(boolean isCurrentScreenOn) {
        AcbLog.d(getClass().getName(), "higherCPMStrategyModified");
        // Runs only in higher-CPM initiative mode, where both counters are above 0, with preload
        // on, the screen rule met and no higher-priority work running; otherwise it is stopped.
        if (canLoadAdByScreenStatus(isCurrentScreenOn) && adPlacementConfig.isPreload() && noHigherPriorityStrategyRunning(getLoadHigherCPMStrategy()) && initiativePreloadCount > 0 && baseCPMInPool > 0) { // 需没有更高优先级的策略在运行
            runningControllerCount++;
            getLoadHigherCPMStrategy().startLoad(baseCPMInPool);
        } else {
            getLoadHigherCPMStrategy().stopLoad();
        }
    }

    private void preemptionStrategyModified(boolean isCurrentScreenOn) {
        AcbLog.d(getClass().getName(), "preemptionStrategyModified");
        // Preemption needs to be enabled, a non-empty pool and no higher-priority work running. It
        // gets the CPM of the first unexpired pooled ad, or Float.MAX_VALUE when all are expired.
        if (canLoadAdByScreenStatus(isCurrentScreenOn) && getAdPlacementConfig().getPreemptionConfig().isEnabled()
                && noHigherPriorityStrategyRunning(getPreemptionStrategy()) && (!isPoolEmpty())) {
            runningControllerCount++;
            getPreemptionStrategy().startLoad(getMaxCPMInAdPool());
        } else {
            getPreemptionStrategy().stopLoad();
        }
    }

    /**
     * With the screen off, loading is still allowed when AcbAdUtils.isCnTerritory returns true.
     */
    private boolean canLoadAdByScreenStatus(boolean isCurrentScreenOn) {
        return isCurrentScreenOn || AcbAdUtils.isCnTerritory();
    }

    /**
     * Any exception from the lookup, including package not found, reads as not installed.
     */
    private boolean isPackageInstalled(String pkg) {
        PackageManager pm = AcbApplicationHelper.getContext().getPackageManager();
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops ads whose package is already installed on the device; ads without a package name are
     * kept.
     */
    private void filterPakage(List<AcbAd> ads) {
        for (Iterator<AcbAd> iterator = ads.iterator(); iterator.hasNext(); ) {
            AcbAd ad = iterator.next();
            if (!TextUtils.isEmpty(ad.getPackageName())) {
                if (isPackageInstalled(ad.getPackageName())) {
                    iterator.remove();
                    if (AcbLog.isDebugging()) {
                        AcbLog.d(AcbAdLog.TAG_TEST, "Remove ad(packageName=" + ad.getPackageName() + ") due to filterPackage");
                    }
                }
            }
        }
    }

    /**
     * Inserts each new ad into source in compareAd order and, with isDeDup, keeps only the better
     * of two equal ads; ads whose load activity is destroyed are skipped. Afterwards the net
     * growth is taken off initiativePreloadCount, e.g. 3 wanted and 2 kept leaves 1.
     */
    private synchronized void addAd2Source(boolean isDeDup, List<AcbAd> source, List<AcbAd> resources) {
        int origCount = source.size();
        for (int i = 0; i < resources.size(); i++) {
            AcbAd resourceAd = resources.get(i);
            if (!AcbAdUtils.isActivityDestroyed(resourceAd.getLoadActivity())) {
                // Expiry and cache-expiry callbacks post the removal to the controller handler;
                // removeAd clears these listeners when the ad leaves the pool.
                resourceAd.setAdExpireListener(new AcbAd.AcbAdListener() {

                    @Override
                    public void onAdExpired(final AcbAd ad) {
                        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                removeAd(ad);
                            }
                        });
                    }

                    @Override
                    public void onAdWillExpired(AcbAd arg0) {
                    }

                });

                resourceAd.setAdCacheExpireListener(new AcbAd.AcbCacheExpireListener() {

                    @Override
                    public void onAdCacheExpired(final AcbAd ad) {
                        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                removeAd(ad);
                            }

                        });
                    }

                });
                if (adPlacementConfig.getVendorCommonConfig().isPreCacheIcon()) {
                    resourceAd.preLoadIcon();
                }
                if (adPlacementConfig.getVendorCommonConfig().isPreCacheImage()) {
                    resourceAd.preLoadImage();
                }
                // Inserts before the first pooled ad that the new one does not lose to; e.g. pool
                // CPMs 5, 3 and a new 4 land at index 1, giving 5, 4, 3.
                int insertAdPosition = -1;
                for (int j = 0; j < source.size(); j++) {
                    AcbAd pooledAd = source.get(j);
                    if (compareAd(resourceAd, pooledAd) >= 0) {
                        insertAdPosition = j;
                        break;
                    }
                }
                if (insertAdPosition == -1) {
                    insertAdPosition = source.size();
                    source.add(resourceAd);
                } else {
                    source.add(insertAdPosition, resourceAd);
                }
                if (AcbLog.isDebugging()) {
                    AcbLog.d(AcbAdLog.TAG_TEST, "add ad(" + resourceAd.getAdinfo() + ") into inventory");
                }

                if (isDeDup) {
                    // 有重复时保留较优的一个：新广告更优则删除旧的，否则删除新插入的
                    int removeAdPosition = -1;
                    // Only the first equal ad found is handled. A new ad at CPM 4 beside an equal
                    // pooled one at 3 removes the pooled one. With equal CPMs the one expiring
                    // later stays, and on a full tie the pooled one stays.
                    for (int j = 0; j < source.size(); j++) {
                        AcbAd pooledAd = source.get(j);
                        if (pooledAd != resourceAd) {
                            if (resourceAd.equalsAd(pooledAd)) {
                                if (resourceAd.getCpmInfo() > pooledAd.getCpmInfo()) {
                                    removeAdPosition = j;
                                } else if (resourceAd.getCpmInfo() < pooledAd.getCpmInfo()) {
                                    removeAdPosition = insertAdPosition;
                                } else {
                                    if (resourceAd.getExpiredTime() > pooledAd.getExpiredTime()) {
                                        removeAdPosition = j;
                                    } else {
                                        removeAdPosition = insertAdPosition;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    if (removeAdPosition != -1 && source.size() > 0) {
                        // The dropped ad loses its listeners and is released, since it never
                        // reaches a caller.
                        final AcbAd delete = source.get(removeAdPosition);
                        delete.setAdExpireListener(null);
                        delete.setAdCacheExpireListener(null);
                        delete.release();
                        source.remove(removeAdPosition);
                        if (AcbLog.isDebugging()) {
                            AcbLog.d(AcbAdLog.TAG_TEST, "remove ad(" + delete.getAdinfo() + ") from inventory");
                        }
                    }
                }
            }
        }
        // The net growth leaves out duplicates that were removed, so only ads actually added
        // reduce the demand; once it falls below 1 the higher-CPM bar is cleared too.
        if (adPlacementConfig.isPreload()) {
            initiativePreloadCount -= (source.size() - origCount);
            if (initiativePreloadCount < 1) {
                baseCPMInPool = -1;
            }
        }

        AcbAdsAnalyticsUtils.checkAndUpdateAdsCountInSP(adPlacementConfig, ads.size());
        logAdsInPool();
    }

    /**
     * Entry point for ads from elsewhere: it posts the insertion with the placement's de-dup
     * setting, then re-evaluates the strategies.
     */
    public void addAd2Source(final List<AcbAd> resourceAds) {
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                addAd2Source(adPlacementConfig.isDeDup(), ads, resourceAds);
                strategyModified();
            }
        });
    }

    /**
     * Logs only when AcbLog is enabled, listing the pooled ads in pool order.
     */
    private synchronized void logAdsInPool() {
        if (AcbLog.isEnabled()) {
            StringBuilder template = new StringBuilder();
            template.append("Placement\u2014> ").append(adPlacementConfig.getPlacementName()).append(", Ad in pool:{ ");

            for (AcbAd ad : ads) {
                template.append("[ad ").append(ad.getVendorConfig().toShortString()).append(" ], ");
            }
            template.append("} END");
            AcbLog.logGEAd(template.toString());
        }
    }

    @Override
    public void onAdLoaded(AcbAdStrategy adStrategy, List<AcbAd> adlist) {
        // The batch is sorted ascending by compareAd, lowest CPM first, before filtering and
        // insertion; the pool order itself comes from the insertion.
        AcbLog.d(getClass().getName(), (adStrategy == getLoadStrategy() ? "LoadStrategy" : "PreemptionStrategy") + " loaded " + (adlist == null ? 0 : adlist.size()) + " ads");
        Collections.sort(adlist, new AdComparision());
        if (adPlacementConfig.isPackageFilter()) {
            filterPakage(adlist);
        }
        addAd2Source(adPlacementConfig.isDeDup(), ads, adlist);
        // 将缓存的广告给各个Loader
        for (Iterator<AcbAdLoader> it = loaders.iterator(); it.hasNext() && getAdsSize() != 0; ) {
            AcbAdLoader loader = it.next();
            // Handing out stops once the pool is empty; a loader whose receiveControllerAd returns
            // 0 leaves the waiting list.
            if (loader.receiveControllerAd() == 0) {
                it.remove();
            }
        }

        // Listeners are told before the re-evaluation, which may start loading again if the pool
        // is still short.
        notifyNewAdLoaded();

        strategyModified();
    }

    /**
     * Listeners run on the main handler from a copy taken under the lock, so they may add or
     * remove listeners during the callback; the copy is in descending priority order.
     */
    private void notifyNewAdLoaded() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<OnNewAdsLoadedListener> listeners;
                synchronized (onNewAdsLoadedListeners) {
                    listeners = new ArrayList<>(onNewAdsLoadedListeners);
                }

                for (OnNewAdsLoadedListener listener : listeners) {
                    listener.onNewAdsLoaded();
                }
            }
        });
    }

    @Override
    public void onAdLoadFinished(AcbAdStrategy adStrategy, AcbError error) {
        // The latest error is stored even when null, so getAcbError reflects only the last
        // finished strategy.
        acbError = error;
        if (adStrategy == getLoadStrategy()) {
            // When the load strategy ends, every loader still waiting gets the strategy's error,
            // or NO_AD_RETURNED, and is removed.
            for (Iterator<AcbAdLoader> it = loaders.iterator(); it.hasNext(); ) {
                AcbAdLoader loader = it.next();
                if (error != null) {
                    loader.finishLoadAdInMainThread(error);
                } else {
                    loader.finishLoadAdInMainThread(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
                }
                it.remove();
            }
        }

        // A finished preload pass, normal or higher CPM, clears all preload demand; a finished
        // preemption pass does not.
        if (adStrategy == getLoadStrategy() || adStrategy == getLoadHigherCPMStrategy()) {
            if (adPlacementConfig.isPreload()) {
                stopPreLoad();
            }
        }

        if (autoCpuWatch) {
            LoadWatcher.removeExeListener(this);
            autoCpuWatch = false;
        }
        // Floored at 0 so the shared count never goes negative.
        runningControllerCount--;
        if (runningControllerCount < 0) {
            runningControllerCount = 0;
        }
    }

    /**
     * Raw Comparator that delegates to compareAd, giving ascending CPM order when used with
     * Collections.sort.
     */
    private class AdComparision implements java.util.Comparator {
        @Override
        public int compare(java.lang.Object lhsInput, java.lang.Object rhsInput) {
            AcbAd lhs = (AcbAd) lhsInput;
            AcbAd rhs = (AcbAd) rhsInput;
            return compareAd(lhs, rhs);
        }
    }

    /**
     * Listeners with a higher getPriority are called first.
     */
    public interface OnNewAdsLoadedListener {
        void onNewAdsLoaded();

        int getPriority();
    }

    public synchronized int getAdsSize() {
        return ads.size();
    }

    /**
     * Duplicates are allowed. After each add the list is re-sorted by descending priority, and
     * equal priorities keep insertion order because Collections.sort is stable.
     */
    public void addOnNewAdLoadedListeners(OnNewAdsLoadedListener onNewAdLoadedListener) {
        synchronized (onNewAdsLoadedListeners) {
            onNewAdsLoadedListeners.add(onNewAdLoadedListener);
            Collections.sort(onNewAdsLoadedListeners, new Comparator<OnNewAdsLoadedListener>() {
                @Override
                public int compare(OnNewAdsLoadedListener lhs, OnNewAdsLoadedListener rhs) {
                    if (rhs.getPriority() == lhs.getPriority()) {
                        return 0;
                    } else if (rhs.getPriority() > lhs.getPriority()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
        }
    }

    public void removeOnNewAdLoadedListeners(OnNewAdsLoadedListener onNewAdLoadedListener) {
        synchronized (onNewAdsLoadedListeners) {
            onNewAdsLoadedListeners.remove(onNewAdLoadedListener);
        }
    }

    /**
     * Called by the server strategy; the work is posted to the controller handler.
     */
    @Override
    public void onAdServerRequestFinished(final boolean requestPoolChanged,
                                          final AcbError error, final List<AcbAd> adList) {
        AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {

            @Override
            public void run() {
                // When the pool changed, every strategy rebuilds from the new server pool config
                // before it loads again.
                if (requestPoolChanged) {
                    reloadPoolConfig();
                }
                if (null != adList && adList.size() > 0) {
                    addAd2Source(adPlacementConfig.isDeDup(), ads, adList);
                    // 将缓存的广告给各个Loader
                    for (Iterator<AcbAdLoader> it = loaders.iterator(); it.hasNext() && getAdsSize() != 0; ) {
                        AcbAdLoader loader = it.next();
                        if (loader.receiveControllerAd() == 0) {
                            it.remove();
                        }
                    }
                    notifyNewAdLoaded();
                }
                final boolean isCurrentScreenOn = isCurrentScreenOn();
                // The waterfall and strategy ids from this response go to all three strategies
                // before any of them is started.
                getLoadStrategy().setWaterfallIdAndStrategyId(adServerStrategy.getBid(), adServerStrategy.getStrategyId());
                getPreemptionStrategy().setWaterfallIdAndStrategyId(adServerStrategy.getBid(), adServerStrategy.getStrategyId());
                getLoadHigherCPMStrategy().setWaterfallIdAndStrategyId(adServerStrategy.getBid(), adServerStrategy.getStrategyId());
                // afterServerReturned stops the server request, which lets the load strategy start
                // in the same pass if ads are still needed.
                strategyModified(isCurrentScreenOn, true);
            }
        });
    }

    /**
     * A null config is ignored; otherwise updateConfig applies it later on the controller handler.
     */
    @Override
    public void onWaterFallRequestFinished(AcbAdPlacementConfig acbAdPlacementConfig) {
        if (null != acbAdPlacementConfig) {
            updateConfig(acbAdPlacementConfig);
        }
    }
}
