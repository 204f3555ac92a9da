/*
 * Describes the device. generateObject copies the values the caller passes and fills the rest from
 * static fields of AdCaffeManager, AcbAds.getOaid() and android.os.Build. Those static fields are
 * read at call time, so they must be set beforehand, or the object records whatever they hold
 * then, possibly null. The class is package-private.
 */
package com.ad.adcaffe.Model;

import com.ad.adcaffe.network.AdCaffeManager;

import net.vallara.AcbAds;

class Device {

    public String adid;
    public String language;
    public int dnt;
    public String os;
    public String make;
    public String model;
    public String ua;
    public int w;
    public int h;
    /**
     * This is an Integer rather than an int, so a null passed in is stored as null. The other
     * sizes are plain ints.
     */
    public Integer pxratio;
    public String osv;
    public int connectiontype;
    public String carrier;
    public String ip;
    public String oaid;
    public String ifa;
    public int ifatype;
    public String sdkversion;

    public int devicetype;
    public String mac;
    public String ssid;
    public String wifi_mac;

    public void generateObject(String language, int dnt,
                               String ua, int width, int height, Integer pxratio, int connectiontype, String carrier,
                               String ip, int devicetype, String sdkversion) {

        this.ifa = AdCaffeManager.mGaid;
        this.ifatype = AdCaffeManager.ifatype;
        this.adid = AdCaffeManager.mAdid;
        this.oaid = AcbAds.getOaid();
        this.os = "android";
        this.osv = android.os.Build.VERSION.RELEASE;// like 4.4.4.
        this.language = language;
        this.dnt = dnt;
        this.make = android.os.Build.MANUFACTURER;
        this.model = android.os.Build.MODEL;//like NexusS
        this.ua = ua;
        this.w = width;
        this.h = height;
        this.pxratio = pxratio;
        this.connectiontype = connectiontype;
        this.carrier = carrier;
        this.ip = ip;
        this.sdkversion = sdkversion;
        this.devicetype = devicetype;

        this.mac = AdCaffeManager.macAddress;
        this.ssid = AdCaffeManager.ssid;
        this.wifi_mac = AdCaffeManager.wifiMac;
    }

}
