/*
 * Asks the PackageManager which activities open a plain http link, then keeps only those that also
 * answer the Custom Tabs connection service. Among the packages kept, the system's default handler
 * wins over the rest.
 */
package com.ad.adcaffe.adview.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Picks the browser that opens a link in a Custom Tab.
 */
public class CustomTabsHelper {

    /**
     * The default browser if it supports Custom Tabs, else the first browser that does, else null.
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        // The URL is only a sample web address; it serves to find the activities that can view web
        // pages.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultInfo = pm.resolveActivity(viewIntent, 0);
        // Null when nothing resolves; the loop can then only return the first supporting browser,
        // or null.
        String defaultBrowser = defaultInfo == null || defaultInfo.activityInfo == null ? null : defaultInfo.activityInfo.packageName;

        String first = null;
        List<ResolveInfo> browsers = pm.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo info : browsers) {
            String packageName = info.activityInfo.packageName;
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
            // A browser without the Custom Tabs service is skipped, even when it is the default.
            if (pm.resolveService(serviceIntent, 0) == null) {
                continue;
            }
            if (packageName.equals(defaultBrowser)) {
                return packageName;
            }
            // Keeps the first supporting package in list order as the fallback, in case the
            // default never turns up.
            if (first == null) {
                first = packageName;
            }
        }
        return first;
    }
}
