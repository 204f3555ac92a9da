package com.ad.adcaffe.adview.utils;

import android.webkit.WebViewClient;

/**
 * Base of the clients that handle navigation in an AdCaffe ad's WebView.
 */
public class BaseWebViewClient extends WebViewClient {
}
