package com.ad.adcaffe.download;

import android.support.v4.content.FileProvider;

/**
 * Shares a downloaded APK with the installer (authority "<package>.updateFileProvider").
 */
public class DownloadApkFileProvider extends FileProvider {
}
