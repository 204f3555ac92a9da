/*
 * Runs a multi-round waterfall load and tracks the vendor with the best eCPM seen so far. Tasks
 * whose adapter failed to initialize get a second chance on a separate dispatcher.
 * prepareDispatcherList builds one dispatcher per waterfall item, and handleTaskFinish records
 * winners and routes mopub initialize failures to startUpMopubDispatcher. handleRoundFinished
 * either schedules another round or finishes. If the rounds end while that extra dispatcher still
 * holds tasks, isAllRoundFinishedExceptMopub is set, and the notification observer starts the
 * dispatcher and calls onAdLoadFinished once it is done.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskOperationListener;
import net.vallara.ads.common.notificationcenter.AcbGlobalNotificationCenter;
import net.vallara.ads.common.notificationcenter.INotificationObserver;
import net.vallara.ads.common.utils.AcbBundle;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public class AcbAdLoadStrategy extends AcbAdStrategy {
    private static final String TAG = "AcbAdLoadStrategy";

    private Handler handler;
    private MixAdTaskDispatcher mopubTaskDispatcher;
    /**
     * The work is posted to handler, which is created in startUpMopubDispatcher at the same time
     * the observer is registered. That handler is bound to the looper of the thread that called
     * it, so the dispatcher always starts on that thread.
     */
    private INotificationObserver iNotificationObserver = new INotificationObserver() {
        @Override
        public void onReceive(final String notificationName, AcbBundle userInfo) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AcbLog.d(TAG, notificationName);
                        AcbLog.d(TAG, "mopub initialize success load again");
                        // Does nothing after cleanPendingTask has nulled the dispatcher or once
                        // the strategy is stopped.
                        if (mopubTaskDispatcher != null && !isStopped) {
                            mopubTaskDispatcher.start(new MixAdTaskDispatcher.MixAdTaskDispatcherFinishListener() {
                                @Override
                                public void onDispatcherFinished() {
                                    // True only when handleRoundFinished left the finish to this
                                    // listener; in every other case the rounds report the finish
                                    // themselves.
                                    if (isAllRoundFinishedExceptMopub) {
                                        onAdLoadFinished(lastError);
                                        // Call onAdLoadFinished() only once
                                        isAllRoundFinishedExceptMopub = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };
    /**
     * Set when all rounds are done but the mopub dispatcher still has tasks. It is reset at each
     * prepareDispatcherList and after the deferred finish, so onAdLoadFinished is reached only
     * once per load.
     */
    private boolean isAllRoundFinishedExceptMopub = false;

    private AcbAdPlacementConfig.AcbLoadStrategyConfig loadStrategyConfig;

    public AcbAdLoadStrategy(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, AcbAdPlacementConfig.AcbLoadStrategyConfig loadStrategyConfig) {
        super(poolConfig, TAG);

        this.loadStrategyConfig = loadStrategyConfig;
    }

    /**
     * reload new config
     */
    public void reloadConfig(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, AcbAdPlacementConfig.AcbLoadStrategyConfig loadStrategyConfig) {
        this.poolConfig = poolConfig;
        this.loadStrategyConfig = loadStrategyConfig;
    }

    @Override
    protected boolean prepareDispatcherList() {
        // Reset so a flag left over from an earlier load can neither let canStart accept a restart
        // nor trigger a stale finish.
        isAllRoundFinishedExceptMopub = false;
        configList = poolConfig.getWaterfallItemList();
        dispatcherList = new ArrayList<>();
        for (int i = 0; i < configList.size(); i++) {
            dispatcherList.add(new MixAdTaskDispatcher(configList.get(i).getParallelCount()));
        }

        boolean hasLoadTask = false;
        for (int i = 0; i < configList.size(); i++) {
            if (addTasksToDispatcher(context, i, configList.get(i))) {
                hasLoadTask = true;
            }
        }
        return hasLoadTask;
    }

    @Override
    public void handleTaskFinish(final SingleVendorLoadTask task, List<AcbAd> loadedAds, AcbError acbError, final AcbTaskOperationListener listener) {
        if (loadedAds != null && loadedAds.size() != 0) {
            AcbLog.i(TAG, "SingleVendorLoadTask  onLoadFinish");
            AcbLog.d(TAG, "load Ad(" + task.getVendorConfig().name() + ") : " + loadedAds);

            // Vendors whose name starts with this prefix still deliver their ads but never become
            // the winner.
            if (!task.getVendorConfig().name().startsWith("ADCAFFE")) {
                float curEcpm = task.getVendorConfig().getEcpm();
                // While bestWinnerEcpm is -1, a vendor with eCPM 0 is not taken but one with 2.5
                // is. A later vendor with 1.0 then fails bestWinnerEcpm < curEcpm and leaves 2.5
                // in place.
                if (task.getVendorConfig() != null && (bestWinnerEcpm != -1 || curEcpm > 0) && bestWinnerEcpm < curEcpm) {
                    bestWinnerEcpm = curEcpm;
                    bestWinnerVendorConfig = task.getVendorConfig();
                }
            }

            // Every bid task gets the current bestWinnerVendorConfig, even when this task's vendor
            // did not qualify.
            for (SingleVendorLoadTask bidTask : bidLoadTaskList) {
                bidTask.setWinVendorConfig(bestWinnerVendorConfig);
            }
            onAdLoaded(loadedAds);
        }
        // Runs whether or not ads were also returned; startUpMopubDispatcher itself filters for
        // the initialize-failure case.
        if (acbError != null) {
            startUpMopubDispatcher(acbError, context, task);
        }
    }

    @Override
    protected void handleRoundFinished() {
        // The load finishes when there is no strategy config, when stopped, or when the
        // extra-round limit is used up. With getMaxExtraRound() 2, rounds continue while
        // currentRound is 1 or 2 and stop at 3.
        if (loadStrategyConfig == null || loadStrategyConfig.getMaxExtraRound() <= currentRound - 1 || isStopped) {
            // A total count of 0 means no retry was ever queued, so there is nothing left to wait
            // for and the load can finish now.
            if (mopubTaskDispatcher == null || mopubTaskDispatcher.getTotalCount() == 0) {
                onAdLoadFinished(lastError);
            } else {
                // leave this finish action to onReceive()
                isAllRoundFinishedExceptMopub = true;
            }
        } else {
            delayStartRound(loadStrategyConfig.getRoundGapInMillisecond());
        }
    }

    public void setRequestType(String requestType) {
    	this.requestType = requestType;
    }

    /**
     * True when idle, or when running only because the mopub dispatcher is still pending after
     * every round has ended. A load that is still inside its rounds is refused.
     */
    @Override
    protected boolean canStart() {
        // Prevent duplicate starting mopubTaskDispatcher
        return getStatus() == StrategyStatus.IDLE ||
                (getStatus() == StrategyStatus.RUNNING && isAllRoundFinishedExceptMopub);
    }

    /**
     * When mopub SDK not initialize, the first adLoader will start mopub init sdk,
     * and then add mopub request to the other load tasks dispatcher to avoid repeated start.
     * Once mopub init finished, They will request again.
     */
    private void startUpMopubDispatcher(AcbError acbError, Context context, SingleVendorLoadTask loadTask) {
        // Acts only on ADAPTER_INITIALIZE_FAILED from a vendor whose name contains "mopub" in any
        // letter case. Locale.ENGLISH keeps the lowercasing independent of the device locale.
        if (AcbAdError.ADAPTER_INITIALIZE_FAILED == acbError.getCode()
                && loadTask.getVendorConfig().getVendor().name().toLowerCase(Locale.ENGLISH).contains("mopub")
                && !isStopped) {
            AcbLog.d(TAG, "mopub initialize failed");
            // Mopub's dispatcher only create once
            if (mopubTaskDispatcher == null) {
                mopubTaskDispatcher = new MixAdTaskDispatcher(1);
                handler = new Handler();
                AcbGlobalNotificationCenter.addObserver("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH", iNotificationObserver);
            }

            // The retry is a fresh task built from the failed task's vendor config with the same
            // waterfallId and strategyId. It is only queued here and runs once the observer starts
            // the dispatcher.
            SingleVendorLoadTask singleVendorLoadTask = new SingleVendorLoadTask(context, loadTask.getVendorConfig(), waterfallId, strategyId);
            singleVendorLoadTask.setOperationListener(new AcbTaskOperationListener() {
                @Override
                public void onSuccess(AcbTask task) {
                    SingleVendorLoadTask loadTask = (SingleVendorLoadTask) task;
                    List<AcbAd> loadedAds = loadTask.getLoadedAds();

                    // Results go back through handleTaskFinish. A retry that fails again with the
                    // same initialize error therefore queues another task into this dispatcher.
                    handleTaskFinish(loadTask, loadedAds, null, this);

                    // Success, failure and cancel each record the adapter's ETL vendor whenever
                    // one exists.
                    if (loadTask.getAdAdapter() != null && loadTask.getAdAdapter().getETLVendor() != null)
                        requestETLVendorList.add(loadTask.getAdAdapter().getETLVendor());
                }

                @Override
                public void onFail(AcbTask task, AcbError acbError) {
                    SingleVendorLoadTask loadTask = (SingleVendorLoadTask) task;
                    AcbLog.d(TAG, "load Ad(" + loadTask.getVendorConfig().name() + ") fail : " + acbError);

                    handleTaskFinish(loadTask, null, acbError, this);

                    if (loadTask.getAdAdapter() != null && loadTask.getAdAdapter().getETLVendor() != null)
                        requestETLVendorList.add(loadTask.getAdAdapter().getETLVendor());
                }

                @Override
                public void onCancel(AcbTask task) {
                    SingleVendorLoadTask loadTask = (SingleVendorLoadTask) task;

                    if (loadTask.getAdAdapter() != null && loadTask.getAdAdapter().getETLVendor() != null)
                        requestETLVendorList.add(loadTask.getAdAdapter().getETLVendor());
                }
            });
            mopubTaskDispatcher.addTask(singleVendorLoadTask);
        }
    }

    /**
     * Also cancels the pending mopub tasks before the base cleanup
     */
    @Override
    public void cleanPendingTask() {
        AcbLog.d(TAG, "cleanPendingTask");
        // Nulling the dispatcher means the next initialize failure creates a new one and registers
        // the observer again.
        if (mopubTaskDispatcher != null) {
            mopubTaskDispatcher.cleanAndCancelPendingTasks();
            AcbGlobalNotificationCenter.removeObserver(iNotificationObserver);
            mopubTaskDispatcher = null;
        }
        super.cleanPendingTask();
    }

    @Override
    public void destroy() {
        // Unlike cleanPendingTask, the dispatcher reference is kept here; only its contents are
        // cleaned and the observer is removed.
        if (mopubTaskDispatcher != null) {
            mopubTaskDispatcher.cleanDispatcher();
            AcbGlobalNotificationCenter.removeObserver(iNotificationObserver);
        }
        super.destroy();
    }
}
