/*
 * Initializes the AdCaffe SDK once, guarded by a static flag. initializeSDK runs the callback at
 * once if initialization is already done. Otherwise it posts initializeSDKSync to the given
 * handler, which in turn posts the callback back to a handler created on the calling thread. The
 * flag is set only after AdCaffeManager.init returns without throwing.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ad.adcaffe.network.AdCaffeManager;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaAdCommon {

    private static final String TAG = "AdcaffepandaAdCommon";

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
        // A Handler built with no arguments binds to the calling thread's Looper, so the callback
        // returns to the caller's thread even though initialization runs on postHandler's thread.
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
                String appID = "adcaffepanda_appID";
                // appID is a fixed non-empty literal, so this check always passes.
                if (!TextUtils.isEmpty(appID)) {
                    AdCaffeManager.init(AcbApplicationHelper.getContext(),
                            appID);
                    sdkAlreadyInit = true;

                }
            }
        } catch (Throwable tr) {
            AcbLog.i(TAG, "init exception: " + Log.getStackTraceString(tr));
        } finally {
            // Runs whether init succeeded, threw or was skipped, so the caller always gets the
            // callback and must call isAlreadyInit() to learn whether initialization worked.
            if (runnable != null && _handler != null) {
                _handler.post(runnable);
            }
        }

    }

}
