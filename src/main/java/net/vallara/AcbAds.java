/*
 * Starts an ad SDK once per process and holds back ad loading until that start is done. init runs
 * under the instance lock and sets up logging, the remote config, adapters, event reporting,
 * sessions and activity tracking; it can also activate every configured placement. It then marks
 * itself initialized and runs the loads that arrived earlier. The defer methods let callers go
 * ahead once init is done and otherwise queue the request. Because they recheck under the same
 * lock, each request is either run at once or queued before init drains the queue.
 */
package net.vallara;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.ad.adcaffe.network.Constant;

import java.util.Map;

import net.vallara.ads.BuildConfig;
import net.vallara.ads.R;
import net.vallara.ads.adserver.AdServerConstant;
import net.vallara.ads.base.AcbAdAdapterManager;
import net.vallara.ads.base.ActivityHolder;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.ads.event.BasilEventRequestManager;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.goldeneye.config.AcbAdConfig;

/**
 * The SDK's start: the host's Application calls init once. Until then, loads and preloads are kept
 * and run when init has finished.
 */
public class AcbAds {
    /** Local copy of the bundled config, in the app's files folder. */
    public static final String CONFIG_FILE_NAME = "adconfig";

    /**
     * The host's analytics: events the SDK logs are handed to it.
     */
    public interface LogEventListener {
        void logFirebaseEvent(String eventName, Bundle params);
    }

    /**
     * Public and unset here; the host assigns it to receive logged events.
     */
    public static LogEventListener logEventListener;

    /**
     * Eager singleton; getInstance always returns this one object.
     */
    private static final AcbAds INSTANCE = new AcbAds();
    /**
     * Volatile so a value set on one thread is seen on others; setOaid keeps it from ever being
     * null.
     */
    private static volatile String oaid = "";

    private final PendingLoadTasks pendingLoadTasks = new PendingLoadTasks();
    /**
     * Volatile because the defer methods read it without the lock on their fast path; it is set
     * only at the end of init.
     */
    private volatile boolean initialized;
    private volatile String testMode;

    public static AcbAds getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized with the defer methods, so no load can be queued between setting the flag and
     * draining the queue. A second call returns at once and ignores its config.
     */
    public synchronized void init(Application application, GEInitConfig initConfig) {
        if (initialized) {
            return;
        }
        AcbApplicationHelper.init(application);
        if (initConfig.isDebug()) {
            AcbLog.setGEDebugging();
        }
        AcbVersionControlUtils.initLaunchInfo(application);

        // Built from the bundled raw config, its local copy named CONFIG_FILE_NAME, the server URL
        // and ids from the host's resources. It must be set on AdConfig before
        // activeConfiguredPlacements reads its maps below.
        AcbAdConfig adConfig = new AcbAdConfig(application, CONFIG_FILE_NAME, R.raw.adconfig,
                AdServerConstant.CONFIG_URL, null, null,
                application.getResources().getInteger(R.integer.acb_goldeneye_id),
                application.getResources().getInteger(R.integer.acb_capacity_id),
                BuildConfig.ACBADS_VERSION, null);
        // User info is set only when the host gave a store or a custom value; if both are empty or
        // null, it stays unset.
        if (!TextUtils.isEmpty(initConfig.getStore()) || !TextUtils.isEmpty(initConfig.getCustom())) {
            adConfig.setUserInfo(null, null, initConfig.getStore(), null, initConfig.getCustom(), null, null);
        }
        AdConfig.setConfig(adConfig);

        Constant.NEW_SERVER_URL = application.getString(R.string.acb_adcaffe_url);
        AcbAdAdapterManager.init(application);
        BasilEventRequestManager.getInstance().setTestUrl(AdServerConstant.EVENT_URL);
        BasilEventRequestManager.getInstance().init(application);
        AcbSessionMgr.init();
        application.registerActivityLifecycleCallbacks(new ActivityCallbacks());
        if (initConfig.isAutoAttribute()) {
            AcbAnalytics.init();
        }
        // For each ad type, every placement name listed in its config section is activated.
        if (initConfig.isAutoActiveAds()) {
            activeConfiguredPlacements(AcbNativeAdManager.getInstance(), AcbAdType.NATIVE);
            activeConfiguredPlacements(AcbExpressAdManager.getInstance(), AcbAdType.EXPRESS);
            activeConfiguredPlacements(AcbInterstitialAdManager.getInstance(), AcbAdType.INTERSTITIAL);
            activeConfiguredPlacements(AcbRewardAdManager.getInstance(), AcbAdType.REWARDED_VIDEO);
        }

        // The flag goes up before the queued tasks run, so any defer check made while they run
        // passes instead of queuing again.
        initialized = true;
        pendingLoadTasks.executePendingTasks();
    }

