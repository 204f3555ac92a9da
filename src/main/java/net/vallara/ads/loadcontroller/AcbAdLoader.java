/*
 * Runs a one-shot ad load request for a placement on a Handler bound to the looper of the thread
 * that first calls internalLoad. The request first takes ads the placement controller already
 * holds, then asks the controller to load the rest, and oweAdCount tracks how many ads are still
 * wanted. Ads reach the listener in onAdReceived batches through receiveAd. They are followed by
 * at most one onAdFinished, because adLoadFinished ends with doCancel and returns early once
 * cancelled. Ads that arrive after cancellation, or when there is no listener, go back to the
 * controller's source. Subclasses supply the controller and the fake ads used by test modes.
 */
package net.vallara.ads.loadcontroller;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.nativead.AcbNativeAdManager;

public abstract class AcbAdLoader {

    /**
     * Ads already recorded for this loader, used by isDuplicate for loader-level de-duplication.
     */
    private CopyOnWriteArrayList<AcbAd> loadAds = new CopyOnWriteArrayList<>();
    /**
     * A value of zero or less schedules no overall timeout; it is read when the posted load
     * runnable runs, so it must be set before then.
     */
    private int loadTimeoutMillis = 0;
    /**
     * -1 means there is no start time to measure, and the load logs then report "invalid_time".
     */
    private long loadStartTime = -1;

    /**
     * 广告加载监听
     */
    public interface AcbAdLoadListener {

        /**
         * 可能会多次进入{@link #onAdReceived(AcbAdLoader,List)}后会回调一次这个方法
         *
         * @param loader  接收广告的Loader
         * @param error 如果广告加载成功，error为null，失败有错误值。
         */
        void onAdFinished(AcbAdLoader loader, AcbError error);

        /**
         * 接收到多个广告
         *
         * @param loader     接收广告的Loader
         * @param acbAdList 接收到的广告List
         */
        void onAdReceived(AcbAdLoader loader, List<AcbAd> acbAdList);

    } // end interface

    protected String adPlacement;

    public String getAdPlacement() {
        return adPlacement;
    }

    public void setLoadTimeout(int millis) {
        loadTimeoutMillis = millis;
    }

    protected Context context = AcbApplicationHelper.getContext();

    public AcbAdLoader(String placementId) {
        this.adPlacement = placementId;
    }

    private boolean started;
    protected AcbAdLoadListener listener;
    protected AcbAdPlacementController controller;
    /**
     * Seeded from oweAdCount just before controller.loadAd and lowered only by
     * receiveControllerAd; it is kept separate from oweAdCount, which only receiveAd lowers.
     */
    private volatile int controllerOweAdCount;
    private int oweAdCount;
    private Handler mainHandler;
    private volatile boolean isCancelled;
    /**
     * Holds batches that have been posted but not yet delivered. Whichever side removes a batch
     * first, the posted runnable or doCancel, owns it, so each batch goes either to the listener
     * or back to the source, never to both.
     */
    private final List<List<AcbAd>> pendingReceiveAdLists = new CopyOnWriteArrayList<>();

    /**
     * Logs the cancel only the first time, but always runs doCancel and unregisters the loader
     * from AcbAds.
     */
    public void cancel() {
        if (!isCancelled) {
            logLoadCancel();
        }
        doCancel();
        AcbAds.getInstance()
              .removeCancelLoader(this);
    }

    protected abstract AcbAd createFakeAd();

