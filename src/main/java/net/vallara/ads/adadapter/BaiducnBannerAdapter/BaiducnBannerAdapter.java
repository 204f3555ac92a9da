/*
 * Loads one banner from the SDK in a mode chosen by the special config key bannerType. The
 * default, "youxuannative", requests a native feed response; any other value loads an AdView
 * banner. onLoad posts all work to the main handler, and a cancel that lands before the runnable
 * runs makes it return at once. The runnable checks the placement id, the frequency cap and the
 * current activity, then sets SDK permission and lock-screen flags and sends the request. A result
 * becomes one AcbBaiducnBannerAd given to adsLoadFinished, and errors go to adsLoadFailed. The
 * banner view stays in a field until it is delivered, so cancel can destroy an undelivered view.
 */
package net.vallara.ads.adadapter.BaiducnBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.AppActivity;
import com.baidu.mobads.MobadsPermissionSettings;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbExpressAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

import org.json.JSONObject;

public class BaiducnBannerAdapter extends AcbExpressAdapter {
    /**
     * Non-null only while a banner request is pending. onAdReady clears it once the ad takes
     * ownership of the view.
     */
    private AdView adView;
    /**
     * Holds the AdView during loading. AcbBaiducnBannerAd removes the view from this layout before
     * returning it for display.
     */
    private RelativeLayout originnalLayout;
    /**
     * Volatile because cancel writes it and the posted runnable reads it, possibly on different
     * threads.
     */
    private volatile boolean canceled;

