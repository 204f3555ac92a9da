package com.ad.adcaffe.adview;

/**
 * What a rewarded video's page calls through the "adcaffejava" JavaScript interface: besides the
 * common calls, the close button countdown and the reward.
 */
public interface AdcaffeRewardedVideoWebViewBridge extends AdcaffeWebViewBridge {
    void startCountDownCloseButton(long countDown);

    void onReward();
}
