package com.mh.cookbook.ad;

import com.qq.e.ads.nativ.NativeExpressADView;

/**
 * Hands a list adapter the loaded ad view for an ad slot, or null while none has loaded.
 */
public interface IExpressAdViewProvider {
    NativeExpressADView getAdView(int index);
}
