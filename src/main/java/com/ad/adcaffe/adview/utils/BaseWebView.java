package com.ad.adcaffe.adview.utils;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that AdCaffe ads render in.
 */
public class BaseWebView extends WebView {
    public BaseWebView(Context context) {
        super(context);
    }
}
