/*
 * Pairs an Ad with the id of the request that produced it, the value AdPoolNew stores per
 * placement.
 */
package com.ad.adcaffe.network;

import com.ad.adcaffe.Model.Ad;

public class PoolItem {
    private Ad ad;
    private String requestID;

    public PoolItem(Ad ad, String request_id) {
        this.ad = ad;
        requestID = request_id;
    }

    public Ad getAd() {
        return this.ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public String getRequestID() {
        return this.requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }
}
