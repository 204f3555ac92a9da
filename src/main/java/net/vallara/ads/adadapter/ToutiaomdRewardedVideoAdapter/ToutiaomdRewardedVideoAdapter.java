/*
 * Loads one rewarded-video ad from the mediation SDK and hands it to the base adapter as an
 * AcbToutiaomdRewardedVideoAd. onLoad checks the placement list and the frequency cap. It then
 * moves to the main thread, where it either loads at once if the SDK config is ready or registers
 * mSettingConfigCallback to load when the config arrives; cancel unregisters that callback. load
 * reads the orientation and muting options from the vendor's special config, and the load callback
 * reports either success through adsLoadFinished or a third-party error through adsLoadFailed.
 */
package net.vallara.ads.adadapter.ToutiaomdRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.msdk.api.TTSettingConfigCallback;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.reward.TTRewardAd;
import com.bytedance.msdk.api.reward.TTRewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaomdAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class ToutiaomdRewardedVideoAdapter extends AcbAdAdapter {
    private static final String TAG = "ToutiaomdRewardedVideoAdapter";

    private TTRewardAd mttRewardAd;
    public ToutiaomdRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    public static boolean initSDK(Context context) {
        // Always reports success. The actual SDK start-up goes through initializeSDK and
        // ToutiaomdAdCommon.
        return true;
    }

    public static void initializeSDK(Application application, Runnable completeHandler) {
        ToutiaomdAdCommon.initializeSDK(application, completeHandler,AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return ToutiaomdAdCommon.isAlreadyInit();
    }
    @Override
    public void onLoad() {
        // An empty placement list fails straight away, before any frequency-cap or SDK work is
        // done.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.d("toutiaomd rewardedvideo Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // Runs only after a placement ID is known to exist, so a misconfigured vendor fails with
        // ID_SETTING_INCORRECT and never reaches the cap check.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }
        // The SDK config state is queried, and the callback registered, on the main handler.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TTMediationAdSdk.configLoadSuccess()) {
                    AcbLog.d(TAG, "load ad 当前config配置存在，直接加载广告");
                    load();
                } else {
                    AcbLog.d(TAG, "load ad 当前config配置不存在，正在请求config配置....");
                    TTMediationAdSdk.registerConfigCallback(mSettingConfigCallback);
                }
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // Without this step, a config that finishes loading after cancel would still call load and
        // start a request.
        ToutiaomdAdCommon.unregisterConfigCallback(mSettingConfigCallback);
    }

    private TTSettingConfigCallback mSettingConfigCallback = new TTSettingConfigCallback() {
        @Override
        public void configLoad() {
            AcbLog.d(TAG, "load ad 在config 回调中加载广告");
            load();
        }
    };

    private void load() {
        // The default is "vertical". Only that exact value maps to SDK orientation 1, and any
        // other string, such as "horizontal", maps to 2. Only the first placement ID is used.
        String videoOrientation = AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "vertical", "videoOrientation");

        if(videoOrientation.equals("vertical")){
            loadAds(vendorConfig.getPlamentId()[0], 1);
        }else{
            loadAds(vendorConfig.getPlamentId()[0], 2);
        }
    }

    private void loadAds(String pid, int videoOrientation) {
        mttRewardAd = new TTRewardAd(context, pid);
        // Muting defaults to true when videoStartMuted is absent from the special config.
        boolean videoStartMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), true, "videoStartMuted");
        TTVideoOption rewardVideoOption = new TTVideoOption.Builder().setMuted(videoStartMuted).setAdmobAppVolume(0.5f).build();
        AdSlot adSlot = new AdSlot.Builder().setTTVideoOption(rewardVideoOption).setSupportDeepLink(true)
                .setOrientation(videoOrientation)
                .build();

        logRequestForTrident();
        mttRewardAd.loadRewardAd(adSlot, new TTRewardedAdLoadCallback() {
            @Override
            public void onRewardVideoLoadFail(AdError adError) {
                AcbLog.d(TAG, "load RewardVideo ad error : " + adError.code + ", " + adError.message);
                adsLoadFailed(AcbAdError.create3rdSDKError("toutiaoRewardedVideo", adError.code + ", " + adError.message));
            }
            @Override
            public void onRewardVideoAdLoad() {
                AcbLog.d(TAG, "load RewardVideo ad success !");
                // The loaded SDK ad is wrapped together with the same vendorConfig, and from here
                // on the wrapper handles showing and destroying it.
                AcbToutiaomdRewardedVideoAd rewardedVideoAd = new AcbToutiaomdRewardedVideoAd(vendorConfig, mttRewardAd);
                List loadedAds = new ArrayList<>();
                loadedAds.add(rewardedVideoAd);
                adsLoadFinished(loadedAds);
            }

            @Override
            public void onRewardVideoCached() {
                // Caching completion is only logged, because the ad has already been delivered in
                // onRewardVideoAdLoad.
                AcbLog.d(TAG, "onRewardVideoCached....缓存成功");
            }
        });

    }
}
