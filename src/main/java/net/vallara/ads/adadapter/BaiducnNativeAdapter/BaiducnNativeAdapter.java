/*
 * Loads one Baidu feed ad and hands it to the framework as an AcbBaiducnNativeAd. onLoad posts all
 * its work, checks included, to the main handler. It rejects a request that has no placement ID or
 * that the frequency cap refuses, then configures the SDK and calls loadFeedAd. The listener maps
 * both SDK failure callbacks and an empty result to adsLoadFailed, and a non-empty result to
 * adsLoadFinished with a single wrapped ad.
 */
package net.vallara.ads.adadapter.BaiducnNativeAdapter;

import android.content.Context;
import android.util.Log;

import com.baidu.mobad.feeds.BaiduNativeManager;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AppActivity;
import com.baidu.mobads.MobadsPermissionSettings;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class BaiducnNativeAdapter extends AcbAdAdapter {

    /**
     * Holds the most recently wrapped ad and is overwritten on each successful load.
     */
    private AcbBaiducnNativeAd acbBaiducnNativeAd;

    public  BaiducnNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        // Uses the same fixed values as the interstitial adapter.
        vendorConfig.updateAdapterConfig(3600, 20, 1);
    }

    @Override
    public void onLoad() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (vendorConfig.getPlamentId().length < 1) {
                    AcbLog.e("Baidu native Adapter" + " onLoad() " + "must have plamentId");
                    adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
                    return;
                }

                if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
                    adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
                    return;
                }


                try {
					// Reads the canLpShowWhenLocked key from the vendor's special config,
					// defaulting to false.
					AppActivity.canLpShowWhenLocked(
							AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), false, "canLpShowWhenLocked"));
					String placeId = vendorConfig.getPlamentId()[0];
					MobadsPermissionSettings.setPermissionReadDeviceID(true);
					MobadsPermissionSettings.setPermissionAppList(true);
					// Only the first placement ID is used; the length check above guarantees it
					// exists.
					BaiduNativeManager baiduNativeManager = new BaiduNativeManager(context, placeId);

					RequestParameters.Builder builder = new RequestParameters.Builder();
					builder.downloadAppConfirmPolicy(1);
					RequestParameters parameters = builder.build();
					logRequestForTrident();
					baiduNativeManager.loadFeedAd(parameters, new BaiduNativeManager.NativeLoadListener() {
						@Override
						public void onLoadFail(String reason, String errorCode) {
							// Both the SDK's reason and its error code go into the failure
							// message.
							AcbLog.d("onNativeFail reason:" + reason);
							adsLoadFailed(AcbAdError.create3rdSDKError(BaiducnNativeAdapter.class.getSimpleName(),
									"onAdFailed: errorCode: " + errorCode + ",onLoadFail reason:" + reason));
						}

						@Override
						public void onLpClosed() {

						}

						@Override
						public void onNativeLoad(List<NativeResponse> list) {
							// A null or empty list counts as no fill rather than an SDK error.
							if (list == null || list.isEmpty()) {
								AcbLog.d("baidu ad is null or empty");
								adsLoadFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
								return;
							}
							ArrayList acbAds = new ArrayList<>();
							// Only the first response is wrapped; any further ones in the list are
							// dropped.
							acbBaiducnNativeAd = new AcbBaiducnNativeAd(vendorConfig,list.get(0));
							acbAds.add(acbBaiducnNativeAd);
							adsLoadFinished(acbAds);
						}

						@Override
						public void onNativeFail(NativeErrorCode nativeErrorCode) {
							AcbLog.d("onNativeFail reason:" + nativeErrorCode.name());
							adsLoadFailed(
									AcbAdError.create3rdSDKError(BaiducnNativeAdapter.class.getSimpleName(), "onAdFailed" + nativeErrorCode.name()));
						}

						@Override
						public void onVideoDownloadSuccess() {

						}

						@Override
						public void onVideoDownloadFailed() {

						}
					});

				} catch (Exception e) {
					// Any exception from SDK setup or the load call becomes an
					// unexpected-exception failure carrying the stack trace.
					adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "Unexpected exception " + Log.getStackTraceString(e)));
				}

            }
        });
    }

	/**
	 * Needs no setup and always reports success.
	 */
	public static boolean initSDK(Context context) {
		return true;
	}

}
