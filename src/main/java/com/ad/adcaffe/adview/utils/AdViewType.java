package com.ad.adcaffe.adview.utils;

/**
 * The kind of ad an AdCaffeView shows.
 */
public enum AdViewType {
    BANNER,
    INTERSTITIAL,
    REWARDEDVIDEO,
    SPLASH
}
