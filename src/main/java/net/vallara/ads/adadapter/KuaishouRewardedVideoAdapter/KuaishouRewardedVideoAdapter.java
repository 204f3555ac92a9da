/*
 * Loads one Kuaishou rewarded video ad per request for the framework's adapter base. onLoad
 * rejects a missing placement id and a vendor at its frequency cap. It then posts to the main
 * thread, where the first id becomes a scene for the SDK load manager. The shared listener turns
 * the SDK result into either a load failure or a one-item list holding the wrapped ad. SDK
 * initialization goes through the common Kuaishou helper, with callbacks on the main handler.
 */
package net.vallara.ads.adadapter.KuaishouRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.KuaishouAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class KuaishouRewardedVideoAdapter extends AcbAdAdapter {

    private static final String TAG = "KuaishouRewardedVideoAdapter";

    /**
     * Always returns true; actual readiness comes from isAlreadyInit via the common helper.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable callback) {
        KuaishouAdCommon.initializeSDK(application, callback, AcbHandlerManager.getInstance().getMainHandler());
    }

    public KuaishouRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    protected boolean isAlreadyInit() {
        return KuaishouAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {
        // An empty placement id array fails with a settings error before the frequency cap is
        // checked; only the first id is used.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("kuaishou rewardedvideo Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // At the cap, the load fails immediately with the frequency-cap error and no SDK request
        // is made.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                KsScene scene = null;
                // The load manager is fetched before the id is parsed, so it is taken even when
                // parsing later fails.
                KsLoadManager loadManager = KsAdSDK.getLoadManager();
                // A non-numeric id makes parseLong throw, for example "12a". The error is reported
                // as a third-party SDK failure, scene stays null, and the method returns below
                // without requesting an ad.
                try{
                    String plamentIdStr = vendorConfig.getPlamentId()[0];
                    long adPlamentId = Long.parseLong(plamentIdStr);
                    AcbLog.d(TAG,"placementId" + plamentIdStr + "," + "id" + adPlamentId);
                    scene = new KsScene.Builder(adPlamentId)
                            .build();
                }catch (Throwable e){
                    AcbLog.d("kuaishou Rewarded Video " + "Long.parseLong ====> errorMsg = " + e.getMessage());
                    adsLoadFailed(AcbAdError.create3rdSDKError("kuaishouRewardedVideo", e.getMessage()));
                }
                if (scene == null){
                    return;
                }
                // The request is logged only after a scene was built and the load call was issued.
                loadManager.loadRewardVideoAd(scene, listener);
                logRequestForTrident();
            }
        });
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    /**
     * One listener instance is shared by all loads on this adapter.
     */
    KsLoadManager.RewardVideoAdListener listener = new KsLoadManager.RewardVideoAdListener() {
        @Override
        public void onError(int errorCode, String errorMsg) {
            AcbLog.d("kuaishou Rewarded Video " + "onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
            adsLoadFailed(AcbAdError.create3rdSDKError("kuaishouRewardedVideo", errorMsg));
        }

        @Override
        public void onRequestResult(int requestResult) {
            AcbLog.d("kuaishou Rewarded Video " + "onRequestResult");
        }

        @Override
        public void onRewardVideoAdLoad(List<KsRewardVideoAd> videoAdList) {
            // A null or empty list creates no ad and is reported as a load failure. Any ads
            // after the first are dropped.
            if(videoAdList == null || videoAdList.size() <= 0) {
                adsLoadFailed(AcbAdError.create3rdSDKError("kuaishouRewardedVideo", "no rewarded video ad returned"));
                return;
            }

            // Wrapping attaches the interaction listener at once, so playback events are routed
            // from this point on.
            AcbKuaishouRewardedVideoAd acbKuaishouRewardedVideoAd =
                    new AcbKuaishouRewardedVideoAd(vendorConfig, videoAdList.get(0));
            List acbAdList =  new ArrayList<>();
            acbAdList.add(acbKuaishouRewardedVideoAd);
            adsLoadFinished(acbAdList);
        }
    };
}
