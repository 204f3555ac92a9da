/*
 * Builds request and log URLs by appending query parameters, one per chained with* call, to a base
 * URL held in the instance, and fills tracking URL templates with MD5-derived impression and click
 * IDs. Each instance mutates a single url string, and build returns whatever has been appended so
 * far. The static generators share impidTable: generateImpID stores the impression ID per ad, and
 * both click generators read it back. A click built before any impression for that ad gets the
 * literal text "null" in place of {impid}.
 */
package com.ad.adcaffe.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.utils.AdUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Instance methods return this so calls can be chained; the static helpers use no instance state.
 */
public class StringURLBuilder {


    /**
     * Source of the package manager, resources and system services for the instance methods;
     * withNetworkClass uses the context passed to it instead.
     */
    private Context mContext;

    /**
     * Grows with every with* call and is never reset, so calling the same with* twice adds that
     * parameter twice.
     */
    private String url = Constant.BaseURL;

    /**
     * Uppercase hex digits, indexed by a 4-bit value in bytesToHex.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public StringURLBuilder(Context context) {
        this.mContext = context;
    }



    /**
     * Replaces the whole URL, so any parameters appended before this call are discarded.
     */
    public void setBaseURL(String baseURL) {

        url = baseURL;
    }

    /**
     * Returns the accumulated string without clearing it; later with* calls keep appending to the
     * same URL.
     */
    public String build() {

        return url;

    }

    /**
     * Static and shared by all callers, keyed by ad id. A later impression for the same ad
     * overwrites the stored ID.
     */
    public static Hashtable<String, String> impidTable = new Hashtable<>();


    /**
     * Each with* method uses "?" for the first parameter and "&" afterwards, by checking for "?"
     * in the URL. For example, a base with no "?" becomes base?sdkversion=1.0, and a following
     * withOS adds &os=1. A base URL that already has a query gets "&" from the start.
     */
    public StringURLBuilder withAdcaffeSDKVersion() {

        if (url.contains("?"))
            url += "&" + "sdkversion" + "=" + "1.0";
        else
            url += "?" + "sdkversion" + "=" + "1.0";

        return this;
    }


