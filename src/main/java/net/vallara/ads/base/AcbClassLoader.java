/*
 * Maps a vendor-plus-ad-type name to an adapter class and loads it by reflection.
 * classForVendorType is the entry point: it rejects empty input, asks getAdapterClassName for a
 * fully qualified name, and turns every failure into null. getAdapterClassName splits the name
 * with getVendorPair and converts the type half through typeMap. It stores successful results in
 * classNameMap, so later lookups skip the string work. Both maps are static and shared by every
 * caller.
 */
package net.vallara.ads.base;

import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.utils.AcbLog;

/**
 * Resolves a vendor-plus-ad-type name into an adapter class under ROOT_PACKAGE. Example:
 * "ADMOBNATIVE" splits into "ADMOB" and "NATIVE", which gives "Admob" + "NativeAdapter". The
 * result is net.vallara.ads.adadapter.AdmobNativeAdapter.AdmobNativeAdapter.
 */
public class AcbClassLoader {

    private static final String ROOT_PACKAGE = "net.vallara.ads.adadapter.";

    private static final String NATIVE = "NATIVE";
    private static final String BID_NATIVE = "BIDNATIVE";
    private static final String INTERSTITIAL = "INTERSTITIAL";
    private static final String BID_INTERSTITIAL = "BIDINTERSTITIAL";
    private static final String EXPRESS = "EXPRESS";
    private static final String NATIVE_BANNER = "NATIVEBANNER";
    private static final String BID_NATIVE_BANNER = "BIDNATIVEBANNER";
    private static final String BANNER = "BANNER";
    private static final String BID_BANNER = "BIDBANNER";
    private static final String REWARDED_VIDEO = "REWARDEDVIDEO";
    private static final String BID_REWARDED_VIDEO = "BIDREWARDEDVIDEO";
    private static final String SPLASH = "SPLASH";

    private static final String NATIVE_ADAPTER = "NativeAdapter";
    private static final String BID_NATIVE_ADAPTER = "bidNativeAdapter";
    private static final String INTERSTITIAL_ADAPTER = "InterstitialAdapter";
    private static final String BID_INTERSTITIAL_ADAPTER = "bidInterstitialAdapter";
    private static final String REWARDED_VIDEO_ADAPTER = "RewardedVideoAdapter";
    private static final String BID_REWARDED_VIDEO_ADAPTER = "bidRewardedVideoAdapter";
    private static final String BANNER_ADAPTER = "BannerAdapter";
    private static final String BID_BANNER_ADAPTER = "bidBannerAdapter";
    private static final String NATIVE_BANNER_ADAPTER = "nativeBannerAdapter";
    private static final String BID_NATIVE_BANNER_ADAPTER = "bidNativeBannerAdapter";
    private static final String EXPRESS_ADAPTER = "ExpressAdapter";
    private static final String SPLASH_AD = "SplashAd";

    /**
     * Cache from trimmed input name to built class name. Only names that produced a non-empty
     * result are stored, so unresolvable names are recomputed on every call.
     */
    private static final Map<String, String> classNameMap = new HashMap<String, String>();
    /**
     * Its keys must match the suffixes getVendorPair returns, because that pair's second element
     * is looked up here.
     */
    private static final Map<String, String> typeMap = new HashMap<String, String>();

    // Maps an ad type suffix to the adapter class name suffix
    static {
        typeMap.put(NATIVE, NATIVE_ADAPTER);
        typeMap.put(BID_NATIVE, BID_NATIVE_ADAPTER);
        typeMap.put(INTERSTITIAL, INTERSTITIAL_ADAPTER);
        typeMap.put(BID_INTERSTITIAL, BID_INTERSTITIAL_ADAPTER);
        typeMap.put(EXPRESS, EXPRESS_ADAPTER);
        typeMap.put(NATIVE_BANNER, NATIVE_BANNER_ADAPTER);
        typeMap.put(BANNER, BANNER_ADAPTER);
        typeMap.put(BID_BANNER, BID_BANNER_ADAPTER);
        typeMap.put(REWARDED_VIDEO, REWARDED_VIDEO_ADAPTER);
        typeMap.put(BID_REWARDED_VIDEO, BID_REWARDED_VIDEO_ADAPTER);
        typeMap.put(BID_NATIVE_BANNER, BID_NATIVE_BANNER_ADAPTER);
        typeMap.put(SPLASH, SPLASH_AD);
    }

