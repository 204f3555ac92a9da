package com.ad.adcaffe.Model;

/**
 * Extension object of User in an ad request; the callers send none (null).
 */
public class FaceBookUserExt {
}