    /**
     * If the package lookup throws, appVersion stays empty and the parameter is still appended as
     * "appversion=".
     */
    public StringURLBuilder withAppVersion() {
        String appVersion = "";
        try {
            // Flags 0 requests no extra package data; only versionName is read.
            PackageInfo pInfo = mContext.getApplicationContext().getPackageManager().getPackageInfo(mContext.getApplicationContext().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url.contains("?"))
            url += "&" + "appversion" + "=" + appVersion;
        else
            url += "?" + "appversion" + "=" + appVersion;

        return this;
    }


    /**
     * Always sends os=1, whatever the device.
     */
    public StringURLBuilder withOS() {

        if (url.contains("?"))
            url += "&" + "os" + "=" + 1;
        else
            url += "?" + "os" + "=" + 1;

        return this;
    }

    public StringURLBuilder withOSVersion() {
        // The release string is appended as returned, without URL encoding.
        String version = Build.VERSION.RELEASE;

        if (url.contains("?"))
            url += "&" + "osv" + "=" + version;
        else
            url += "?" + "osv" + "=" + version;

        return this;
    }


    public StringURLBuilder withDeviceType() {
        if (url.contains("?")) {
            // Tablet means the screen size bits of screenLayout are LARGE (3) or XLARGE (4);
            // NORMAL (2) or SMALL (1) gives devicetype=0.
            if (isTabletDevice()) {
                url += "&" + "devicetype" + "=" + 1;
            } else
                url += "&" + "devicetype" + "=" + 0;
        } else {
            if (isTabletDevice()) {
                url += "?" + "devicetype" + "=" + 1;
            } else
                url += "?" + "devicetype" + "=" + 0;
        }

        return this;
    }

    /// 0 --> mobile
    // 1 --> tablet
    private boolean isTabletDevice() {
        // Verifies if the Generalized Size of the device is LARGE or bigger to be
        // considered a Tablet
        return (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public StringURLBuilder withManufacture() {

        // Manufacturer and model names can contain spaces or symbols, so they are form-encoded; a
        // space becomes "+".
        if (url.contains("?"))
            url += "&" + "manufacture" + "=" + URLEncoder.encode(Build.MANUFACTURER);
        else
            url += "?" + "manufacture" + "=" + URLEncoder.encode(Build.MANUFACTURER);

        return this;
    }


    public StringURLBuilder withModel() {

        if (url.contains("?"))
            url += "&" + "model" + "=" + URLEncoder.encode(Build.MODEL);
        else
            url += "?" + "model" + "=" + URLEncoder.encode(Build.MODEL);

        return this;
    }


    public StringURLBuilder withISOCountryCode() {

        try {
            // A telephony failure anywhere in the try falls through to the catch, which still
            // tries to add a country from the default locale.
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            String countryCode = "";
            if (tm != null) {
                countryCode = tm.getNetworkCountryIso();
            }
            // An empty network country, for example with no SIM or while in airplane mode, falls
            // back to the default Locale's country, such as "US" for en_US.
            if (countryCode.length() < 1) {
                Locale loc = Locale.getDefault();
                String country = loc.getCountry();
                if (url.contains("?"))
                    url += "&" + "country" + "=" + URLEncoder.encode(country);
                else
                    url += "?" + "country" + "=" + URLEncoder.encode(country);
            } else {
                if (url.contains("?"))
                    url += "&" + "country" + "=" + URLEncoder.encode(countryCode);
                else
                    url += "?" + "country" + "=" + URLEncoder.encode(countryCode);
            }


        } catch (Exception e) {

            // Adds the locale country only if the try block did not already append one, so the
            // parameter is not sent twice.
            if (!url.contains("country="))//first time not set value
            {
                Locale loc = Locale.getDefault();
                String country = loc.getCountry();
                if (url.contains("?"))
                    url += "&" + "country" + "=" + URLEncoder.encode(country);
                else
                    url += "?" + "country" + "=" + URLEncoder.encode(country);
            }
        }

        return this;
    }


    public StringURLBuilder withAdFormat(int adFormat) {

        if (url.contains("?"))
            url += "&" + "adformat" + "=" + adFormat;
        else
            url += "?" + "adformat" + "=" + adFormat;

        return this;
    }


    /**
     * When no TelephonyManager is available, no carrier parameter is added at all.
     */
    public StringURLBuilder withCarrierName() {
        TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            String networkOperator = tel.getNetworkOperatorName();
            if (url.contains("?"))
                url += "&" + "carrier" + "=" + URLEncoder.encode(networkOperator);
            else
                url += "?" + "carrier" + "=" + URLEncoder.encode(networkOperator);

        }
        return this;
    }

    public StringURLBuilder withDisplayLanguage() {
        Locale loc = Locale.getDefault();
        // getDisplayLanguage gives the language name in the default locale, such as "English", not
        // a code, so it is encoded.
        String language = loc.getDisplayLanguage();
        if (url.contains("?"))
            url += "&" + "language" + "=" + URLEncoder.encode(language);
        else
            url += "?" + "language" + "=" + URLEncoder.encode(language);

        return this;


    }


    public StringURLBuilder withNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                // type is a ConnectivityManager network-type constant. Any exception here,
                // including one while reading the active network, is caught and leaves the URL
                // unchanged.
                int type = cm.getActiveNetworkInfo().getType();

                if (url.contains("?"))
                    url += "&" + "networktype" + "=" + type;
                else
                    url += "?" + "networktype" + "=" + type;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Same lookup as withNetworkType, but it writes the value under the key "network".
     */
    public StringURLBuilder withBugNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                int type = cm.getActiveNetworkInfo().getType();

                if (url.contains("?"))
                    url += "&" + "network" + "=" + type;
                else
                    url += "?" + "network" + "=" + type;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }


    public StringURLBuilder withNetworkClass(Context context) {
        TelephonyManager tm = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();
        String temp = "";
        // Maps the radio type to a generation label; for example, NETWORK_TYPE_LTE gives "4G",
        // HSPAP gives "3G", and any type not listed, Wi-Fi-only devices included, gives "unknown".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                temp = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                temp = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                temp = "4G";
                break;
            default:
                temp = "unknown";

        }

        if (url.contains("?"))
            url += "&" + "nc" + "=" + temp;
        else
            url += "?" + "nc" + "=" + temp;

        return this;

    }

    public StringURLBuilder withAdNum(int num) {

        if (url.contains("?"))
            url += "&" + "adnum" + "=" + num;
        else
            url += "?" + "adnum" + "=" + num;

        return this;
    }

