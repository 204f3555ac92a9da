/*
 * Requests a draw ad from the SDK and wraps the first result as a banner express ad. onLoad checks
 * the placement list and the frequency cap on the caller's thread, then posts the SDK request to
 * the main handler, with the numeric space ID parsed from the first placement ID. The shared
 * DrawAdListener field receives the result and reports either a failure or a one-element list
 * holding an AcbKuaishouBannerAd. SDK initialization and the already-initialized check are
 * delegated to KuaishouAdCommon.
 */
package net.vallara.ads.adadapter.KuaishouBannerAdapter;

import android.app.Application;
import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsDrawAd;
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

public class KuaishouBannerAdapter extends AcbAdAdapter {

    private static final String TAG = "KuaishouBannerAdapter";

    public KuaishouBannerAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        // Passes fixed values to the vendor config's adapter settings.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    public static void initializeSDK(Application application, Runnable completionRunnable) {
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
        // These checks run synchronously, so adsLoadFailed can be called before onLoad returns,
        // unlike the SDK result, which arrives later.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Kuaishou Banner Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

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
                    // A non-numeric ID such as "abc" makes parseLong throw. The catch reports it
                    // as an SDK error and leaves scene null, and the check below then stops the
                    // request.
                    long spaceId = Long.parseLong(vendorConfig.getPlamentId()[0]);
                    scene = new KsScene.Builder(spaceId).build();
                } catch (Throwable e) {
                    AcbLog.d("kuaishou Banner Long.parseLong ====> errorMsg = " + e.getMessage());
                    adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouBanner", e.getMessage()));
                }
                if(scene == null){
                    return;
                }
                mKsLoadManager.loadDrawAd(scene, listener);
                // Logged only after loadDrawAd has been issued, so a failed ID parse is never
                // logged as a request.
                KuaishouBannerAdapter.this.logRequestForTrident();
             }
            });
    }

    /**
     * One listener instance serves every request this adapter makes.
     */
    KsLoadManager.DrawAdListener listener = new KsLoadManager.DrawAdListener() {
        @Override
        public void onError(int code, String msg) {
            AcbLog.d("Kuaishou Banner onError ====> errorCode = " + code + " errorMsg = " + msg);
            adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouBanner", msg));

        }
        @Override
        public void onDrawAdLoad(List<KsDrawAd> adList) {
            // A null or empty list is treated as no fill.
            if (adList == null || adList.size() == 0) {
                adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", "No fill"));
                return;
            }
            // Only the first ad is kept; any further ads in the list are dropped.
            AcbKuaishouBannerAd ad = new AcbKuaishouBannerAd(vendorConfig, adList.get(0));
            ArrayList ads = new ArrayList<>();
            ads.add(ad);
            adsLoadFinished(ads);
        }

    };
}
