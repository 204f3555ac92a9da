/*
 * Loads a Toutiao splash ad into a container the caller supplies and reports its lifecycle to the
 * splash framework through the inherited notify methods. onLoad reads the app id, app name and
 * load timeout from the splash manager's adapter config. It fails early through notifyFailed when
 * an id or placement is missing, then posts the rest of the work to the main handler. There the
 * SDK is initialized synchronously, the activity is checked, an AdSlot is built, and loadSplashAd
 * is called with the timeout. When the ad arrives, its view is added to parentView and its clicks,
 * displays, skips and time-outs are passed on; SDK errors and time-outs before that end the load
 * as failures.
 */
package net.vallara.ads.adadapter.ToutiaoSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.splash.AcbSplashAdManager;

public class ToutiaoSplashAd extends AcbSplashAd {
    private static final String TAG = "AcbToutiaoSplashAd";
    private static final int AD_TIME_OUT = 3000;

    public ToutiaoSplashAd(AcbVendorConfig config) {
        super(config);
    }

    @Override
    public void  onLoad(final Activity activity, final ViewGroup parentView){
        // These values come from AcbSplashAdManager's adapter config rather than from AdConfig.
        // They fall back to empty strings, which the checks below reject.
        String appId = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaosplash", "appid");
        String appName = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaosplash", "appname");
        // Defaults to AD_TIME_OUT when loadTimeOut is absent. The value is passed as the timeout
        // argument to loadSplashAd, and the SDK reports expiry through onTimeout.
        int finalTimeout = AcbMapUtils.optInteger(AcbSplashAdManager.getAdapterConfig(), AD_TIME_OUT, "toutiaosplash", "loadTimeOut");
        AcbLog.e("Toutiao finalTimeout == "+finalTimeout);
        if (TextUtils.isEmpty(appId)) {
            AcbLog.e("Toutiao Splash Adapter onLoad() must have appId");
            notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        if (TextUtils.isEmpty(appName)) {
            AcbLog.e("Toutiao Splash Adapter onLoad() must have appName");
            notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // Only the first placement id is used later, so an empty array is the one case rejected
        // here.
        if (config.getPlamentId().length <= 0) {
            AcbLog.e("Toutiao Splash Adapter onLoad() must have plamentId");
            notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Initialization runs here on the main thread before the request. If the SDK still
                // reports itself uninitialized afterward, the load fails with an initialize error
                // named after this config.
                ToutiaoAdCommon.initializeSDKSync(null, null);
                AcbLog.e("ToutiaoAdCommon.isAlreadyInit()   "+ToutiaoAdCommon.isAlreadyInit());
                if (!ToutiaoAdCommon.isAlreadyInit()) {
                    notifyFailed(AcbAdError.createInitializeFailed(config.name()));
                    return;
                }
                // The activity is checked only after initialization, because it is needed both for
                // the display metrics and for creating the TTAdNative.
                if (activity == null) {
                    notifyFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
                    return;
                }
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                final int widthPixels = dm.widthPixels; // 屏幕（物理像素）宽
                final int heightPixels = dm.heightPixels; // 屏幕（物理像素）高

                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);

                AdSlot adSlot;
                // Unlike the rewarded adapter, videoAdType defaults to Normal here, so the express
                // view size is set only when the special config explicitly asks for Interation.
                if (AcbMapUtils.optString(config.getSpecialConfig(), "Normal", "videoAdType").equals("Interation")) {
                    //request parameter
                    float width = UIUtils.getScreenWidthDp(activity);
                    float height = UIUtils.getHeight(activity);
                    // The express size comes from the two UIUtils values, while the image size
                    // stays the raw screen pixels.
                    adSlot = new AdSlot.Builder()
                            .setCodeId(config.getPlamentId()[0])
                            .setImageAcceptedSize(widthPixels,heightPixels)
                            .setSupportDeepLink(true)
                            .setExpressViewAcceptedSize(width, height)
                            .build();
                } else {
                    //request parameter
                    adSlot = new AdSlot.Builder()
                            .setCodeId(config.getPlamentId()[0])
                            .setImageAcceptedSize(widthPixels,heightPixels)
                            .setSupportDeepLink(true)
                            .build();
                }

                //请求开屏广告
                mTTAdNative.loadSplashAd(adSlot,new TTAdNative.SplashAdListener(){
                    @Override
                    public void onError(int i, String s) {
                        AcbLog.d("Toutiao Interstitial onError ====> errorCode = " + i + " errorMsg = " + s);
                        notifyFailed(AcbAdError.create3rdSDKError("ToutiaoSplash", s));
                    }

                    // A time-out and an SDK error are both reported through notifyFailed; only the
                    // message text differs.
                    @Override
                    public void onTimeout() {
                        AcbLog.d("Toutiao Interstitial onError ====> errorMsg = Timeout");
                        notifyFailed(AcbAdError.create3rdSDKError("ToutiaoSplash", "Time out"));
                    }

                    // notifyAdMatched is called before the view is attached and before the
                    // interaction listener is set. parentView must be non-null at this point,
                    // because the view is added to it without a check.
                    @Override
                    public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                        notifyAdMatched();
                        View view = ttSplashAd.getSplashView();
                        parentView.addView(view);
                        ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int i) {
                                AcbLog.i(TAG, "onAdClicked");
                                notifyAdClicked(ToutiaoSplashAd.this);
                            }

                            @Override
                            public void onAdShow(View view, int i) {
                                AcbLog.i(TAG, "onAdShow");
                                notifyAdDisplayed(ToutiaoSplashAd.this);
                            }

                            // Skipping the ad and running out its display time both end the splash
                            // with the same dismissed notification.
                            @Override
                            public void onAdSkip() {
                                AcbLog.i(TAG, "onAdSkip");
                                notifyAdDissmissed(ToutiaoSplashAd.this);
                            }

                            @Override
                            public void onAdTimeOver() {
                                AcbLog.i(TAG, "onAdTimeOver");
                                notifyAdDissmissed(ToutiaoSplashAd.this);
                            }
                        });


                    }
                },finalTimeout);

            }
        });
    }

}