    private static String getAdapterClassName(String vendorAdTypeName) {
        // Trimming first lets " ADMOBNATIVE " and "ADMOBNATIVE" share one cache entry;
        // getVendorPair itself does not trim.
        vendorAdTypeName = vendorAdTypeName.trim();

        String clsName = classNameMap.get(vendorAdTypeName);
        if (!TextUtils.isEmpty(clsName)) {
            return clsName;
        }

        Pair<String, String> pair = getVendorPair(vendorAdTypeName);

        // An empty first element means the name was only a suffix, such as "NATIVE" alone. An
        // empty second element means no suffix matched. Either way there is nothing to build.
        if (TextUtils.isEmpty(pair.first) || TextUtils.isEmpty(pair.second))
            return "";
        // Only the vendor's first character keeps its case; the rest is lowercased with a fixed
        // English locale, so the device locale cannot alter the letters. For example, "FOO" with
        // "BIDBANNER" gives "FoobidBannerAdapter".
        String type = pair.first.substring(0, 1) + pair.first.substring(1).toLowerCase(Locale.ENGLISH)
                + typeMap.get(pair.second);
        if (TextUtils.isEmpty(type))
            return "";

        // The simple name is also the last package segment, so each adapter class sits in a
        // package of its own name.
        clsName = ROOT_PACKAGE + type + "." + type;
        classNameMap.put(vendorAdTypeName, clsName);

        return clsName;
    }

    /**
     * Suffixes are tested longest-first wherever one ends with another: BIDNATIVEBANNER before
     * NATIVEBANNER before BANNER, BIDNATIVE before NATIVE, and each BID form before its plain
     * form. Reordering would split "XBIDBANNER" as vendor "XBID" with type BANNER. Matching is
     * case-sensitive, and a null input throws.
     */
    public static Pair<String, String> getVendorPair(String vendorAdTypeName) {
        if (vendorAdTypeName.endsWith(SPLASH)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length() - SPLASH.length()), SPLASH);
        } else if (vendorAdTypeName.endsWith(BID_NATIVE_BANNER)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length()
                    - BID_NATIVE_BANNER.length()), BID_NATIVE_BANNER);
        } else if (vendorAdTypeName.endsWith(NATIVE_BANNER)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length()
                    - NATIVE_BANNER.length()), NATIVE_BANNER);
        } else if (vendorAdTypeName.endsWith(BID_NATIVE)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length()
                    - BID_NATIVE.length()), BID_NATIVE);
        } else if (vendorAdTypeName.endsWith(BID_INTERSTITIAL)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length()
                    - BID_INTERSTITIAL.length()), BID_INTERSTITIAL);
        } else if (vendorAdTypeName.endsWith(BID_REWARDED_VIDEO)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length()
                    - BID_REWARDED_VIDEO.length()), BID_REWARDED_VIDEO);
        } else if (vendorAdTypeName.endsWith(BID_BANNER)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length() - BID_BANNER.length()), BID_BANNER);
        } else if (vendorAdTypeName.endsWith(NATIVE)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length() - NATIVE.length()), NATIVE);
        } else if (vendorAdTypeName.endsWith(BANNER)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length() - BANNER.length()), BANNER);
        } else if (vendorAdTypeName.endsWith(INTERSTITIAL)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length()
              - INTERSTITIAL.length()), INTERSTITIAL);
        } else if (vendorAdTypeName.endsWith(REWARDED_VIDEO)) {
            return new Pair<>(vendorAdTypeName.substring(0, vendorAdTypeName.length()
              - REWARDED_VIDEO.length()), REWARDED_VIDEO);
        } else {
            // Names with no listed suffix get two empty strings rather than null, so callers can
            // test both halves with TextUtils.isEmpty.
            return new Pair<>("", "");
        }
    }

    public static Class<?> classForVendorType(String vendorAdTypeName) {
        // The debug log runs before the empty check, so even empty names are logged while
        // debugging.
        if(AcbLog.isDebugging()){
            AcbLog.d("AcbClassLoader classForVendorType begin  "+vendorAdTypeName);
        }
        if (TextUtils.isEmpty(vendorAdTypeName))
            return null;
        // Class.forName failures are caught as Throwable, so a missing adapter class or one whose
        // static initialization fails yields null instead of an exception. This covers errors as
        // well as exceptions.
        try {
            String clsName = getAdapterClassName(vendorAdTypeName);
            if (!TextUtils.isEmpty(clsName))
                return Class.forName(clsName);
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Exact, case-sensitive comparison against three full names. Unlike classForVendorType,
     * nothing is trimmed, so padded or lowercase names do not match.
     */
    public static boolean isGoogleNativeAdapter(String vendor){
        return "ADMOBNATIVE".equals(vendor)
                || "DFPNATIVE".equals(vendor)
                || "ADXNATIVE".equals(vendor);

    }

}
