/*
 * Loads one native ad from the mediation SDK for the configured placement and hands it to the base
 * adapter as an AcbToutiaomdNativeAd. onLoad checks the placement ids and the frequency cap. Then,
 * on the main handler, it either loads at once when the mediation config is already present or
 * registers a config callback that starts the load once the config arrives. loadListAd builds the
 * ad slot from the vendor's special config, requests a single ad, and records the served network
 * placement id and eCPM on the vendor config. It reports the outcome through adsLoadFinished or
 * adsLoadFailed, and cancel removes the pending config callback.
 */
package net.vallara.ads.adadapter.ToutiaomdNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.msdk.api.TTSettingConfigCallback;
import com.bytedance.msdk.api.nativeAd.TTNativeAd;
import com.bytedance.msdk.api.nativeAd.TTNativeAdLoadCallback;
import com.bytedance.msdk.api.nativeAd.TTUnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaomdAdCommon;
import net.vallara.ads.adadapter.VideoOptionUtil;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class ToutiaomdNativeAdapter extends AcbAdAdapter {
    private static final String TAG = "ToutiaomdNativeAdapter";


    /**
     * Most recent wrapped ad, replaced on each successful load.
     */
    private AcbToutiaomdNativeAd acbToutiaomdNativeAd;

    /**
     * Created anew by each loadListAd call.
     */
    private TTUnifiedNativeAd mTTAdNative;

    // config 是否加载到配置文件
    private TTSettingConfigCallback mSettingConfigCallback = new TTSettingConfigCallback() {
         // Registered in onLoad only while the mediation config is missing. cancel unregisters it,
         // so a cancelled load does not start later.
         @Override
        public void configLoad() {
             //在config 回调中加载广告
             Log.e(TAG, "load ad 在config 回调中加载广告");
             loadListAd();
         }
     };

    public static void initializeSDK(Application application, Runnable runnable) {
        // SDK setup is delegated to ToutiaomdAdCommon, using the shared main handler.
        ToutiaomdAdCommon.initializeSDK(application, runnable,AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return ToutiaomdAdCommon.isAlreadyInit();
    }


    public ToutiaomdNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(60 * 60, 100, 5);
    }

    @Override
    public void onLoad() {
        AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "690x388", "primaryImageSize");

        String[] placementId = vendorConfig.getPlamentId();
        // An empty id array fails the load with ID_SETTING_INCORRECT before the cap check runs.
        if (placementId.length <= 0 ) {
            AcbLog.d("Toutiaomd Native Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
        } else {
            // When the cap check returns false, the load fails with REACH_FREQUENCY_CAP and no
            // request is made.
            if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
                adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
                return;
            }
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override public void run() {
                    // Checked when the posted runnable runs on the main handler, not when onLoad
                    // is called.
                    if (TTMediationAdSdk.configLoadSuccess()) {
                            Log.e(TAG, "load ad 当前config配置存在，直接加载广告");
                            loadListAd();

                    }else {
                        Log.e(TAG, "load ad 当前config配置不存在，正在请求config配置....");
                        TTAdsSdk.registerConfigCallback(mSettingConfigCallback);
                    }


                }
            });
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        ToutiaomdAdCommon.unregisterConfigCallback(mSettingConfigCallback);
    }

    private void loadListAd(){
        // Only the first placement id is used; onLoad has already made sure the array is not
        // empty.
        String placementId = vendorConfig.getPlamentId()[0];
        mTTAdNative = new TTUnifiedNativeAd(context,placementId);
        // When the keys are absent, materialType defaults to banner and videoStartMuted defaults
        // to true.
        String imageMode = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "banner", "materialType");
        boolean startMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(),true,"videoStartMuted");
        AdSlot.Builder builder = new AdSlot.Builder();
        builder.setTTVideoOption(VideoOptionUtil.getTTVideoOption(startMuted));
        builder.setImageAdSize(640, 320);
        builder.setAdCount(1);
        AdSlot mTTAdSlot = null;
        // Exactly banner selects ad style type 1; any other value selects style type 2.
        if (imageMode.equals("banner")){
            builder.setAdStyleType(1);
            mTTAdSlot = builder.build();
        }else {
            builder.setAdStyleType(2);
            mTTAdSlot = builder.build();
        }

        mTTAdNative.loadAd(mTTAdSlot, new TTNativeAdLoadCallback() {
            @Override public void onAdLoaded(List<TTNativeAd> list) {
                // A null or empty list is reported as a failure.
                if (list == null || list.isEmpty()){
                    adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative Mediation", "No ad"));
                    return;
                }

                if (list != null && !list.isEmpty()) {
                    // Only the first ad is used, matching the requested count of one.
                    TTNativeAd ad = list.get(0);
                    if (ad != null) {

                        acbToutiaomdNativeAd = new AcbToutiaomdNativeAd(vendorConfig, ad);
                        List nativeAds = new ArrayList<>();
                        nativeAds.add(acbToutiaomdNativeAd);
                        //加载成功时设置ttmdPlamentId
                        vendorConfig.setTtmdPlamentId(ad.getAdNetworkRitId());
                        try {
                            AcbLog.d(TAG, "TtmdPlamentId :"+ad.getAdNetworkRitId()+",PreEcpm"+ad.getPreEcpm());

                            // The SDK's pre-eCPM string is divided by 100 before it is stored, so
                            // 1250 becomes 12.5. Any Throwable here, including one from a null or
                            // non-numeric string, is reported through adsLoadFailed.
                            float ecpm = Float.parseFloat(ad.getPreEcpm());
                            ecpm = ecpm / 100F;
                            vendorConfig.setEcpm(ecpm);
                        }catch (Throwable e){
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative","Ecpm Float.parseFloat fail"));
                        }
                        adsLoadFinished(nativeAds);
                    } else {
                        adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                    }
                    return;
                }

                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));

            }

            @Override
            public void onAdLoadedFial(AdError adError) {
                AcbLog.d(TAG, "load Native ad error : " + adError.code + ", " + adError.message);
                // Code and message are joined into one error text in the form
                // errorCode:<code>mes:<message>.
                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "errorCode:" + adError.code+"mes:"+adError.message));
            }
        });
    }

    /**
     * Does no work and always returns true; the real setup goes through initializeSDK.
     */
    public static boolean initSDK(Context context) {
        return true;
    }
}
