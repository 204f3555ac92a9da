package net.vallara.ads.common.Task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on a handler, once after a delay or repeatedly, until cancel. Without a handler
 * given, it uses the calling thread's looper, or the main looper when that thread has none.
 * Starting a timer again replaces its pending task.
 */
public class AcbTaskTimer {

    private Handler handler;
    private Runnable task;

    public void runAsync(Runnable runnable) {
        runAsync(runnable, 0);
    }

    public void runAsync(Runnable runnable, long delayMillis) {
        runAsync(runnable, new Handler(callerLooper()), delayMillis);
    }

    public synchronized void runAsync(Runnable runnable, Handler handler, long delayMillis) {
        cancel();
        this.handler = handler;
        this.task = runnable;
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs the task every intervalMillis, the first time one interval from now. The next run is
     * queued before the task runs, so a cancel from inside the task stops the repeats.
     */
    public synchronized void schedule(final long intervalMillis, final Runnable runnable) {
        schedule(intervalMillis, runnable, new Handler(callerLooper()), intervalMillis);
    }

    /**
     * The same on the given handler, the first time after delayMillis.
     */
    public synchronized void schedule(final long intervalMillis, final Runnable runnable,
                                      final Handler repeatHandler, long delayMillis) {
        cancel();
        handler = repeatHandler;
        task = new Runnable() {
            @Override
            public void run() {
                repeatHandler.postDelayed(this, intervalMillis);
                runnable.run();
            }
        };
        repeatHandler.postDelayed(task, delayMillis);
    }

    /**
     * A task that has not started yet will not run.
     */
    public synchronized void cancel() {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    private static Looper callerLooper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }
}
