/*
 * Does the actual work shared by one or more tasks. start() runs onStart only from INIT. A
 * subclass reports its result through onSuccess, onFailed or onProgress, and the executor then
 * fans that result out to every registered task. Results are delivered asynchronously through a
 * callback timer. When the last task leaves, the executor cancels itself, which also drops a
 * callback that has not yet run.
 */
package net.vallara.ads.common.Task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbError;

public abstract class AcbTaskExecutor {

    protected AcbTaskTimer callBackTimer;
    protected AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;
    /**
     * Set only on success, so after a failure isConnectionFinished stays false.
     */
    protected boolean executeFinished = false;
    private final List<AcbTask> tasks = new ArrayList<AcbTask>();

    protected AcbTaskOperationStatus getStatus() {
        return status;
    }

    protected final void start() {
        if (status == AcbTaskOperationStatus.INIT) {
            status = AcbTaskOperationStatus.RUNNING;
            onStart();
        }
    }

    protected abstract void onStart();

    /**
     * Dropping the timer also prevents a pending success or failure callback from reaching tasks.
     */
    protected void cancel() {
        status = AcbTaskOperationStatus.CANCELED;
        if (callBackTimer != null) {
            callBackTimer.cancel();
            callBackTimer = null;
        }
    }

    void removeTask(AcbTask task) {
        tasks.remove(task);
        if (tasks.isEmpty()) {
            cancel();
        }
    }

    void addTask(AcbTask task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    protected void onSuccess() {
        executeFinished = true;
        status = AcbTaskOperationStatus.SUCCESS;
        // The timer is created only once, so only the first of onSuccess or onFailed is delivered
        // to tasks. The status is still overwritten by a later call.
        if (callBackTimer == null) {
            callBackTimer = new AcbTaskTimer();
            callBackTimer.runAsync(new Runnable() {
                @Override
                public void run() {
                    // A snapshot is iterated because each executeSuccess runs finish(), which
                    // removes the task from this list.
                    for (AcbTask task : new ArrayList<AcbTask>(tasks)) {
                        task.executeSuccess();
                    }
                }
            });
        }
    }

    protected void onFailed(final AcbError error) {
        status = AcbTaskOperationStatus.FAILED;
        if (callBackTimer == null) {
            callBackTimer = new AcbTaskTimer();
            callBackTimer.runAsync(new Runnable() {
                @Override
                public void run() {
                    for (AcbTask task : new ArrayList<AcbTask>(tasks)) {
                        task.executeFailed(error);
                    }
                }
            });
        }
    }

    /**
     * Progress is delivered synchronously and to every registered task; AcbTask's default handler
     * ignores it.
     */
    protected void onProgress(float progress) {
        for (AcbTask task : new ArrayList<AcbTask>(tasks)) {
            task.executeProgress(progress);
        }
    }
}
