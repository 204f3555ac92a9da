/*
 * Tracks whether an express ad view is actually on screen and calls a handler whenever that answer
 * changes. Between startCheckingVisible and stopCheckingVisible, checks are triggered by pre-draw
 * passes, screen and system-dialog broadcasts, and the host activity resuming or pausing. Pre-draw
 * checks are throttled: each check starts a 500 ms timer, and a pre-draw during that time only
 * sets a flag so that one more check runs when the timer ends. Each check tests, in turn, the
 * activity, the view, the screen, window attachment, the ancestors, the visible rectangle and
 * finally the activity's resumed flag.
 */
package net.vallara.ads.expressad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.BroadcastCenter;
import net.vallara.ads.common.utils.BroadcastListener;

public class VisibleCheckHelper implements BroadcastListener {
    interface VisibleChangeHandler {
        void handleVisibleChanged();
    }

    /**
     * Time between throttled checks, in milliseconds.
     */
    private static final int CHECK_VISIBLE_INTERVAL = 500;

    private static final int VISIBLE_STATE_UNKNOWN = -1;
    private static final int VISIBLE_STATE_INVISIBLE = 0;
    private static final int VISIBLE_STATE_VISIBLE = 1;

    private AcbExpressAdView mAdView;
    private Activity mActivity;

    private VisibleChangeHandler visibleChangeHandler;

