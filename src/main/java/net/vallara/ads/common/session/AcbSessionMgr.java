/*
 * Static entry points forward activity start/stop and ad-click reports to CommonSessionUtils, each
 * under the class lock. init registers a listener for the session start and end broadcasts, and
 * that listener keeps a process-wide started flag. On start it cancels any pending ad-chance timer
 * and logs device info, but only in the main process. On end it schedules
 * AcbAdsAnalyticsUtils.checkAndLogAdChanceEnd on the main handler 5 seconds later. Until init has
 * run, isSessionStarted stays false whatever broadcasts are sent.
 */
package net.vallara.ads.common.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.BroadcastCenter;
import net.vallara.ads.common.utils.BroadcastListener;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.common.utils.Utils;

public class AcbSessionMgr {
    /**
     * volatile lets isSessionStarted read the value written by the broadcast listener without
     * taking a lock.
     */
    private static volatile boolean isSessionStarted = false;
    private static AcbTaskTimer adChanceTimer;

    public static synchronized void onActivityStart(Activity activity) {
        CommonSessionUtils.onActivityStart(activity);
    }

    public static synchronized void onActivityStop(Activity activity, boolean isBackPress) {
        CommonSessionUtils.onActivityStop(activity, isBackPress);
    }

    public static synchronized void onUpdateAdClick(HashMap<String, String> eventInfo, String meta, long adClickTime) {
        CommonSessionUtils.onUpdateAdClick(eventInfo, meta, adClickTime);
    }

    public static boolean isSessionStarted() {
        return isSessionStarted;
    }

    public static void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastCenter.ACB_DIVERSE_SESSION_START);
        filter.addAction(BroadcastCenter.ACB_DIVERSE_SESSION_END);
        BroadcastCenter.register(new BroadcastListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than session start, which in this filter means session end,
                // sets the flag to false.
                isSessionStarted = BroadcastCenter.ACB_DIVERSE_SESSION_START.equals(intent.getAction());

                // A new broadcast of either kind cancels a pending end check, so a session that
                // restarts within 5 seconds never logs the ad-chance end.
                if (adChanceTimer != null) {
                    adChanceTimer.cancel();
                    adChanceTimer = null;
                }

                if (isSessionStarted) {
                    if (Utils.isMainProcess(AcbApplicationHelper.getContext())) {
                        ETLParamsUtils.logDeviceInfo();
                    }
                } else {
                    // A fresh timer is made for each end, and the field keeps it so the next start
                    // can cancel it.
                    adChanceTimer = new AcbTaskTimer();
                    adChanceTimer.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            AcbAdsAnalyticsUtils.checkAndLogAdChanceEnd();
                        }
                    }, AcbHandlerManager.getInstance().getMainHandler(), 5000);
                }
            }
        }, filter);
    }
}
