/*
 * Static helpers for the ad views: a connectivity check, loading base64-encoded markup into a
 * WebView, and turning dp into pixels with a view's display metrics.
 */
package com.ad.adcaffe.adview.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

/**
 * Helpers for the AdCaffe views and their WebViews.
 */
public class WebViewUtils {

    public static boolean isInternetConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // False when there is no active network, when it is not connected, or when the service
            // lookup throws.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows an ad's markup, which the ad service sends base64-encoded.
     */
    public static void loadBase64Content(WebView webView, String base64Html) {
        // With the "base64" encoding the WebView decodes the string itself, so it has to be
        // encoded markup, not plain HTML.
        webView.loadData(base64Html, "text/html; charset=utf-8", "base64");
    }

    public static int dp2px(int dp, View view) {
        // 50 dp on a screen of density 2.0 gives 100 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.getResources().getDisplayMetrics());
    }
}
