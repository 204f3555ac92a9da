/*
 * Singleton manager for the REWARDED_VIDEO ad type. It creates `AcbRewardAdLoader` instances and
 * fake rewarded-video ads, and filters generic ad lists down to reward ads for the loaders. Like
 * the native manager, it keeps a static array of activity classes that can be checked by fully
 * qualified class name.
 */
package net.vallara.ads.rewardad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.fake.AcbFakeRewardedVideoAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;

public class AcbRewardAdManager extends AcbAdManager {
    /**
     * Volatile so the double-checked lock below publishes a fully constructed instance to threads
     * that skip the synchronized block.
     */
    private static volatile AcbRewardAdManager acbRewardAdManager;

    public static AcbRewardAdManager getInstance() {
        if (acbRewardAdManager == null) {
            synchronized (AcbRewardAdManager.class) {
                if (acbRewardAdManager == null) {
                    acbRewardAdManager = new AcbRewardAdManager();
                }
            }
        }
        return acbRewardAdManager;
    }

    private AcbRewardAdManager() {
        super(AcbAdType.REWARDED_VIDEO);
    }

    @Override
    public AcbRewardAdLoader createLoaderWithPlacement(String adPlacement) {
        return new AcbRewardAdLoader(adPlacement);
    }

    @Override
    protected AcbAd createFakeAd(String plcType) {
        return new AcbFakeRewardedVideoAd(AcbFakeVendorConfig.createVendorConfig(plcType));
    }

    @Override
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> ads) {
        // Raw list so it can be returned as `List<T>`; entries that are not `AcbRewardAd` are
        // skipped, and an empty input returns an empty list.
        List acbRewardAds = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbRewardAd) {
                acbRewardAds.add((AcbRewardAd) ad);
            }
        }
        return acbRewardAds;
    }

    /**
     * Static and replaced outright by each `setPlacementActivities` call, so only the latest set
     * counts.
     */
    private static Class[] placementActivityClasses;

    public void setPlacementActivities(Class... placementActivities) {
        placementActivityClasses = placementActivities;
    }

    /**
     * Returns false until activities are set; otherwise matches only exact `Class.getName` values,
     * rebuilding the name list on each call.
     */
    public boolean containsPlacementActivity(final String className) {
        if (placementActivityClasses == null) {
            return false;
        } else {
            List<String> classList = new ArrayList<>();
            for (Class activityClass : placementActivityClasses) {
                classList.add(activityClass.getName());
            }
            return classList.contains(className);
        }
    }

    public void logAdCanShow(AcbRewardAd acbRewardAd, String placement) {
    }

}