    public BaiducnBannerAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 20, 1);
    }

    /**
     * Only compares the platform level with 9. The SDK itself is not touched.
     */
    public static boolean initSDK(Context context){
        if (Build.VERSION.SDK_INT < 9) {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    @Override
    public void onLoad() {
        Handler handler = AcbHandlerManager.getInstance().getMainHandler();
        // Reset before posting, so a cancel from an earlier load does not block this one.
        canceled = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Covers a cancel that arrives after the post but before the main thread runs
                // this.
                if (canceled) {
                    return;
                }
                // An empty id array is caught here, before index 0 is read below.
                if (vendorConfig.getPlamentId().length < 1) {
                    AcbLog.e("Baidu native Adapter onLoad() must have plamentId");
                    adsLoadFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
                    return;
                }

                // If the frequency-cap check returns false, the load ends with REACH_FREQUENCY_CAP
                // before any SDK call.
                if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
                    adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_FREQUENCY_CAP));
                    return;
                }

                try {
                    String appKey = vendorConfig.getPlamentId()[0];
                    // The current activity comes from the AcbAds singleton, not from the adapter's
                    // context. Both modes need it, and a null activity fails the load with
                    // NO_ACTIVITY_CONTEXT.
                    final Activity activity = AcbAds.getInstance().getActivity();
                    if(activity == null){
                        adsLoadFailed(AcbAdError.createError(AcbAdError.NO_ACTIVITY_CONTEXT));
                        return;
                    }
                    // If the key is missing, the default value makes native feed the standard
                    // mode; only other values take the AdView branch.
                    String bannerType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "youxuannative", "bannerType");
                    boolean canLpShowWhenLocked = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), false, "canLpShowWhenLocked");
                    // These SDK flags are set on every load, before either request is made.
                    AppActivity.canLpShowWhenLocked(canLpShowWhenLocked);
                    MobadsPermissionSettings.setPermissionReadDeviceID(true);
                    MobadsPermissionSettings.setPermissionAppList(true);
                    if (bannerType.equals("youxuannative")) {
                        // native feed ad
                        BaiduNative baidu = new BaiduNative(context, appKey, new BaiduNative.BaiduNativeNetworkListener() {
                            @Override
                            public void onNativeLoad(List<NativeResponse> list) {
                                // Only the first response is wrapped. For example, a list of three
                                // responses still yields a single ad.
                                if (list != null && !list.isEmpty()) {
                                    final List ads = new ArrayList<>();
                                    ads.add(new AcbBaiducnBannerAd(vendorConfig, list.get(0), activity));
                                    adsLoadFinished(ads);
                                } else {
                                    AcbLog.d("baidu ad is null or empty");
                                    adsLoadFailed(AcbAdError.createError(AcbAdError.NO_AD_RETURNED));
                                }
                            }
                            @Override
                            public void onNativeFail(NativeErrorCode reason) {
                                AcbLog.d("onNativeFail reason:" + reason.name());
                                adsLoadFailed(AcbAdError.create3rdSDKError("BaiducnNativeAdapter", "onAdFailed" + reason.name()));
                            }
                        });
                        RequestParameters requestParameters = new RequestParameters.Builder()
                                .downloadAppConfirmPolicy(1)
                                .build();
                        // The request is logged just before it is sent, in both branches.
                        BaiducnBannerAdapter.this.logRequestForTrident();
                        baidu.makeRequest(requestParameters);

                    } else {
                        BaiducnBannerAdapter.this.logRequestForTrident();
                        adView = new AdView(activity, appKey);
                        adView.setListener((new AdViewListener() {
                            // Set only by onAdReady. Show and click callbacks that arrive before
                            // it are ignored.
                            AcbBaiducnBannerAd bannerAd;
                            @Override
                            public void onAdReady(AdView adView) {
                                AcbLog.d("BaiducnBannerAdapter :onAdReady");
                                bannerAd = new AcbBaiducnBannerAd(vendorConfig, adView, activity);
                                // Delivered: the ad owns the view now, so a later cancel() leaves it alone.
                                BaiducnBannerAdapter.this.adView = null;
                                List result = new ArrayList<>();
                                result.add(bannerAd);
                                adsLoadFinished(result);
                            }
                            @Override
                            public void onAdShow(JSONObject jsonObject) {
                                AcbLog.d("BaiducnBannerAdapter :onAdShow");
                                if (bannerAd != null) {
                                    bannerAd.onAdDisplayed();
                                }
                            }
                            @Override
                            public void onAdClick(JSONObject jsonObject) {
                                AcbLog.d("BaiducnBannerAdapter :onAdClick");
                                if (bannerAd != null) {
                                    bannerAd.onAdClick();
                                }
                            }
                            @Override
                            public void onAdFailed(String reason) {
                                AcbLog.d("BaiducnBannerAdapter :onAdFailed");
                                adsLoadFailed(AcbAdError.create3rdSDKError("BaiducnBannerAdapter", "onAdFailed"));
                            }
                            @Override
                            public void onAdSwitch() {
                                AcbLog.d("BaiducnBannerAdapter :onAdSwitch");
                            }
                            @Override
                            public void onAdClose(JSONObject jsonObject) {
                                AcbLog.d("BaiducnBannerAdapter :onAdClose");
                            }
                        }));

                        // The layout is never attached to a window here; it only gives the AdView
                        // a parent and layout parameters while it loads.
                        originnalLayout = new RelativeLayout(activity);

                        DisplayMetrics outMetrics = new DisplayMetrics();
                        WindowManager  manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        Display display = manager.getDefaultDisplay();
                        display.getMetrics(outMetrics);
                        // The size comes from the shorter screen side. For example, on a 1080×1920
                        // screen the width is 1080 and the height is 1080*2/3 = 720 (integer
                        // division).
                        int shortSize = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);

                        int height = shortSize * 2 / 3;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(shortSize, height);
                        // Anchors the banner to the bottom of the holding layout.
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        originnalLayout.addView(adView, params);
                    }
                }catch (Exception e) {
                    // Any exception during setup or the request call becomes UNEXPECTED_EXCEPTION,
                    // with the full stack trace in the message.
                    adsLoadFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION,
                            "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Set first, so a runnable still waiting on the main handler returns without starting a
        // request.
        canceled = true;
        super.cancel();
        // Only an undelivered view is destroyed. Once onAdReady has run, the field is null and the
        // view belongs to the ad.
        if(adView != null){
            adView.destroy();
        }
    }
}
