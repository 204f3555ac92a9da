/*
 * Loads a mediation-SDK splash ad and shows it at once inside the container given to onLoad.
 * onLoad checks the placement list on the caller's thread. It then moves to the main thread, where
 * it initializes the SDK synchronously, checks that initialization succeeded and that an activity
 * is present, and starts a load with the fixed AD_TIME_OUT timeout. A successful load shows the ad
 * in the stored container, and the listener turns show, click, skip and dismiss events into
 * AcbSplashAd notifications. A load failure and a timeout both end in notifyFailed.
 */
package net.vallara.ads.adadapter.ToutiaomdSplashAd;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.msdk.adapter.pangle.PangleNetworkRequestInfo;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.splash.TTSplashAd;
import com.bytedance.msdk.api.splash.TTSplashAdListener;
import com.bytedance.msdk.api.splash.TTSplashAdLoadCallback;

import net.vallara.ads.adadapter.ToutiaomdAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.splash.AcbSplashAdManager;

public class ToutiaomdSplashAd extends AcbSplashAd {
    private static final String TAG = "AcbToutiaomdSplashAd";
    /**
     * This is the timeout handed to loadAd. When it expires, onAdLoadTimeout reports a failure.
     */
    private static final int AD_TIME_OUT = 3000;
    private TTSplashAd mTTSplashAd;
    /**
     * Kept from onLoad so that the load-success callback, which receives no container of its own,
     * can show the ad there.
     */
    private ViewGroup viewGroup;

    public ToutiaomdSplashAd(AcbVendorConfig config) {
        super(config);
    }

    @Override
    public void onLoad(Activity parent, ViewGroup container) {
        this.viewGroup = container;
        AcbLog.d("Toutiaomd finalTimeout == " +AcbMapUtils.optInteger(AcbSplashAdManager.getAdapterConfig(), AD_TIME_OUT, "toutiaosplash", "loadTimeOut"));
        if (config.getPlamentId().length <= 0) {
            AcbLog.d("Toutiaomd Splash Adapter onLoad() must have plamentId");
            notifyFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Initialization runs before the init check so that an SDK that has not started
                // yet gets a chance to start. If it still reports that it is not initialized, the
                // load fails with an initialize error built from config.name().
                ToutiaomdAdCommon.initializeSDKSync(null, null);

                AcbLog.d( "ToutiaomdAdCommon.isAlreadyInit()   " + ToutiaomdAdCommon.isAlreadyInit());
                if (!ToutiaomdAdCommon.isAlreadyInit()) {
                    notifyFailed(AcbAdError.createInitializeFailed(config.name()));
                    return;
                }


                if (parent == null) {
                    ToutiaomdSplashAd.this.notifyFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
                    return;
                }
                String pid = config.getPlamentId()[0];
                // The SDK ad is built with the activity, which is why a null parent is rejected
                // earlier with NO_ACTIVITY_CONTEXT.
                mTTSplashAd = new TTSplashAd(parent, pid);
                mTTSplashAd.setTTAdSplashListener(mSplashAdListener);

                // Requests a fixed 1080x1920 image size, whatever the dimensions of the container.
                AdSlot adSlot = new AdSlot.Builder()
                        .setImageAdSize(1080,1920)
                        .build();
                // Both IDs are read from the toutiaosplash entry of the adapter config, with empty
                // strings as defaults, and are passed to the SDK as network request info.
                String lastAppId = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaosplash", "lastappid");
                String lastAdId = AcbMapUtils.optString(AcbSplashAdManager.getAdapterConfig(), "", "toutiaosplash", "lastadid");
                AcbLog.d("Toutiaomd lastappid == " +lastAppId + "，lastadid == " + lastAdId);
                PangleNetworkRequestInfo info = new PangleNetworkRequestInfo(lastAppId,lastAdId);
                mTTSplashAd.loadAd(adSlot,info, ttSplashAdLoadCallback, AD_TIME_OUT);
            }
        });
    }

    TTSplashAdListener mSplashAdListener = new TTSplashAdListener() {
        @Override
        public void onAdClicked() {
            AcbLog.d(TAG,"onAdClicked");
            ToutiaomdSplashAd.this.notifyAdClicked(ToutiaomdSplashAd.this);
        }

        @Override
        public void onAdShow() {
            AcbLog.d(TAG, "onAdShow");
            // Placement and eCPM are recorded at display time, and a pre-eCPM of "150" becomes
            // 1.5. If the value fails to parse, that is logged and the display is still notified.
            config.setTtmdPlamentId(mTTSplashAd.getAdNetworkRitId());
            try {
                AcbLog.d(TAG, "TtmdPlamentId :" + mTTSplashAd.getAdNetworkRitId() + ",PreEcpm"+mTTSplashAd.getPreEcpm());
            config.setEcpm(Float.parseFloat(mTTSplashAd.getPreEcpm()) / 100);

                ToutiaomdSplashAd.this.setEcpm(Float.parseFloat(mTTSplashAd.getPreEcpm()) / 100);
            } catch (Throwable e) {
                AcbLog.d(TAG, "Ecpm Float.parseFloat fail");
            }
            ToutiaomdSplashAd.this.notifyAdDisplayed(ToutiaomdSplashAd.this);
        }

        @Override
        public void onAdSkip() {
            AcbLog.d(TAG,"onAdSkip");
            // Skip and dismiss lead to the same dismissed notification, so callers cannot tell a
            // skip from a normal dismiss.
            ToutiaomdSplashAd.this.notifyAdDissmissed(ToutiaomdSplashAd.this);
        }

        @Override
        public void onAdDismiss() {
            AcbLog.d(TAG,"onAdDismiss");
            ToutiaomdSplashAd.this.notifyAdDissmissed(ToutiaomdSplashAd.this);
        }
    };
    TTSplashAdLoadCallback ttSplashAdLoadCallback = new TTSplashAdLoadCallback() {
        @Override
        public void onSplashAdLoadFail(AdError error) {
            AcbLog.d(TAG,"load splash ad error : " + error.code + ", " + error.message);
            ToutiaomdSplashAd.this.notifyFailed(AcbAdError.create3rdSDKError("ToutiaomdSplash", error.code + ", " + error.message));
        }

        @Override
        public void onSplashAdLoadSuccess() {
            // Load and show are combined here: a successful load shows the ad immediately in the
            // container from onLoad.
            if (mTTSplashAd != null) {
                mTTSplashAd.showAd(viewGroup);
            }
            AcbLog.d(TAG,"load splash ad success ");

        }

        @Override
        public void onAdLoadTimeout() {
            AcbLog.d(TAG,"开屏广告加载超时.......");
            // A timeout is reported as a third-party SDK failure, through the same path as
            // onSplashAdLoadFail.
            ToutiaomdSplashAd.this.notifyFailed(AcbAdError.create3rdSDKError("ToutiaomdSplash","Time out"));
        }

    };

}
