/*
 * Loads ads through a waterfall in which each configured item gets its own dispatcher, and ends
 * the load after a single round. prepareDispatcherList builds the dispatchers from the current
 * pool config. handleTaskFinish passes every non-empty result to onAdLoaded. handleRoundFinished
 * then ends the load with the last error, with no extra rounds.
 */
package net.vallara.ads.loadcontroller.strategy;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.Task.AcbTaskOperationListener;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public class AcbAdLoadHigherCPMStrategy extends AcbAdStrategy {
    private static final String TAG = "AcbAdLoadHigherCPMStrategy";

    private AcbAdPlacementConfig.AcbLoadStrategyConfig loadStrategyConfig;

    public AcbAdLoadHigherCPMStrategy(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, AcbAdPlacementConfig.AcbLoadStrategyConfig loadStrategyConfig) {
        super(poolConfig, TAG);

        this.loadStrategyConfig = loadStrategyConfig;
        this.requestType = "higherCPM";
    }

    /**
     * reload new config
     */
    public void reloadConfig(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, AcbAdPlacementConfig.AcbLoadStrategyConfig loadStrategyConfig) {
        // Only swaps the stored configs. prepareDispatcherList rereads poolConfig each time, so a
        // new waterfall takes effect the next time dispatchers are prepared.
        this.poolConfig = poolConfig;
        this.loadStrategyConfig = loadStrategyConfig;
    }

    @Override
    protected boolean prepareDispatcherList() {
        configList = poolConfig.getWaterfallItemList();
        dispatcherList = new ArrayList<>();
        // Dispatcher i pairs with waterfall item i, so the addTasksToDispatcher call below must
        // pass the same index.
        for (int i = 0; i < configList.size(); i++) {
            dispatcherList.add(new MixAdTaskDispatcher(configList.get(i).getParallelCount()));
        }

        boolean hasLoadTask = false;
        for (int i = 0; i < configList.size(); i++) {
            if (addTasksToDispatcher(context, i, configList.get(i))) {
                hasLoadTask = true;
            }
        }
        // False when no item added a task, for example when the waterfall list is empty.
        return hasLoadTask;
    }

    @Override
    public void handleTaskFinish(SingleVendorLoadTask task, List<AcbAd> loadedAds, AcbError acbError, AcbTaskOperationListener listener) {
        if (loadedAds != null && loadedAds.size() != 0) {
            AcbLog.i(TAG, "SingleVendorLoadTask  onLoadFinish");
            AcbLog.d(TAG, "load Ad(" + task.getVendorConfig().name() + ") : " + loadedAds);
            onAdLoaded(loadedAds);
        }
    }


    @Override
    protected void handleRoundFinished() {
        onAdLoadFinished(lastError);
    }
}
