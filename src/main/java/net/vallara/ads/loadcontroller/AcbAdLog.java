/*
 * Holds the log tag strings; the loader writes its invalid-parameter debug message under TAG_TEST.
 */
package net.vallara.ads.loadcontroller;

public class AcbAdLog {
    public static final String TAG = "AcdAd";
    public static final String TAG_TEST = "AcdAd-Test";
}
