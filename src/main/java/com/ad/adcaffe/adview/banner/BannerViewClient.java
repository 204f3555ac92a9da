/*
 * A WebViewClient for a banner that keeps the banner, its listener and its context. It lets the
 * WebView load every URL itself, because shouldOverrideUrlLoading always returns false.
 */
package com.ad.adcaffe.adview.banner;

import android.content.Context;
import android.webkit.WebView;

import com.ad.adcaffe.adview.utils.BaseWebViewClient;

public class BannerViewClient extends BaseWebViewClient {
    private final Context mContext;
    private final BannerView.BannerAdListener mBannerAdListener;
    private final BannerView mBannerView;

    public BannerViewClient(BannerView bannerView, BannerView.BannerAdListener bannerAdListener) {
        mBannerAdListener = bannerAdListener;
        mBannerView = bannerView;
        mContext = bannerView.getContext();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

}
