/*
 * Fixed folder, file name and full path shared by APK download and install.
 */
package com.ad.adcaffe.download;

public class CommonCons {
	public static final String SAVE_APP_LOCATION = "Download";
	public static final String SAVE_APP_NAME = "download.apk";
	public static final String APP_FILE_NAME = "/storage/emulated/0/Download/download.apk";
}
