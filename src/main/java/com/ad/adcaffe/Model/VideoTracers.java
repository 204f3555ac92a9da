package com.ad.adcaffe.Model;

import java.util.ArrayList;

/**
 * Tracking URLs for a video ad: played to the end, broken off, rewarded.
 */
public class VideoTracers {
    public ArrayList<String> endtracer;
    public ArrayList<String> breaktracer;
    public ArrayList<String> rewardtracer;
}
