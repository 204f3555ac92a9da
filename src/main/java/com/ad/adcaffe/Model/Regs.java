package com.ad.adcaffe.Model;

/**
 * Regulations that apply to an ad request.
 */
public class Regs {
    public int coppa;

    public void generateObject(int coppa) {
        this.coppa = coppa;
    }
}
