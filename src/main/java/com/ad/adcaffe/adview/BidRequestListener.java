package com.ad.adcaffe.adview;

/**
 * Result of requestBid: the ad holding the bid, or why there is none.
 */
public interface BidRequestListener {
    void onResponse(AdCaffeAd ad);

    void onFail(Exception e);
}
