package com.ad.adcaffe.adview;

/**
 * An AdCaffe ad that a bid was taken for: a banner, interstitial, rewarded video or splash view,
 * or a native ad. BidRequestListener hands it back to the caller, which casts it to its type.
 */
public interface AdCaffeAd {
}
