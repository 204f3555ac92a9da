/*
 * Static entry point for splash ads. `show` reads the splash config map and builds a placement
 * config, which also refreshes the adapter map. It then creates a `SplashLoadStrategy` with the
 * caller's activity, container and listener and starts it. The strategy is kept so `release` can
 * tear it down. Title and description set earlier are copied into each new strategy, so they must
 * be set before `show` to apply.
 */
package net.vallara.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;
import net.vallara.ads.loadcontroller.AcbAdUtils;

public class AcbSplashAdManager {
    public static final String LOCAL_CONFIG_PATH = "splash";
    private static String adTitle;
    private static String adDesc;
    private static SplashLoadStrategy strategy;
    private static Map<String,?> adapterMap;

    /**
     * Also overwrites the static `adapterMap` from the "adAdapter" key as a side effect, so
     * `getAdapterConfig` reflects the most recent `show`.
     */
    private static AcbAdPlacementConfig initSplashConfig(String placement) {
        Map map = AdConfig.getSplashMap();
        Map placementConfig = AcbMapUtils.getMap(map, AcbAdType.SPLASH.getConfigPath(), placement);
        adapterMap = AcbMapUtils.getMap(map,"adAdapter");
        AcbAdPlacementConfig adPlacementConfig = AcbAdPlacementConfig.createPlacementConfig(
                AcbAdType.SPLASH.getPlcType(), placement, placementConfig);
        return adPlacementConfig;
    }
    public static Map<String,?> getAdapterConfig(){
        return adapterMap;
    }
    public static void show(Activity activity, ViewGroup adArea, String adPlacement,
                            String adChance, AcbSplashAdListener acbSplashAdListener) {
        // In the CN territory the splash config is reinitialised first, so the map read below is
        // fresh.
        if (AcbAdUtils.isCnTerritory()) {
            AdConfig.initSplashConfig();
        }
        AcbAdsAnalyticsUtils.logAdChance(adChance, AcbAdType.SPLASH.getPlcType());
        AcbAdPlacementConfig config = initSplashConfig(adPlacement);
        SplashLoadStrategy splashLoadStrategy = new SplashLoadStrategy(activity, adChance, adArea, config, acbSplashAdListener);
        splashLoadStrategy.setSplashAdTitleAndDesc(adTitle,adDesc);
        splashLoadStrategy.startLoad();
        // A later `show` replaces this reference, leaving `release` to act only on the newest
        // strategy.
        strategy = splashLoadStrategy;
    }

    /**
     * Clears the field after releasing, so calling it again, or before any `show`, does nothing.
     */
    public static void release() {
        if (null != strategy) {
            strategy.release();
            strategy = null;
        }
    }

    public static void setSplashAdTitleAndDesc(String title, String desc) {
        adTitle = title;
        adDesc = desc;
    }
}
