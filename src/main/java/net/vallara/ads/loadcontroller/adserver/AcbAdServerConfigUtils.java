/*
 * Keeps one raw waterfall JSON string per placement, both in a lock-guarded in-memory map and in a
 * file under the app's files directory named by AcbEncrypt.md5 of the placement. Reads try the map
 * first, then the file, and put whatever the file yields into the map; writes go only to the file.
 * refreshPlacementConfigFormWaterfall parses such a string and overwrites settings on an existing
 * AcbAdPlacementConfig in place. shouldActiveFromStrategy parses the same format and only inspects
 * the preload strategy.
 */
package net.vallara.ads.loadcontroller.adserver;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AcbPolicyConfig;
import net.vallara.ads.common.utils.AcbConvertor;
import net.vallara.ads.common.utils.AcbEncrypt;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.FileUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

public class AcbAdServerConfigUtils {
    private static final String PLACEMENT_SETTING_PATH = "placementSetting";
    /**
     * Guards every get and put on cachedInfo; keys are placement names and values are the raw
     * waterfall strings.
     */
    private static final Object cacheLock = new Object();
    private static Map<String, String> cachedInfo = new HashMap<>();
    /**
     * Becomes true once the folder is found or mkdir succeeds; if mkdir returns false it stays
     * false, so the next call tries again.
     */
    private static boolean createdParent = false;


    /**
     * Returns null for a null or empty placement and for a placement with nothing cached.
     */
    public static String getCachePlacementConfig(String placement) {
        if (placement != null && placement.length() > 0) {
            synchronized (cacheLock) {
                return cachedInfo.get(placement);
            }
        }
        return null;
    }

    /**
     * Null or empty placements are ignored; a second put for the same placement replaces the
     * first.
     */
    public static void addDataToCache(String placement, String data) {
        if (placement != null && placement.length() > 0) {
            synchronized (cacheLock) {
                cachedInfo.put(placement, data);
            }
        }
    }


    private static File getPlacementConfigFile(Context context, String placement) {
        String folder = context.getFilesDir().getPath() + "/" + PLACEMENT_SETTING_PATH + "/";
        // Collapses repeated slashes, e.g. a files path ending in "/" gives "x//placementSetting/"
        // before and "x/placementSetting/" after.
        folder = folder.replaceAll("/+", "/");
        if (!createdParent) {
            File parent = new File(folder);
            if (!parent.exists()) {
                // File.mkdir creates only the last directory level, not missing parents.
                createdParent = parent.mkdir();
            } else {
                createdParent = true;
            }
        }
        // Naming the file by the md5 value gives each placement its own file without using the
        // placement text as a path.
        final String md5Name = AcbEncrypt.md5(placement);
        File file = new File(folder, md5Name);
        return file;
    }

    /**
     * Returns null for a null or empty placement, or when neither the cache nor the file has data.
     */
    public static String readLatestWaterFallData(Context context, String placement) {
        if (placement == null || placement.length() == 0) {
            return null;
        }
        String data = null;
        // The size check skips the locked lookup while nothing is cached yet.
        if (cachedInfo != null && cachedInfo.size() > 0) {
            String cachedData = getCachePlacementConfig(placement);
            // An empty cached string counts as a miss, so the file is read instead.
            if (cachedData != null && !cachedData.isEmpty()) {
                return cachedData;
            }
        }

        File strategyFile = getPlacementConfigFile(context, placement);
        if (strategyFile.isFile() && strategyFile.exists()) {
            byte[] bytes = FileUtils.readFile(strategyFile, false);
            if (bytes != null) {
                // Bytes are decoded with the platform default charset.
                data = new String(bytes);
            }
        }

        // Only data actually read is cached, so a placement without a file hits the disk again on
        // each call.
        if (data != null) {
            addDataToCache(placement, data);
        }
        return data;
    }

