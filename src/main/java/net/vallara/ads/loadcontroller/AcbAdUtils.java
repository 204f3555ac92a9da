/*
 * Static helpers that the load controller uses for connectivity checks, duplicate-ad detection and
 * activity lifecycle checks. The network methods all read the active network from the application
 * context's ConnectivityManager through getNetworkInfo.
 */
package net.vallara.ads.loadcontroller;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.utils.AcbApplicationHelper;

public class AcbAdUtils {

    public static boolean isNetworkConnected() {
        NetworkInfo info = getNetworkInfo();
        return isNetworkConnected(info);
    }

    public static boolean isNetworkConnected(NetworkInfo info) {
        return (info != null && info.isConnectedOrConnecting());
    }

    /**
     * Any failure is swallowed, such as a missing context or service, and gives null, which both
     * isNetworkConnected and getNetworkType treat as no network.
     */
    public static NetworkInfo getNetworkInfo() {
        NetworkInfo info = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) AcbApplicationHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
        } catch (Throwable e) {
        }
        return info;
    }

    /**
     * A network that is still connecting counts as connected. Only TYPE_WIFI maps to Wifi; any
     * other connected type, for example mobile data, maps to NotWifi.
     */
    public static NetworkType getNetworkType() {
        NetworkInfo info = getNetworkInfo();
        if (info == null) {
            return NetworkType.NoNetwork;
        }
        boolean isConnected = info.isConnectedOrConnecting();
        if (!isConnected) {
            return NetworkType.NoNetwork;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.Wifi;
        } else {
            return NetworkType.NotWifi;
        }
    }

    /**
     * Matches by AcbAd.equals, not by reference. A null list or null ad returns false instead of
     * throwing.
     */
    public static boolean containDuplicateAd(List<AcbAd> acbAdList, AcbAd acbAd) {
        if (acbAdList == null || acbAd == null) {
            return false;
        }
        for (AcbAd ad : acbAdList) {
            if (ad.equals(acbAd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null activity is reported as not destroyed. Activity.isDestroyed exists only from API 17,
     * so older versions rely on isFinishing alone.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            return activity.isDestroyed() || activity.isFinishing();
        } else {
            return activity.isFinishing();
        }
    }

    /**
     * 判断当前是否为中国市场
     *
     * @return 始终返回 true
     */
    public static boolean isCnTerritory() {
        return true;
    }


    public static enum NetworkType {
        Wifi,
        NotWifi,
        NoNetwork
    }
}
