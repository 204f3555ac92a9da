/*
 * Process-wide manager for express ads, created lazily by the synchronized getInstance and typed
 * EXPRESS through the base manager. It builds an AcbExpressAdLoader for each placement and a fake
 * banner ad for each vendor id. It forwards activity-stop events to SingleExpressAdView. It also
 * keeps one static array of activity classes, which containsPlacementActivity matches against by
 * class name.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.fake.AcbFakeBannerAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * An interface singleton that manages <tt>AdLoader</tt> Operation.
 * Global Configurations is also managed by this class.
 * There should be only one of this class in a process.
 */
public class AcbExpressAdManager extends AcbAdManager {
    private static AcbExpressAdManager ourInstance;

    private boolean useFlurryForAutoClick = false;

    public boolean isUseFlurryForAutoClick() {
        return useFlurryForAutoClick;
    }

    public void setUseFlurryForAutoClick(boolean useFlurryForAutoClick) {
        this.useFlurryForAutoClick = useFlurryForAutoClick;
    }

    public synchronized static AcbExpressAdManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new AcbExpressAdManager();
        }
        return ourInstance;
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private AcbExpressAdManager() {
        super(AcbAdType.EXPRESS);
    }

    /**
     * Broadcasts the leave-by-app notice to every SingleExpressAdView currently observing, so that
     * a view whose window goes hidden records why.
     */
    public void onActivityStopByApp() {
        SingleExpressAdView.onActivityStopByApp();
    }

    @Override
    public AcbExpressAdLoader createLoaderWithPlacement(String adPlacement) {
        return new AcbExpressAdLoader(adPlacement);
    }

    @Override
    protected AcbAd createFakeAd(String vendorId) {
        return new AcbFakeBannerAd(AcbFakeVendorConfig.createVendorConfig(vendorId));
    }

    @Override
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> adList) {
        return new ArrayList<>();
    }

    /**
     * This field is static, so each setPlacementActivities call replaces the one shared array. The
     * varargs array is stored as passed.
     */
    private static Class[] placementActivityClasses;
    public void setPlacementActivities(Class... activityClasses) {
        AcbExpressAdManager.placementActivityClasses = activityClasses;
    }

    public boolean containsPlacementActivity(String activityName) {
        // Before any call to setPlacementActivities, no name matches.
        if (placementActivityClasses == null) {
            return false;
        }
        // Names come from Class.getName, so activityName must be fully qualified. For example, a
        // class Main in package com.example matches only "com.example.Main".
        List<String> activityList = new ArrayList<>();
        for (Class cls : placementActivityClasses) {
            activityList.add(cls.getName());
        }
        return activityList.contains(activityName);
    }
}
