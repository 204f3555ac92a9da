/*
 * Wraps one caller's interest in a shared executor. Constructing a task registers it with the
 * executor, and start() moves it from INIT to RUNNING and starts the executor. The executor later
 * calls executeSuccess or executeFailed, which set the status, notify the listener and then run
 * finish(). finish() detaches the task from the executor and dispatcher and stops any timeout, so
 * each task reaches a final state and leaves both structures.
 */
package net.vallara.ads.common.Task;

import net.vallara.ads.common.utils.AcbError;

public abstract class AcbTask {

    private AcbTaskTimer timeout;
    protected AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;
    protected AcbTaskExecutor executor;
    private AcbTaskOperationListener operationListener;
    AcbTaskDispatcher dispatcher;
    private Object tag;
    private HSTaskIsEqualListener equalListener;

    protected AcbTask(AcbTaskExecutor executor) {
        this.executor = executor;
        executor.addTask(this);
    }

    protected AcbTaskExecutor getExecutor() {
        return executor;
    }

    public AcbTaskOperationStatus getStatus() {
        return status;
    }

    public boolean isConnectionFinished() {
        return executor.executeFinished;
    }

    public void setOperationListener(AcbTaskOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * Only a task still in INIT acts, so repeated calls or calls after completion do nothing. The
     * executor likewise ignores start() unless it is in INIT, so a task that joined an executor
     * already running just waits for its callbacks.
     */
    public void start() {
        if (status == AcbTaskOperationStatus.INIT) {
            status = AcbTaskOperationStatus.RUNNING;
            executor.start();
        }
    }

    /**
     * The listener is cleared first, so a later cancel, success or failure on this task notifies
     * no one. Removing the last task from the executor also cancels that executor.
     */
    private void finish() {
        operationListener = null;
        executor.removeTask(this);
        if (dispatcher != null) {
            dispatcher.removeTask(this);
        }
        if (timeout != null) {
            timeout.cancel();
        }
    }

    public void cancel() {
        status = AcbTaskOperationStatus.CANCELED;
        if (operationListener != null) {
            operationListener.onCancel(this);
        }
        finish();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * The dispatcher calls this when the task matches a group head, so the task adopts the head's
     * executor and its current status.
     */
    void resetExecutor(AcbTaskExecutor newExecutor) {
        executor.removeTask(this);
        executor = newExecutor;
        status = executor.getStatus();
        executor.addTask(this);
    }

    protected void executeProgress(float progress) {
    }

    protected void executeSuccess() {
        status = AcbTaskOperationStatus.SUCCESS;
        if (operationListener != null) {
            operationListener.onSuccess(this);
        }
        finish();
    }

    protected void executeFailed(AcbError error) {
        status = AcbTaskOperationStatus.FAILED;
        if (operationListener != null) {
            operationListener.onFail(this, error);
        }
        finish();
    }

    /**
     * Any earlier timer is cancelled, so only the newest interval counts; when it fires, the task
     * fails with code 408.
     */
    public void setTimeoutInterval(int timerInterval) {
        if (timeout != null) {
            timeout.cancel();
        }
        timeout = new AcbTaskTimer();
        timeout.runAsync(new Runnable() {
            @Override
            public void run() {
                executeFailed(new AcbError(408, "executeTimeError"));
            }
        }, timerInterval);
    }

    public AcbTaskDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * With the default false, the dispatcher never groups this task with others.
     */
    public boolean isEqualToTask(AcbTask task) {
        return false;
    }

    public interface HSTaskIsEqualListener {
        boolean isEqual(AcbTask task);
    }
}
