/*
 * Requests one Toutiao reward video for the ad framework and hands it back wrapped in
 * AcbToutiaoRewardedVideoAd. onLoad first checks the app id, the app name, the placement ids and
 * the frequency cap, and it fails through adsLoadFailed, without making a request, if any check
 * fails. The request itself is built and sent from a runnable posted to the main handler. The SDK
 * answers through RewardVideoAdListener, whose error and load callbacks end the load with
 * adsLoadFailed or adsLoadFinished. SDK start-up and its init flag live in ToutiaoAdCommon, which
 * the splash adapter uses as well.
 */
package net.vallara.ads.adadapter.ToutiaoRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.ArrayList;

import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class ToutiaoRewardedVideoAdapter extends AcbAdAdapter {

    private static final String TAG = "ToutiaoRewardedVideoAdapter";

    public ToutiaoRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    /**
     * Delegates to the shared ToutiaoAdCommon start-up and supplies the main handler from
     * AcbHandlerManager.
     */
    public static void initializeSDK(final Application application, Runnable runnable) {
        ToutiaoAdCommon.initializeSDK(application, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return ToutiaoAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {

        // Both values come from the global AdConfig under adAdapter/toutiaorewardedvideo, not from
        // the vendor config. The fallback is an empty string, which the checks below treat as
        // missing.
        final String appId = AdConfig.optString("", "adAdapter", "toutiaorewardedvideo", "appid");
        final String appName = AdConfig.optString("", "adAdapter", "toutiaorewardedvideo", "appname");
        if (TextUtils.isEmpty(appId)) {
            AcbLog.e("toutiao rewardedvideo Adapter onLoad() must have appId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        if (TextUtils.isEmpty(appName)) {
            AcbLog.e("toutiao rewardedvideo Adapter onLoad() must have appName");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("toutiao rewardedvideo Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // Runs only after the configuration checks pass, so a misconfigured vendor fails with
        // ID_SETTING_INCORRECT rather than REACH_FREQUENCY_CAP.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        // The AdSlot and the SDK call are made on the main thread. onLoad returns right after
        // posting, and the outcome arrives later through the listener.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                int imgW =  0;
                int imgH = 0;
                String videoOrientationConfig = null;
                String videoAdType = null;
                DisplayMetrics dm = AcbApplicationHelper.getContext().getResources().getDisplayMetrics();
                imgW = dm.widthPixels; // 屏幕（物理像素）宽
                imgH = dm.heightPixels; // 屏幕（物理像素）高
                // With no special config entries, videoOrientation falls back to vertical and
                // videoAdType to Interation, so a default request takes the first branch below
                // with orientation 1.
                videoOrientationConfig = AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "vertical", "videoOrientation");
                videoAdType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "Interation", "videoAdType");
                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(AcbApplicationHelper.getContext());

                AdSlot adSlot;
                // Only the Interation branch sets an express view size, fixed at 1 by 1. Both
                // branches use only the first placement id and the full screen pixel size. Any
                // orientation value other than vertical, for example horizontal, maps to 2.
                if (videoAdType.equals("Interation")) {
                    //request parameter
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize(imgW, imgH)
                            .setExpressViewAcceptedSize(1, 1)
                            .setOrientation(videoOrientationConfig.equals("vertical") ? 1 : 2)
                            .build();
                } else {
                    //request parameter
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize(imgW, imgH)
                            .setOrientation(videoOrientationConfig.equals("vertical") ? 1 : 2)
                            .build();
                }

                ToutiaoRewardedVideoAdapter.this.logRequestForTrident();
                //请求广告，调用激励视频广告异步请求接口
                mTTAdNative.loadRewardVideoAd(adSlot,new TTAdNative.RewardVideoAdListener(){
                    // The SDK error code is only logged; the failure passed on carries just the
                    // message text.
                    @Override
                    public void onError(int i, String s) {
                        AcbLog.d("toutiao Rewarded Video onError ====> errorCode = " + i + " errorMsg = " + s);
                        adsLoadFailed(AcbAdError.create3rdSDKError("toutiaoRewardedVideo",s));
                    }

                    //视频广告缓存结果
                    @Override
                    public void onRewardVideoCached() {

                    }
                    // The wrapper's constructor attaches the interaction and download listeners to
                    // the SDK ad, and the wrapper is delivered as a single-element list.
                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                        AcbToutiaoRewardedVideoAd acbRewardedVideoAd = new AcbToutiaoRewardedVideoAd(vendorConfig,ttRewardVideoAd);
                        ArrayList rewardAdList = new ArrayList<>();
                        rewardAdList.add(acbRewardedVideoAd);
                        adsLoadFinished(rewardAdList);
                    }
                });

            }
        });
    }

    public static boolean initSDK(Context context) {
        return true;
    }
}
