package com.ad.adcaffe.Model;

/**
 * Extension object of App in an ad request; the callers send none (null).
 */
public class AppExt {
}
