// Stand-in for the maker's analytics add-on (Flurry, Facebook, Google Analytics and AppsFlyer reporting): sends nothing.
package net.vallara.common.analytics;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Each method returns at once with an empty body, so init, start and stop need no order and every
 * log call is a no-op.
 */
public class AcbAnalytics {
    public static void init() {
    }

    public static void start() {
    }

    public static void stop() {
    }

    public static void startFlurry() {
    }

    public static void stopFlurry() {
    }

    public static void logFBEvent(String eventName) {
    }

    public static void logFBEvent(String eventName, double valueToSum) {
    }

    public static void logFBEvent(String eventName, Bundle parameters) {
    }

    public static void logFBEvent(String eventName, double valueToSum, Bundle parameters) {
    }

    public static void logFBIAPUSDPurchaseEvent(String contentData, BigDecimal currency) {
    }

    public static void logFBLoginEvent(Bundle parameters) {
    }

    public static void logFBSpentCreditsEvent(Bundle parameters, double credits) {
    }

    public static void logGoogleAnalyticsEvent(String category, String action, String label, String tag, Long value,
                                               Map<Integer, String> customDimension, Map<Integer, Float> customMetrics) {
    }

    public static void logEventToAppsFlyer(String eventName, Map<String, Object> values) {
    }

    public static void logAppEventToAppsFlyer(int eventName, Map<String, Object> values) {
    }
}
