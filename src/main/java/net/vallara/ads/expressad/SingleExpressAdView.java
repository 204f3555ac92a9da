/*
 * Layout that records why the ad's window was hidden, to tell exits with a known cause from ones
 * with none. touchKey holds the latest cause: a touch on the view, a Home or Recent press from the
 * static system-dialog receiver, the app's own leave notice, or screen off. While its window is
 * visible, the view observes the shared static notification center. When the window becomes GONE
 * without focus or after the leave notice, the view logs the recorded cause, or an auto-click
 * entry if there is none, then clears the key and stops observing.
 */
package net.vallara.ads.expressad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.notificationcenter.AcbNotificationCenter;
import net.vallara.ads.common.notificationcenter.INotificationObserver;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbBundle;
import net.vallara.ads.common.utils.AcbLog;

class SingleExpressAdView extends RelativeLayout {

    // 监听主程序是否被这只广告切到后台
    private boolean hasObserver;

    /**
     * Empty means no cause has been recorded since the window last went GONE.
     */
    private String touchKey = "";

    private static final String NOTIFICATION_TOUCH_KEY_VIEW = "NOTIFICATION_TOUCH_KEY_VIEW";
    private static final String NOTIFICATION_TOUCH_KEY_HOME = "NOTIFICATION_TOUCH_KEY_HOME";
    private static final String NOTIFICATION_TOUCH_KEY_RECENT = "NOTIFICATION_TOUCH_KEY_RECENT";
    private static final String NOTIFICATION_TOUCH_KEY_SCREEN_OFF = "NOTIFICATION_TOUCH_KEY_SCREEN_OFF";
    public static final String NOTIFICATION_ACTIVITY_LEAVE_BY_APP = "NOTIFICATION_ACTIVITY_LEAVE_BY_APP";

    private static final String TAG = SingleExpressAdView.class.getSimpleName();
    /**
     * Static and shared by all instances, so one notification reaches every view that is currently
     * registered as an observer.
     */
    private static AcbNotificationCenter acbNotificationCenter = new AcbNotificationCenter();
    private String placementIds;
    private String vendorName;

    /**
     * Stores the name of whichever observed notification arrived last. Empty names are ignored, so
     * they cannot wipe out a recorded cause.
     */
    private INotificationObserver notificationObserver = new INotificationObserver() {
        @Override
        public void onReceive(String name, AcbBundle bundle) {
            if (!TextUtils.isEmpty(name)) {
                touchKey = name;
                AcbLog.d(TAG, "Touch Key: " + touchKey);
            }
        }
    };

    public SingleExpressAdView(Context context, AcbVendorConfig adVendorConfig) {
        this(context, null, adVendorConfig);
    }

    public SingleExpressAdView(Context context, AttributeSet attrs, AcbVendorConfig adVendorConfig) {
        this(context, attrs, 0, adVendorConfig);
    }

    /**
     * A null vendor config leaves placementIds and vendorName null. They are only used in log
     * lines.
     */
    public SingleExpressAdView(Context context, AttributeSet attrs, int defStyleAttr, AcbVendorConfig adVendorConfig) {
        super(context, attrs, defStyleAttr);

        if (adVendorConfig != null) {
            placementIds = adVendorConfig.getStringPlamentId();
            vendorName = adVendorConfig.getVendor().name();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // dispatchTouchEvent runs before the children get the event, so an ACTION_DOWN anywhere
        // inside the view counts as a view touch, even when a child consumes it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchKey = NOTIFICATION_TOUCH_KEY_VIEW;
            AcbLog.d(TAG, "Touch Key: " + touchKey);
        }
        return super.dispatchTouchEvent(event);
    }

