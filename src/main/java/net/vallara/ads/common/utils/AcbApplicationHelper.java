/*
 * Stores the application context on the first init and, from then on, tracks which activity class
 * was resumed last, through lifecycle callbacks. Later init calls return at once, so this class
 * registers only one callback.
 */
package net.vallara.ads.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Holds the host's Application for the SDK, set once by init, and the class name of the activity
 * last resumed in it.
 */
public class AcbApplicationHelper {

    private static Application application;
    /**
     * Volatile because the lifecycle callback on the main thread writes it while other threads may
     * read it.
     */
    private static volatile String topActivityName = "";

    public static synchronized void init(Context context) {
        if (application != null) {
            return;
        }
        // Taking the application context lets an activity, a service or the application itself be
        // passed; the cast needs that context to be an Application.
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only resumes are tracked, so pausing or destroying an activity leaves its name
                // in place.
                topActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Null until init has run.
     */
    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    /**
     * "" until an activity has been resumed.
     */
    public static String getTopActivityName() {
        return topActivityName;
    }
}
