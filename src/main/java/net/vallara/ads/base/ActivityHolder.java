/*
 * Keeps two static lists of activities, one for activities that show ads and one for foreground
 * activities, each without duplicates and in the order added. The getters return the most recently
 * added entry still present, or null when the list is empty. Removing a listed activity first asks
 * the native, express, interstitial and reward ad managers to clean that activity's ads; an
 * unlisted activity is ignored. The two lists are independent, so an activity held in both must be
 * removed from each.
 */
package net.vallara.ads.base;

import android.app.Activity;

import java.util.ArrayList;

import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;

/**
 * 持有广告相关的 activity 与前台 activity，移除时清理其广告
 */

public class ActivityHolder {
    /**
     * Both lists are static and hold strong references until the matching clean method removes an
     * activity.
     */
    private static ArrayList<Activity> acbadsActivitylist = new ArrayList<>();
    private static ArrayList<Activity> foregroundActivitylist = new ArrayList<>();

    public static void addAcbAdsActivity(Activity activity) {
        if (!acbadsActivitylist.contains(activity)) {
            acbadsActivitylist.add(activity);
        }
    }

    public static Activity getAcbAdsActivity() {
        if (!acbadsActivitylist.isEmpty()) {
            return acbadsActivitylist.get(acbadsActivitylist.size() - 1);
        }
        return null;
    }

    public static void cleanAcbAdsActivity(Activity activity) {
        if (acbadsActivitylist.contains(activity)) {
            AcbNativeAdManager.getInstance().cleanActivityAds(activity);
            AcbExpressAdManager.getInstance().cleanActivityAds(activity);
            AcbInterstitialAdManager.getInstance().cleanActivityAds(activity);
            AcbRewardAdManager.getInstance().cleanActivityAds(activity);
            acbadsActivitylist.remove(activity);
        }
    }

    public static void addForegroundActivity(Activity activity) {
        if (!foregroundActivitylist.contains(activity)) {
            foregroundActivitylist.add(activity);
        }
    }

    public static Activity getForegroundActivity() {
        if (!foregroundActivitylist.isEmpty()) {
            return foregroundActivitylist.get(foregroundActivitylist.size() - 1);
        }
        return null;
    }

    public static void cleanForegroundActivity(Activity activity) {
        if (foregroundActivitylist.contains(activity)) {
            AcbNativeAdManager.getInstance().cleanActivityAds(activity);
            AcbExpressAdManager.getInstance().cleanActivityAds(activity);
            AcbRewardAdManager.getInstance().cleanActivityAds(activity);
            AcbInterstitialAdManager.getInstance().cleanActivityAds(activity);
            foregroundActivitylist.remove(activity);
        }
    }


}
