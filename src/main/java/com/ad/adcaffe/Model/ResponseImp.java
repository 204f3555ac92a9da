package com.ad.adcaffe.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads returned for one placement of a request.
 */
public class ResponseImp {
    public String placementid;
    public ArrayList<Ad> ads;

    public String getPlacementid() {
        return placementid;
    }

    public List<Ad> getAds() {
        return ads;
    }
}
