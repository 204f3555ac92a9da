package com.ad.adcaffe.Model;

/**
 * One impression of an ad request: the placement asked for, its size and position.
 */
public class Imp {
    public String id;
    public int w;
    public int h;
    public int pos;
    public long bidfloor;
    public int secure;
    public long tagid;
    public int instl;

    public Imp(String id, int w, int h, int pos, long bidfloor, int secure, long tagid, int instl) {
        this.id = id;
        this.w = w;
        this.h = h;
        this.pos = pos;
        this.bidfloor = bidfloor;
        this.secure = secure;
        this.tagid = tagid;
        this.instl = instl;
    }
}
