/*
 * Performs the one-time setup of the bytedance mediation SDK that the Toutiao md adapters share,
 * and tracks whether it has succeeded. initializeSDK runs the callback at once if setup already
 * succeeded. Otherwise it posts initializeSDKSync to the given handler, which resolves an app ID
 * from configuration, initializes TTAdsSdk and then posts the callback back.
 * unregisterConfigCallback queues SDK callback removal on the main handler.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.msdk.api.TTAdConfig;
import com.bytedance.msdk.api.TTAdsSdk;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.msdk.api.TTSettingConfigCallback;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.splash.AcbSplashAdManager;

public class ToutiaomdAdCommon {
    private static final String TAG = "ToutiaomdAdCommon";
    /**
     * Set to true only after TTAdsSdk.initialize returns without throwing. It stays false when no
     * app ID is found or setup throws, so a later call tries again.
     */
    public volatile static boolean sdkAlreadyInit;


    public static synchronized boolean isAlreadyInit() {
        return sdkAlreadyInit;
    }

    /**
     * Lets the SDK go of an adapter's config callback. Posted to the main handler, behind the
     * registration that the adapter's onLoad queues there.
     */
    public static void unregisterConfigCallback(final TTSettingConfigCallback callback) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                TTMediationAdSdk.unregisterConfigCallback(callback);
            }
        });
    }

    /**
     * On the already-initialized path, the runnable runs synchronously on the caller's thread.
     * Otherwise, the no-argument Handler binds to the caller's Looper, so that thread must have
     * one, and the runnable is delivered back there after setup.
     */
    public static synchronized void initializeSDK(Application application, final Runnable runnable, final Handler postHandler) {
        if (sdkAlreadyInit) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            final Handler callbackHandler = new Handler();
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToutiaomdAdCommon.initializeSDKSync(runnable, callbackHandler);
                }
            });
        }
    }

    /**
     * The finally block posts the runnable whether setup succeeded, failed or found no app ID, so
     * callers are always called back and must check isAlreadyInit themselves.
     */
    public static void initializeSDKSync(Runnable runnable, Handler handler) {
        try {
            if (!sdkAlreadyInit) {
                AcbLog.d(TAG, "initialize");
                // Sections are tried in this order: splash, interstitial, native, banner, rewarded
                // video. The first non-empty appid wins, together with its own section's appname.
                // For example, if splash is empty but interstitial has an appid, the later
                // sections are never read.
                String appID = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaomdsplash", "appid");
                String appName = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaomdsplash", "appname");
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("","adAdapter","toutiaomdinterstitial","appid");
                    appName = AdConfig.optString("","adAdapter","toutiaomdinterstitial","appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("","adAdapter","toutiaomdnative","appid");
                    appName = AdConfig.optString("","adAdapter","toutiaomdnative","appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("","adAdapter","toutiaomdbanner","appid");
                    appName = AdConfig.optString("","adAdapter","toutiaomdbanner","appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("","adAdapter","toutiaomdrewardedvideo","appid");
                    appName = AdConfig.optString("","adAdapter","toutiaomdrewardedvideo","appname");
                }
                AcbLog.d(TAG,"appID   "+appID+"  appName  "+appName);
                // With no appid in any section, the SDK is not initialized and the flag stays
                // false.
                if (!TextUtils.isEmpty(appID)) {
                    TTAdsSdk.initialize(AcbApplicationHelper.getContext(),
                            new TTAdConfig.Builder()
                                    .appId(appID)
                                    .appName(appName)
                                    .openAdnTest(AcbLog.isDebugging())
                                    .isPanglePaid(false)
                                    .openDebugLog(AcbLog.isDebugging())
                                    .usePangleTextureView(true)
                                    .setPangleTitleBarTheme(1)
                                    .allowPangleShowNotify(true)
                                    .allowPangleShowPageWhenScreenLock(true)
                                    .setPangleDirectDownloadNetworkType(4, 3)
                                    .needPangleClearTaskReset()
                                    .build());
                    sdkAlreadyInit = true;
                }
            }
        } catch (Throwable e) {
            // Exceptions are only logged, and the flag is left unchanged so a later call can
            // retry.
            AcbLog.d(TAG,"init exception:  "+Log.getStackTraceString(e));
        } finally {
            if (runnable != null && handler != null) {
                handler.post(runnable);
            }
        }
    }
}
