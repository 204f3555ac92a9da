package com.ad.adcaffe.Model;

import java.util.ArrayList;

/**
 * Tracking URLs for an ad's deep link: opened, app reached or not, fallback URL opened.
 */
public class DeeplinkTracers {
    public ArrayList<String> open_url_app;
    public ArrayList<String> dpl_success;
    public ArrayList<String> dpl_failed;
    public ArrayList<String> open_fallback_url;
}
