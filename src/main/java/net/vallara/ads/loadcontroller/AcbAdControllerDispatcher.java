/*
 * Keeps one placement controller per active placement of a single ad type, and builds each one
 * lazily from a placement config that is read under the ad type's config path and cached in
 * configMap. A placement must be activated first: dispatchController returns null for any name
 * that is not in activePlacements. On activation, a controller is created at once only when
 * needCreatedAfterActive approves; otherwise it is created on the first dispatch.
 * refreshPlacementConfig rebuilds the cached configs after a config change and pushes them to
 * existing controllers. Every method that changes the maps is synchronized on the dispatcher
 * instance.
 */
package net.vallara.ads.loadcontroller;

import android.app.Activity;
import android.content.Context;
import android.support.v4.os.TraceCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerConfigUtils;

public class AcbAdControllerDispatcher {
    /**
     * Maps a placement name to its controller; entries are added only by dispatchController, and
     * only for active placements.
     */
    private HashMap<String, AcbAdPlacementController> controllerMap = new HashMap<>();
    /**
     * Cache of built placement configs; a null result from createPlacementConfig is not stored, so
     * that placement is rebuilt on every later lookup.
     */
    private HashMap<String, AcbAdPlacementConfig> configMap = new HashMap<>();

    /**
     * Holds the placement names in activation order; activePlacement and deactivePlacement skip
     * duplicates and absent names, so each name appears at most once.
     */
    private CopyOnWriteArrayList<String> activePlacements = new CopyOnWriteArrayList<>();

    // 配置中的位置
    private String configPath;
    /**
     * Placement type string of the ad type, passed to createPlacementConfig with each placement's
     * config map.
     */
    private String adType;

    public AcbAdControllerDispatcher(AcbAdType acbAdType) {
        this.configPath = acbAdType.getConfigPath();
        this.adType = acbAdType.getPlcType();
    }

    /**
     * Returns the existing controller for the placement, or creates one and registers it with this
     * dispatcher as its owner; returns null when the config is null or the placement is not
     * active.
     */
    private synchronized AcbAdPlacementController dispatchController(Context context, AcbAdPlacementConfig placementConfig) {

        if (placementConfig == null) {
            return null;
        }

        // An inactive placement gets no controller, even when a valid config exists for it.
        if (!activePlacements.contains(placementConfig.getPlacementName())) {
            return null;
        }

        AcbAdPlacementController controller = controllerMap.get(placementConfig.getPlacementName());
        if (controller != null) {
            return controller;
        }
        controller = new AcbAdPlacementController(context, placementConfig, this);
        controllerMap.put(placementConfig.getPlacementName(), controller);
        return controller;

    }

    /**
     * The map is keyed by the controller's own config placement name, so this removes whatever
     * controller is stored under that name.
     */
    synchronized void removeController(AcbAdPlacementController controller) {
        controllerMap.remove(controller.getAdPlacementConfig()
                                       .getPlacementName());
    }

    /**
     * 全局更新的时候，调用，针对已经创建的controller需要根据新的设置重新设置
     */
    private synchronized void refreshControllerMapWithADConfig() {

        // For each active placement, a placement that already has a controller receives its
        // refreshed config; a placement without one gets a controller only if
        // needCreatedAfterActive now approves it.
        for (String placement : activePlacements)
        {
            if (controllerMap.containsKey(placement)) {
                AcbAdPlacementConfig placementConfig = getAcbAdPlacementConfig(placement);
                AcbAdPlacementController controller = controllerMap.get(placement);
                if (controller != null) {
                    controller.updateConfig(placementConfig);
                }
            } else {
                if (needCreatedAfterActive(placement)) {
                    AcbAdPlacementConfig placementConfig = getAcbAdPlacementConfig(placement);
                    dispatchController(AcbApplicationHelper.getContext(), placementConfig);
                }
            }
        }
    }

    /**
     * Returns a snapshot array, so later activations do not change an array already handed out.
     */
    public synchronized String[] getActivePlacements() {
        List<String> activePlacementList = new ArrayList<String>(activePlacements);
        return activePlacementList.toArray(new String[activePlacementList.size()]);
    }

