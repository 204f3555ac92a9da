package net.vallara.ads.common.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's handlers: the main thread's, and two of its own threads, one for default background
 * work and one for the ad controllers.
 */
public class AcbHandlerManager {

    private static volatile AcbHandlerManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler defaultWorkHandler = newThreadHandler("AcbDefaultWorkThread");
    private final Handler controllerHandler = newThreadHandler("AcbControllerThread");

    public static AcbHandlerManager getInstance() {
        if (instance == null) {
            synchronized (AcbHandlerManager.class) {
                if (instance == null) {
                    instance = new AcbHandlerManager();
                }
            }
        }
        return instance;
    }

    private static Handler newThreadHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getDefaultWorkHandler() {
        return defaultWorkHandler;
    }

    public Handler getControllerHandler() {
        return controllerHandler;
    }

    /**
     * Runs at once on the main thread; from any other thread it is posted to the main thread.
     */
    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Throws an IllegalStateException with the given message when called off the main thread.
     */
    public void checkMainThread(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
