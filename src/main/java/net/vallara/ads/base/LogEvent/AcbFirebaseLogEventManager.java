/*
 * Translates ad lifecycle events into analytics events and hands them to the listener held in
 * AcbAds. The two-argument entry point maps each internal key to an event name and a parameter
 * key. It builds one string value from the parameter map: placement, vendor type, a shortened hash
 * of the ids and several request details, joined by SPLIT and cut to 100 characters. The
 * three-argument overload checks the names and value against analytics naming limits, filters by
 * the configured analytics level, and posts accepted events to the main handler. Rejected events
 * are replaced by one AcbAds_ErrorEvent carrying the concatenated text.
 */
package net.vallara.ads.base.LogEvent;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.AcbAds;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbEncrypt;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AcbFirebaseLogEventManager {
    private static final String TAG = "flurryModify_firebase";
    /**
     * Matches any character outside letters, digits and underscore; compiled on first use in
     * firebaseRestrictionDetection and reused afterwards.
     */
    private static Pattern pattern;
    /**
     * Matches a first character that is not an ASCII letter, so find() is true when a key name
     * starts with a digit, underscore or other symbol.
     */
    private static Pattern patternForInitialsVerification;

    /**
     * Compared case-sensitively by exact equality in isNotReservedGoogleEventName; an event
     * carrying one of these names is rejected.
     */
    private static final String[] RESERVED_GOOGLE_EVENT_NAMES = {
            "ad_activeview",
            "ad_click",
            "ad_exposure",
            "ad_impression",
            "ad_query",
            "adunit_exposure",
            "app_clear_data",
            "app_uninstall",
            "app_update",
            "error",
            "first_open",
            "first_visit",
            "in_app_purchase",
            "notification_dismiss",
            "notification_foreground",
            "notification_open",
            "notification_receive",
            "os_update",
            "screen_view",
            "session_start",
            "user_engagement"
    };

    /**
     * Separates the fields inside an event value, so placement "p", vendor type "t" and hash part
     * "h" become "p$&t$&h".
     */
    public final static String SPLIT = "$&";
    public final static String SPLIT_2ND = "@#";
    /**
     * Joins the id0, id1 and id2 parameters in getIdValue before hashing.
     */
    private final static String SPLIT_3ND = "_";

    /**
     * Keys without a matching case fall through the switch and log nothing. Each case picks an
     * event name that groups related keys and a parameter key naming the step, so
     * "ad_fetch_failed" becomes event AcbAds_AppLoadAd with key fetch_failed.
     */
    public static void logFirebaseEvent(String key, Map<String, String> parameters) {
        switch (key) {
            case "ad_load":
                logFirebaseEvent("AcbAds_AppLoadAd", "load", getValue(parameters));
                break;
            case "ad_fetch_failed":
                logFirebaseEvent("AcbAds_AppLoadAd", "fetch_failed", getValue(parameters));
                break;
            case "ad_fetch_success":
                logFirebaseEvent("AcbAds_AppLoadAd", "fetch_success", getValue(parameters));
                break;
            case "ad_preload":
                logFirebaseEvent("AcbAds_AppLoadAd", "preload", getValue(parameters));
                break;
            case "ad_load_cancel":
                logFirebaseEvent("AcbAds_AppLoadAd", "cancel", getValue(parameters));
                break;
            case "ad_fetch":
                logFirebaseEvent("AcbAds_AppLoadAd", "fetch", getValue(parameters));
                break;
            case "ad_load_success":
                logFirebaseEvent("AcbAds_AppLoadAdFinished", "load_success", getValue(parameters));
                break;
            case "ad_load_failed":
                logFirebaseEvent("AcbAds_AppLoadAdFinished", "failed", getValue(parameters));
                break;
            case "ad_show_impression":
                logFirebaseEvent("AcbAds_Info_Impression", "thirdparty", getValue(parameters));
                break;
            case "ad_show_success":
                logFirebaseEvent("AcbAds_Info_Impression", "show", getValue(parameters));
                // A successful show sends a second event on the same name, whose value starts with
                // the ad_chance parameter instead of the placement.
                logFirebaseEvent("AcbAds_Info_Impression", "ad_chance", getShowAdChanceValue(parameters));
                break;
            case "ad_show_failed":
                logFirebaseEvent("AcbAds_AppShowAd", "show_failed", getValue(parameters));
                break;
            case "ad_close":
                logFirebaseEvent("AcbAds_AppShowAd", "close", getValue(parameters));
                break;
            case "ad_click":
                logFirebaseEvent("AcbAds_AppShowAd", "click", getValue(parameters));
                break;
            case "ad_discard":
                logFirebaseEvent("AcbAds_StrategyRequest", "discard_ad", getValue(parameters));
                break;
            case "ad_reward":
                logFirebaseEvent("AcbAds_AppShowAd", "reward", getValue(parameters));
                break;
            case "strategy_ad_loaded":
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_ad_loaded", getValue(parameters));
                break;
            case "strategy_failed":
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_failed", getValue(parameters));
                break;
            case "strategy_cancel":
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_cancel", getValue(parameters));
                break;
            case "strategy_success":
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_success", getValue(parameters));
                break;
            case "adapter_failed":
                logFirebaseEvent("AcbAds_AdapterRequest", "failed", getValue(parameters));
                break;
            case "adapter_cancel":
                logFirebaseEvent("AcbAds_AdapterRequest", "cancel", getValue(parameters));
                break;
            case "bid_failed":
                logFirebaseEvent("AcbAds_AdapterRequest", "bid_failed", getValue(parameters));
                break;
            case "bid_success":
                logFirebaseEvent("AcbAds_AdapterRequest", "bid_success", getValue(parameters));
                break;
            case "bid":
                logFirebaseEvent("AcbAds_AdapterRequest", "bid", getValue(parameters));
                break;
            case "adapter_success":
                logFirebaseEvent("AcbAds_AdapterRequest", "request_success", getValue(parameters));
                break;
            case "strategy_start":
                // Only placement name and strategy type are sent for a strategy start, without
                // vendor, hash or timing fields.
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_start", getValue(parameters, Arrays.asList("placement_name", "strategy_type")));
                break;
            case "adapter_request":
                logFirebaseEvent("AcbAds_AdapterRequest", "request", getValue(parameters));
                break;
        }
    }

    /**
     * Joins the listed parameters in order. A separator is added only before a present name and
     * only when the buffer already holds something, so placement_name "p" and strategy_type "s"
     * give "p$&s", while an absent placement_name gives just "s".
     */
    private static String getValue(Map<String, String> parameters, List<String> valuesName) {
        StringBuilder buffer = new StringBuilder();
        for (String name : valuesName) {
            if (buffer.length() != 0) {
                buffer.append(!parameters.containsKey(name) ? "" : SPLIT);
            }
            buffer.append(parameters.containsKey(name) ? parameters.get(name) : "");
        }
        return buffer.toString();
    }

    /**
     * Fields are added in a fixed order and each one is skipped when empty, so later fields shift
     * position when one is missing. The whole string is then cut to 100 characters, the value
     * limit checked later.
     */
    private static String getValue(Map<String, String> parameters) {
        StringBuilder buffer = new StringBuilder();
        String placementName = parameters.get("placement_name");
        String vendorName = parameters.get("vendor");
        String tempId = getIdValue(parameters);
        String id = AcbEncrypt.md5(tempId);
        String requestReason = parameters.get("reason");
        String requestReasonDesc = parameters.get("reason_description");
        String timeCost = parameters.get("elapsed_time");
        String uiTag = parameters.get("ui_tag");
        String currentRound = parameters.get("current_round");
        if (!TextUtils.isEmpty(placementName)) {
            // Placement names longer than 30 characters are cut to their first 30.
            buffer.append(placementName.length() >= 30 ? placementName.substring(0, 30) : placementName);
        }
        Map vendorTypeMap = AdConfig.getVendorTypeMap();
        // The vendor is looked up in lower case with the English locale, so the result does not
        // depend on the device language.
        if (!TextUtils.isEmpty(vendorName) && vendorTypeMap != null) {
            if (vendorTypeMap.containsKey(vendorName.toLowerCase(Locale.ENGLISH))) {
                buffer.append(SPLIT + vendorTypeMap.get(vendorName.toLowerCase(Locale.ENGLISH)));
            } else {
                // An unmapped vendor is reported through a separate AcbAds_FirebaseTest event,
                // sent before the caller's event, and the map's "other" entry stands in for it.
                logFirebaseEvent("AcbAds_FirebaseTest", "vendorType", vendorName.toLowerCase(Locale.ENGLISH));
                buffer.append(SPLIT + vendorTypeMap.get("other"));
            }
        }
        // Only the last ten characters of the MD5 digest of the joined ids are kept, which keeps
        // the value short.
        if (!TextUtils.isEmpty(id)) {
            int index = id.length();
            buffer.append(SPLIT + id.substring(index - 10, index));
        }
        if (!TextUtils.isEmpty(requestReason)) {
            buffer.append(SPLIT + requestReason);
        }
        if (!TextUtils.isEmpty(requestReasonDesc)) {
            buffer.append(SPLIT + requestReasonDesc);
        }
        if (!TextUtils.isEmpty(timeCost)) {
            buffer.append(SPLIT + timeCost);
        }

        if (!TextUtils.isEmpty(uiTag)) {
            // A UI tag equal to the placement name, ignoring case, is written as "0" instead of
            // repeating the name.
            if (uiTag.equalsIgnoreCase(placementName)) {
                buffer.append(SPLIT + "0");
            } else {
                buffer.append(SPLIT + uiTag);
            }
        }

        if (!TextUtils.isEmpty(currentRound)) {
            buffer.append(SPLIT + currentRound);
        }

        String result = buffer.toString();
        // For example, a 130-character result keeps characters 0 to 99.
        return result.length() > 100 ? result.substring(0, 100) : result;
    }

    /**
     * Builds the value for the ad_chance event from the ad_chance parameter, then the vendor type
     * and hash part as in getValue. It leaves out the placement, reason, timing, tag and round
     * fields and caps the result at 100 characters.
     */
    private static String getShowAdChanceValue(Map<String, String> parameters) {
        StringBuilder buffer = new StringBuilder();
        String adChance = parameters.get("ad_chance");
        String vendorName = parameters.get("vendor");
        String tempId = getIdValue(parameters);
        String id = AcbEncrypt.md5(tempId);

        Map vendorTypeMap = AdConfig.getVendorTypeMap();
        // Appended unconditionally, so it leads the value even when the vendor and hash fields are
        // skipped.
        buffer.append(adChance);
        if (!TextUtils.isEmpty(vendorName) && vendorTypeMap != null) {
            if (vendorTypeMap.containsKey(vendorName.toLowerCase(Locale.ENGLISH))) {
                buffer.append(SPLIT);
                buffer.append(vendorTypeMap.get(vendorName.toLowerCase(Locale.ENGLISH)));
            } else {
                logFirebaseEvent("AcbAds_FirebaseTest", "vendorType", vendorName.toLowerCase(Locale.ENGLISH));
                buffer.append(SPLIT);
                buffer.append(vendorTypeMap.get("other"));
            }
        }
        if (!TextUtils.isEmpty(id)) {
            int index = id.length();
            buffer.append(SPLIT);
            buffer.append(id.substring(index - 10, index));
        }
        String result = buffer.toString();
        return result.length() > 100 ? result.substring(0, 100) : result;
    }

    /**
     * Adds an underscore only in front of a non-empty id1 or id2. So id0 "a", an empty id1 and id2
     * "c" give "a_c", and an empty id0 with id1 "b" gives "_b".
     */
    private static String getIdValue(Map<String, String> parameters) {
        String tempId0 = TextUtils.isEmpty(parameters.get("id0")) ? "" : parameters.get("id0");
        String spiltLine0 = TextUtils.isEmpty(parameters.get("id1")) ? "" : SPLIT_3ND;
        String tempId1 = TextUtils.isEmpty(parameters.get("id1")) ? "" : parameters.get("id1");
        String spiltLine1 = TextUtils.isEmpty(parameters.get("id2")) ? "" : SPLIT_3ND;
        String tempId2 = TextUtils.isEmpty(parameters.get("id2")) ? "" : parameters.get("id2");
        return tempId0 + spiltLine0 + tempId1 + spiltLine1 + tempId2;
    }

    /**
     * Sends nothing, not even the error event, while AcbAds has no listener. The Bundle carries
     * one entry, keyName mapped to value.
     */
    public static void logFirebaseEvent(final String eventName, final String keyName, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(keyName, value);
        if(AcbAds.logEventListener != null) {
            if (firebaseRestrictionDetection(eventName, keyName, value)) {
                // Level "none" only writes the debug log, and "debug" logs and sends every valid
                // event. Any other level sends only events whose name starts with AcbAds_Info_,
                // such as impressions.
                switch (AdConfig.optString("info", "app", "firebaseAnalyticsLevel")) {
                    case "none":
                        AcbLog.d(TAG, "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        return;
                    case "debug":
                        AcbLog.d(TAG, "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        notifyFirebaseListener(eventName, bundle);
                        return;
                    default:
                        if (eventName.startsWith("AcbAds_Info_")) {
                            AcbLog.d(TAG, "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                            notifyFirebaseListener(eventName, bundle);
                        }
                }
            } else {
                // Event name, key and value are concatenated without separators and cut to 100
                // characters, so an over-long event is still reported in a form that fits the
                // value limit.
                String name = (eventName + keyName + value);
                String errorEvent = name.length() > 100 ? name.substring(0, 100) : name;

                Bundle b = new Bundle();
                b.putString("error_event", errorEvent);
                // The error event skips the level check and is sent whenever a listener is set.
                notifyFirebaseListener("AcbAds_ErrorEvent", b);
                AcbLog.d(TAG, "this data is exceed firebase limit");
            }
        }
    }

    /**
     * Posts delivery to the handler returned by getMainHandler. The listener is read again when
     * the task runs, so a listener cleared in between receives nothing.
     */
    private static void notifyFirebaseListener(final String eventName, final Bundle bundle){
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(AcbAds.logEventListener != null)
                    AcbAds.logEventListener.logFirebaseEvent(eventName, bundle);
            }
        });
    }

    //event and key names: not more than 40 characters of A-Z, a-z, 0-9 and _; key names must start with a letter
    //value: not more than 100 characters
    //reserved prefixes and Google's own event names are rejected
    //when debugging, a violation raises an AssertionError, which is only logged
    private static boolean firebaseRestrictionDetection(String eventName, String keyName, String value) {
        try {
            // Compiled on the first call and cached in the static fields for later calls.
            if (pattern == null) {
                pattern = Pattern.compile("[^0-9a-zA-Z_]");
            }
            if (patternForInitialsVerification == null) {
                patternForInitialsVerification = Pattern.compile("^[^a-zA-Z]");
            }
            Matcher matcher = pattern.matcher(eventName);
            Matcher keyMatcher = pattern.matcher(keyName);
            Matcher matcherInputKey = patternForInitialsVerification.matcher(keyName);
            // Both branches apply the same checks in the same order. In the non-debugging branch a
            // violation returns false, and the caller then sends AcbAds_ErrorEvent instead.
            if (AcbLog.isDebugging()) {
                if (eventName.length() > 40) throw new AssertionError("firebase event name is > 40 character");
                if (keyName.length() > 40) throw new AssertionError("firebase key name is > 40 character");
                if (value.length() > 100) throw new AssertionError("firebase value is > 100 character");
                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz")|| eventName.startsWith("GAI"))
                    throw new AssertionError("firebase event name is begin with FixBaseX or GoGeLyz or GAI");
                if (!isNotReservedGoogleEventName(eventName)) throw new AssertionError("firebase event name is user google event " + eventName);
                // Key names must start with a letter; an empty key name passes, because the
                // anchored pattern finds nothing in it.
                if (matcherInputKey.find()) throw new AssertionError("firebase key name is not english letter");
                // find() on the shared character pattern is true when any character of either name
                // falls outside letters, digits and underscore.
                if (matcher.find() || keyMatcher.find())
                    throw new AssertionError("firebase event or key name is 0-9 or a-z or A-Z or _");
            } else {
                if (eventName.length() > 40) return false;
                if (keyName.length() > 40) return false;
                if (value.length() > 100) return false;
                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) return false;
                if (! isNotReservedGoogleEventName(eventName)) return false;
                if (matcherInputKey.find()) return false;
                if (matcher.find() || keyMatcher.find()) return false;
            }
        } catch (Throwable e) {
            AcbLog.w("PatternSyntaxException : " + e);
        }
        // Reached when every check passes, and also when a check or the compilation throws, since
        // the catch only logs.
        return true;
    }

    /**
     * Returns false only when the name exactly equals a reserved entry; a name that differs only
     * in case is not treated as reserved.
     */
    private static boolean isNotReservedGoogleEventName(String eventName) {
        for (int i = 0; i < RESERVED_GOOGLE_EVENT_NAMES.length; i++) {
            if (eventName.equals(RESERVED_GOOGLE_EVENT_NAMES[i])) {
                return false;
            }
        }
        return true;
    }

}