    /**
     * Null or empty input does nothing, and names that are already active are skipped; the trace
     * section opened here is always closed in finally.
     */
    public synchronized void activePlacement(String... placement) {
        try {
            TraceCompat.beginSection("Trace#3" + getClass().getSimpleName());
            if (placement != null && placement.length > 0) {
                for (String each : placement) {

                    if (activePlacements.contains(each)) {
                        continue;
                    }

                    // The name is added before dispatchController runs, because dispatchController
                    // refuses placements that are not yet active.
                    activePlacements.add(each);


                    if (!controllerMap.containsKey(each)) {
                        if (!needCreatedAfterActive(each)) {
                            continue;
                        }
                        AcbAdPlacementConfig placementConfig = getAcbAdPlacementConfig(each);
                        dispatchController(AcbApplicationHelper.getContext(), placementConfig);
                    }


                }
            }
        } catch (Exception e) {
        } finally {
            TraceCompat.endSection();
        }
    }

    /**
     * Removes each active name and calls destroy on its controller; the controllerMap entry is not
     * removed here.
     */
    public synchronized void deactivePlacement(String... placement) {
        if (placement != null && placement.length > 0) {
            for (String each : placement) {
                if (!activePlacements.contains(each)) {
                    continue;
                }

                activePlacements.remove(each);

                if (controllerMap.containsKey(each)) {
                    controllerMap.get(each)
                                 .destroy();
                }
            }
        }
    }

    /**
     * Forwards the activity to every controller created so far, whether or not its placement is
     * still active.
     */
    public synchronized void cleanActivityAds(Activity activity) {
        Collection<AcbAdPlacementController> controllerList = controllerMap.values();
        for (AcbAdPlacementController each : controllerList) {
            each.cleanActivityAds(activity);
        }
    }


    /**
     * Waterfall data from the ad server utils takes priority; without it, the config
     * path/placement/preload/strategy string decides, case-insensitively. For example, "Session"
     * or "app" returns true, while a missing value (default "") or "none" returns false.
     */
    private boolean needCreatedAfterActive(String adPlacement) {

        String dataPath = AcbAdServerConfigUtils.readLatestWaterFallData(AcbApplicationHelper.getContext(), adPlacement);
        if (dataPath == null) {
            String preloadStr = AdConfig.optString("", configPath, adPlacement, "preload", "strategy");
            boolean activeStrategySatisfied = "session".equalsIgnoreCase(preloadStr) || "app".equalsIgnoreCase(preloadStr);
            return activeStrategySatisfied;
        } else {
            boolean activePlacement = AcbAdServerConfigUtils.shouldActiveFromStrategy(dataPath);
            return activePlacement;
        }
    }


    /**
     * Returns the cached config, or builds one from AdConfig's map for the placement; a null
     * placement returns null.
     */
    private synchronized AcbAdPlacementConfig getAcbAdPlacementConfig(String placement) {
        if (placement == null) {
            return null;
        }

        if (configMap.get(placement) != null) {
            return configMap.get(placement);
        }

        // This local configMap shadows the field, so the cache is written through this.configMap.
        Map configMap = AdConfig.getMap(this.configPath, placement);
        AcbAdPlacementConfig placementConfig = AcbAdPlacementConfig.createPlacementConfig(adType, placement, configMap);
        if (placementConfig != null) {
            this.configMap.put(placement, placementConfig);
        }
        return placementConfig;
    }

    /**
     * Only placements already in the cache are rebuilt. Replacing the value of an existing key
     * does not structurally change the HashMap, so the iteration can continue; placements whose
     * config no longer builds are dropped.
     */
    public synchronized void refreshPlacementConfig() {
        Iterator<Map.Entry<String, AcbAdPlacementConfig>> iterator = configMap.entrySet()
                                                                              .iterator();
        while (iterator.hasNext()) {
            String placement = iterator.next()
                                       .getKey();
            Map configMap = AdConfig.getMap(this.configPath, placement);
            AcbAdPlacementConfig placementConfig = AcbAdPlacementConfig.createPlacementConfig(adType, placement, configMap);
            if (placementConfig != null) {
                this.configMap.put(placement, placementConfig);
            } else {
                // Uses iterator.remove because removing through the map during iteration would
                // throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        refreshControllerMapWithADConfig();
    }

    /**
     * Looks up the config by name through the cache, then applies the same null and activation
     * checks.
     */
    public AcbAdPlacementController dispatchController(Context context, String adPlacement) {
        return dispatchController(context, getAcbAdPlacementConfig(adPlacement));
    }

}
