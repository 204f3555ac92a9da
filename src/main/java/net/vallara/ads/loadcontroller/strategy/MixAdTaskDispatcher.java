/*
 * Runs a queue of ad tasks, up to a set number at once, and reports through a single finish
 * callback. Completion is detected when removeTask leaves no tasks, when an optional timeout
 * cancels pending tasks, or right away when the queue is empty.
 */
package net.vallara.ads.loadcontroller.strategy;

import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskDispatcher;
import net.vallara.ads.common.Task.AcbTaskTimer;

/**
 * MixAdTaskDispatcher
 * 黑白银融合 策略的任务调度器
 */
public class MixAdTaskDispatcher extends AcbTaskDispatcher {

    private AcbTaskTimer taskTimer;
    private MixAdTaskDispatcherFinishListener listener;

    public interface MixAdTaskDispatcherFinishListener {
        void onDispatcherFinished();
    }

    public MixAdTaskDispatcher(int maxRunningTasks) {
        super(maxRunningTasks, false);
    }

    public void start(MixAdTaskDispatcherFinishListener finishListener) {
        start(-1, finishListener);
    }

    /**
     * A timeout of zero cancels pending tasks and finishes immediately. A negative timeout means
     * no timer, so only task completion ends the group.
     */
    public void start(long timeOutInMS, MixAdTaskDispatcherFinishListener finishListener) {
        listener = finishListener;
        if (taskTimer != null) {
            taskTimer.cancel();
        }
        if (getTotalCount() == 0) {
            handleFinish();
        } else {
            if (timeOutInMS > 0) {
                taskTimer = new AcbTaskTimer();
                taskTimer.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        cleanAndCancelPendingTasks();
                        handleFinish();
                    }
                }, timeOutInMS);
            } else if (timeOutInMS == 0) {
                cleanAndCancelPendingTasks();
                handleFinish();
            }

            // Executes queued tasks after the timer is armed.
            resume();
        }
    }


    private void handleFinish() {
        if (taskTimer != null) {
            taskTimer.cancel();
        }
        if (listener != null) {
            listener.onDispatcherFinished();
        }
    }

    /**
     * Each finished task is removed here, so removing the last one ends the group.
     */
    @Override

    public void removeTask(AcbTask task) {
        super.removeTask(task);

        //remove last task
        if (getTotalCount() == 0) {
            handleFinish();
        }
    }
}