    private static void activeConfiguredPlacements(AcbAdManager manager, AcbAdType type) {
        // The config keys under this type's path are the placement names; if there are none, the
        // manager is not called.
        Map<String, ?> placements = AdConfig.getMap(type.getConfigPath());
        if (!placements.isEmpty()) {
            manager.activePlacementInProcess(placements.keySet().toArray(new String[0]));
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True when the load may go ahead now; otherwise it is kept until init has run.
     */
    public boolean deferIfNotInitializedForLoad(AcbAdLoader loader, int count, AcbAdLoader.AcbAdLoadListener listener) {
        // Fast path that skips the lock once init has finished.
        if (initialized) {
            return true;
        }
        synchronized (this) {
            // Rechecked under the lock, because init may have finished between the first check and
            // here; queuing then would leave the task waiting for a drain that already happened.
            if (initialized) {
                return true;
            }
            pendingLoadTasks.addPendingLoadTask(loader, count, listener);
            return false;
        }
    }

    public boolean deferIfNotInitializedForPreload(AcbAdType adType, int count, String placementName) {
        if (initialized) {
            return true;
        }
        synchronized (this) {
            if (initialized) {
                return true;
            }
            pendingLoadTasks.addPendingPreloadTask(adType, count, placementName);
            return false;
        }
    }

    public void removeCancelLoader(AcbAdLoader loader) {
        // Takes this loader's task out of the queue, so init will not run it later.
        pendingLoadTasks.removePendingTask(loader);
    }

    /**
     * "all_fake", "all_no_fill" or "fake_when_no_fill"; null ends the test mode.
     */
    public void setTestMode(String testMode) {
        this.testMode = testMode;
    }

    public boolean isTestMode(String mode) {
        // Exact match; a null mode, or no test mode set, gives false.
        return mode != null && mode.equals(testMode);
    }

    public boolean isAnyTestMode() {
        // Null and empty both count as no test mode.
        return !TextUtils.isEmpty(testMode);
    }

    public boolean getWaitLoadRewardedEnable() {
        // Reads the top-level waitLoadRewarded flag, with false passed as the default.
        return AdConfig.optBoolean(false, "waitLoadRewarded");
    }

    public boolean isInfoLogEnable() {
        return AdConfig.optBoolean(false, "infoLogEnable");
    }

    public String getWarningTag() {
        // Reads the nested path warning, tag, with the empty string passed as the default.
        return AdConfig.optString("", "warning", "tag");
    }

    public String getWarningWebhookUrl() {
        return AdConfig.optString("", "warning", "webhookUrl");
    }

    public Activity getActivity() {
        return ActivityHolder.getAcbAdsActivity();
    }

    public Activity getForegroundActivity() {
        return ActivityHolder.getForegroundActivity();
    }

    /**
     * The device's open advertising id, when the host has one to give.
     */
    public static String getOaid() {
        return oaid;
    }

    public static void setOaid(String deviceOaid) {
        // Null is stored as an empty string, so getOaid never returns null.
        oaid = deviceOaid == null ? "" : deviceOaid;
    }

    /**
     * Sessions follow started and stopped activities; a stop while finishing counts as leaving by
     * back press. Activities are held while they live.
     */
    private static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The activity is held from creation until onActivityDestroyed clears it.
            ActivityHolder.addAcbAdsActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ActivityHolder.addForegroundActivity(activity);
            AcbSessionMgr.onActivityStart(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // isFinishing tells the session manager whether this stop is the activity going away.
            AcbSessionMgr.onActivityStop(activity, activity.isFinishing());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The activity is cleared from both holders once it is destroyed, so neither keeps it.
            ActivityHolder.cleanForegroundActivity(activity);
            ActivityHolder.cleanAcbAdsActivity(activity);
        }
    }
}
