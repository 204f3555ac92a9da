/*
 * Loads a single Toutiao ad for one placement and hands it to the base adapter as an
 * AcbToutiaoNativeAd. onLoad checks the app id and app name from AdConfig, the placement ids and
 * the frequency cap in that order, stopping with adsLoadFailed at the first failure, then posts
 * the request to the main handler. There the vendor's primaryImageSize setting chooses the request
 * type and accepted image size: an interaction native ad, a draw feed video ad or a plain feed ad.
 * Each SDK listener wraps the first returned ad and reports it with adsLoadFinished, or reports an
 * error.
 */
package net.vallara.ads.adadapter.ToutiaoNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;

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

public class ToutiaoNativeAdapter extends AcbAdAdapter {
    private static final String TAG = "ToutiaoNativeAdapter";

    /**
     * Holds the most recently loaded wrapper; each successful load replaces it.
     */
    private AcbToutiaoNativeAd acbToutiaoNativeAd;


    public ToutiaoNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }


    /**
     * SDK setup is delegated to the shared helper, which is given the main handler for the
     * callback.
     */
    public static void initializeSDK(Application application, final Runnable callback) {
        ToutiaoAdCommon.initializeSDK(application, callback, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    public void updateVender() {
        // Fixed values passed to the vendor config rather than read from remote configuration.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    @Override
    protected boolean isAlreadyInit() {
        return ToutiaoAdCommon.isAlreadyInit();
    }


    /**
     * Does no work and returns true for any context.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    @Override
    public void onLoad() {
        // Empty default, so a missing key fails the appid check below.
        String appid = AdConfig.optString("", "adAdapter", "toutiaonative", "appid");
        String appName = AdConfig.optString("", "adAdapter", "toutiaonative", "appname");
        // Falls back to "690x388" when the vendor's special config has no primaryImageSize.
        final String primaryImageSize = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "690x388", "primaryImageSize");
        if (TextUtils.isEmpty(appid)) {
            AcbLog.e("Toutiao Native Adapter onLoad() must have appId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        if (TextUtils.isEmpty(appName)) {
            AcbLog.e("Toutiao Native Adapter onLoad() must have appName");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }
        // At least one placement id is needed; only index 0 is used in the requests.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Toutiao Native Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }

        // Runs only after every config check passes; a false result fails the load with
        // REACH_FREQUENCY_CAP.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
            return;
        }

        // Failures above are reported on the calling thread; the SDK request itself is built and
        // issued on the main handler.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Example mapping: "interstitial" and "drawVideo" give 1080x1920, "690x388" gives
                // 690x388, and any other value such as "square" keeps the default 388x690.
                int width = 388;
                int height = 690;
                if (primaryImageSize.equals("interstitial")) {
                    width = 1080;
                    height = 1920;
                } else if (primaryImageSize.equals("690x388")) {
                    width = 690;
                    height = 388;
                } else if (primaryImageSize.equals("drawVideo")) {
                    width = 1080;
                    height = 1920;
                }

                // A new TTAdNative is created for each load from the adapter's context.
                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
                logRequestForTrident();
                // Only "interstitial" requests an interaction-type native ad, which is wrapped
                // with the native constructor.
                if (primaryImageSize.equals("interstitial")) {
                    mTTAdNative.loadNativeAd(new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setAdCount(1)
                            .setImageAcceptedSize(width, height)
                            .setNativeAdType(AdSlot.TYPE_INTERACTION_AD)
                            .build(), new TTAdNative.NativeAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            AcbLog.d("Toutiao native interstitial onError ====> errorCode = " + code + " errorMsg = " + message);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", message));
                        }

                        @Override
                        public void onNativeAdLoad(List<TTNativeAd> ads) {

                            // A null or empty list is reported as "No ad" instead of a successful
                            // empty load.
                            if (ads == null || ads.isEmpty()) {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                                return;
                            }

                            // Only the first ad is used, matching setAdCount(1).
                            TTNativeAd pangleNativeAd = ads.get(0);
                            if (pangleNativeAd != null) {
                                acbToutiaoNativeAd = new AcbToutiaoNativeAd(vendorConfig, pangleNativeAd);

                                List acbNativeAds = new ArrayList<>();
                                acbNativeAds.add(acbToutiaoNativeAd);
                                adsLoadFinished(acbNativeAds);
                            } else {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                            }
                        }
                    });
                } else if (width == 1080) {
                    mTTAdNative.loadDrawFeedAd(new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setAdCount(1)
                            .setImageAcceptedSize(width, height)
                            .build(), new TTAdNative.DrawFeedAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            AcbLog.d("Toutiao native draw onError ====> errorCode = " + code + " errorMsg = " + message);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", message));
                        }

                        @Override
                        public void onDrawFeedAdLoad(List<TTDrawFeedAd> ads) {
                            if (ads == null || ads.isEmpty()) {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                                return;
                            }

                            TTDrawFeedAd pangleNativeAd = ads.get(0);
                            if (pangleNativeAd != null) {
                                pangleNativeAd.setCanInterruptVideoPlay(true); //设置Draw广告视频是否可以暂停
                                // A draw feed ad is a TTFeedAd, so the feed constructor applies
                                // and handleAdMediaDisplay later shows it as video.
                                acbToutiaoNativeAd = new AcbToutiaoNativeAd(vendorConfig, pangleNativeAd);

                                List acbNativeAds = new ArrayList<>();
                                acbNativeAds.add(acbToutiaoNativeAd);
                                adsLoadFinished(acbNativeAds);
                            } else {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                            }
                        }
                    });
                } else {
                    // Plain feed path, used for "690x388" and for any unrecognised
                    // primaryImageSize.
                    mTTAdNative.loadFeedAd(new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0])
                            .setSupportDeepLink(true)
                            .setAdCount(1)
                            .setImageAcceptedSize(width, height)
                            .build(), new TTAdNative.FeedAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            AcbLog.d("Toutiao native onError ====> errorCode = " + code + " errorMsg = " + message);
                            adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", message));
                        }

                        @Override
                        public void onFeedAdLoad(List<TTFeedAd> ads) {

                            if (ads == null || ads.isEmpty()) {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                                return;
                            }
                            // A non-empty list whose first entry is null is still reported as "No
                            // ad".
                            TTFeedAd pangleNativeAd = ads.get(0);
                            if (pangleNativeAd != null) {
                                acbToutiaoNativeAd = new AcbToutiaoNativeAd(vendorConfig, pangleNativeAd);

                                List acbNativeAds = new ArrayList<>();
                                acbNativeAds.add(acbToutiaoNativeAd);
                                adsLoadFinished(acbNativeAds);
                            } else {
                                adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoNative", "No ad"));
                            }
                        }
                    });
                }

            }
        });

    }

}
