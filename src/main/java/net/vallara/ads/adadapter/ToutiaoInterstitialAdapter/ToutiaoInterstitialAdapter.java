/*
 * Loads Toutiao interstitial ads. onLoad checks the app id, app name, placement id and frequency
 * cap. It then posts to the main handler, builds an AdSlot sized from the screen metrics, and
 * requests either an express interstitial or a full-screen video, depending on the "videoAdType"
 * special config. Express ads are rendered before they are reported, while video ads are reported
 * as soon as they load. Each result is wrapped in AcbToutiaoInterstitialAd and passed to
 * adsLoadFinished, and every failure path ends in adsLoadFailed.
 */
package net.vallara.ads.adadapter.ToutiaoInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * Toutiao Interstitial 广告的适配类.
 *
 */
public class ToutiaoInterstitialAdapter extends AcbAdAdapter {

    private static final String TAG = "ToutiaoInterstitialAdapter";

    public ToutiaoInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    public static void initializeSDK(Application application, Runnable callback) {
        // Delegates to the shared ToutiaoAdCommon setup and passes it the framework's main
        // handler.
        ToutiaoAdCommon.initializeSDK(application, callback, AcbHandlerManager.getInstance().getMainHandler());
    }
    public static boolean initSDK(Context context) {
        // Always returns true and does not use the context.
        return true;
    }

    @Override
    protected boolean isAlreadyInit() {
        // The init state lives in ToutiaoAdCommon, not in this adapter.
        return ToutiaoAdCommon.isAlreadyInit();
    }


    @Override
    public void onLoad() {
        // Both values are read from the global AdConfig under adAdapter/toutiaointerstitial with
        // an empty default, so a missing key fails the checks below. They are not used after that.
        String appId = AdConfig.optString("", "adAdapter", "toutiaointerstitial", "appid");
        String appname = AdConfig.optString("", "adAdapter", "toutiaointerstitial", "appname");

        if (TextUtils.isEmpty(appId)) {
            AcbLog.e("Toutiao Intersitial Adapter onLoad() must have appId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        if (TextUtils.isEmpty(appname)) {
            AcbLog.e("Toutiao Intersitial Adapter onLoad() must have appName");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // Only the first placement id is used below, so an empty array is rejected here.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Toutiao Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // Runs after the config checks, so a load with a bad config never reaches the frequency
        // cap call.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        // The SDK request is made on the main thread, so the load finishes asynchronously after
        // onLoad has returned.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The image size is in pixels, but express sizes are in dp, found by dividing by
                // density. For example, 1080 px at density 3 gives 360 dp.
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                float width = dm.widthPixels;
                float height = dm.heightPixels;

                // The defaults are "vertical" and "interstitial". Orientation is 1 for "vertical"
                // and 2 for any other value.
                String orientation = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "vertical", "videoOrientation");
                String adType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "interstitial", "videoAdType");

                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
                AdSlot adSlot;
                logRequestForTrident();

                // A plain "interstitial" asks for an express view the size of the full screen in
                // dp.
                if (adType.equals("interstitial")) {
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize((int) width,(int) height)
                            .setExpressViewAcceptedSize(width / dm.density, height / dm.density)
                            .setOrientation(orientation.equals("vertical") ? 1 : 2)
                            .build();
                    load(mTTAdNative, adSlot);
                } else if (adType.equals("interstitial1x1")) {
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize((int) width, (int) height)
                            .setExpressViewAcceptedSize(width / dm.density - 20, width / dm.density - 20)
                            .setOrientation(orientation.equals("vertical") ? 1 : 2)
                            .build();
                    load(mTTAdNative, adSlot);
                } else if (adType.equals("interstitial2x3")) {
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize((int) width, (int) height)
                            .setExpressViewAcceptedSize(width / dm.density - 20, (width / dm.density - 20)*3/2)
                            .setOrientation(orientation.equals("vertical") ? 1 : 2)
                            .build();
                    load(mTTAdNative, adSlot);
                } else if (adType.equals("interstitial3x2")) {
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setImageAcceptedSize((int) width, (int) height)
                            .setExpressViewAcceptedSize(width / dm.density - 20, (width / dm.density - 20)*2/3)
                            .setOrientation(orientation.equals("vertical") ? 1 : 2)
                            .build();
                    load(mTTAdNative, adSlot);
                } else {
                    // Every value not matched above loads a full-screen video. Only
                    // "fullscreenvideoInteration" also sets a 1 x 1 express size; the other values
                    // set no express size.
                    if (adType.equals("fullscreenvideoInteration")) {
                        adSlot = new AdSlot.Builder()
                                .setCodeId(vendorConfig.getPlamentId()[0])
                                .setSupportDeepLink(true)
                                .setImageAcceptedSize((int) width, (int) height)
                                .setExpressViewAcceptedSize(1, 1)
                                .setOrientation(orientation.equals("vertical") ? 1 : 2)
                                .build();
                    } else {
                        adSlot = new AdSlot.Builder()
                                .setCodeId(vendorConfig.getPlamentId()[0])
                                .setSupportDeepLink(true)
                                .setImageAcceptedSize((int) width, (int) height)
                                .setOrientation(orientation.equals("vertical") ? 1 : 2)
                                .build();
                    }
                    mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            AcbLog.d("Toutiao Full Screen Video onError ====> errorCode = " + code + " errorMsg = " + message);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoFullScreenVideo", message));
                        }

                        @Override
                        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                            // The ad is reported as soon as it loads, and onFullScreenVideoCached
                            // below does nothing.
                            AcbToutiaoInterstitialAd acbToutiaoInterstitialAd = new AcbToutiaoInterstitialAd(vendorConfig, ttFullScreenVideoAd);
                            ArrayList ads = new ArrayList<>();
                            ads.add(acbToutiaoInterstitialAd);
                            adsLoadFinished(ads);
                        }

                        @Override
                        public void onFullScreenVideoCached() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Requests an express interstitial, renders it, and reports it only once rendering succeeds.
     */
    private void load(TTAdNative mTTAdNative, AdSlot adSlot) {
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                AcbLog.d("Toutiao Interstitial onError ====> errorCode = " + code + " errorMsg = " + message);
                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoInterstitial", message));
            }

            @Override
            public void onNativeExpressAdLoad(final List<TTNativeExpressAd> list) {
                // A null or empty list counts as no fill, not as an SDK error.
                if (list == null || list.size() == 0) {
                    adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoInterstitial", "No fill"));
                    return;
                }
                // Only the first ad in the list is wrapped.
                final AcbToutiaoInterstitialAd acbToutiaoInterstitialAd = new AcbToutiaoInterstitialAd(vendorConfig, list.get(0));
                // The load completes only through one of these runnables, after render() reports
                // success or failure.
                acbToutiaoInterstitialAd.render(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList ads = new ArrayList<>();
                        ads.add(acbToutiaoInterstitialAd);
                        adsLoadFinished(ads);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The wrapper is never handed out on this path, so the ad is destroyed
                        // here before the failure is reported.
                        list.get(0).destroy();
                        adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoInterstitial", "load success but render fail"));
                    }
                });
            }
        });
    }
}
