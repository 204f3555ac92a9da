/*
 * Holds one ad as a plain data object. Every field is public and each has a matching getter and
 * setter, so code can read or write state either way with the same effect. No method checks or
 * copies anything: setters store the given value or reference, and getters hand back the stored
 * one. A caller who changes a returned list changes this ad's list too.
 */
package com.ad.adcaffe.Model;

import java.util.ArrayList;
import java.util.List;

public class Ad {

    public String id;
    public String adid;
    public String cid;
    public String cur;
    /**
     * The price is a double with no range or sign check, so any value given through the setter or
     * by direct assignment is stored as is, including zero or a negative number.
     */
    public double price;
    public int paytype;
    public int admtype;
    public int adformat;
    public String adm;
    public int ctatype;
    public String language;
    /**
     * Height and width are plain ints with no unit or range check. They are reached through getH
     * and getW, or directly.
     */
    public int h;
    public int w;
    /**
     * This is an int, not a boolean, so any int value is accepted. Fields that are never set keep
     * Java's default of 0.
     */
    public int isadm;
    public int creativetype;
    public String burl;
    public boolean redirect = false;   //是否Redirect跳转过

    public int buyertype;
    public int buyerid;
    public String buyerplacementid;

    /**
     * None of the four lists has an initializer, so each stays null until it is set. Readers must
     * handle null as well as empty.
     */
    public ArrayList<String> imptracers;
    public ArrayList<String> clicktracers;
    public ArrayList<String> nurls;
    public ArrayList<String> lurls;
    public DeeplinkTracers deeplinktracers;
    public VideoTracers videotracers;

    /**
     * This field holds the nested AdMaterial. getAd returns that object, not this Ad.
     */
    public AdMaterial ad;

    public String getAdm() {
        return adm;
    }

    public void setAdm(String adm) {
        this.adm = adm;
    }

    public String getBurl() {
        return burl;
    }

    public void setBurl(String burl) {
        this.burl = burl;
    }

    public int getAdmtype() {
        return admtype;
    }

    public void setAdmtype(int admtype) {
        this.admtype = admtype;
    }

    public VideoTracers getVideotracers() {
        return videotracers;
    }

    public void setVideotracers(VideoTracers videotracers) {
        this.videotracers = videotracers;
    }


    public DeeplinkTracers getDeeplinktracers() {
        return deeplinktracers;
    }

    public void setDeeplinktracers(DeeplinkTracers deeplinktracers) {
        this.deeplinktracers = deeplinktracers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getBuyertype() {
        return buyertype;
    }

    public void setBuyertype(int buyertype) {
        this.buyertype = buyertype;
    }

    public int getBuyerid() {
        return buyerid;
    }

    public void setBuyerid(int buyerid) {
        this.buyerid = buyerid;
    }

    public String getBuyerplacementid() {
        return buyerplacementid;
    }

    public void setBuyerplacementid(String buyerplacementid) {
        this.buyerplacementid = buyerplacementid;
    }

    public int getCtatype() {
        return ctatype;
    }

    public void setCtatype(int ctatype) {
        this.ctatype = ctatype;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public int getCreativetype() {
        return creativetype;
    }

    public void setCreativetype(int creativetype) {
        this.creativetype = creativetype;
    }

    public int getAdformat() {
        return adformat;
    }

    public void setAdformat(int adformat) {
        this.adformat = adformat;
    }

    public int getPaytype() {
        return paytype;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }

    public String getAdid() {
        return adid;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getIsadm() {
        return isadm;
    }

    public void setIsadm(int isadm) {
        this.isadm = isadm;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public AdMaterial getAd() {
        return ad;
    }

    public void setAd(AdMaterial ad) {
        this.ad = ad;
    }

    /**
     * Returns the stored list typed as List. The setter still requires an ArrayList, so the field
     * keeps its ArrayList type.
     */
    public List<String> getImptracers() {
        return imptracers;
    }

    /**
     * Stores the caller's list reference without copying it. Later changes the caller makes to
     * that list show up in this ad.
     */
    public void setImptracers(ArrayList<String> imptracers) {
        this.imptracers = imptracers;
    }

    public List<String> getClicktracers() {
        return clicktracers;
    }

    public void setClicktracers(ArrayList<String> clicktracers) {
        this.clicktracers = clicktracers;
    }

    /**
     * Unlike the impression and click getters, this one and getLurls return the ArrayList type
     * itself.
     */
    public ArrayList<String> getNurls() {
        return nurls;
    }

    public void setNurls(ArrayList<String> nurls) {
        this.nurls = nurls;
    }

    public ArrayList<String> getLurls() {
        return lurls;
    }

    public void setLurls(ArrayList<String> lurls) {
        this.lurls = lurls;
    }
}
