package net.vallara.ads.common.analytics;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Forwards each call to the same-named class in net.vallara.common.analytics only when that
 * class can be loaded, so callers can use these methods whether or not that library is on the
 * classpath.
 */
public class AcbAnalytics {

    /**
     * Re-evaluated on every call; the result is not cached.
     */
    private static boolean supportAcbAnalytics() {
        boolean supportAnalytics = true;
        try {
            // Naming the class literal makes the VM resolve it, so an absent class fails here and
            // the catch turns that into false.
            Class analyticsClass = net.vallara.common.analytics.AcbAnalytics.class;
        } catch (Throwable e) {
            supportAnalytics = false;
        }

        return supportAnalytics;
    }

    /**
     * Initializes analytics
     */
    public static void init() {
        // This check must stay before the forwarded call, so that a missing library returns
        // quietly here instead of failing at the call.
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.init();
    }

    /**
     * Starts analytics tracking
     */
    public static void start() {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.start();
    }

    /**
     * Stops analytics tracking
     */
    public static void stop() {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.stop();
    }

    /**
     * Manually start Flurry
     */
    public static void startFlurry() {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.startFlurry();
    }

    /**
     * Manually stop Flurry
     */
    public static void stopFlurry() {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.stopFlurry();
    }

    /**
     * Event is not forwarded; only the availability check is performed.
     *
     * @param eventName Event name
     */
    public static void logEvent(String eventName) {
        // Returns in both branches; the event name is never used.
        if (!supportAcbAnalytics()) {
            return;
        }
    }

    /**
     * Event is not forwarded; only the availability check is performed.
     *
     * @param eventName Event name
     * @param params    Parameters in pairs of key and value
     */
    public static void logEvent(String eventName, String... params) {
        if (!supportAcbAnalytics()) {
            return;
        }
    }

    /**
     * Event is not forwarded; only the availability check is performed.
     *
     * @param eventName Event name
     * @param params    Parameters
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        if (!supportAcbAnalytics()) {
            return;
        }
    }

    // FB
    /**
     * @param eventName Event name
     */
    public static void logFBEvent(String eventName) {
        if (!supportAcbAnalytics()) {
            return;
        }
        // Arguments are passed through unchanged; no null or empty checks are made here.
        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName);
    }

    /**
     * @param eventName     Event name
     * @param valueToSum    Value to sum
     */
    public static void logFBEvent(String eventName, double valueToSum) {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, valueToSum);
    }

    /**
     * @param eventName  Event name
     * @param parameters Parameters
     */
    public static void logFBEvent(String eventName, Bundle parameters) {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, parameters);
    }

    /**
     * @param eventName     Event name
     * @param valueToSum    Value to sum
     * @param parameters    Parameters
     */
    public static void logFBEvent(String eventName, double valueToSum, Bundle parameters) {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, valueToSum, parameters);
    }

    /**
     * IAP USD Purchase Event
     * @param contentData   Purchase content data
     * @param currency      Purchase amount
     */
    public static void logFBIAPUSDPurchaseEvent(String contentData, BigDecimal currency) {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.logFBIAPUSDPurchaseEvent(contentData, currency);
    }

    /**
     * Login Event
     * @param parameters    Parameters
     */
    public static void logFBLoginEvent(Bundle parameters) {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.logFBLoginEvent(parameters);
    }

    /**
     * Spent Credits Event
     * @param parameters    Parameters
     * @param credits       Credits spent
     */
    public static void logFBSpentCreditsEvent(Bundle parameters, double credits) {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.logFBSpentCreditsEvent(parameters, credits);
    }

    // Google Analytics
    /**
     * Log Google Analytics Event
     * @param category          Analytics category
     * @param action            Analytics action
     * @param label             Analytics label
     * @param tag               Analytics tag
     * @param value             Analytics value
     */
    public static void logGoogleAnalyticsEvent(final String category, final String action, final String label,
                                      final String tag, Long value, Map<Integer, String> customDimension, Map<Integer, Float> customMetrics) {
        // value is a boxed Long and is passed on as given, including null.
        if (!supportAcbAnalytics()) {
            return;
        }
        // Both custom maps are keyed by integer index and passed through without copying.
        net.vallara.common.analytics.AcbAnalytics.logGoogleAnalyticsEvent(category, action, label, tag, value, customDimension, customMetrics);
    }

    // AppsFlyer
    /**
     * Log AppsFlyer Event
     * @param eventName     Event name
     * @param values        Values
     */
    public static void logEventToAppsFlyer(String eventName, Map<String, Object> values) {
        if (!supportAcbAnalytics()) {
            return;
        }
        net.vallara.common.analytics.AcbAnalytics.logEventToAppsFlyer(eventName, values);
    }

    /**
     * Log AppsFlyer Event with int key
     *
     * @param eventName     Event name
     * @param values        Values
     */
    public static void logAppEventToAppsFlyer(int eventName, Map<String, Object> values) {
        if (!supportAcbAnalytics()) {
            return;
        }
        // The int overload goes to logAppEventToAppsFlyer, not to logEventToAppsFlyer.
        net.vallara.common.analytics.AcbAnalytics.logAppEventToAppsFlyer(eventName, values);
    }

    /**
     * Deprecated, does nothing; use logEventToAppsFlyer instead
     * @param eventName     Event name
     * @param values        Values
     */
    @Deprecated
    public static void logAppFlyerEvent(String eventName, Map<String, Object> values) {
    }
}
