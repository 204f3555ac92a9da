/*
 * Loads one Kuaishou native ad per request for the framework's adapter base. onLoad checks that a
 * placement id exists and that the vendor is under its frequency cap. It then posts to the main
 * thread, builds a scene from the first id, and asks the SDK load manager for ads. The shared
 * listener reports either a failure or a one-item list holding the wrapped ad. SDK initialization
 * is delegated to the common Kuaishou helper, with callbacks on the main handler.
 */
package net.vallara.ads.adadapter.KuaishouNativeAdapter;

import android.app.Application;
import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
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

public class KuaishouNativeAdapter extends AcbAdAdapter{

    private static final String TAG = "KuaishouNativeAdapter";


    public KuaishouNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    public static void initializeSDK(Application application, Runnable callback) {
        KuaishouAdCommon.initializeSDK(application, callback, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Always returns true; whether the SDK is ready is answered by isAlreadyInit through the
     * common helper.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    @Override
    protected boolean isAlreadyInit() {
        return KuaishouAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    @Override
    public void onLoad() {
        // An empty placement id array fails with a settings error before the frequency cap is
        // consulted. Only index 0 is ever read.
        if(vendorConfig.getPlamentId().length <= 0){
            AcbLog.e("Toutiao Native Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // A vendor at its cap fails with the frequency-cap error, and the SDK is never called.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable(){
            @Override
            public void run() {
                KsScene scene = null;
                // A non-numeric id such as "abc" makes parseLong throw. The error is reported as a
                // third-party SDK failure, scene stays null, and the runnable returns without
                // logging or loading.
                try{
                    long adPlamentId = Long.parseLong(vendorConfig.getPlamentId()[0]);
                    scene = new KsScene.Builder(adPlamentId)
                            .build();
                }catch (Throwable e){
                    AcbLog.d("kuaishou Native " + "Long.parseLong ====> errorMsg = " + e.getMessage());
                    adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouNative", e.getMessage()));
                }
                if (scene == null){
                    return;
                }
                // Logged only after a scene was built, just before the SDK request is issued.
                logRequestForTrident();
                KsAdSDK.getLoadManager().loadNativeAd(scene, listener);
            }
        });
    }

    /**
     * One listener instance serves every load on this adapter; each success or error is forwarded
     * to adsLoadFinished or adsLoadFailed.
     */
    KsLoadManager.NativeAdListener listener = new KsLoadManager.NativeAdListener() {
        @Override
        public void onError(int errorCode, String errorMsg) {
            AcbLog.d("Kuaishou native draw " + "onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
            adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouNative", errorMsg));
        }

        @Override
        public void onNativeAdLoad(List<KsNativeAd> list) {
            // A null or empty list is reported as "No fill". When several ads arrive, only the
            // first is wrapped and delivered.
            if (list == null || list.size() == 0) {
                adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouNative", "No fill"));
                return;
            }
            AcbKuaishouNativeAd acbKuaishouNativeAd = new AcbKuaishouNativeAd(vendorConfig, list.get(0), context);
            List lAcbNativeAd = new ArrayList<>();
            lAcbNativeAd.add(acbKuaishouNativeAd);
            adsLoadFinished(lAcbNativeAd);
        }
    };
}
