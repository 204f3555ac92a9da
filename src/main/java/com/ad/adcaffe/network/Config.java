/*
 * Holds the request interval, 10 minutes in milliseconds.
 */
package com.ad.adcaffe.network;

public class Config {

    public static int REQUEST_INTERVAL_TIME = 10 * 60 * 1000;

}