    private void addObserver() {
        // The hasObserver guard keeps repeated VISIBLE changes from registering the same observer
        // a second time.
        if (!hasObserver) {
            acbNotificationCenter.addObserver(NOTIFICATION_TOUCH_KEY_HOME, notificationObserver);
            acbNotificationCenter.addObserver(NOTIFICATION_TOUCH_KEY_RECENT, notificationObserver);
            acbNotificationCenter.addObserver(NOTIFICATION_ACTIVITY_LEAVE_BY_APP, notificationObserver);
            hasObserver = true;
        }
    }

    private void removeObserver() {
        if (hasObserver) {
            // hasObserver is cleared so that the next VISIBLE change registers again.
            acbNotificationCenter.removeObserver(notificationObserver);
            hasObserver = false;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            // A hide while the window still has focus is skipped, unless the app announced that it
            // left the activity itself.
            if (!hasWindowFocus() || NOTIFICATION_ACTIVITY_LEAVE_BY_APP.equals(touchKey)) {
                AcbLog.d(TAG, "onWindowVisibilityGoneAndNoFocus");
                PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = false;
                try {
                    // If the screen state cannot be read, it counts as off. Screen off overrides
                    // any cause recorded earlier.
                    isScreenOn = powerManager.isScreenOn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isScreenOn) {
                    touchKey = NOTIFICATION_TOUCH_KEY_SCREEN_OFF;
                }
                // After a Home press, touchKey holds the home key and is logged as the cause. If
                // nothing was touched or announced, touchKey is still empty, and the default
                // branch logs an auto-click for this vendor and placement.
                switch (touchKey) {
                    case NOTIFICATION_TOUCH_KEY_HOME:
                    case NOTIFICATION_TOUCH_KEY_RECENT:
                    case NOTIFICATION_TOUCH_KEY_SCREEN_OFF:
                    case NOTIFICATION_TOUCH_KEY_VIEW:
                    case NOTIFICATION_ACTIVITY_LEAVE_BY_APP:
                        AcbLog.d(TAG, "Touch Key: " + touchKey + " _ " + vendorName + " _ " + placementIds);
                        break;
                    default:
                        AcbLog.d(TAG, "AcbExpressAd_AutoClick: " + vendorName + "_" + placementIds);
                        break;
                }
                // touchKey is reset so that the next hide starts with no cause.
                touchKey = "";
            }
            // Observation stops on every GONE, whether or not a cause was logged. INVISIBLE
            // neither adds nor removes the observer.
            removeObserver();
        } else if (visibility == View.VISIBLE) {
            addObserver();
        }
    }

    /**
     * 通知单个广告View的父Activity从前台切到后台
     */
    public static void onActivityStopByApp() {
        // The notice reaches only views whose window is visible, since only those are registered
        // as observers.
        acbNotificationCenter.sendNotificationOnMainLooper(NOTIFICATION_ACTIVITY_LEAVE_BY_APP);
    }

    /**
     * One receiver serves the whole process and is registered when the class is first loaded.
     * Registration failures are swallowed, and in that case Home and Recent presses are never
     * recorded.
     */
    private static KeyEventBroadcastReceiver receiver = new KeyEventBroadcastReceiver();

    static {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            AcbApplicationHelper.getContext().registerReceiver(receiver, filter);
        } catch (Throwable ignored) {

        }
    }

    public static class KeyEventBroadcastReceiver extends BroadcastReceiver {
        final static String SYSTEM_REASON = "reason";
        final static String SYSTEM_HOME_KEY = "homekey";
        final static String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the reason values homekey and recentapps become notifications. Other reasons,
            // and a missing extra, are ignored.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (SYSTEM_HOME_KEY.equals(reason)) {
                        // Home Key
                        acbNotificationCenter.sendNotificationOnMainLooper(NOTIFICATION_TOUCH_KEY_HOME);
                    } else if (SYSTEM_RECENT_APPS.equals(reason)) {
                        // Recent
                        acbNotificationCenter.sendNotificationOnMainLooper(NOTIFICATION_TOUCH_KEY_RECENT);
                    }
                }
            }
        }
    }
}
