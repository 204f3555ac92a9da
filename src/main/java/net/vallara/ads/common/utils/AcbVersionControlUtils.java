/*
 * Records the app's version at launch and compares it with the highest version code stored in
 * per-process SharedPreferences. initLaunchInfo must run first; until then the getters report 0
 * and an empty name.
 */
package net.vallara.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AcbVersionControlUtils {
    public static final String KEY_PREF_LAST_APP_VERSION = "acb.ge.app.last_version_code";

    private static int lastAppVersionCode;
    private static int currentAppVersionCode;
    private static String currentAppVersionName = "";

    /**
     * The stored code only increases: with 40 stored and 41 installed, 41 is saved and the next
     * launch sees no upgrade. A fresh install reads the default 0. If the package lookup fails,
     * the current code keeps its earlier value and nothing new is written.
     */
    public static void initLaunchInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Utils.getProcessName() + "_ge_launch_info", Context.MODE_PRIVATE);
        lastAppVersionCode = sharedPreferences.getInt(KEY_PREF_LAST_APP_VERSION, 0);
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            currentAppVersionCode = packageInfo.versionCode;
            currentAppVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (currentAppVersionCode > lastAppVersionCode) {
            sharedPreferences.edit()
                    .putInt(KEY_PREF_LAST_APP_VERSION, currentAppVersionCode)
                    .apply();
        }
    }

    public static boolean isFirstLaunchSinceUpgrade() {
        return currentAppVersionCode > lastAppVersionCode;
    }

    public static String getAppVersionCode() {
        return currentAppVersionCode + "";
    }

    public static String getAppVersionName() {
        return currentAppVersionName;
    }

    /**
     * The context is not used; this returns the same cached name.
     */
    public static String getAppVersionName(Context context) {
        return currentAppVersionName;
    }

    public static String getOSVersionCode() {
        return Build.VERSION.RELEASE;
    }
}
