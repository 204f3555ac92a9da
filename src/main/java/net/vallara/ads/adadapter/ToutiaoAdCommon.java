/*
 * Initializes the ByteDance TTAdSdk once, using an app ID and app name taken from configuration.
 * The flow matches the other adapter commons. The synchronized initializeSDK checks the static
 * flag and posts initializeSDKSync to postHandler, and the callback is delivered through a Handler
 * created on the calling thread. The flag is set to true whenever TTAdSdk.init returns without
 * throwing, because no result from init is checked.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.splash.AcbSplashAdManager;

public class ToutiaoAdCommon {

    private static final String TAG = "ToutiaoAdCommon";


    public static volatile boolean sdkAlreadyInit;

    public static synchronized boolean isAlreadyInit() {

        return sdkAlreadyInit;
    }

    public static synchronized void initializeSDK(final Application application, final Runnable runnable, Handler postHandler) {
        if (sdkAlreadyInit) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // A Handler built with no arguments uses the current thread's Looper, so initializeSDK
        // must be called from a thread that has one.
        final Handler _handler = new Handler();

        postHandler.post(new Runnable() {
            @Override
            public void run() {

                initializeSDKSync(runnable, _handler);
            }
        });
    }


    public static void initializeSDKSync(Runnable runnable, Handler _handler) {

        try {

            if (!sdkAlreadyInit) {
                AcbLog.d(TAG, "initialize");

                // Lookup order is the splash adapter config, then the interstitial, native, banner
                // and rewarded video entries under "adAdapter". A later source is read only while
                // appID is still empty, so the first non-empty ID wins and brings the appName from
                // the same source. For example, with only a banner entry configured, the splash,
                // interstitial and native lookups come back empty and the banner pair is used.
                String appID = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaosplash", "appid");
                String appName = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaosplash", "appname");

                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("", "adAdapter", "toutiaointerstitial", "appid");
                    appName = AdConfig.optString("", "adAdapter", "toutiaointerstitial", "appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("", "adAdapter", "toutiaonative", "appid");
                    appName = AdConfig.optString("", "adAdapter", "toutiaonative", "appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("", "adAdapter", "toutiaobanner", "appid");
                    appName = AdConfig.optString("", "adAdapter", "toutiaobanner", "appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("", "adAdapter", "toutiaorewardedvideo", "appid");
                    appName = AdConfig.optString("", "adAdapter", "toutiaorewardedvideo", "appname");
                }
                // appName is logged here because init below passes it to the SDK together with the
                // ID.
                AcbLog.i(TAG, "appID   " + appID + "  appName  " + appName);
                if (!TextUtils.isEmpty(appID)) {
                    // SDK constant values for title bar theme and direct-download network types
                    TTAdSdk.init(AcbApplicationHelper.getContext(),
                            new TTAdConfig.Builder()
                                    .appId(appID)
                                    .useTextureView(true)
                                    .appName(appName)
                                    .titleBarTheme(-1)
                                    .allowShowNotify(true)
                                    .allowShowPageWhenScreenLock(true)
                                    .debug(AcbLog.isDebugging())
                                    .directDownloadNetworkType(4, 3)
                                    .supportMultiProcess(true)
                                    .build());


                    // Runs only if init returned normally. An exception skips it and reaches the
                    // catch, leaving the flag false so that a later call tries again.
                    ToutiaoAdCommon.sdkAlreadyInit = true;

                }
            }
        } catch (Throwable tr) {
            AcbLog.i(TAG, "init exception:  " + Log.getStackTraceString(tr));
        } finally {
            // Posts the callback in every outcome, including a missing app ID or a failed init, so
            // callers must check isAlreadyInit() to tell whether initialization succeeded.
            if (runnable != null && _handler != null) {
                _handler.post(runnable);
            }
        }

    }

}
