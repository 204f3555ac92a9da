/*
 * Loads one banner slot through the mediation SDK and hands the result to the ad framework as an
 * AcbToutiaomdBannerAd. onLoad checks for an activity, a placement id and the frequency cap, then
 * on the main thread builds the slot and picks a path from the special config's banner
 * materialType: "native" loads a unified native ad and renders it before reporting, and any other
 * value loads a banner view. If the SDK config is not ready yet, mSettingConfigCallback is
 * registered and starts the same path once the config loads; cancel unregisters it. Both paths
 * copy the network rit id and the pre-ecpm divided by 100 into the vendor config and the ad.
 */
package net.vallara.ads.adadapter.ToutiaomdBannerAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.msdk.api.TTSettingConfigCallback;
import com.bytedance.msdk.api.banner.TTAdBannerListener;
import com.bytedance.msdk.api.banner.TTAdBannerLoadCallBack;
import com.bytedance.msdk.api.banner.TTBannerViewAd;
import com.bytedance.msdk.api.nativeAd.TTNativeAd;
import com.bytedance.msdk.api.nativeAd.TTNativeAdLoadCallback;
import com.bytedance.msdk.api.nativeAd.TTUnifiedNativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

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

public class ToutiaomdBannerAdapter extends AcbAdAdapter {
    private static final String TAG = "ToutiaomdBannerAdapter";
    /**
     * Built in onLoad and used only by loadBannerAd; loadListAd builds its own local slot.
     */
    private AdSlot adSlot;
    /**
     * Holds the activity captured in onLoad, which loadBannerAd passes to the banner view, so the
     * banner path expects onLoad to have stored it.
     */
    private WeakReference<Activity> weakReference;
    private TTUnifiedNativeAd mTTAdNative;
    private TTBannerViewAd mTTBannerView;
    /**
     * Set in onLoad from the config and read again by the config callback, so a deferred load
     * follows the choice of the latest onLoad.
     */
    private boolean isNative = false;
    private AcbToutiaomdBannerAd acbToutiaomdNativeAd;
    /**
     * The banner listener forwards clicks and shows to this instance, which onAdLoaded assigns
     * before the list is reported.
     */
    private AcbToutiaomdBannerAd toutiaomdBannerAd;

