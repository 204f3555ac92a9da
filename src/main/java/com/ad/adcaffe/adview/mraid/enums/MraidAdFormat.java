package com.ad.adcaffe.adview.mraid.enums;

/**
 * The ad formats an MraidView renders, each with its own size.
 */
public enum MraidAdFormat {
    MRAID_BANNER,
    MRAID_LARGE_BANNER,
    MRAID_INTERSTITIAL
}
