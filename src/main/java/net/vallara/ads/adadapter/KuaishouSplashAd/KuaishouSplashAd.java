/*
 * Loads a splash ad from the Ks SDK into a container the caller supplies, and turns the SDK's
 * callbacks into the base splash-ad notifications. onLoad checks the app id in the adapter config
 * and the placement ids on the calling thread. It then posts the rest to the main handler, where
 * the SDK is initialized, the first placement id is parsed to a numeric position id, and a splash
 * load is requested. When the ad loads, its view is built against the activity and fills the
 * container. Its show, click, skip and end events become displayed, clicked and dismissed
 * notifications, and errors at each stage are reported through notifyFailed.
 */
package net.vallara.ads.adadapter.KuaishouSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;

import net.vallara.ads.adadapter.KuaishouAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.splash.AcbSplashAdManager;

public class KuaishouSplashAd extends AcbSplashAd {
    private static final String TAG = "AcbKuaishouSplashAd";

    public KuaishouSplashAd(AcbVendorConfig acbVendorConfig) {
        super(acbVendorConfig);
    }

    @Override
    public void onLoad(final Activity activity, final ViewGroup viewGroup) {

        // The app id is read from the shared splash adapter config under kuaishousplash/appid with
        // an empty default, so a missing key and an empty value both fail here with
        // ID_SETTING_INCORRECT before anything is posted.
        if (TextUtils.isEmpty(AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "kuaishousplash", "appid"))) {
            AcbLog.e("Kuaishou Splash Adapter onLoad() must have appId");
            notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // Only the first placement id is used later; an empty array is rejected here so that
        // reading index 0 below cannot go out of range.
        if (config.getPlamentId().length <= 0) {
            AcbLog.e("Kuaishou Splash Adapter onLoad() must have plamentId");
            notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // SDK initialization, view creation and container changes run on the main thread; onLoad
        // returns right after posting, so results from here on arrive asynchronously.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Initialization is requested with null arguments and its outcome is read back
                // through isAlreadyInit rather than through a callback; if it still reports false,
                // the load fails as an initialization error carrying this config's name.
                KuaishouAdCommon.initializeSDKSync(null, null);
                AcbLog.d("KuaishouAdCommon.isAlreadyInit()   " + KuaishouAdCommon.isAlreadyInit());
                if (!KuaishouAdCommon.isAlreadyInit()) {
                    notifyFailed(AcbAdError.createInitializeFailed(config.name()));
                    return;
                }

                // The activity is checked only after initialization, and it is required because
                // getView below is built against it.
                if (activity == null) {
                    notifyFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
                    return;
                }

                long mPosId;
                try {
                    // Placement ids are strings in the config; a non-numeric value such as "abc"
                    // makes parseLong throw, which is caught and reported as a third-party error
                    // instead of escaping the posted runnable.
                    mPosId = Long.parseLong(config.getPlamentId()[0]);
                } catch (Throwable e) {
                    notifyFailed(AcbAdError.create3rdSDKError("KuaishouSplash", "Long.parseLong Throwable"));

                    return;
                }
                AcbLog.d("AcbKuaishouSplashAd" + "posId : " + mPosId);


                KsScene scene = new KsScene.Builder(mPosId).build();

                // The splash request is made only when the SDK returns a load manager.
                if (KsAdSDK.getLoadManager() != null)
                    KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            AcbLog.d("Kuaishou Splash onError ====> errorCode = " + errorCode + " , errorMsg = " + errorMsg);
                            notifyFailed(AcbAdError.create3rdSDKError("KuaishouSplash", errorMsg));
                        }

                        @Override
                        public void onRequestResult(int adNumber) {

                        }

                        @Override
                        public void onSplashScreenAdLoad(KsSplashScreenAd ksSplashScreenAd) {
                            // An ad that loads but reports itself as not enabled is treated as a
                            // failure with a fixed message instead of being shown.
                            if (ksSplashScreenAd.isAdEnable()) {
                                View view = ksSplashScreenAd.getView(activity, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
                                    @Override
                                    public void onAdClicked() {
                                        AcbLog.d(TAG, "onAdClicked");
                                        notifyAdClicked(KuaishouSplashAd.this);
                                    }

                                    @Override
                                    public void onAdShowError(int i, String s) {
                                        AcbLog.d(TAG, "onAdShowError");
                                        notifyFailed(AcbAdError.create3rdSDKError("KuaishouSplash", s));
                                    }

                                    @Override
                                    public void onAdShowEnd() {
                                        AcbLog.d(TAG, "onAdShowEnd");
                                        // Both the natural end of the splash and a skip are
                                        // reported as a dismissal, so callers cannot tell the two
                                        // apart.
                                        notifyAdDissmissed(KuaishouSplashAd.this);

                                    }

                                    @Override
                                    public void onAdShowStart() {
                                        AcbLog.d(TAG, "onAdShowStart");
                                        notifyAdDisplayed(KuaishouSplashAd.this);
                                    }

                                    @Override
                                    public void onSkippedAd() {
                                        AcbLog.d(TAG, "onSkippedAd");
                                        notifyAdDissmissed(KuaishouSplashAd.this);
                                    }
                                });
                                // Existing children are removed first, so the splash view becomes
                                // the container's only child and is sized to fill it in both
                                // directions.
                                viewGroup.removeAllViews();
                                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                viewGroup.addView(view);
                            } else {
                                AcbLog.d("Kuaishou Splash onError ====> 快手的广告不可用");
                                notifyFailed(AcbAdError.create3rdSDKError("KuaishouSplash", "Kuaishou Splash onError ====> 快手的广告不可用"));
                            }
                        }
                    });
            }
        });
    }
}
