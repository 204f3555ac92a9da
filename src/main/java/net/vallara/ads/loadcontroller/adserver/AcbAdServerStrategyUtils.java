/*
 * Stores one AdServerStrategyInfo per placement, both in a lock-guarded in-memory map and as a
 * JSON file under the app's files directory named by AcbEncrypt.md5 of the placement. readStrategy
 * goes from cache to file to parsed info, and caches the result when it is usable. writeStrategy
 * serialises an info using the same JSON keys. createServerStrategyPoolConfig turns the merged
 * waterfall of an info into a new pool config, or falls back to the placement's existing one. The
 * class also holds three strings set by setGEParams and builds adapter type names from a network
 * name and a numeric type.
 */
package net.vallara.ads.loadcontroller.adserver;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbConvertor;
import net.vallara.ads.common.utils.AcbEncrypt;
import net.vallara.ads.common.utils.FileUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcbAdServerStrategyUtils {
    /**
     * These keys are shared by writeStrategy and readStrategy; renaming one stops readStrategy
     * from finding that field in files that are already stored.
     */
    private static final String KEY_STRATEGY_TS = "strategy_ts";
    private static final String KEY_DETAILED_WATERFALL_TS = "detailedwaterfall_ts";
    private static final String KEY_STRATEGY_ID = "strategy_id";
    private static final String KEY_STRATEGY_CONCISE_WATERFALL = "concise_waterfall";
    private static final String KEY_STRATEGY_DETAILED_WATERFALL = "detailed_waterfall";
    private static final String KEY_STRATEGY_SERVERBIDDING_FLAG = "strategy_serverbidding_flag";
    private static final String KEY_STRATEGY_CONTENT = "content";
    private static final String STRATEGY_PATH = "adserverstrategy";
    private static boolean createdParent = false;
    private static final Object cacheLock = new Object();
    /**
     * These three values stay empty strings until setGEParams is called.
     */
    private static String capacity_id = "";
    private static String goldeneye_id = "";
    private static String sdk_version = "";

    private static Map<String, AdServerStrategyInfo> cachedInfo = new HashMap<>();

    public static AdServerStrategyInfo getCachedInfo(String placement) {
        if (placement != null && placement.length() > 0) {
            synchronized (cacheLock) {
                return cachedInfo.get(placement);
            }
        }
        return null;
    }

    /**
     * Rejects an info with id 0, or one that is neither info-enough nor server-bidding. This is
     * the same test writeStrategy applies, so neither the cache nor the file ever holds such an
     * info.
     */
    public static void addInfoToCache(String placement, AdServerStrategyInfo info) {
        if (info.getStrategyId() == 0 || (!info.isInfoEnough() && !info.isServerBidding())) {
            return;
        }
        if (placement != null && placement.length() > 0) {
            synchronized (cacheLock) {
                cachedInfo.put(placement, info);
            }
        }
    }

    /**
     * Stores the three values as given; the getters below return them unchanged.
     */
    public static void setGEParams(String capacityId, String goldeneyeId, String sdkVersion) {
        capacity_id = capacityId;
        goldeneye_id = goldeneyeId;
        sdk_version = sdkVersion;
    }

    public static String getCapacityId() {
        return capacity_id;
    }

    public static String getGoldeneyeId() {
        return goldeneye_id;
    }

    public static String getSdkVersion() {
        return sdk_version;
    }

    private static File getStrategyFile(Context context, String placement) {
        String folder = context.getFilesDir().getPath() + "/" + STRATEGY_PATH + "/";
        folder = folder.replaceAll("/+", "/");
        // Set once the folder is found or mkdir succeeds; a failed mkdir leaves it false so the
        // next call tries again.
        if (!createdParent) {
            File parent = new File(folder);
            if (!parent.exists()) {
                createdParent = parent.mkdir();
            }else {
                createdParent = true;
            }
        }
        final String md5Name = AcbEncrypt.md5(placement);
        File file = new File(folder, md5Name);
        return file;
    }

    public static AdServerStrategyInfo readStrategy(Context context, String placement) {
        if (placement == null || placement.length() == 0) {
            return null;
        }
        // The size check skips the locked lookup while nothing is cached.
        if (cachedInfo != null && cachedInfo.size() > 0) {
            AdServerStrategyInfo info = getCachedInfo(placement);
            if (info != null) {
                return info;
            }
        }

        File strategyFile = getStrategyFile(context, placement);
        String strategyValue = null;
        if (strategyFile.isFile() && strategyFile.exists()) {
            byte[] bytes = FileUtils.readFile(strategyFile, false);
            if (bytes != null) {
                strategyValue = new String(bytes);
            }
        }

        if (strategyValue == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(strategyValue);
            // Missing timestamps become 0 (JSONObject.optLong), a missing id becomes 0, and
            // missing arrays become null.
            long detaildWaterfalltsInSecond = jsonObject.optLong(KEY_DETAILED_WATERFALL_TS, 0);
            long strategytsInSecond = jsonObject.optLong(KEY_STRATEGY_TS);
            int id = jsonObject.optInt(KEY_STRATEGY_ID, 0);
            JSONArray conciseWaterfall = jsonObject.optJSONArray(KEY_STRATEGY_CONCISE_WATERFALL);
            JSONArray detailWaterfall = jsonObject.optJSONArray(KEY_STRATEGY_DETAILED_WATERFALL);
            JSONArray merged = jsonObject.optJSONArray(KEY_STRATEGY_CONTENT);
            // A missing flag reads as false.
            boolean isServerbidding = jsonObject.optBoolean(KEY_STRATEGY_SERVERBIDDING_FLAG);
            AdServerStrategyInfo info = new AdServerStrategyInfo(id, strategytsInSecond, conciseWaterfall, detaildWaterfalltsInSecond, detailWaterfall, merged);
            info.setServerBiddingFlag(isServerbidding);
            // An info with id 0 can pass this test and be returned, but addInfoToCache declines
            // it, so its file is parsed again on the next call.
            if (info.isInfoEnough() || isServerbidding) {
                addInfoToCache(placement, info);
            } else {
                // An unusable info is released and the method returns null, the same result as
                // having no file.
                info.release();
                info = null;
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void writeStrategy(Context context, String placement, AdServerStrategyInfo info) {
        final int strategyId = info.getStrategyId();
        // An info that would be rejected by the cache is not written either.
        if (strategyId == 0 || (!info.isInfoEnough() && !info.isServerBidding())) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_STRATEGY_ID, strategyId);
            jsonObject.put(KEY_STRATEGY_TS, info.getStrategyts());
            JSONArray conciseWaterfall = info.getConciseWaterfall();
            // Null or empty arrays are left out of the JSON, whereas the id, both timestamps and
            // the server bidding flag are always written.
            if (conciseWaterfall != null && conciseWaterfall.length() > 0) {
                jsonObject.put(KEY_STRATEGY_CONCISE_WATERFALL, conciseWaterfall);
            }

            jsonObject.put(KEY_DETAILED_WATERFALL_TS, info.getDetailedWaterfallts());
            JSONArray detailWaterfall = info.getDetailedWaterfall();
            if (detailWaterfall != null && detailWaterfall.length() > 0) {
                jsonObject.put(KEY_STRATEGY_DETAILED_WATERFALL, detailWaterfall);
            }

            jsonObject.put(KEY_STRATEGY_SERVERBIDDING_FLAG, info.isServerBidding());

            JSONArray merged = info.getMergedWaterfall();
            if (merged != null && merged.length() > 0) {
                jsonObject.put(KEY_STRATEGY_CONTENT, merged);
            }
            File file = getStrategyFile(context, placement);
            // Only the file is updated; the in-memory cache is not touched here.
            FileUtils.writeToFile(file, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过waterfall策略获取一个最新的PoolConfig
     */
    public static AcbAdPlacementConfig.AcbAdPoolConfig createServerStrategyPoolConfig(Context context, AcbAdPlacementConfig placementConfig, AdServerStrategyInfo info) {
        if (placementConfig == null) {
            return null;
        }

        AcbAdPlacementConfig.AcbAdPoolConfig poolConfig = placementConfig.getPoolConfig();
        // The flag is cleared on the existing pool before any return, so each fallback path
        // returns a pool marked as not coming from a strategy.
        poolConfig.isDataFromStrategy = false;

        if (info == null) {
            // With no info passed in, falls back to readStrategy, which tries the cache first and
            // then the file.
            info = AcbAdServerStrategyUtils.readStrategy(context, placementConfig.getPlacementName());
        }

        // Without an info or a valid merged waterfall, the placement's existing pool config is
        // returned.
        if (info == null || !info.isMergedWaterfallValid()) {
            return poolConfig;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // The merged array is wrapped under a "waterfall" key so the AcbAdPoolConfig
            // constructor receives a map of that shape; the new pool is marked as coming from the
            // strategy.
            jsonObject.put("waterfall", info.getMergedWaterfall());
            Map<String, Object> map = AcbConvertor.convertToMap(jsonObject);
            final AcbAdPlacementConfig.AcbAdPoolConfig acbAdPoolConfig = new AcbAdPlacementConfig.AcbAdPoolConfig(
                    map, placementConfig.getPlacementName(), placementConfig.getVendorCommonConfig());
            acbAdPoolConfig.isDataFromStrategy = true;
            return acbAdPoolConfig;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poolConfig;
    }

    /**
     * Lowercases the network name and appends a type suffix, e.g. ("Foo", 3) gives "foonative";
     * any type outside 1 to 5, such as 7, gives "foounknown".
     */
    public static String getAdapterType(String adNetname, int placementType) {
        String accType = adNetname.toLowerCase() + "unknown";

        switch (placementType) {
            case 1:
                accType = adNetname.toLowerCase() + "banner";
                break;
            case 2:
                accType = adNetname.toLowerCase() + "interstitial";
                break;
            case 3:
                accType = adNetname.toLowerCase() + "native";
                break;
            case 4:
                accType = adNetname.toLowerCase() + "splash";
                break;
            case 5:
                accType = adNetname.toLowerCase() + "rewardedvideo";
                break;
        }

        return accType;
    }
}
