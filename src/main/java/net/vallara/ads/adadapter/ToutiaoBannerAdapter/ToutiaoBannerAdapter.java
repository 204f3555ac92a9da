/*
 * Adapter that requests one express ad from the TT SDK for a banner slot and hands it to the base
 * adapter wrapped in an AcbToutiaoBannerAd. onLoad checks the app id, app name, placement ids and
 * the vendor's frequency cap on the calling thread. Then, on the main thread, it derives image and
 * express-view sizes from the configured material type and ad-size ratio and builds an AdSlot. The
 * material type selects one of three requests: native feed ads are rendered before they are
 * reported, interstitial ads use their own slot with screen-based sizes, and any other type loads
 * a banner express ad. Results reach the base class through adsLoadFinished with a one-element
 * list, or through adsLoadFailed.
 */
package net.vallara.ads.adadapter.ToutiaoBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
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

public class ToutiaoBannerAdapter extends AcbAdAdapter {
    private static final String TAG = "ToutiaoBannerAdapter";
    private AcbToutiaoBannerAd acbToutiaoBannerAd;

    public ToutiaoBannerAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    @Override
    public void updateVender() {
        // Passes fixed adapter settings to the vendor config on every call.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    /**
     * Delegates to the shared common initializer and hands it the main handler.
     */
    public static void initializeSDK(Application application, Runnable initializeCallback) {
        ToutiaoAdCommon.initializeSDK(application, initializeCallback, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Does no work and reports success for any context.
     */
    public static boolean initSDK(Context context) {

        return true;
    }

    @Override
    protected boolean isAlreadyInit() {
        // Initialization state is read from the shared common helper rather than being tracked in
        // this adapter.
        return ToutiaoAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {
        // The app name and app id come from the global ad config under adAdapter/toutiaobanner
        // with an empty default, so a missing key fails the same way as an empty value. Only the
        // app name's value is kept; the id is only checked.
        final String mAppName = AdConfig.optString("", "adAdapter", "toutiaobanner", "appname");
        if (TextUtils.isEmpty(AdConfig.optString("", "adAdapter", "toutiaobanner", "appid"))) {
            AcbLog.e("Toutiao Banner Adapter onLoad() must have appId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        if (TextUtils.isEmpty(mAppName)) {
            AcbLog.e("Toutiao Banner Adapter onLoad() must have appName");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // Index 0 of the placement array is read when the slot is built, so an empty array must
        // fail here.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Toutiao Banner Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // The frequency cap is checked before anything is posted, so a capped vendor fails
        // synchronously without touching the SDK.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // The material type picks both the sizes below and which load call is made:
                // "native", "interstitial", or anything else for a plain banner.
                String materialType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "banner", "materialType");
                boolean isNativeFeedAd = materialType.equals("native");
                // These defaults, a 640x100 image and a 320x50 express view, apply to a non-native
                // ad whose size matches none of the ratios below.
                int imageAcceptedWidth = 640;
                int imageAcceptedHeight = 100;
                float expressViewWidth = 320;
                float expressViewHeight = 50;
                // For native feed ads, the image size is the configured ad size, and the express
                // view is requested 300 wide with a height of 0.
                if (isNativeFeedAd) {
                    imageAcceptedWidth = vendorConfig.getAdSize().getWidth();
                    imageAcceptedHeight = vendorConfig.getAdSize().getHeight();

                    expressViewWidth = 300;
                    expressViewHeight = 0;
                } else if (vendorConfig.getAdSize().getWidth() == 16 &&
                        vendorConfig.getAdSize().getHeight() == 9) {
                    // A 16:9 ad size requests a 690x388 image and a 300x169 express view.
                    imageAcceptedWidth = 690;
                    imageAcceptedHeight = 388;
                    expressViewWidth = 300;
                    expressViewHeight = 169;
                } else if (vendorConfig.getAdSize().getWidth() != 6 ||
                        vendorConfig.getAdSize().getHeight() != 5) {
                    // Every size that is neither 16:9 nor 6:5 reaches this branch, but only 6:4
                    // changes anything; other sizes keep the defaults. Example: a screen 1080 px
                    // wide at density 3 gives 1080/3 - 50 = 310 dp wide and 4*310/6 ≈ 206.7 dp
                    // high.
                    if (vendorConfig.getAdSize().getWidth() == 6 &&
                            vendorConfig.getAdSize().getHeight() == 4) {
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        imageAcceptedWidth = 600;
                        imageAcceptedHeight = 400;
                        //根据屏幕密度转换
                        expressViewWidth = (dm.widthPixels / dm.density) - 50;
                        expressViewHeight = (4 * expressViewWidth) / 6;
                    }
                } else {
                    // Reached only for a 6:5 ad size. Dividing pixels by density gives dp, and 50
                    // dp is taken off the width: at 1080 px and density 3 that is 310 dp wide and
                    // 5*310/6 ≈ 258.3 dp high.
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    imageAcceptedWidth = 600;
                    imageAcceptedHeight = 500;
                    //根据屏幕密度转换
                    expressViewWidth = (dm.widthPixels / dm.density) - 50;
                    expressViewHeight = (5 * expressViewWidth) / 6;


                }

                // A new ad-native instance is created from the adapter's context on each load.
                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
                // The native and banner requests use this slot, which asks for a single ad under
                // the first placement id; the interstitial branch builds its own.
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(vendorConfig.getPlamentId()[0])
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setImageAcceptedSize(imageAcceptedWidth, imageAcceptedHeight)
                        .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                        .build();

                // The request is logged once, before any of the three load calls is made.
                logRequestForTrident();

                if (isNativeFeedAd) {
                    mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int i, String s) {
                            AcbLog.d("Toutiao Banner onError ====> errorCode = " + i + " errorMsg = " + s);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoBanner", s));
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                            // Only the first ad is used. render() starts before the listener is
                            // set, and success is reported only from onRenderSuccess, so the
                            // wrapper receives the rendered view. A null or empty list is no fill.
                            if (list == null || list.isEmpty()) {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoBanner", "No fill"));
                                return;
                            }
                            final TTNativeExpressAd ad = list.get(0);
                            ad.render();
                            ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                                @Override
                                public void onAdClicked(View view, int i) {

                                }

                                @Override
                                public void onAdShow(View view, int i) {

                                }

                                @Override
                                public void onRenderFail(View view, String s, int i) {
                                    AcbLog.d("Toutiao Banner onError ====> errorCode = " + i + " errorMsg = " + s);
                                    // The ad is destroyed before the failure is reported, because
                                    // a wrapper is created only on render success, so nothing else
                                    // holds this ad.
                                    ad.destroy();
                                    adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoBanner", s));
                                }

                                @Override
                                public void onRenderSuccess(View view, float v, float v1) {
                                    if (view == null) {
                                        return;
                                    }

                                    List ttAds = new ArrayList<>();
                                    // The wrapper gets the rendered view and the ad, and its
                                    // constructor sets a new interaction listener on the ad. That
                                    // listener forwards clicks and shows to the base class; the
                                    // empty callbacks here forward nothing.
                                    AcbToutiaoBannerAd ad1 = new AcbToutiaoBannerAd(vendorConfig, view, ad);
                                    ttAds.add(ad1);
                                    adsLoadFinished(ttAds);
                                }

                                @Override
                                public void onAdDismiss() {

                                }
                            });
                        }
                    });
                } else if (materialType.equals("interstitial")) {
                    // The interstitial branch replaces the sizes computed above with its own: at
                    // 1080 px and density 3 the view is 360 dp wide and 360/2*3 = 540 dp high, a
                    // 2:3 width-to-height shape, with a 640x320 image.
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    imageAcceptedWidth = 640;
                    imageAcceptedHeight = 320;
                    //根据屏幕密度转换
                    expressViewWidth = dm.widthPixels / dm.density;
                    expressViewHeight = dm.widthPixels / dm.density / 2 * 3;
                    AdSlot interactionAdSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setAdCount(1)
                            .setImageAcceptedSize(imageAcceptedWidth, imageAcceptedHeight)
                            .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                            .build();

                    mTTAdNative.loadInteractionExpressAd(interactionAdSlot, new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int i, String s) {
                            AcbLog.d("Toutiao Banner onError ====> errorCode = " + i + " errorMsg = " + s);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoBanner", s));
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                            // A null or empty list is no fill.
                            if (list == null || list.isEmpty()) {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoBanner", "No fill"));
                                return;
                            }
                            List ttAds = new ArrayList<>();
                            // Only the first ad is wrapped. Unlike the native path, it is not
                            // rendered here; the wrapper renders it when its view is requested.
                            AcbToutiaoBannerAd myAd = new AcbToutiaoBannerAd(vendorConfig, list.get(0));
                            ttAds.add(myAd);
                            adsLoadFinished(ttAds);
                        }
                    });
                } else {
                    // Any material type other than native or interstitial loads a banner express
                    // ad with the shared slot built above.
                    mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int i, String s) {
                            AcbLog.d("Toutiao Banner onError ====> errorCode = " + i + " errorMsg = " + s);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoBanner", s));
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                            // Only the first ad is wrapped. A null or empty list is no fill.
                            if (list == null || list.isEmpty()) {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoBanner", "No fill"));
                                return;
                            }
                            List ttAds = new ArrayList<>();
                            AcbToutiaoBannerAd myAd = new AcbToutiaoBannerAd(vendorConfig, list.get(0));
                            ttAds.add(myAd);
                            adsLoadFinished(ttAds);
                        }
                    });
                }
            }
        });
    }
}
