// Stand-in for the Pangle ad SDK's feed ad (com.bytedance.sdk.openadsdk): a native ad whose media is a plain view.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTFeedAd extends TTNativeAd {
    private final View adView;

    TTFeedAd(Context context, String title) {
        super(title, TTAdConstant.IMAGE_MODE_VIDEO);
        adView = TTAdNative.adView(context, title);
    }

    public View getAdView() {
        return adView;
    }
}
