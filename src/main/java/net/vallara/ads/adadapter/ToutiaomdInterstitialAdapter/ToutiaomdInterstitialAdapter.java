/*
 * Loads one mediation-SDK ad for the interstitial slot and hands it to the framework wrapped in
 * AcbToutiaomdInterstitialAd. onLoad rejects a config with no placement ids or one that fails the
 * frequency cap, then on the main thread either loads at once when the SDK config is ready or
 * registers mSettingConfigCallback to load once it arrives. loadInteractionAd checks the
 * "videoAdType" special-config entry: the four interstitial values build a sized TTInterstitialAd,
 * and any other value builds a TTFullVideoAd with orientation and mute options. Success passes a
 * one-element list to adsLoadFinished and SDK errors go to adsLoadFailed. cancel unregisters the
 * config callback.
 */
package net.vallara.ads.adadapter.ToutiaomdInterstitialAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.msdk.api.TTSettingConfigCallback;
import com.bytedance.msdk.api.TTVideoOption;
import com.bytedance.msdk.api.fullVideo.TTFullVideoAd;
import com.bytedance.msdk.api.fullVideo.TTFullVideoAdLoadCallback;
import com.bytedance.msdk.api.interstitial.TTInterstitialAd;
import com.bytedance.msdk.api.interstitial.TTInterstitialAdLoadCallback;