    /**
     * Ignored once started; when deferIfNotInitializedForLoad returns false, the load is deferred
     * and started stays false, so a later call can still run.
     */
    public void internalLoad(final int count, AcbAdLoadListener listener) {
        if (started) {
            return;
        }

        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        if (!AcbAds.getInstance()
                   .deferIfNotInitializedForLoad(this, count, listener)) {
            return;
        }

        started = true; // 放到deferLoader后才记录状态，控制初始化前可多次取消多次load

        oweAdCount = count;
        this.listener = listener;
        // The timeout is scheduled first so that it covers both the fetch from the cache and the
        // controller load.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                logLoadStart(count);
                loadStartTime = System.currentTimeMillis();

                if (loadTimeoutMillis > 0) {
                    delayFinishLoadAdInMainThread(AcbAdError.createError(AcbAdError.LOAD_TIMEOUT), loadTimeoutMillis);
                }

                if (null == AcbAdLoader.this.listener || count <= 0) {
                    if (AcbLog.isDebugging()) {
                        String message = "listener is null";
                        // The message ends up as "count <= 0" only when the listener is present,
                        // because the null-listener case keeps the default.
                        if (AcbAdLoader.this.listener != null) {
                            message = "count <= 0";
                        }
                        AcbLog.d(AcbAdLog.TAG_TEST, message);
                        throw new AssertionError(message);
                    } else {
                        adLoadFinished(AcbAdError.createError(AcbAdError.INVALID_LOAD_PARAMETER));
                        return;
                    }
                }

                if (getController() == null) {
                    adLoadFinished(AcbAdError.createError(AcbAdError.PLACEMENT_NOT_FOUND));
                    return;
                }

                if (AcbAds.getInstance()
                          .isTestMode("all_no_fill")) {
                    adLoadFinished(AcbAdError.createError(AcbAdError.TEST_MODE_ALL_NO_FILL));
                    return;
                } else if (AcbAds.getInstance()
                                 .isTestMode("all_fake")) {
                    adLoadFinished(AcbAdError.createError(AcbAdError.TEST_MODE_ALL_FAKE));
                    return;
                }

                AcbAdPlacementController controller = getController();
                // Cached ads are taken first, and receiveAd lowers oweAdCount. For example, with
                // count 3 and 2 cached ads, oweAdCount becomes 1 and the controller is asked to
                // load for that one.
                List<AcbAd> acbAds = controller.fetchAd(count, AcbAdLoader.this, adPlacement);
                receiveAd(acbAds);

                if (oweAdCount <= 0) {
                    adLoadFinished(null);
                } else {
                    controllerOweAdCount = oweAdCount;
                    getController().loadAd(context, AcbAdLoader.this);

                    // With standby active, a second timer ends the wait with WAIT_TIMEOUT_STANDBY,
                    // which replenishAd then fills from the standby controller.
                    if (isStandbyEnabledAndActivated()) {
                        delayFinishLoadAdInMainThread(AcbAdError.createError(AcbAdError.WAIT_TIMEOUT_STANDBY), getController().getAdPlacementConfig().getStandbyConfig().getLoadWaitTimeInMillisecond());
                    }
                }
            }
        });
    }

    // 去重处理

    /**
     * 检测是否有重复广告
     */
    boolean isDuplicate(AcbAd ad) {
        return AcbAdUtils.containDuplicateAd(loadAds, ad);
    }

    /**
     * 去重广告存储
     */
    void recordLoadedAd(AcbAd ad) {
        loadAds.add(ad);
    }

    boolean needDeDuplicate() {
        if (getController() != null) {
            return getController().getAdPlacementConfig()
                                  .isLoaderDeDuplicate();
        } else {
            // FIXME 暂时先没配对的就给false
            return false;
        }
    }

    // 处理控制器先回调广告信息的情况
    int receiveControllerAd() {
        // Fetches up to controllerOweAdCount ads, lowers that count by the number fetched and
        // posts them to the handler thread. For example, with 3 owed and 1 fetched, it returns 2.
        List<AcbAd> acbAds = getController().fetchAd(controllerOweAdCount, this, adPlacement);
        int remaining = controllerOweAdCount -= acbAds.size();
        if (acbAds.size() != 0) {
            notifyMainThreadReceiveAd(acbAds);
        }
        return remaining;
    }

    void finishLoadAdInMainThread(AcbError error) {
        delayFinishLoadAdInMainThread(error, 0L);
    }

    private void notifyMainThreadReceiveAd(final List<AcbAd> acbAdList) {
        pendingReceiveAdLists.add(acbAdList);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If doCancel already took this batch back to the source, it is not delivered
                // again.
                if (!pendingReceiveAdLists.remove(acbAdList)) {
                    return;
                }
                receiveAd(acbAdList);
                if (oweAdCount <= 0) {
                    adLoadFinished(null);
                }
            }
        });
    }

    private void receiveAd(final List<AcbAd> acbAdList) {
        if (acbAdList == null || acbAdList.isEmpty()) {
            return;
        }

        // With no listener, or after cancellation, the ads are returned to the controller's source
        // so they are not lost.
        if (null == listener || isCancelled) {
            getController().addAd2Source(acbAdList);
        } else {
            logLoadSuccess(acbAdList);
            loadStartTime = -1L; // 避免重复打log
            oweAdCount -= acbAdList.size();
            listener.onAdReceived(this, acbAdList);
        }
    }

    private void delayFinishLoadAdInMainThread(final AcbError acbError, final long delayed) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoadFinished(acbError);
            }
        }, delayed);
    }

    protected abstract AcbAdPlacementController getController();

    private void adLoadFinished(AcbError error_true) {
        if (isCancelled) {
            return;
        }

        if (listener != null) {
            // replenishAd may deliver extra ads through receiveAd before onAdFinished, and may
            // clear the error.
            AcbError error = replenishAd(error_true);
            listener.onAdFinished(this, error);
            if (error != null) {
                logLoadFailure(error);
                loadStartTime = -1L; // 避免重复打log
            }
        }
        // Cancelling here drops pending timers and undelivered batches, so no second onAdFinished
        // can follow.
        doCancel();
    }

    /**
     * Acts only on a real error while ads are still owed, in this order: fake ads in all_fake
     * mode, then the standby controller, then fakes in fake_when_no_fill mode. Each step reads the
     * live oweAdCount. A WAIT_TIMEOUT_STANDBY error with 2 owed asks standby for 2 and clears the
     * error, however many ads standby returns.
     */
    private AcbError replenishAd(AcbError acbError) {

        boolean hasError = hasRealError(acbError);

        if (!hasError) {
            return acbError;
        }

        if (oweAdCount <= 0) {
            return acbError;
        }

        List<AcbAd> extraAcbAdList = new ArrayList<>();

        if (acbError != null && acbError.getCode() == AcbAdError.TEST_MODE_ALL_FAKE) {
            for (int i = 0; i < oweAdCount; ++i) {
                extraAcbAdList.add(createFakeAd());
            }
            receiveAd(extraAcbAdList);
            acbError = null;
        }

        if (getController() != null && isStandbyEnabledAndActivated()) {
            extraAcbAdList = new ArrayList<>();
            extraAcbAdList.addAll(AcbNativeAdManager.getInstance()
                                                    .dispatchStandbyController()
                                                    .fetchAd(oweAdCount, this, adPlacement));
            receiveAd(extraAcbAdList);
            if (acbError != null && acbError.getCode() == AcbAdError.WAIT_TIMEOUT_STANDBY) {
                acbError = null;
            }
        }

        if (AcbAds.getInstance()
                  .isTestMode("fake_when_no_fill")) {
            extraAcbAdList = new ArrayList<>();
            for (int i = 0; i < oweAdCount; ++i) {
                extraAcbAdList.add(createFakeAd());
            }
            receiveAd(extraAcbAdList);
            acbError = null;
        }

        return acbError;
    }

    /**
     * PLACEMENT_NOT_FOUND, LOAD_TIMEOUT and INVALID_LOAD_PARAMETER are final, so these errors, and
     * a null error, are never replenished.
     */
    private boolean hasRealError(AcbError acbError) {
        return acbError != null && acbError.getCode() != AcbAdError.PLACEMENT_NOT_FOUND && acbError.getCode() != AcbAdError.LOAD_TIMEOUT
                && acbError.getCode() != AcbAdError.INVALID_LOAD_PARAMETER;
    }

    /**
     * Requires a non-null controller; true only when the placement's standby config is enabled and
     * a standby controller exists.
     */
    private boolean isStandbyEnabledAndActivated() {
        return getController().getAdPlacementConfig()
                              .getStandbyConfig()
                              .isEnabled() && AcbNativeAdManager.getInstance()
                                                                .dispatchStandbyController() != null;
    }

    /**
     * Clears the listener, marks the loader cancelled, tells the controller field to stop, removes
     * every pending handler callback, including the timeouts, and returns undelivered batches to
     * the source.
     */
    private void doCancel() {
        listener = null;
        isCancelled = true;
        if (controller != null) {
            controller.cancelLoadAd(this);
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        // Iterates over a snapshot of the copy-on-write list, so removing entries inside the loop
        // is allowed.
        for (List<AcbAd> pending : pendingReceiveAdLists) {
            if (pendingReceiveAdLists.remove(pending)) {
                getController().addAd2Source(pending);
            }
        }
    }

    /******************************************* log *******************************************/


    private void logLoadStart(int loadCount) {
        Map<String, String> params = new HashMap<>();
        params.put("placement_name", adPlacement);
        AcbAdsAnalyticsUtils.logEvent("ad_load", params, loadCount);
    }

    private void logLoadSuccess(List<AcbAd> list) {
        String result = loadStartTime == -1 ? "invalid_time" : AcbAdsAnalyticsUtils.getLoadTimeString(System.currentTimeMillis() - loadStartTime);
        Map<String, String> params = new HashMap<>();
        params.put("placement_name", adPlacement);
        params.put("elapsed_time", result);
        AcbAdsAnalyticsUtils.logEvent("ad_load_success", params, list.size());
    }

    private void logLoadFailure(AcbError error) {
        String result = loadStartTime == -1 ? "invalid_time" : AcbAdsAnalyticsUtils.getLoadTimeString(System.currentTimeMillis() - loadStartTime);
        Map<String, String> params = new HashMap<>();
        params.put("placement_name", adPlacement);
        String reason = AcbAdError.getReasonString(error);
        params.put("reason", reason);
        params.put("elapsed_time", result);
        // The count logged is the number of ads still owed when the load failed.
        AcbAdsAnalyticsUtils.logEvent("ad_load_failed", params, oweAdCount);
    }

    private void logLoadCancel() {
        Map<String, String> params = new HashMap<>();
        params.put("placement_name", adPlacement);
        AcbAdsAnalyticsUtils.logEvent("ad_load_cancel", params, oweAdCount);
    }

}
