package com.ad.adcaffe.adview.mraid.enums;

/**
 * The forceOrientation values of MRAID's setOrientationProperties.
 */
public enum MraidOrientation {
    PORTRAIT,
    LANDSCAPE,
    NONE
}
