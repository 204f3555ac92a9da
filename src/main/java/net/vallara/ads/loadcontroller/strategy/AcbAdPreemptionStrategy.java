/*
 * Loads ads from the whole waterfall through one dispatcher created with a parallel count of 1,
 * and cancels the rest of a round as soon as any task returns ads. After a configured start delay,
 * a round can end with an ad whose CPM reaches the highest CPM in the config, which finishes the
 * load. A lower result, or none, schedules another round until the retry limit is reached.
 * handleTaskFinish sets isLoadedAdCPMHeighestInPool, and handleRoundFinished reads it to choose
 * between retrying and finishing.
 */
package net.vallara.ads.loadcontroller.strategy;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.Task.AcbTaskOperationListener;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

/**
 * AcbAdPreemptionStrategy is subclass of AcbAdStrategy
 */
public class AcbAdPreemptionStrategy extends AcbAdStrategy {
    private static final String TAG = "AcbAdPreemptionStrategy";

    private AcbAdPlacementConfig.AcbPreemptionConfig preemptionConfig;
    /**
     * Reset in prepareDispatcherList so a result from an earlier load cannot end the new one
     * early.
     */
    private boolean isLoadedAdCPMHeighestInPool = false;

    /**
     * Create AcbAdPreemptionStrategy
     * @param poolConfig AcbAdPoolConfig
     * @param preemptionConfig AcbPreemptionConfig Preemption strategy config
     */
    public AcbAdPreemptionStrategy(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, AcbAdPlacementConfig.AcbPreemptionConfig preemptionConfig) {
        super(poolConfig, TAG);

        this.context = AcbApplicationHelper.getContext();
        this.preemptionConfig = preemptionConfig;
        this.requestType = "preemption";
    }

    /**
     * reload new config
     */
    public void reloadConfig(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, AcbAdPlacementConfig.AcbPreemptionConfig preeptionConfig) {
        this.poolConfig = poolConfig;
        this.preemptionConfig = preeptionConfig;
    }

    @Override
    protected long getLoadTimeOut(int round) {
        // Returns -1 for every round instead of the base timeout.
        return -1;
    }

    @Override
    protected long getStartDelayInMs() {
        // Converts the configured seconds to milliseconds, e.g. 5 becomes 5000.
        return preemptionConfig.getStartDelayInSecond() * 1000;
    }

    @Override
    public void handleTaskFinish(SingleVendorLoadTask task, List<AcbAd> loadedAds, AcbError acbError, AcbTaskOperationListener listener) {
        if (loadedAds != null && loadedAds.size() != 0) {
            AcbLog.i(TAG, "SingleVendorLoadTask  onLoadFinish");
            AcbLog.d(TAG, "load Ad(" + task.getVendorConfig().name() + ") : " + loadedAds);
            onAdLoaded(loadedAds);
            // Cancel all remain tasks on queue and running when one task returns any AD
            dispatcherList.get(0).cleanAndCancelPendingTasks();
            // If the best first-vendor CPM in the pool is 3.0, a loaded ad at 3.0 sets the flag
            // and one at 2.0 clears it. Only the most recent result counts.
            if (getMaxCPM(loadedAds) >= getMaxCPMInPoolConfig()) {
                isLoadedAdCPMHeighestInPool = true;
            } else {
                isLoadedAdCPMHeighestInPool = false;
            }
        }
    }

    @Override
    protected boolean prepareDispatcherList() {
        configList = poolConfig.getWaterfallItemList();
        dispatcherList = new ArrayList<>();
        // All waterfall items go into this single dispatcher at index 0, so they share one queue.
        dispatcherList.add(new MixAdTaskDispatcher(1));
        isLoadedAdCPMHeighestInPool = false;

        boolean hasLoadTask = false;
        for (int i = 0; i < configList.size(); i++) {
            if (addTasksToDispatcher(context, 0, configList.get(i))) {
                hasLoadTask = true;
            }
        }
        return hasLoadTask;
    }

    // find max CPM value in poolConfig
    private float getMaxCPMInPoolConfig() {
        // Starts at 0, so an empty or null config list gives 0, and then any loaded ad with CPM of
        // 0 or more counts as highest.
        float maxCPMInPoolConfig = 0;
        if (configList != null) {
            for (AcbAdPlacementConfig.WaterfallItemConfig config : configList) {
                // Only the first vendor of each parallel list is considered, and empty lists are
                // skipped.
                if (config.getParallelList().size() > 0) {
                    maxCPMInPoolConfig = Math.max(((AcbVendorConfig) config.getParallelList().get(0)).getCpmInfo(), maxCPMInPoolConfig);
                }
            }
        }
        return maxCPMInPoolConfig;
    }

    // Get max CPM in loadedAds
    private float getMaxCPM(List<AcbAd> loadedAds) {
        // A null list gives 0, and so does an empty one, since the loop never runs.
        float maxCPM = 0;
        if (loadedAds == null) {
            return maxCPM;
        }
        for (AcbAd ad : loadedAds) {
            AcbLog.i(TAG, "Get Max Cpm = " + ad.getCpmInfo());
            maxCPM = Math.max(ad.getCpmInfo(), maxCPM);
        }
        return maxCPM;
    }

    @Override
    protected void handleRoundFinished() {
        AcbLog.d(TAG, "handleRoundFinished");
        // Retries while no round has produced a top-CPM ad. With getMaxRetryNumber() 2, a new
        // round is scheduled whenever currentRound is 1 or 2, and the load finishes at 3. The gap
        // is in seconds, so 2 becomes 2000 ms.
        if (!isLoadedAdCPMHeighestInPool && currentRound <= preemptionConfig.getMaxRetryNumber()) {
            delayStartRound(preemptionConfig.getRoundGapInSecond() * 1000);
        } else {
            onAdLoadFinished(lastError);
        }
    }
}
