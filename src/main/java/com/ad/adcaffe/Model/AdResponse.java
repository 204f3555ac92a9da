package com.ad.adcaffe.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads the ad service returned for one request, grouped by impression.
 */
public class AdResponse {
    public String id;
    public ArrayList<ResponseImp> imp;

    public String getId() {
        return id;
    }

    public List<ResponseImp> getImp() {
        return imp;
    }
}
