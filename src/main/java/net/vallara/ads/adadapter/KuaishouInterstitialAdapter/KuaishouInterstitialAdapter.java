/*
 * Loads an interstitial from the SDK as either a full-screen video ad or a draw ad, chosen by the
 * "materialType" key of the vendor's special config. onLoad checks the placement list and the
 * frequency cap synchronously, then posts to the main handler. There it parses the space ID, logs
 * the request and issues the matching SDK load call. Each path has its own listener field, and
 * both wrap the first returned ad in AcbKuaishouInterstitialAd, whose constructor decides how that
 * ad is later shown.
 */
package net.vallara.ads.adadapter.KuaishouInterstitialAdapter;

import android.app.Application;
import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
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
import net.vallara.ads.common.utils.AcbMapUtils;

public class KuaishouInterstitialAdapter extends AcbAdAdapter {

    private static final String TAG = "KuaishouInterstitialAdapter";

    public KuaishouInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        // Same fixed values as the banner adapter.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    public static void initializeSDK(Application application, Runnable completionRunnable) {
        // SDK setup is shared with the other adapters through KuaishouAdCommon, with the main
        // handler passed along.
        KuaishouAdCommon.initializeSDK(application, completionRunnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return KuaishouAdCommon.isAlreadyInit();
    }

    /**
     * Always returns true and does no work; setup goes through initializeSDK.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    @Override
    public void onLoad() {
        // An empty placement array fails before the frequency-cap call, so that call is not
        // reached.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Kuaishou Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // Rejections here are reported synchronously, before any Runnable is posted.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }
        //  从SDK中获取广告
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                KsLoadManager mKsLoadManager = KsAdSDK.getLoadManager();
                KsScene scene = null;
                try{
                    // A placement ID that is not a valid long, such as "12a", makes parseLong
                    // throw. The catch reports it and leaves scene null, and the check below skips
                    // the load.
                    long spaceId = Long.parseLong(vendorConfig.getPlamentId()[0]);
                    scene = new KsScene.Builder(spaceId).build();
                } catch (Throwable e) {
                    AcbLog.d("kuaishou Interstitial Long.parseLong ====> errorMsg = " + e.getMessage());
                    adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", e.getMessage()));
                }
                if(scene == null){
                    return;
                }
                // "interstitial" is passed alongside the key as its fallback. Only the exact value
                // "interstitial" selects full-screen video; any other value, such as "draw", loads
                // a draw ad.
                String materialType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(),"interstitial","materialType");
                // Logged once per issued request, before the path is chosen, and only when scene
                // was built.
                KuaishouInterstitialAdapter.this.logRequestForTrident();
                if (materialType.equals("interstitial")) {
                    mKsLoadManager.loadFullScreenVideoAd(scene, listener);
                } else {
                    mKsLoadManager.loadDrawAd(scene, listenerDraw);
                }
            }
        });
    }

    /**
     * Shared by every full-screen video request this adapter makes.
     */
    KsLoadManager.FullScreenVideoAdListener listener = new KsLoadManager.FullScreenVideoAdListener() {
        @Override
        public void onError(int code, String msg) {
            AcbLog.d("Kuaishou Interstitial onError ====> errorCode = " + code + " errorMsg = " + msg);
            adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", msg));
        }

        @Override
        public void onRequestResult(int adNumber) {
            AcbLog.d("Kuaishou Interstitial onRequestResult");
        }

        @Override
        public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> adList) {
            // A null or empty list is treated as no fill.
            if (adList == null || adList.size() == 0) {
                adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", "No fill"));
                return;
            }
            // The full-screen constructor registers the video listener, so this ad shows itself
            // directly.
            AcbKuaishouInterstitialAd ad = new AcbKuaishouInterstitialAd(vendorConfig, adList.get(0));
            ArrayList ads = new ArrayList<>();
            ads.add(ad);
            adsLoadFinished(ads);
        }
    };

    /**
     * Shared by every draw-ad request this adapter makes.
     */
    KsLoadManager.DrawAdListener listenerDraw = new KsLoadManager.DrawAdListener() {
        @Override
        public void onError(int code, String msg) {
            AcbLog.d("Kuaishou Draw onError ====> errorCode = " + code + " errorMsg = " + msg);
            adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", msg));

        }
        @Override
        public void onDrawAdLoad(List<KsDrawAd> adList) {
            if (adList == null || adList.size() == 0) {
                adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", "No fill"));
                return;
            }
            // The draw constructor sets up no listener, so showing goes through
            // KuaishouInterstitialActivity, which installs one.
            AcbKuaishouInterstitialAd ad = new AcbKuaishouInterstitialAd(vendorConfig, adList.get(0));
            ArrayList ads = new ArrayList<>();
            ads.add(ad);
            adsLoadFinished(ads);
        }

    };
}
