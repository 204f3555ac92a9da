/*
 * Queues ad load and preload requests so they can be run later as one batch. Both task kinds keep
 * the requested count in a shared base. A preload task dispatches by ad type to the matching
 * manager singleton's preload, and a load task calls internalLoad on its captured loader with its
 * captured listener. Every public method synchronizes on the task list itself. executePendingTasks
 * runs the queued tasks in insertion order and then empties the list, and removePendingTask can
 * drop a loader's queued load tasks before that happens.
 */
package net.vallara;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdType;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;

public class PendingLoadTasks {
    private static final String TAG = "PendingLoadTasks";


    public enum LoadingType {
        LOAD,
        PRELOAD,
    }

    /**
     * The base execute does nothing; each subclass overrides it. count is protected so that
     * subclasses can pass it straight to a manager or a loader.
     */
    private static abstract class PendingTask {
        protected int count;
        private LoadingType loadingType;
        private PendingTask(LoadingType type, int count) {
            loadingType = type;
            this.count = count;

        }

        public void execute() {

        }
    }

    private static class PendingPreloadTask extends PendingTask {
        private AcbAdType adType;
        private String placementName;

        public PendingPreloadTask(AcbAdType acbAdType, int count, String placementName) {
            super(LoadingType.PRELOAD, count);
            this.adType = acbAdType;
            this.placementName = placementName;

        }

        @Override
        public void execute() {
            super.execute();
            AcbLog.i(TAG, "PendingPreloadTask in");
            // An ad type other than these four reaches default and does nothing, so such a task is
            // dropped without effect when the queue runs.
            switch (adType) {
                case NATIVE:
                    AcbLog.i(TAG, "PendingPreloadTask in native");
                    AcbNativeAdManager.getInstance().preload(count, placementName);
                    break;
                case EXPRESS:
                    AcbLog.i(TAG, "PendingPreloadTask in express");
                    AcbExpressAdManager.getInstance().preload(count, placementName);
                    break;
                case INTERSTITIAL:
                    AcbLog.i(TAG, "PendingPreloadTask in interstitial");
                    AcbInterstitialAdManager.getInstance().preload(count, placementName);
                    break;
                case REWARDED_VIDEO:
                    AcbLog.i(TAG, "PendingPreloadTask in video");
                    AcbRewardAdManager.getInstance().preload(count, placementName);
                    break;
                default:
                    break;
            }
            AcbLog.i(TAG, "PendingPreloadTask out");
        }
    }

    private static class PendingLoadTask extends PendingTask {
        private AcbAdLoader loader;
        private AcbAdLoader.AcbAdLoadListener listener;

        public PendingLoadTask(int count, AcbAdLoader loader, AcbAdLoader.AcbAdLoadListener listener) {
            super(LoadingType.LOAD, count);
            this.loader = loader;
            this.listener = listener;
        }

        public AcbAdLoader getLoader() {
            return loader;
        }

        @Override
        public void execute() {
            // Replays the load with the count and listener that were captured when the task was
            // queued.
            loader.internalLoad(count, listener);
        }
    }

    /**
     * Serves as both the queue and the lock. A thread that adds or removes a task while a batch is
     * executing waits until the batch finishes and the list has been cleared.
     */
    private List<PendingTask> tasks = new ArrayList<>();

    public void addPendingLoadTask(AcbAdLoader loader, int count, AcbAdLoader.AcbAdLoadListener listener) {
        synchronized (tasks) {
            tasks.add(new PendingLoadTask(count, loader, listener));
        }
    }

    public void addPendingPreloadTask(AcbAdType acbAdType, int count, String placementName) {
        synchronized (tasks) {
            tasks.add(new PendingPreloadTask(acbAdType, count, placementName));
        }
    }

    /**
     * Matches with reference equality (==) and only among load tasks, so queued preload tasks are
     * never removed here. Matches are collected first and removed afterwards with removeAll,
     * because removing from the list inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    public void removePendingTask(AcbAdLoader loader) {
        synchronized (tasks) {


            AcbLog.i(TAG, "PendingPreloadTask removePendingTask in");
            List<PendingTask> removedList = new ArrayList<>();

            for (PendingTask task : tasks) {
                if (task instanceof PendingLoadTask) {

                    if (((PendingLoadTask) task).getLoader() == loader) {

                        AcbLog.i(TAG, "PendingPreloadTask removePendingTask " + task.toString());
                        removedList.add(task);
                    }
                }
            }
            tasks.removeAll(removedList);
            AcbLog.i(TAG, "PendingPreloadTask removePendingTask out");
        }
    }

    public void executePendingTasks() {
        synchronized (tasks) {
            AcbLog.i(TAG, "PendingLoadTasks in executePendingTasks");
            // Tasks run while the lock is held. If one task throws, the loop stops before clear(),
            // and every task stays queued, including the ones that already ran.
            for (PendingTask task : tasks) {
                AcbLog.i(TAG, "PendingLoadTasks in executePendingTasks execute");
                task.execute();
            }
            tasks.clear();
        }
    }



}
