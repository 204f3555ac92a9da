package com.ad.adcaffe.Model;

/**
 * Extension object of an ad request, set through AdRequest.setExt.
 */
public class Ext {
}
