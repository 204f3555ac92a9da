/*
 * Reports whether the app holds the external storage read permission, without asking the user for
 * it.
 */
package com.ad.adcaffe.download;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Permissions that the APK download needs.
 */
public class PermissionUtils {

    public static boolean isGrantSDCardReadPermission(Context context) {
        // True only when the permission is granted; the check itself requests nothing.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
