/*
 * Initializes the Kuaishou ad SDK once, using an app ID taken from configuration. initializeSDK
 * either runs the callback at once or posts initializeSDKSync to the supplied handler. The
 * callback then returns to the caller's thread through a Handler created there. The static flag
 * takes the boolean returned by KsAdSDK.init, so a false result leaves it unset and a later call
 * tries again.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.SdkConfig;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.splash.AcbSplashAdManager;

public class KuaishouAdCommon {

    private static final String TAG = "KuaishouAdCommon";


    public static volatile boolean sdkAlreadyInit;

    public static synchronized boolean isAlreadyInit() {

        return sdkAlreadyInit;
    }

    /**
     * synchronized covers only the check and the post, not the initialization itself. Two calls
     * made before the first initialization runs therefore both post; the second finds the flag
     * already set and only posts its callback.
     */
    public static synchronized void initializeSDK(final Application application, final Runnable runnable, Handler postHandler) {
        if (sdkAlreadyInit) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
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

                // Lookup order is the splash adapter config, then the interstitial, rewarded video
                // and native entries under "adAdapter". A later source is read only while appID is
                // still empty, and appName always comes from the same source as appID. For
                // example, with no splash ID but an interstitial ID, the interstitial pair is used
                // and the remaining sources are skipped.
                String appID = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "kuaishousplash", "appid");
                String appName = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "kuaishousplash", "appname");

                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("", "adAdapter", "kuaishouinterstitial", "appid");
                    appName = AdConfig.optString("", "adAdapter", "kuaishouinterstitial", "appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("", "adAdapter", "kuaishourewardedvideo", "appid");
                    appName = AdConfig.optString("", "adAdapter", "kuaishourewardedvideo", "appname");
                }
                if (TextUtils.isEmpty(appID)) {
                    appID = AdConfig.optString("", "adAdapter", "kuaishounative", "appid");
                    appName = AdConfig.optString("", "adAdapter", "kuaishounative", "appname");
                }

                AcbLog.i(TAG, "appID   " + appID);
                // If no source yields an ID, init is skipped, the flag stays false, and the
                // callback is still posted from finally.
                if (!TextUtils.isEmpty(appID)) {
                    // This local shadows the static field of the same name, which is why the
                    // assignment below qualifies the field with the class name.
                    boolean sdkAlreadyInit = KsAdSDK.init(AcbApplicationHelper.getContext(),
                            new SdkConfig.Builder().appId(appID).showNotification(true).debug(AcbLog.isDebugging()).build());
                    AcbLog.i(TAG, "sdkAlreadyInit   " + sdkAlreadyInit);
                    KuaishouAdCommon.sdkAlreadyInit = sdkAlreadyInit;

                }
            }
        } catch (Throwable tr) {
            AcbLog.i(TAG, "init exception:  " + Log.getStackTraceString(tr));
        } finally {
            if (runnable != null && _handler != null) {
                _handler.post(runnable);
            }
        }

    }

}