    public ToutiaomdBannerAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        ToutiaomdAdCommon.initializeSDK(application, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Always reports success; whether the SDK is ready comes from isAlreadyInit instead.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    @Override
    protected boolean isAlreadyInit() {
        return ToutiaomdAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {

        // The banner view needs an activity, so a load without one fails at once with
        // NO_ACTIVITY_CONTEXT.
        weakReference = new WeakReference<>(AcbAds.getInstance().getActivity());
        if (null == weakReference.get()) {
            AcbLog.d("Toutiaomd Banner Adapter onLoad() must have activity");
            adsLoadFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
            return;
        }

        // Both load paths read index 0, so at least one placement id is required.
        int length = vendorConfig.getPlamentId().length;
        if (length <= 0) {
            AcbLog.d("Toutiaomd Banner Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // If the frequency cap check fails, the load ends with REACH_FREQUENCY_CAP before any SDK
        // request is made.
        boolean canLoad = FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor());
        if (!canLoad) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        // Slot building and SDK calls are posted to the main handler so they run on the UI thread.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                int width = vendorConfig.getAdSize().getWidth();
                int height = vendorConfig.getAdSize().getHeight();
                // Only an ad size of exactly 16 by 9 selects banner size 3; any other size, for
                // example 320 by 50, selects 1.
                if (width == 16 && height == 9) {
                    adSlot = new AdSlot.Builder()
                            .setAdCount(1)
                            .setBannerSize(3)
                            .build();

                } else {
                    adSlot = new AdSlot.Builder()
                            .setAdCount(1)
                            .setBannerSize(1)
                            .build();
                }

                // Only the exact value "native" selects the native path; any other value selects
                // the banner view.
                String materialType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "banner", "materialType");
                isNative = materialType.equals("native");
                logRequestForTrident();

                if (isNative){

                    // Both paths register the same callback when the config is missing, the native
                    // path through TTMediationAdSdk and the banner path through TTAdsSdk.
                    if (TTMediationAdSdk.configLoadSuccess()) {
                        AcbLog.d(TAG,"load ad 当前config配置存在，直接加载广告");
                        loadListAd();
                    } else {
                        AcbLog.d(TAG,"load ad 当前config配置不存在，正在请求config配置....");

                        TTMediationAdSdk.registerConfigCallback(mSettingConfigCallback);
                    }
                }else {
                    if (TTMediationAdSdk.configLoadSuccess()) {
                        AcbLog.d(TAG,"load ad 当前config配置存在，直接加载广告");
                        loadBannerAd();
                    } else {
                        AcbLog.d(TAG,"load ad 当前config配置不存在，正在请求config配置....");

                        TTAdsSdk.registerConfigCallback(mSettingConfigCallback);


                    }
                }
            }
        });

    }

    @Override
    public void cancel() {
        super.cancel();
        // Unregistering keeps a config that arrives after cancel from starting a load.
        ToutiaomdAdCommon.unregisterConfigCallback(mSettingConfigCallback);
    }

    private void loadBannerAd() {

        //创建TTBannerViewAd，并设置广告轮播时间
        mTTBannerView = new TTBannerViewAd(weakReference.get(), vendorConfig.getPlamentId()[0]);
        mTTBannerView.setRefreshTime(30);
        //允许TTBannerViewAd显示默认关闭按钮
        mTTBannerView.setAllowShowCloseBtn(true);
        //设置广告状态监听，开始加载广告
        mTTBannerView.setTTAdBannerListener(ttAdBannerListener);
        // Uses the adSlot built in onLoad; a failure is reported with the SDK's error code and
        // message.
        mTTBannerView.loadAd(adSlot, new TTAdBannerLoadCallBack() {
            @Override
            public void onAdFailedToLoad(AdError adError) {
                Log.e(TAG, "load banner ad error : " + adError.code + ", " + adError.message);
                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaomdBanner", adError.code + ", " + adError.message));
            }

            @Override
            public void onAdLoaded() {
                if (mTTBannerView != null) {

                    //获取BannerView
                    View bannerView = mTTBannerView.getBannerView();
                    // A successful load without a view counts as a failure, since there would be
                    // nothing to show.
                    if (bannerView == null) {
                        adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaomdBanner", "TTBannerView.getBannerView == null"));
                        return;
                    }
                    List list = new ArrayList<>();
                    toutiaomdBannerAd = new AcbToutiaomdBannerAd(vendorConfig, bannerView);
                    list.add(toutiaomdBannerAd);

                    // The pre-ecpm string is parsed and divided by 100, so "250" gives 2.5; a
                    // parse failure is caught and reported through adsLoadFailed.
                    vendorConfig.setTtmdPlamentId(mTTBannerView.getAdNetworkRitId());

                    try {
                        AcbLog.d(TAG, "TtmdPlamentId :" + mTTBannerView.getAdNetworkRitId() + ",PreEcpm" + mTTBannerView.getPreEcpm());
                        vendorConfig.setEcpm(Float.parseFloat(mTTBannerView.getPreEcpm()) / 100);
                        toutiaomdBannerAd.setEcpm(Float.parseFloat(mTTBannerView.getPreEcpm()) / 100);
                    } catch (Throwable e) {
                        adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "Ecpm Float.parseFloat fail"));
                    }

                    adsLoadFinished(list);
                }
                AcbLog.d(TAG, "banner load success ");
            }
        });
    }

    /**
     * Opened, left-application and closed events are only logged; clicks and shows go to
     * toutiaomdBannerAd, which must already be assigned by onAdLoaded.
     */
    TTAdBannerListener ttAdBannerListener = new TTAdBannerListener() {
        @Override
        public void onAdOpened() {
            AcbLog.d(TAG, "onAdOpened");
            //banner广告被打开
        }

        @Override
        public void onAdLeftApplication() {
            AcbLog.d(TAG, "onAdLeftApplication");
            //banner广告点击后离开当前app
        }

        @Override
        public void onAdClosed() {
            AcbLog.d(TAG, "onAdClosed");
            //banner广告被关闭
        }

        @Override
        public void onAdClicked() {
            AcbLog.d(TAG, "onAdClicked");
            //banner广告被点击了
            toutiaomdBannerAd.onAdClicked();
        }

        @Override
        public void onAdShow() {
            AcbLog.d(TAG, "onAdShow");
            //banner广告显示了
            toutiaomdBannerAd.onAdShow();
        }
    };



    /**
     * Runs once the SDK config has loaded and starts whichever path isNative selected in the
     * latest onLoad.
     */
    private TTSettingConfigCallback mSettingConfigCallback = new TTSettingConfigCallback() {
        @Override
        public void configLoad() {
            Log.e(TAG, "load ad 在config 回调中加载广告");
            if (isNative){
                loadListAd();
            }else{
                loadBannerAd();
            }
        }
    };

    /**
     * Requests a single native ad with its own slot and renders it before anything is reported to
     * the framework.
     */
    private void loadListAd() {

        String pid = vendorConfig.getPlamentId()[0];
        mTTAdNative = new TTUnifiedNativeAd(context, pid);

        // Video starts muted unless the special config sets videoStartMuted to false.
        boolean isMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), true, "videoStartMuted");

        AdSlot adSlot = new AdSlot.Builder()
                //视频的参数控制
                .setTTVideoOption(VideoOptionUtil.getTTVideoOption(isMuted))
                .setImageAdSize(300, 0)
                .setAdCount(1)
                .setAdStyleType(1)
                .build();
        mTTAdNative.loadAd(adSlot, new TTNativeAdLoadCallback() {
            @Override
            public void onAdLoaded(List<TTNativeAd> ads) {
                // A null or empty result is reported as "No ad" rather than passed on.
                if (ads == null || ads.isEmpty()) {
                    adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative Mediation", "No ad"));
                    return;
                }

                if (ads == null || ads.isEmpty()) {
                    adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                    return;
                }

                // Only the first ad is used, which matches the ad count of 1 requested in the
                // slot.
                final TTNativeAd ad = ads.get(0);
                if (ad == null) {
                    adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                    return;
                }
                acbToutiaomdNativeAd = new AcbToutiaomdBannerAd(vendorConfig, ad);
                // Success is reported only after rendering succeeds, with the ecpm parsed the same
                // way as on the banner path, for example "120" gives 1.2.
                acbToutiaomdNativeAd.render(new Runnable() {
                    @Override
                    public void run() {
                        List list = new ArrayList<>();
                        list.add(acbToutiaomdNativeAd);

                        vendorConfig.setTtmdPlamentId(ad.getAdNetworkRitId());
                        try {
                            AcbLog.d(TAG, "TtmdPlamentId :" + ad.getAdNetworkRitId() + ",PreEcpm" + ad.getPreEcpm());
                            vendorConfig.setEcpm(Float.parseFloat(ad.getPreEcpm()) / 100);
                            acbToutiaomdNativeAd.setEcpm(Float.parseFloat(ad.getPreEcpm()) / 100);
                        } catch (Throwable e) {
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "Ecpm Float.parseFloat fail"));
                        }

                        adsLoadFinished(list);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // On render failure the wrapper is released before the failure is
                        // reported.
                        acbToutiaomdNativeAd.release();
                        adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "load success but render fail"));
                    }
                });
            }

            @Override
            public void onAdLoadedFial(AdError adError) {
                AcbLog.d(TAG, "load Native ad error : " + adError.code + ", " + adError.message);
                // Load failures report the SDK error code and message in a single text.
                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "errorCode:" + adError.code + "mes:" + adError.message));
            }
        });
    }


}
