package com.ad.adcaffe.adview;

/**
 * What an ad's page calls through the "adcaffejava" JavaScript interface.
 */
public interface AdcaffeWebViewBridge {
    void showClose();

    void onPlayEnd();
}
