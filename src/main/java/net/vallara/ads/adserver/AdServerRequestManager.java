/*
 * getAdServerRequest records each tag id's placement type in a shared map and builds an AdRequest
 * carrying one imp, app, device and the request params as ext. receiveAd later reads that map to
 * choose the AdPoolNew slot for an arriving ad, so a placement's request must be built before its
 * ad can be filed. getAdType maps a placement type to the AdCaffe vendor name.
 */
package net.vallara.ads.adserver;

import android.content.Context;
import android.util.DisplayMetrics;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.Model.AdRequest;
import com.ad.adcaffe.network.AdPoolNew;
import com.ad.adcaffe.network.PoolItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.BuildConfig;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * Builds the strategy request for one placement and files the AdCaffe ad that the ad service bids
 * with into AdPoolNew, under the format of the placement it was asked for.
 */
public class AdServerRequestManager {
    private static final String ADCAFFE_VENDOR = "ADCAFFEPANDA";
    /**
     * Maps tag id to placement type; a later request for the same tag id overwrites the type. It
     * is a concurrent map because request building and arriving ads may use it from different
     * threads.
     */
    private static final Map<String, String> placementTypes = new ConcurrentHashMap<>();
    /** AdCaffe's ad formats (an imp's pos) from 1, as AdLoader and getAdapterType number them. */
    private static final List<AcbAdType> FORMATS = Arrays.asList(AcbAdType.EXPRESS, AcbAdType.INTERSTITIAL,
            AcbAdType.NATIVE, AcbAdType.SPLASH, AcbAdType.REWARDED_VIDEO);

    public static AdRequest getAdServerRequest(Context context, AdServerRequestParams params) {
        AcbAdPlacementConfig placementConfig = params.placementConfig;
        String tagId = placementConfig.getTagid();
        String placementType = placementConfig.getVendorCommonConfig().getPlacementType();
        placementTypes.put(tagId, placementType);

        AdRequest request = new AdRequest();
        // The request id and the bid id are separate random UUIDs, new on every call.
        request.setId(UUID.randomUUID().toString());
        request.setAt(1);
        request.setTmax(placementConfig.getAdServerTimeoutInMillisecond());
        request.setTs(System.currentTimeMillis());
        request.setBid(UUID.randomUUID().toString());

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Only a tag id of 1 to 18 digits is parsed, which always fits in a long; "12345" gives
        // 12345, while "abc" or a 19-digit id gives 0.
        long numericTagId = tagId.matches("\\d{1,18}") ? Long.parseLong(tagId) : 0;
        // The imp is flagged as interstitial only when the placement type equals the interstitial
        // type's string.
        int instl = AcbAdType.INTERSTITIAL.getPlcType().equals(placementType) ? 1 : 0;
        // Formats count from 1 in FORMATS order, so native gives index 2 + 1 = 3. A type outside
        // the list gives -1 + 1 = 0.
        int format = FORMATS.indexOf(AcbAdType.fromString(placementType)) + 1;
        request.addImp(tagId, metrics.widthPixels, metrics.heightPixels, format, 0, -1, numericTagId, instl);
        request.addApp(context.getApplicationInfo().name, AcbVersionControlUtils.getAppVersionName(),
                context.getPackageName(), null, null, null, null, null, null, null, null, 0, null);
        request.addDevice(Locale.getDefault().getDisplayLanguage(), 0, System.getProperty("http.agent"),
                metrics.widthPixels, metrics.heightPixels, null, 0, null, null, 0, BuildConfig.ACBADS_VERSION);
        request.addRegs(0);
        request.addUser(null, null);
        request.setExt(params);
        return request;
    }

    /**
     * An ad for a placement this manager never asked for is dropped.
     */
    public static void receiveAd(String placementId, Ad ad, String requestId) {
        String placementType = placementTypes.get(placementId);
        if (placementType == null) {
            return;
        }
        PoolItem item = new PoolItem(ad, requestId);
        // Types other than these five fall to default and the ad is not filed.
        switch (AcbAdType.fromString(placementType)) {
            case NATIVE:
                AdPoolNew.getInstance().holdNativeItem(placementId, item);
                break;
            case EXPRESS:
                // Express placements are filed as banners, matching the BANNER vendor name from
                // getAdType.
                AdPoolNew.getInstance().holdBannerItem(placementId, item);
                break;
            case INTERSTITIAL:
                AdPoolNew.getInstance().holdInterstitialItem(placementId, item);
                break;
            case REWARDED_VIDEO:
                AdPoolNew.getInstance().holdRewardVideoItem(placementId, item);
                break;
            case SPLASH:
                AdPoolNew.getInstance().holdSplashItem(placementId, item);
                break;
            default:
                break;
        }
    }

    /**
     * The vendor name of the AdCaffe adapter for a placement type; express placements show AdCaffe
     * banners.
     */
    public static String getAdType(String placementType) {
        if (AcbAdType.EXPRESS.getPlcType().equals(placementType)) {
            return ADCAFFE_VENDOR + "BANNER";
        }
        // Other types are appended as they are; a placement type "X" gives "ADCAFFEPANDAX".
        return ADCAFFE_VENDOR + placementType;
    }
}
