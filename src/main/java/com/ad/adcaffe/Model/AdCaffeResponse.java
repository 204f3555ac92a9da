package com.ad.adcaffe.Model;

/**
 * Body of the ad service's answer to an ad request; adResp is null when nothing fills.
 */
public class AdCaffeResponse {
    public AdResponse adResp;
}