    /**
     * Stays UNKNOWN until the first check after a start, so that first result always reaches the
     * handler, whether it is visible or not.
     */
    private int isVisible = VISIBLE_STATE_UNKNOWN;
    /**
     * doCheckVisible tests this first, so posted or delayed checks that arrive after
     * stopCheckingVisible do nothing.
     */
    private volatile boolean startCheckVisible = false;
    private AcbTaskTimer checkVisibleTimer;
    /**
     * Set when a running timer holds back a pre-draw check. The timer's task consumes it.
     */
    private boolean waiting2check;
    private ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Returning true lets the draw go ahead; the check itself is deferred.
            checkVisibleWithTimer();
            return true;
        }
    };

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only the activity hosting the ad triggers a check; other activities in the app are
            // ignored.
            if (activity == mActivity) {
                doCheckVisible();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == mActivity) {
                // Posted so the check runs after the pause has finished and mResumed is cleared.
                AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        doCheckVisible();
                    }
                });
            }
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
    };

    /**
     * The activity can still be null here if the view's context is not an activity and the view
     * has no parent yet. onAttachedToWindow looks it up again.
     */
    VisibleCheckHelper(AcbExpressAdView adView, VisibleChangeHandler visibleChangeHandler) {
        mAdView = adView;
        mActivity = getActivity(adView);
        this.visibleChangeHandler = visibleChangeHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each registered screen or dialog broadcast leads to one check, posted to the main
        // handler.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                doCheckVisible();
            }
        });
    }

    void onAttachedToWindow() {
        reFetchActivity();
    }

    void reFetchActivity() {
        mActivity = getActivity(mAdView);
    }

    boolean isVisible() {
        return isVisible == VISIBLE_STATE_VISIBLE;
    }

    void startCheckingVisible() {
        startCheckVisible = true;

        // Removing before adding keeps repeated starts from stacking duplicate listeners. The
        // lifecycle callbacks below are handled the same way.
        mAdView.getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
        mAdView.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The filter covers unlock, system-dialog close, and screen on or off.
        BroadcastCenter.register(this, intentFilter);

        ((Application)mAdView.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        ((Application)mAdView.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    void stopCheckingVisible() {
        startCheckVisible = false;
        // State goes back to UNKNOWN so that the first check after a restart reports its result.
        isVisible = VISIBLE_STATE_UNKNOWN;
        if (checkVisibleTimer != null) {
            checkVisibleTimer.cancel();
            checkVisibleTimer = null;
        }
        BroadcastCenter.unregister(this);
        mAdView.getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
        ((Application)mAdView.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    // 使用Handler, 把检测挂到消息队列中执行, 不在PreDrawListener中直接检测
    private void checkVisibleWithTimer() {
        // new Handler() binds to the calling thread's looper, which for pre-draw callbacks is the
        // UI thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // No timer means the last check was at least 500 ms ago, so the check runs now.
                // Otherwise the helper notes that a check is due.
                if (checkVisibleTimer == null) {
                    doCheckVisible();
                } else {
                    waiting2check = true;
                }
            }
        });
    }

    private void doCheckVisible() {
        if (!startCheckVisible) {
            return;
        }
        // Example: the first check with the view on screen moves the state from UNKNOWN to
        // VISIBLE, so the handler runs. A later check that is again VISIBLE leaves the state
        // unchanged and does not call the handler.
        int newVisibleState = checkVisible(mAdView, mActivity) ? VISIBLE_STATE_VISIBLE : VISIBLE_STATE_INVISIBLE;
        // UNKNOWN is handled on the left, so the right side is a plain comparison of the new state
        // with the stored one.
        if (isVisible == VISIBLE_STATE_UNKNOWN || newVisibleState != (isVisible == VISIBLE_STATE_VISIBLE ? VISIBLE_STATE_VISIBLE : VISIBLE_STATE_INVISIBLE)) {
            AcbLog.d("ExpressVisibleChange", "Visible Change! Visible = " + (newVisibleState != VISIBLE_STATE_INVISIBLE));
            isVisible = newVisibleState;
            visibleChangeHandler.handleVisibleChanged();
        }

        // Every check restarts the 500 ms window, including checks from broadcasts and lifecycle
        // events, not only pre-draw ones.
        if (checkVisibleTimer != null) {
            checkVisibleTimer.cancel();
        }
        checkVisibleTimer = new AcbTaskTimer();
        checkVisibleTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                // The timer is cleared first so that later pre-draws check at once. A pending
                // check runs now and starts a fresh timer of its own.
                checkVisibleTimer = null;
                if (waiting2check) {
                    doCheckVisible();
                    waiting2check = false;
                }
            }
        }, CHECK_VISIBLE_INTERVAL);
    }

    /**
     * Unwraps ContextWrapper layers looking for an Activity, then tries again with the parent
     * view. Returns null if neither the view nor any ancestor leads to one.
     */
    private static Activity getActivity(View v) {
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        if (v.getParent() !=null && v.getParent() instanceof View) {
            return getActivity((View)v.getParent());
        }
        return null;
    }

    /**
     * Drops the activity reference. Later checks report invisible until reFetchActivity or
     * onAttachedToWindow finds the activity again.
     */
    void clearActivity() {
        if (mActivity != null) {
            mActivity = null;
        }
    }

    // 依次检查Activity、View可见性、屏幕状态、是否attach到窗口、父View可见性、可见区域及Activity是否resumed
    private static boolean checkVisible(View v, Activity activity) {
        // The start time is only used to log how long the check took before each return.
        long start = System.currentTimeMillis();

        if (activity == null) {
            AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false, reason = mActivity, time = " + (System.currentTimeMillis() - start));
            return false;
        }

        if (v.getRootView() == null) {
            AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getRootView, time = " + (System.currentTimeMillis() - start));
            return false;
        }

        if (v.getVisibility() != View.VISIBLE) {
            AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getVisibility, time = " + (System.currentTimeMillis() - start));
            return false;
        }

        // A failure to read the screen state counts as screen off.
        boolean isScreenOn = false;
        try {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            isScreenOn = powerManager.isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isScreenOn) {
            AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false, reason = isScreenOn, time = " + (System.currentTimeMillis() - start));
            return false;
        }

        // Reflection finds the field by the end of its name, and a non-null value counts as
        // attached to a window. If no such field exists, the view counts as detached.
        Field[] declaredFields = View.class.getDeclaredFields();
        boolean isAttachedToWindow = false;
        for (int i = 0; i < declaredFields.length; i++) {
            if (declaredFields[i].getName().endsWith("mAttachInfo")) {
                declaredFields[i].setAccessible(true);
                try {
                    if (declaredFields[i].get(v) != null) {
                        isAttachedToWindow = true;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!isAttachedToWindow) {
            AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false, reason = isAttachedToWindow, time = " + (System.currentTimeMillis() - start));
            return false;
        }

        // Ancestors are walked until a parent is not a View. Any ancestor that is not VISIBLE
        // makes the ad invisible.
        View curView = v;

        //检测parent是否可见
        while (curView.getParent() != null && (curView.getParent() instanceof View)) {
            curView = (View) curView.getParent();
            if (curView.getVisibility() != View.VISIBLE) {
                AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false, reason = " + curView + "not visible, time = " + (System.currentTimeMillis() - start));
                return false;
            }
        }

        Rect visibleRect = new Rect();
        // This returns false when no part of the view lies in the visible area, for example when
        // it is scrolled fully off screen.
        if (!v.getGlobalVisibleRect(visibleRect)) {
            AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getGlobalVisibleRect, time = " + (System.currentTimeMillis() - start));
            return false;
        }

        // The final answer is the activity's resumed flag, read by reflection. If that field is
        // missing or cannot be read, the result is false.
        Field[] activityFields = Activity.class.getDeclaredFields();
        for (int i = 0; i < activityFields.length; i++) {
            if (activityFields[i].getName().endsWith("mResumed")) {
                activityFields[i].setAccessible(true);
                try {
                    boolean isApplicationResume = (boolean) activityFields[i].get(activity);
                    AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = " + isApplicationResume + ", reason = mResumed, time = " + (System.currentTimeMillis() - start));
                    return isApplicationResume;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false time = " + (System.currentTimeMillis() - start));
        return false;
    }
}
