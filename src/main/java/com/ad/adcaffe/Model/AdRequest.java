/*
 * Builds a request object step by step. The imp list starts empty and grows by one Imp per addImp
 * call. addApp, addDevice, addRegs and addUser each create a fresh object, fill it through its
 * generateObject method and replace whatever was held before. ts and bid have setters but no
 * getters, and imp has no setter, so the list grows only through addImp or through the reference
 * getImp returns.
 */
package com.ad.adcaffe.Model;

import java.util.ArrayList;

public class AdRequest {
    public String id;
    public int at;
    public int tmax;
    public int test;
    public String bid;
    public long ts;
    /**
     * The list is created eagerly, so addImp never meets null and a new request's getImp gives an
     * empty list rather than null.
     */
    public ArrayList<Imp> imp = new ArrayList<Imp>();
    public App app;
    public Device device;
    public User user;
    public Regs regs;
    public Ext ext;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAt() {
        return at;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public int getTmax() {
        return tmax;
    }

    public void setTmax(int tmax) {
        this.tmax = tmax;
    }

    public int getTest() {
        return test;
    }

    public void setTest(int test) {
        this.test = test;
    }

    public ArrayList<Imp> getImp() {
        return imp;
    }

    public App getApp() {
        return app;
    }

    public Device getDevice() {
        return device;
    }

    public User getUser() {
        return user;
    }

    public Regs getRegs() {
        return regs;
    }

    public Ext getExt() {
        return ext;
    }

    public void setExt(Ext ext) {
        this.ext = ext;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    /**
     * The arguments go to the Imp constructor in the same order. impId is not checked for
     * duplicates, so a repeated call adds a second entry.
     */
    public void addImp(String impId, int width, int height, int position, long bidFloor, int secure, long tagId, int instl) {
        Imp imp = new Imp(impId, width, height, position, bidFloor, secure, tagId, instl);
        this.imp.add(imp);
    }

    /**
     * Each call builds a new App and replaces the previous one instead of merging into it.
     */
    public void addApp(String id, String name, String bundle, AppExt appExt, String domain, String storeUrl,
                       String version, String publisherId, String publisherName, String keywords, String pageCat,
                       int paid, String privacyPolicy) {
        App app = new App();
        app.generateObject(id, name, bundle, appExt, domain, storeUrl, version, publisherId,
                publisherName, keywords, pageCat, paid, privacyPolicy);
        this.app = app;
    }

    /**
     * Device.generateObject also pulls values from static state and build info, so that state must
     * be ready before this call.
     */
    public void addDevice(String language, int dnt,
                          String ua, int width, int height, Integer pxratio, int connectiontype, String carrier,
                          String ip, int devicetype, String sdkversion) {
        Device device = new Device();
        device.generateObject(language, dnt, ua, width, height, pxratio, connectiontype, carrier, ip, devicetype, sdkversion);
        this.device = device;

    }

    public void addRegs(int coppa) {
        Regs regs = new Regs();
        regs.generateObject(coppa);
        this.regs = regs;
    }

    public void addUser(String id, FaceBookUserExt ext) {
        User user = new User();
        user.generateObject(id, ext);
        this.user = user;
    }
}