    /**
     * Only the file is written; the in-memory map is left as it is. Any exception is printed and
     * swallowed, so the caller is not told of a failed write.
     */
    public static void writeLatestWaterFallData(Context context, String placement, String data) {
        try {
            File file = getPlacementConfigFile(context, placement);
            FileUtils.writeToFile(file, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mutates and returns the same curConfig. Keys absent from the JSON fall back to the defaults
     * below: false for the flags, 1.0 for bidPriceMultiplier, -1 for the timeout, 0 for the click
     * delay and 1 for parallelCount.
     */
    public static AcbAdPlacementConfig refreshPlacementConfigFormWaterfall(String waterfallData, AcbAdPlacementConfig curConfig){
        Map<String, Object> map = AcbConvertor.convertToMap(waterfallData);
        // The placement type is read before anything changes; it decides below whether the
        // express-only keys and the size and flash button sections are applied.
        String placementType = curConfig.getVendorCommonConfig().getPlacementType();

        Map<String, Object> subMap;
        AcbAdPlacementConfig.AcbPreloadConfig preloadConfig;
        AcbAdPlacementConfig.AcbStandbyConfig standbyConfig;
        AcbAdPlacementConfig.AcbPreemptionConfig preemptionConfig;
        AcbAdPlacementConfig.AcbLoadStrategyConfig loadStrategyConfig;
        // Preload, standby, preemption and load strategy are always rebuilt from their sub-maps
        // and replace the current ones.
        subMap = AcbMapUtils.getMap(map, "preload");
        preloadConfig = AcbAdPlacementConfig.AcbPreloadConfig.createPreloadConfig(subMap);
        subMap = AcbMapUtils.getMap(map, "standby");
        standbyConfig = new AcbAdPlacementConfig.AcbStandbyConfig(subMap);
        subMap = AcbMapUtils.getMap(map, "preemption");
        preemptionConfig = new AcbAdPlacementConfig.AcbPreemptionConfig(subMap);
        subMap = AcbMapUtils.getMap(map, "loadStrategy");
        loadStrategyConfig = new AcbAdPlacementConfig.AcbLoadStrategyConfig(subMap);



        boolean deDup = AcbMapUtils.optBoolean(map, false, "deDuplicate");
        boolean packageFilter = AcbMapUtils.optBoolean(map, false, "packageFilter");
        boolean loaderDeDuplicate = AcbMapUtils.optBoolean(map, false, "loaderDeDuplicate");
        boolean preloadOnlyInWifi = AcbMapUtils.optBoolean(map, false, "preloadOnlyInWifi");
        float bidPriceMultiplier = AcbMapUtils.optFloat(map, 1.0f, "bidPriceMultiplier");
        int adServerTimeoutInMillisecond = AcbMapUtils.optInteger(map, -1, "adServerTimeoutInMillisecond");
        boolean preCacheIcon = AcbMapUtils.optBoolean(map, false, "preCacheIcon");
        boolean preCacheImage = AcbMapUtils.optBoolean(map, false, "preCacheImage");
        boolean preCacheVideo = AcbMapUtils.optBoolean(map, false, "preCacheVideo");
        int delayClickableInMillis = AcbMapUtils.optInteger(map, 0, "delayClickableInMillisSecond");
        Map<String,Object> policyMap = AcbMapUtils.getMap(map, "policy");
        Map<String,Object> flashBubble = AcbMapUtils.getMap(map, "flashButton");
        Map<String,Object> sizeConfig = AcbMapUtils.getMap(map, "size");
        int parallelCount = AcbMapUtils.optInteger(map, 1, "parallelCount");


        curConfig.setPreloadConfig(preloadConfig);
        curConfig.setStandbyConfig(standbyConfig);
        curConfig.setPreemptionConfig(preemptionConfig);
        curConfig.setLoadStrategyConfig(loadStrategyConfig);

        // Auto refresh, show preemption, switch animation style and image compression are applied
        // only to express placements; other types keep their current values for these.
        if (placementType.equals(AcbAdType.EXPRESS.getPlcType())) {
            Map<String, Object> autoRefreshConfig = AcbMapUtils.getMap(map, "autoRefresh");
            Map<String, Object> showPreemptionConfig = AcbMapUtils.getMap(map, "showPreemption");
            String switchAnimationStyle = AcbMapUtils.optString(map, "SwitchStyle1", "switchAnimationStyle");
            boolean needCompressImg = AcbMapUtils.optBoolean(map, false, "needCompressImage");

            AcbAdPlacementConfig.AcbExprssAdAutoRefreshConfig autoRefreshConfigEntity;
            AcbAdPlacementConfig.ShowPreemptionConfig showPreemptionConfigEntity;

            autoRefreshConfigEntity = AcbAdPlacementConfig.AcbExprssAdAutoRefreshConfig.createAutoRefreshConfig(autoRefreshConfig);
            showPreemptionConfigEntity = new AcbAdPlacementConfig.ShowPreemptionConfig(showPreemptionConfig);

            curConfig.setAutoRefreshConfig(autoRefreshConfigEntity);
            curConfig.setShowPreemptionConfig(showPreemptionConfigEntity);
            curConfig.setSwitchAnimationStyle(switchAnimationStyle);
            curConfig.setNeedCompressImage(needCompressImg);
        }

        curConfig.setDeDup(deDup);
        curConfig.setPackageFilter(packageFilter);
        curConfig.setLoaderDeDuplicate(loaderDeDuplicate);
        curConfig.setPreloadOnlyInWifi(preloadOnlyInWifi);
        curConfig.setBidPriceMultiplier(bidPriceMultiplier);
        curConfig.setAdServerTimeoutInMillisecond(adServerTimeoutInMillisecond);


        // The vendor common config is changed in place, and setVendorCommonConfig below sets the
        // same object back.
        AcbAdPlacementConfig.AcbVendorCommonConfig commonConfig = curConfig.getVendorCommonConfig();
        commonConfig.setPreCacheIcon(preCacheIcon);
        commonConfig.setPreCacheImage(preCacheImage);
        commonConfig.setPreCacheVideo(preCacheVideo);
        commonConfig.setDelayClickableInMillisSecond(delayClickableInMillis);
        commonConfig.setPolicyConfig(AcbPolicyConfig.createPolicyConfig(policyMap));

        // Ad size, strategy size and flash button settings come from the JSON only for rewarded
        // video, interstitial, express and splash placements; other types keep their existing
        // values.
        if(placementType.equals(AcbAdType.REWARDED_VIDEO.getPlcType()) || placementType.equals(AcbAdType.INTERSTITIAL.getPlcType())
                || placementType.equals(AcbAdType.EXPRESS.getPlcType()) || placementType.equals(AcbAdType.SPLASH.getPlcType())){
            commonConfig.setAdSize(commonConfig.createAdSize(sizeConfig));
            commonConfig.setAdStrategySize(commonConfig.createStrategyAdSize(sizeConfig));
            commonConfig.setFlashBubbleConfig(commonConfig.createFlashBubbleConfig(flashBubble));
        }
        curConfig.setVendorCommonConfig(commonConfig);


        // The pool's waterfall items are not replaced here; only their parallel count changes.
        AcbAdPlacementConfig.AcbAdPoolConfig poolConfig = curConfig.getPoolConfig();

        // Every item gets the same top-level value, e.g. "parallelCount": 3 sets 3 on each item,
        // and a missing key sets 1 on each.
        for(AcbAdPlacementConfig.WaterfallItemConfig config : poolConfig.getWaterfallItemList()){
            config.setParallelCount(parallelCount);
        }

        curConfig.setPoolConfig(poolConfig);

        return curConfig;
    }

    /**
     * True only when preload.strategy equals "session" or "app", ignoring case; a missing strategy
     * reads as "" and gives false.
     */
    public static boolean shouldActiveFromStrategy(String waterfallData){
        Map<String, Object> map = AcbConvertor.convertToMap(waterfallData);
        Map<String,Object> subMap ;
        subMap = AcbMapUtils.getMap(map, "preload");
        String strategy = AcbMapUtils.optString(subMap, "", "strategy");
        boolean shouldActive = "session".equalsIgnoreCase(strategy) ||
                "app".equalsIgnoreCase(strategy);
        return shouldActive;
    }
}
