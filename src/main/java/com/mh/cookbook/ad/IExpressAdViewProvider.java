package com.mh.cookbook.ad;

import android.view.ViewGroup;

import com.qq.e.ads.nativ.NativeExpressADView;

/**
 * Hands a list adapter the loaded ad view for an ad slot, or null while none has loaded.
 */
public interface IExpressAdViewProvider {
    NativeExpressADView getAdView(int index);

    /** Puts the ad for the slot in its container, taken from the row that showed it before; empty while none has loaded. */
    default void fillAdSlot(int index, ViewGroup adContainer) {
        adContainer.removeAllViews();
        NativeExpressADView adView = getAdView(index);
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adContainer.addView(adView);
        }
    }
}
