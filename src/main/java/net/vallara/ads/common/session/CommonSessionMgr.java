/*
 * Keeps one per-process count of started activities and broadcasts session start and end to the
 * app's own package. All changes to the counter, the timer and the ad-click fields run in
 * runnables posted to the default work handler, so they run one at a time in the order they were
 * posted. Moving from zero to one started activity starts home-key tracking and the session.
 * Dropping back to zero ends the session at once after a home or back press, and otherwise
 * schedules a forced end 10 seconds later that the next start cancels. startSession also checks
 * whether the user is returning soon after an ad click.
 */
package net.vallara.ads.common.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.vallara.AcbAds;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.BroadcastCenter;

public class CommonSessionMgr {
    private static final String TAG = "CommonSessionMgr";
    /**
     * getInstance is synchronized, so the lazy creation runs at most once even when called from
     * several threads.
     */
    private static CommonSessionMgr instance;
    private HomeKeyTracker homeKeyTracker;
    private AcbTaskTimer taskTimer;
    private Context context;
    private boolean isSessionStarted = false;
    /**
     * Started minus stopped activities, clamped at zero, and only ever changed on the work handler
     * thread.
     */
    private int activityCounter;
    private long adClickTime;
    private String adMeta;
    private HashMap<String, String> adEventInfo;
    /**
     * Set by endSession and compared with adClickTime in startSession to tell whether the session
     * ended just after an ad click.
     */
    private long endSessionTime;

    private CommonSessionMgr(Context context) {
        this.context = context;
        this.homeKeyTracker = new HomeKeyTracker(context);
        taskTimer = new AcbTaskTimer();
    }

    public static synchronized CommonSessionMgr getInstance() {
        if (instance == null) {
            instance = new CommonSessionMgr(AcbApplicationHelper.getContext());
        }

        return instance;
    }

    public void onActivityStart(final Activity activity) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, "onActivityStart(), start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());

                try {
                    // Cancels a delayed session end left by an earlier stop, so it cannot fire
                    // after the app has come back to the front.
                    taskTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (activityCounter == 0) {
                    homeKeyTracker.startTracker();
                    AcbLog.d(TAG,
                            "onActivityStart(), application goes to front"
                                    + ", current time: "
                                    + SystemClock.elapsedRealtime()
                                    + ", thread id = " + Thread.currentThread().getId());
                    CommonSessionMgr.this.startSession();
                }

                activityCounter++;
                AcbLog.d(TAG, "onActivityStart(), end(), activityCounter = " + activityCounter + ", thread id = " + Thread.currentThread().getId());
            }
        });
    }

    public void onActivityStop(final Activity activity, final boolean isBackPressed) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, "onActivityStop(), start, activity counter = " + activityCounter + ", thread id = " + Thread.currentThread().getId());

                activityCounter--;

                // More stops than starts would otherwise leave the counter negative, and then the
                // next start would not see zero and would never start a session.
                if (activityCounter < 0) {
                    // reset to 0, or how to deal with ???
                    activityCounter = 0;
                    AcbLog.e(TAG, "ERROR: activity count < 0 !!!");
                }

                // The last started activity has stopped, so the app has gone to the background.
                if (activityCounter == 0) {
                    homeKeyTracker.stopTracker();

                    //当点击返回键或者home键，立即结束会话，否则延时结束会话
                    if (homeKeyTracker.isHomeKeyPressed() || isBackPressed) {
                        CommonSessionMgr.this.endSession();
                    } else {
                        try {
                            // cancel the old taskTimer and schedule the session end on a new one
                            taskTimer.cancel();
                            taskTimer = new AcbTaskTimer();
                            taskTimer.runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    AcbLog.d(TAG, "Trigger Session_end from timer");
                                    // Example: the last stop happens at time t and no start comes
                                    // within 10 s, so the session ends at t+10 s; a start at t+4 s
                                    // cancels this timer instead.
                                    forceEndSession();
                                }
                            }, AcbHandlerManager.getInstance().getDefaultWorkHandler(), 10 * 1000);
                        } catch (Exception e) {
                            // just catch, no need to handle in this case
                        }
                    }
                }

                AcbLog.d(TAG, "onActivityStop(), end, activityCounter = " + activityCounter
                        + ", isHomeKeyPressed = " + homeKeyTracker.isHomeKeyPressed()
                        + ", isBackPressed = " + isBackPressed
                        + ", thread id = " + Thread.currentThread().getId());
            }
        });
    }

    public void onUpdateAdClick(final HashMap<String, String> eventInfo, final String meta, final long clickTime) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Stored on the work thread, so a click reported before an activity start is in
                // place when that start's startSession reads it.
                adClickTime = clickTime;
                adEventInfo = eventInfo;
                adMeta = meta;
            }
        });
    }

    private void startSession() {
        AcbLog.d(TAG, "startSession(), start, thread id = " + Thread.currentThread().getId());

        sessionEvent(BroadcastCenter.ACB_DIVERSE_SESSION_START);

        // Example: a click at T, endSession at T+1500 and a return at T+60000 give intervalTime
        // 60000, which is under the 600000 ms limit, and an end-to-click gap of 1500, which is
        // under 2000 ms, so the click counts. A clickTime of 0 means no click is recorded.
        long intervalTime = System.currentTimeMillis() - adClickTime;
        if (intervalTime > 0 && intervalTime < 10 * 60 * 1000 && adClickTime != 0 && endSessionTime - adClickTime > 0 && endSessionTime - adClickTime < 2000) {
            JsonObject info = new JsonObject();
            info.addProperty("clickToReturnTime", intervalTime);
            if (AcbAds.getInstance().isInfoLogEnable()) {
                info.addProperty("infos", adMeta);
            }

            // The click fields are cleared so that the same click cannot match a later return.
            adClickTime = 0;
            adEventInfo = null;
            adMeta = null;
        }
        AcbLog.d(TAG, "startSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    private void forceEndSession() {
        AcbLog.d(TAG, "forceEndSession()");
        // The counter is set to zero because this path ends the session without going through a
        // stop callback.
        activityCounter = 0;
        endSession();
    }

    private void endSession() {
        // The end time is recorded before the broadcast so that startSession's click check can use
        // it.
        endSessionTime = System.currentTimeMillis();
        AcbLog.d(TAG, "endSession(), start, thread id = " + Thread.currentThread().getId());
        sessionEvent(BroadcastCenter.ACB_DIVERSE_SESSION_END);
        // Cancelling here stops a pending timer from sending a second end broadcast after an
        // immediate end.
        taskTimer.cancel();

        AcbLog.d(TAG, "endSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    private void sessionEvent(String action) {
        try {
            AcbLog.d(TAG, "notify session , action: " + action);

            Intent intent = new Intent(action);
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // FLAG_RECEIVER_FOREGROUND lets receivers run with foreground priority, so the
                // session change is handled promptly.
                intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            }
            // Any failure while building or sending the intent is swallowed, so the counter still
            // changes even if no broadcast goes out.
            context.sendBroadcast(intent);
        } catch (Throwable t) {

        }
    }
}