    /**
     * The gaid is appended as given, without URL encoding.
     */
    public StringURLBuilder withGaid(String gaid) {
        try {
            if (url.contains("?")) {
                url += "&" + "gaid" + "=" + gaid;
            } else {
                url += "?" + "gaid" + "=" + gaid;
            }
        } catch (Exception e) {
        }

        return this;
    }

    /**
     * Width and height go under the short keys sw and sh.
     */
    public StringURLBuilder withScreenWidth(int width) {

        if (url.contains("?"))
            url += "&sw=" + width;
        else
            url += "?sw=" + width;

        return this;
    }

    public StringURLBuilder withScreenHeight(int height) {

        if (url.contains("?"))
            url += "&sh=" + height;
        else
            url += "?sh=" + height;

        return this;

    }

    /**
     * The package name doubles as the app id.
     */
    public StringURLBuilder withAppid() {
        String packName = mContext.getApplicationContext().getPackageName();

        if (url.contains("?"))
            url += "&" + "appid" + "=" + packName;
        else
            url += "?" + "appid" + "=" + packName;

        return this;
    }

    public StringURLBuilder withPublisherID(String publisherID) {

        if (url.contains("?"))
            url += "&" + "publisherid" + "=" + publisherID;
        else
            url += "?" + "publisherid" + "=" + publisherID;

        return this;
    }


    /**
     * Requests are tagged with requestid; withShowRequestID uses showreqid for the show event.
     */
    public StringURLBuilder withRequestID(String adid) {

        if (url.contains("?"))
            url += "&" + "requestid" + "=" + adid;
        else
            url += "?" + "requestid" + "=" + adid;

        return this;

    }


    public StringURLBuilder withShowRequestID(String adid) {

        if (url.contains("?"))
            url += "&" + "showreqid" + "=" + adid;
        else
            url += "?" + "showreqid" + "=" + adid;

        return this;

    }

    public StringURLBuilder withShowTimestamp() {
        // Milliseconds since the epoch, taken at the moment of the call; withTimestamp does the
        // same under reqtime.
        String timestamp = System.currentTimeMillis() + "";
        if (url.contains("?"))
            url += "&" + "showreqtime" + "=" + timestamp;
        else
            url += "?" + "showreqtime" + "=" + timestamp;

        return this;

    }


    /**
     * The placement id is appended unencoded.
     */
    public StringURLBuilder withPlacementID(String palcementid) {

        if (url.contains("?"))
            url += "&" + "placementid" + "=" + palcementid;
        else
            url += "?" + "placementid" + "=" + palcementid;

        return this;

    }


    public StringURLBuilder withIPAddress() {

        // The address string from AdUtils is appended exactly as returned.
        String ip = AdUtils.getIPAddress(true);

        if (url.contains("?"))
            url += "&" + "ip" + "=" + ip;
        else
            url += "?" + "ip" + "=" + ip;

        return this;

    }


    public StringURLBuilder withTimestamp() {

        String timestamp = System.currentTimeMillis() + "";
        if (url.contains("?"))
            url += "&" + "reqtime" + "=" + timestamp;
        else
            url += "?" + "reqtime" + "=" + timestamp;

        return this;
    }


