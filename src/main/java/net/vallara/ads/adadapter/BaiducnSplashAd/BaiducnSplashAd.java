/*
 * Loads a splash ad into the given container through the SDK's SplashAd class and relays its
 * events. onLoad posts all of its work to the main handler. It checks in turn for an activity, a
 * configured placement and the frequency cap, then builds the SDK splash ad with the first
 * placement ID. The SDK listener callbacks are forwarded to the base class's notify methods for
 * match, display, dismissal, click and failure.
 */
package net.vallara.ads.adadapter.BaiducnSplashAd;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.baidu.mobads.MobadsPermissionSettings;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class BaiducnSplashAd extends AcbSplashAd {
    public BaiducnSplashAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    public void onLoad(final Activity activity, final ViewGroup gameWindow) {
        // Even the guard failures run inside this Runnable, so they are reported later on the main
        // thread and not from the caller's stack.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(activity == null){
                    AcbLog.e("Baidu splash onLoad() must have activity");
                    notifyFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
                    return;
                }

                // An empty placement array fails here, before the frequency-cap call, so that call
                // is never reached for this case.
                if (config.getPlamentId().length < 1) {
                    AcbLog.e("Baidu splash onLoad() must have plamentId");
                    notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
                    return;
                }

                // Per its name, this call both checks and records a load, so it comes after the
                // cheaper checks that can still reject the request.
                if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(activity, config.getVendor())) {
                    notifyFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
                    return;
                }
                // Only the first entry is used; any further placement IDs are ignored.
                String placementId = config.getPlamentId()[0];
                // 设置敏感权限信息获取的开关，true为获取,false为不获取
                MobadsPermissionSettings.setPermissionReadDeviceID(true); // 读取设备ID
                MobadsPermissionSettings.setPermissionAppList(true); // 读取设备安装的应用列表

                new SplashAd(activity, gameWindow, new SplashAdListener() {
                    @Override
                    public void onAdPresent() {
                        Log.i("BaiducnSplashAd", "onAdPresent");
                        // Match and display are both reported on presentation, because onADLoaded
                        // below does nothing.
                        notifyAdMatched();
                        notifyAdDisplayed(BaiducnSplashAd.this);
                    }

                    @Override
                    public void onAdDismissed() {
                        Log.i("BaiducnSplashAd", "onAdDismissed");
                        notifyAdDissmissed(BaiducnSplashAd.this);
                    }

                    @Override
                    public void onAdFailed(String s) {
                        Log.i("BaiducnSplashAd", "onAdFailed");
                        // The SDK's failure string is wrapped as a third-party error tagged
                        // "BaiducnSplashAd".
                        notifyFailed(AcbAdError.create3rdSDKError("BaiducnSplashAd",s));
                    }

                    @Override
                    public void onAdClick() {
                        Log.i("BaiducnSplashAd", "onAdClick");
                        notifyAdClicked(BaiducnSplashAd.this);
                    }

                    @Override
                    public void onADLoaded() {
                    }
                }, placementId, true);

            }
        });

    }
}
