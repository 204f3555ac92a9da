package com.ad.adcaffe.Model;

import java.util.ArrayList;

/**
 * The creative of an Ad: texts, image URLs and where a click leads.
 */
public class AdMaterial {
    public String title;
    public String content;
    public String description;
    public String appname;
    public ArrayList<String> urls;
    public ArrayList<String> iconurls;
    public String ctaname;
    public String ctaurl;
    public String deeplink;
}