    /**
     * Returns one filled URL per template in ad.imptracers, in the same order; an empty tracer
     * list gives an empty list and leaves impidTable untouched.
     */
    public static ArrayList<String> generateImpID(Ad ad, Context context, String placementid) {
        ArrayList<String> tempArray = new ArrayList<>();
        for (String tempStr : ad.imptracers) {

            String gaid = AdCaffeManager.mGaid;
            String adid = ad.adid;
            String encryptCode = "";
            // Each template reads the clock separately, so templates can end up with different
            // impids and imptimes.
            String timestamp = System.currentTimeMillis() + "";

            // impression id: MD5 of gaid + adid + "1" + timestamp
            String temp = gaid + adid + "1" + timestamp;
            byte[] b = new byte[0];
            try {
                b = temp.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            byte[] digest = md.digest(b);
            if (digest != null) {
                encryptCode = bytesToHex(digest);
            }

            // String.replace swaps every occurrence of the placeholder, so a template that repeats
            // {impid} gets the same value at each spot.
            tempStr = tempStr.replace("{impid}", encryptCode);
            tempStr = tempStr.replace("{imptime}", timestamp);
            tempStr = tempStr.replace("{placementid}", placementid);
            // With several templates, the table ends up holding the ID of the last one, which is
            // the one later click URLs will use.
            impidTable.put(ad.adid, encryptCode);

            tempArray.add(tempStr);
        }

        // The MD5 digest is 16 bytes, so each impid is 32 uppercase hex characters.
        return tempArray;
    }


    /**
     * Fills only the first click tracer. {clickid}, {clicktime}, {placementid} and {impid} are
     * substituted; other placeholders are left as they are.
     */
    public static String generateFbClickID(Ad ad, Context context, String placementid) {
        String tempClickStr = ad.clicktracers.get(0);

        // Reads the static mGaid field; generateClickID reads the gaid through
        // getInstance().getGaid() instead.
        String gaid = AdCaffeManager.mGaid;
        String adid = ad.adid;
        String encryptCode = "";
        String timestamp = System.currentTimeMillis() + "";

        // click id: MD5 of gaid + adid + "2" + timestamp
        String temp = gaid + adid + "2" + timestamp;
        byte[] b = new byte[0];
        try {
            b = temp.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest(b);
        if (digest != null) {
            encryptCode = bytesToHex(digest);
        }

        tempClickStr = tempClickStr.replace("{clickid}", encryptCode);
        tempClickStr = tempClickStr.replace("{clicktime}", timestamp);
        tempClickStr = tempClickStr.replace("{placementid}", placementid);

        // Depends on generateImpID having run earlier for this ad id.
        String impId = impidTable.get(ad.adid);
        tempClickStr = tempClickStr.replace("{impid}", impId == null ? "null" : impId);

        return tempClickStr;
    }


    /**
     * Always returns two entries: index 0 is the filled first click tracer and index 1 is the
     * filled call-to-action URL. Whichever branch is not taken leaves its entry as an empty
     * string.
     */
    public static ArrayList<String> generateClickID(Ad ad, Context context, String placementid) {

        String fbUrl = "";
        String cta_url = "";
        // For ads with isadm == 1 only the click tracer is filled; for all other ads only ctaurl
        // is.
        if (ad.isadm == 1) {
            fbUrl = ad.clicktracers.get(0);
        } else {
            cta_url = ad.ad.ctaurl;
        }

        ArrayList<String> urlArray = new ArrayList<>();
        String gaid = AdCaffeManager.getInstance(context.getApplicationContext()).getGaid();
        String adid = ad.adid + "";

        String encryptCode = "";
        String timestamp = System.currentTimeMillis() + "";

        // click id: MD5 of gaid + adid + "2" + timestamp
        String temp = gaid + adid + "2" + timestamp;
        byte[] b = new byte[0];
        try {
            b = temp.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest(b);
        if (digest != null) {
            encryptCode = bytesToHex(digest);
        }


        //facebook click tracers
        String tempClickStr = fbUrl;
        tempClickStr = tempClickStr.replace("{clickid}", encryptCode);
        tempClickStr = tempClickStr.replace("{clicktime}", timestamp);
        tempClickStr = tempClickStr.replace("{placementid}", placementid);

        String impId = impidTable.get(ad.adid);
        tempClickStr = tempClickStr.replace("{impid}", impId == null ? "null" : impId);

        String final_cta_url = "";
        // The call-to-action URL gets only {clickid} and {placementid}; any {clicktime} or {impid}
        // in it stays unreplaced.
        if (ad.isadm != 1) {
            final_cta_url = cta_url;
            final_cta_url = final_cta_url.replace("{clickid}", encryptCode);
            final_cta_url = final_cta_url.replace("{placementid}", placementid);
        }
        // Both URLs share one click ID and one timestamp, since the hash is computed once before
        // either is filled.
        urlArray.add(tempClickStr);
        urlArray.add(final_cta_url);

        return urlArray;
    }

    /**
     * Hashes publisherID, placementId, packageName, timestamp and mAdid joined with no separator,
     * in that order. Reordering the parts changes the result. For example, placementId "32" with
     * packageName "0" gives the same input as placementId "3" with packageName "20".
     */
    public static String generateBid(String timestamp, String placementId, String packageName) {

        // These static values are read at call time; a null one enters the hash input as the text
        // "null", by the rules of Java string concatenation.
        String publisherId = AdCaffeManager.publisherID;
        String adid = AdCaffeManager.mAdid;
        String encryptCode = "";

        String temp = publisherId + placementId + packageName + timestamp + adid;
        byte[] b = new byte[0];
        try {
            b = temp.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The result is 32 uppercase hex characters.
        byte[] digest = md.digest(b);
        if (digest != null) {
            encryptCode = bytesToHex(digest);
        }
        return encryptCode;
    }


    /**
     * Returns a copy of the click tracers with no placeholders replaced; changing the list does
     * not change ad.clicktracers.
     */
    public static ArrayList<String> generateClickID(Ad ad) {
        return new ArrayList<>(ad.clicktracers);
    }


    /**
     * Each byte becomes two characters, high nibble first. For example, byte 0x3C gives "3C" and
     * an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255; -1 becomes 255, which gives
            // "FF". Without the mask, v >>> 4 would give an index far outside hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    //For life cycle log

    public StringURLBuilder withEventType(String eventType) {
        // eventType, action and errorCode are appended without encoding; withDetail is the one log
        // parameter that is encoded.
        if (url.contains("?"))

            url += "&" + "event_type" + "=" + eventType;
        else
            url += "?" + "event_type" + "=" + eventType;
        return this;


    }

    public StringURLBuilder withActionType(String action) {

        if (url.contains("?"))
            url += "&" + "action" + "=" + action;
        else
            url += "?" + "action" + "=" + action;
        return this;

    }

    public StringURLBuilder withErrorCode(String errorCode) {

        if (url.contains("?"))
            url += "&" + "error_code" + "=" + errorCode;
        else
            url += "?" + "error_code" + "=" + errorCode;
        return this;
    }

    public StringURLBuilder withDetail(String detail) {
        // Encoding here lets free text carry spaces, "&" or "=" without breaking the query.
        detail = URLEncoder.encode(detail);
        if (url.contains("?"))
            url += "&" + "detail" + "=" + detail;
        else
            url += "?" + "detail" + "=" + detail;

        return this;
    }


    /**
     * Values for withEventType.
     */
    public static final String EVENT_INIT = "init";
    // Event type load
    public static final String EVENT_LOAD = "load";
    // Event type show
    public static final String EVENT_SHOW = "show";
    // Event type redirect
    public static final String EVENT_REDIRECT = "redirect";
    // Event type close
    public static final String EVENT_CLOSE = "close";

    /**
     * The CODE_ and ACTION_ strings hold only letters and digits, so they need no encoding when
     * appended.
     */
    public static final String CODE_NO_GAID = "1001";

    public static final String ACTION_NO_GAID = "nogaid";

    public static final String CODE_LOAD_FAIL = "2001";
    public static final String ACTION_LOAD_FAIL = "loadfail";
    public static final String CODE_LOAD_NO_AD = "2002";
    public static final String ACTION_LOAD_NO_AD = "loadnoad";
    public static final String CODE_LOAD_RESOURCE_FAIL = "2003";
    public static final String ACTION_LOAD_RESOURCE_FAIL = "resourcefail";

    public static final String CODE_SHOW_BANNER_EXCEPTION = "3001";
    public static final String CODE_SHOW_INTERSTITIAL_EXCEPTION = "3002";
    public static final String CODE_SHOW_NATIVE_EXCEPTION = "3003";
    public static final String ACTION_SHOW_EXCEPTION = "showexception";

    public static final String CODE_SHOW_BANNER_NO_AD = "3101";
    public static final String CODE_SHOW_INTERSTITIAL_NO_AD = "3102";
    public static final String CODE_SHOW_NATIVE_NO_AD = "3103";
    public static final String ACTION_SHOW_NO_AD = "shownoad";

    public static final String CODE_REDIRECT_FAIL = "4001";
    public static final String ACTION_REDIRECT_FAIL = "redirectfail";
    /**
     * CODE_REDIRECT_TIMEOUT has no ACTION_ constant of its own.
     */
    public static final String CODE_REDIRECT_TIMEOUT = "4002";

    public static final String CODE_CLOSE_INTERSITIAL = "5001";
    /**
     * Holds the same text as EVENT_CLOSE, "close", but the two are used as different parameters.
     */
    public static final String ACTION_CLOSE = "close";

}
