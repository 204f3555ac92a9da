/*
 * Loads one Baidu interstitial for the ad framework and hands it off wrapped in
 * AcbBaiducnInterstitialAd. onLoad rejects the request when there is no foreground activity, no
 * placement ID, or a refusal from the frequency cap, and reports each case through adsLoadFailed.
 * Otherwise it posts the SDK work to the main handler, where the InterstitialAd is built, given a
 * load listener and started. The interstitialAd field is shared by that runnable, its listener and
 * cancel: it holds the in-flight request and is cleared once the ad is handed off.
 */
package net.vallara.ads.adadapter.BaiducnInterstitialAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.baidu.mobads.MobadsPermissionSettings;

import java.util.ArrayList;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;

public class BaiducnInterstitialAdapter extends AcbAdAdapter {

    public BaiducnInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        // Passes fixed values to the vendor config; the native adapter uses the same three.
        vendorConfig.updateAdapterConfig(3600, 20, 1);
    }

    /**
     * Reports support by OS level only: any SDK_INT below 9 logs an error and returns false, and
     * everything else returns true.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Baidu support version is " + 9);
            return false;
        }

        return true;
    }

    @Override
    public void onLoad() {
        // An activity is required because the SDK's InterstitialAd constructor takes one. It is
        // read once here and captured by the runnable and the listener.
        final Activity activity = AcbInterstitialAdManager.getInstance().getForegroundActivity();
        if (activity == null) {
            AcbLog.d("Baidu Intersitial must have activity");
            adsLoadFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
            return;
        }
        if (vendorConfig.getPlamentId().length < 1) {
            AcbLog.e("Baidu native Adapter" + " onLoad() " + "must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // Runs after the activity and ID checks, so requests already rejected for those reasons
        // never reach the cap utility.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    MobadsPermissionSettings.setPermissionReadDeviceID(true);
                    MobadsPermissionSettings.setPermissionAppList(true);
                    // Only the first placement ID is used; the length check above guarantees it
                    // exists.
                    interstitialAd = new InterstitialAd(activity, vendorConfig.getPlamentId()[0]);
                    interstitialAd.setListener(new InterstitialAdListener() {
                        @Override
                        public void onAdReady() {
                            // 广告已经下载完成
                            AcbLog.d("BaiducnInterstitialAdapter :" + "onAdReady");
                            AcbBaiducnInterstitialAd acbBaiducnInterstitialAd = new AcbBaiducnInterstitialAd(activity,vendorConfig, interstitialAd);
                            ArrayList list = new ArrayList<>();
                            list.add(acbBaiducnInterstitialAd);
                            // Clearing the field after hand-off keeps cancel from destroying an ad
                            // the wrapper now owns; the wrapper's doRelease destroys it instead.
                            interstitialAd = null;
                            adsLoadFinished(list);
                        }

                        @Override
                        public void onAdPresent() {
                            // 广告展示成功
                            AcbLog.d("BaiducnInterstitialAdapter :" + "onAdPresent");
                        }

                        @Override
                        public void onAdClick(InterstitialAd clickedAd) {
                            // 广告被点击
                            AcbLog.d("BaiducnInterstitialAdapter :" + "onAdClick");
                        }

                        @Override
                        public void onAdDismissed() {
                            // 广告被关闭
                            AcbLog.d("BaiducnInterstitialAdapter :" + "onAdDismissed");
                        }

                        @Override
                        public void onAdFailed(String reason) {
                            // 广告请求失败
                            AcbLog.d("BaiducnInterstitialAdapter :" + "onAdFailed" + reason);
                            adsLoadFailed(AcbAdError.create3rdSDKError("BaiducnInterstitialAdapter", "onAdFailed" + reason));
                        }
                    });
                    logRequestForTrident();
                    interstitialAd.loadAd();
                }catch (Exception e) {
                    // Any exception during setup or the loadAd call becomes a load failure with
                    // the full stack trace in its message.
                    adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // Posted to the same main handler as onLoad's runnable, so a cancel issued after onLoad
        // runs after the SDK object exists. It destroys that object only while it is still the
        // pending request.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // 释放资源
                if (interstitialAd != null) {
                    interstitialAd.destroy();
                }
            }
        });

    }

    private InterstitialAd interstitialAd;
}
