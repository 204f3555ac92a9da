/*
 * Shared static settings: the log tag, endpoint URLs and flags, all non-final and so open to
 * reassignment at runtime.
 */
package com.ad.adcaffe.network;

public class Constant {

    public static String LOG_TAG = "AdCaffe";

    public static int TIME_MAX = 5000;

    public static String PUBLISHER_ID = "";

    public static String NEW_SERVER_URL = "https://api.adplatform.example/sapi/";

    public static String BaseURL = "http://search.adserver.example/offlinead/v2/request";

    public static String BugURL = "http://monitor.adserver.example/bugtracer/bug/record";

    public static String ShowReqURL = "http://search.adserver.example/offline/event/v1/showreq";

    public static int IS_TEST = 0;

}
