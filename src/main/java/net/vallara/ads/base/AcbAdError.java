/*
 * Builds AcbError values for the ad SDK from numeric codes, and turns an error back into a short
 * reason string. createError picks a fixed message by code and passes it to createCustomMsgError,
 * the plain constructor path. create3rdSDKError and createAdmobError instead tag the error
 * THIRD_SDK_ERROR and put vendor detail in its info map. getReasonString reads that map back, so
 * the key/value layout written by those builders is what it prints.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbError;

public class AcbAdError {

    /**
     * These int values are the first thing getReasonString prints, so changing one changes every
     * reason string for that error.
     */
    public static final int UNKNOWN_ERROR                    = 0;
    public static final int INVALID_LOAD_PARAMETER           = 1;
    public static final int PLACEMENT_NOT_FOUND              = 2;
    public static final int INVALID_POOL_CONFIG              = 3;

    public static final int LOAD_TIMEOUT                     = 4;
    public static final int UNEXPECTED_EXCEPTION             = 9;

    public static final int CREATE_ADAPTER_FAILED            = 11;
    public static final int NETWORK_NOT_REACHABLE            = 12;

    public static final int NETWORK_TYPE_FORBIDDEN           = 13;
    public static final int REACH_FREQUENCY_CAP              = 14;

    public static final int ID_SETTING_INCORRECT             = 15;
    public static final int UNSUPPORTED_ADSIZE               = 16;
    public static final int INVALID_MEDIATION_CONFIG         = 17;
    public static final int ADAPTER_ALREADY_LOADED           = 18;
    public static final int ADAPTER_REQUEST_TIMEOUT          = 19;
    public static final int NO_AD_RETURNED                   = 20;
    public static final int RESOURCE_LOAD_FAILED             = 21;

    public static final int ADAPTER_INITIALIZE_FAILED         = 22;
    public static final int NO_ACTIVITY_CONTEXT              = 23;
    public static final int WAIT_TIMEOUT_STANDBY             = 25;

    // Debug TestMode
    public static final int TEST_MODE_ALL_NO_FILL            = 26;
    public static final int TEST_MODE_ALL_FAKE               = 27;

    public static final int REACH_MAX_SHOW                   = 28;
    public static final int REACH_MAX_CLICK                  = 29;

    public static  final int GMS_NOT_INSTALLED               = 30;
    public static final  int NOT_INSTALLED_BY_GOOGLEPLAY      = 31;

    // For 3rd SDK internal SDK error
    public static final int THIRD_SDK_ERROR                  = 90;

    /**
     * Cap, in characters, on the whole string that getReasonString returns.
     */
    private static final int ERROR_STRING_MAX_LENGTH = 35;
    /**
     * Cap on each info value appended by getReasonString, applied before the overall cap.
     */
    private static final int REASON_STRING_MAX_LENGTH = 30;

    /**
     * Codes without a case below fall through with an empty message rather than failing. These
     * include UNKNOWN_ERROR, UNEXPECTED_EXCEPTION, the test-mode codes and THIRD_SDK_ERROR.
     */
    public static AcbError createError(int code) {
        String msg = "";
        switch (code) {
            case INVALID_LOAD_PARAMETER:
                msg = "Calling load() method with null listener or count <= 0";
                break;
            case PLACEMENT_NOT_FOUND:
                msg = "Placement name not found or is deactivated";
                break;
            case INVALID_POOL_CONFIG:
                msg = "No adItem found in placement";
                break;
            case LOAD_TIMEOUT:
                msg = "Loader loads timeout";
                break;
            case CREATE_ADAPTER_FAILED:
                msg = "Adapter not imported or initialize failed";
                break;
            case NETWORK_NOT_REACHABLE:
                msg = "Network not reachable";
                break;
            case NETWORK_TYPE_FORBIDDEN:
                msg = "Network type forbidden";
                break;
            case REACH_FREQUENCY_CAP:
                msg = "Reach the frequency cap";
                break;
            case ID_SETTING_INCORRECT:
                msg = "App id or Ad id setting incorrect";
                break;
            case UNSUPPORTED_ADSIZE:
                msg = "Unsupported banner AdSize";
                break;
            case INVALID_MEDIATION_CONFIG:
                msg = "Invalid mediateVendor config";
                break;
            case ADAPTER_ALREADY_LOADED:
                msg = "Adapter already loaded";
                break;
            case ADAPTER_REQUEST_TIMEOUT:
                msg = "Adapter request timeout";
                break;
            case NO_AD_RETURNED:
                msg = "Request finished but no ad returned";
                break;
            case RESOURCE_LOAD_FAILED:
                msg = "NativeAd resource load failed";
                break;
            case ADAPTER_INITIALIZE_FAILED:
                msg = "Adapter is initialize failed";
                break;
        }
        return createCustomMsgError(code, msg);
    }

    public static AcbError createCustomMsgError(int code, String customMsg) {
        return new AcbError(code, customMsg);
    }

    /**
     * When key is null or empty, no info map is attached, so getReasonString prints only the code.
     * A null msg under a non-empty key is still stored and later printed as "null".
     */
    public static AcbError create3rdSDKError(String key, String msg) {
        HashMap<String, Object> info = null;
        if (!TextUtils.isEmpty(key)) {
            info = new HashMap<>();
            info.put(key, msg);
        }

        return new AcbError(AcbAdError.THIRD_SDK_ERROR, "3rd SDK internal error", info);
    }

    /**
     * Unlike create3rdSDKError, this always attaches an info map. The string argument becomes the
     * map key and the chosen text its value, so code "k" with error 3 gives info {k=No fill}.
     */
    public static AcbError createAdmobError(String code, int admobErrorCode) {
        // AdMob error codes: 1 invalid request, 2 network error, 3 no fill
        String msg;
        switch (admobErrorCode) {
            case 1:
                msg = "Invalid request";
                break;
            case 2:
                msg = "Network error";
                break;
            case 3:
                msg = "No fill";
                break;
            default:
                msg = "Internal error";
                break;
        }

        HashMap<String, Object> info = new HashMap<>();
        info.put(code, msg);
        return new AcbError(AcbAdError.THIRD_SDK_ERROR, "3rd SDK internal error", info);
    }

    /**
     * A null or empty vendorName leaves the message ending at the label, with nothing after it.
     */
    public static  AcbError createInitializeFailed(String vendorName){
        StringBuilder message = new StringBuilder();
        message.append("Adapter is initia failed ");
        message.append("======> vendorName : ").append(TextUtils.isEmpty(vendorName)?"":vendorName);
        return AcbAdError.createCustomMsgError(ADAPTER_INITIALIZE_FAILED,message.toString());
    }

    /**
     * Starts with the numeric code. Only for THIRD_SDK_ERROR with a non-empty info map does it add
     * each value, never its key, in the map's iteration order, each prefixed by "@#" and cut to 30
     * characters. Example: code 90 with one 40-character value gives "90", "@#" and 30 characters,
     * 34 in all, returned whole. A second value would pass 35, and the result is cut to its first
     * 35 characters.
     */
    public static String getReasonString(AcbError error){
        StringBuilder builder = new StringBuilder();
        builder.append(error.getCode());
        if(error.getUserInfo() != null && !error.getUserInfo().isEmpty()){
            if(error.getCode() == THIRD_SDK_ERROR) {
                for(Map.Entry<String,Object> entry : error.getUserInfo().entrySet()){
                    // A null value cannot be turned into text with toString, so the literal "null"
                    // is written instead.
                    if(entry.getValue()==null){
                        builder.append("@#").append("null");
                        continue;
                    }
                    String errorStr = entry.getValue().toString();
                    if(errorStr.length() >= REASON_STRING_MAX_LENGTH){
                        builder.append("@#").append(errorStr, 0, REASON_STRING_MAX_LENGTH);
                    }else{
                        builder.append("@#").append(errorStr);
                    }
                }
            }
        }
        // Other error codes print only an int, at most 11 characters, so they never reach this
        // cap.
        if(builder.toString().length()>= ERROR_STRING_MAX_LENGTH){
            return builder.toString().substring(0, ERROR_STRING_MAX_LENGTH);
        }
        return builder.toString();
    }
}
