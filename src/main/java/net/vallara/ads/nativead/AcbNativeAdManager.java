/*
 * Singleton manager for the NATIVE ad type. It creates `AcbNativeAdLoader` instances and fake
 * native ads, and narrows generic ad lists to native ones for the loaders. It hands out a
 * controller for a fixed standby placement. It also holds a static set of activity classes that
 * callers can test by class name.
 */
package net.vallara.ads.nativead;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;
import net.vallara.ads.loadcontroller.AcbAdType;

public class AcbNativeAdManager extends AcbAdManager {

    public static final String STANDBY_PLACEMENT_NAME = "AcbAdsNativeStandby";

    private static AcbNativeAdManager nativeMgr;

    /**
     * Built lazily under the class lock, so every caller shares one instance.
     */
    public static synchronized AcbNativeAdManager getInstance() {
        if (nativeMgr == null) {
            nativeMgr = new AcbNativeAdManager();
        }
        return nativeMgr;
    }

    private AcbNativeAdManager() {
        super(AcbAdType.NATIVE);
    }

    @Override
    public AcbNativeAdLoader createLoaderWithPlacement(String adPlacement) {
        return new AcbNativeAdLoader(adPlacement);
    }

    @Override
    protected AcbAd createFakeAd(String plcType) {
        return new AcbFakeNativeAd(AcbFakeVendorConfig.createVendorConfig(plcType));
    }

    /**
     * Static and replaced as a whole by `setPlacementActivities`, never merged, so each call
     * discards the previous set.
     */
    private static Class[] placementActivityClasses;

    public void setPlacementActivities(Class... placementActivities) {
        placementActivityClasses = placementActivities;
    }

    /**
     * Compares against `Class.getName`, so only fully qualified names match, not simple names;
     * returns false before any activities are set.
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

    @Override
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> ads) {
        // Raw list so it can be returned as `List<T>`; non-native entries are skipped and an empty
        // input yields an empty list.
        List acbNativeAds = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbNativeAd) {
                acbNativeAds.add((AcbNativeAd) ad);
            }
        }
        return acbNativeAds;
    }

    /**
     * Uses the application context and the fixed standby placement name instead of a
     * caller-supplied placement.
     */
    public AcbAdPlacementController dispatchStandbyController() {
        return dispatchController(AcbApplicationHelper.getContext(), STANDBY_PLACEMENT_NAME);
    }
}
