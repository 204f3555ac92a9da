/*
 * Holds the app fields of an ad request under the lowercase names the request uses. generateObject
 * fills all of them in one call in place of a constructor.
 */
package com.ad.adcaffe.Model;

/**
 * The requesting app, as sent in an ad request.
 */
public class App {
    public String id;
    public String name;
    public String bundle;
    public AppExt ext;
    public String domain;
    public String storeurl;
    public String ver;
    public String publisherid;
    public String publishername;
    public String keywords;
    public String pagecat;
    public int paid;
    public String privacypolicy;

    /**
     * Copies each argument to its field unchanged, nulls included; storeUrl, version, pageCat and
     * privacyPolicy land in storeurl, ver, pagecat and privacypolicy.
     */
    public void generateObject(String id, String name, String bundle, AppExt appExt, String domain, String storeUrl,
                               String version, String publisherId, String publisherName, String keywords, String pageCat,
                               int paid, String privacyPolicy) {
        this.id = id;
        this.name = name;
        this.bundle = bundle;
        this.ext = appExt;
        this.domain = domain;
        this.storeurl = storeUrl;
        this.ver = version;
        this.publisherid = publisherId;
        this.publishername = publisherName;
        this.keywords = keywords;
        this.pagecat = pageCat;
        this.paid = paid;
        this.privacypolicy = privacyPolicy;
    }
}