import java.util.ArrayList;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.ToutiaomdAdCommon;
import net.vallara.ads.adadapter.VideoOptionUtil;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class ToutiaomdInterstitialAdapter extends AcbAdAdapter {
    private static final String TAG = "ToutiaomdInterstitialAdapter";
    /**
     * Kept in fields so the load-success callbacks can wrap the very instance whose loadAd or
     * loadFullAd call they answer.
     */
    private TTInterstitialAd mInterstitialAd;
    private TTFullVideoAd mTTFullVideoAd;
    public ToutiaomdInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    /**
     * Delegates SDK start-up to the shared helper, giving it the main-thread handler and the task
     * to run.
     */
    public static void initializeSDK(Application application,Runnable task) {
        ToutiaomdAdCommon.initializeSDK(application,task,AcbHandlerManager.getInstance().getMainHandler());
    }

    public static boolean initSDK(Context context){
        return true;
    }


    @Override
    protected boolean isAlreadyInit() {
        return ToutiaomdAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {
        // An empty placement-id array fails at once; later only element 0 is ever used.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.d("Toutiaomd Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // Reached only after the id check passes, so a misconfigured slot never reaches the
        // frequency-cap call.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        // The SDK config check and ad construction run on the main thread via the shared handler.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TTMediationAdSdk.configLoadSuccess()) {
                    AcbLog.d(TAG, "load ad " + "当前config配置存在，直接加载广告");
                    loadInteractionAd();
                } else {
                    // No load happens here; loadInteractionAd runs later from
                    // mSettingConfigCallback.configLoad.
                    AcbLog.d(TAG, "load ad " + "当前config配置不存在，正在请求config配置....");
                    //注册sdk配置更新的监听,开始请求加载sdk配置信息,sdk初始化完成后就开始加载广告
                    TTMediationAdSdk.registerConfigCallback(mSettingConfigCallback);
                }
            }
        });

    }

    @Override
    public void cancel() {
        super.cancel();
        // Removing the callback keeps a config that arrives after cancellation from starting a
        // load.
        ToutiaomdAdCommon.unregisterConfigCallback(mSettingConfigCallback);
    }

    private void loadInteractionAd() {
        String videoAdType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "interstitial", "videoAdType");
        // Logged before the branches, so it also runs when no activity is found and the load then
        // fails.
        logRequestForTrident();
        if(videoAdType.equals("interstitial")||videoAdType.equals("interstitial1x1")||videoAdType.equals("interstitial2x3")||videoAdType.equals("interstitial3x2")) {
            // Interstitials need the foreground activity, while the video branch below uses
            // getActivity instead.
            Activity activity = AcbAds.getInstance().getForegroundActivity();
            if (activity == null) {
                adsLoadFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
                return;
            }
            mInterstitialAd = new TTInterstitialAd(activity, vendorConfig.getPlamentId()[0]);
            // Only the width is used: (widthPixels - 20) / density is rounded to dp. For example,
            // 1080 px at density 3.0 gives 353.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            AdSlot adSlot ;
            // With 353, 1x1 asks for 353x353, 2x3 asks for 353x529 (353*3/2 in integer math), and
            // 3x2 asks for 353x235.
            if(videoAdType.equals("interstitial1x1")) {
                adSlot = new AdSlot.Builder()
                        .setImageAdSize(Math.round((width-20)/metrics.density), Math.round((width-20)/metrics.density))
                        .build();
            }else if(videoAdType.equals("interstitial2x3")) {
                adSlot = new AdSlot.Builder()
                        .setImageAdSize(Math.round((width-20)/metrics.density), Math.round((width-20)/metrics.density)*3/2)
                        .build();
            }else if(videoAdType.equals("interstitial3x2")) {
                adSlot = new AdSlot.Builder()
                        .setImageAdSize(Math.round((width-20)/metrics.density), Math.round((width-20)/metrics.density)*2/3)
                        .build();
            }else{
                // Plain "interstitial" ignores the screen and requests a fixed 600x600.
                adSlot = new AdSlot.Builder().setImageAdSize(600, 600).build();
            }

            mInterstitialAd.loadAd(adSlot,
                    new TTInterstitialAdLoadCallback() {
                        @Override
                        public void onInterstitialLoadFail(AdError adError) {
                            AcbLog.d(TAG, "load interaction ad error : " + adError.code + ", " + adError.message);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaomdInterstitial", adError.code + ", " + adError.message));
                        }

                        @Override
                        public void onInterstitialLoad() {
                            AcbLog.d(TAG, "load interaction ad success ! ");
                            // The wrapper gets the mInterstitialAd field, the object this callback
                            // belongs to.
                            AcbToutiaomdInterstitialAd interstitialAd = new AcbToutiaomdInterstitialAd(vendorConfig, mInterstitialAd);
                            ArrayList adList = new ArrayList<>();
                            adList.add(interstitialAd);
                            adsLoadFinished(adList);
                        }
                    });
        }else{
            Activity activity = AcbAds.getInstance().getActivity();
            if (activity == null) {
                adsLoadFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
                return;
            }
            // Any value other than exactly "vertical" gives orientation 2.
            String orientation = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "vertical", "videoOrientation");
            // The mute flag only feeds the TTVideoOption built by VideoOptionUtil.
            boolean isVideoMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), true,"videoStartMuted");
            int orientationValue = orientation.equals("vertical")?1:2;
            mTTFullVideoAd = new TTFullVideoAd(activity,vendorConfig.getPlamentId()[0]);
            TTVideoOption ttVideoOption = VideoOptionUtil.getTTVideoOption(isVideoMuted);
            AdSlot.Builder adSlotBuilder = new AdSlot.Builder();
            adSlotBuilder
                    .setTTVideoOption(ttVideoOption)
                    .setOrientation(orientationValue);//期望视频的播放方向：1 竖屏，2 横屏
            mTTFullVideoAd.loadFullAd(adSlotBuilder.build(), new TTFullVideoAdLoadCallback() {
                @Override
                public void onFullVideoLoadFail(AdError adError) {
                    AcbLog.d(TAG, "load FullVideo ad error : " + adError.code + ", " + adError.message);
                    adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaomdInterstitial", adError.code + ", " + adError.message));
                }

                @Override
                public void onFullVideoAdLoad() {
                    AcbLog.d(TAG, "onFullVideoAdLoad....加载成功！");
                    AcbToutiaomdInterstitialAd interstitialAd = new AcbToutiaomdInterstitialAd(vendorConfig, mTTFullVideoAd);
                    ArrayList adList = new ArrayList<>();
                    adList.add(interstitialAd);
                    adsLoadFinished(adList);
                }

                @Override
                public void onFullVideoCached() {
                    AcbLog.d(TAG, "onFullVideoCached....缓存成功！");
                }
            });
        }

    }

    /**
     * Registered in onLoad only when the SDK config is not yet loaded, and unregistered in cancel.
     * Its configLoad starts the same loadInteractionAd path used when the config is already
     * present.
     */
    private TTSettingConfigCallback mSettingConfigCallback = new TTSettingConfigCallback() {
        @Override
        public void configLoad() {
            AcbLog.d(TAG, "load ad " + "在config 回调中加载广告");
            //配置加载完成回调
            loadInteractionAd();
        }
    };


}
