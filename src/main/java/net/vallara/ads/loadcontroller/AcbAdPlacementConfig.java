/*
 * Turns one ad placement's configuration map into typed settings objects: a preload section,
 * preemption and extra-round rules, standby, vendor-wide defaults such as ad sizes, and a pool of
 * waterfall groups. createPlacementConfig leads to loadConfig, which builds the vendor common
 * config first and hands it to the pool, so every vendor in the pool is created with the same
 * shared defaults. The pool reads the "waterfall" list into groups, drops vendors whose OS-version
 * filter rejects the device, and sorts vendors by CPM (highest first) and groups by priority
 * (lowest first). At run time, a server-bid vendor can be inserted into or removed from the first
 * group. The pool's group list is shared with every group it holds, and each group reads its own
 * sequence number from its position in that list.
 */
package net.vallara.ads.loadcontroller;

import android.os.Build;

import com.ad.adcaffe.network.AdCaffeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbPolicyConfig;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

/**
 * Holds the parsed settings of one placement. Instances come from createPlacementConfig, and the
 * setters let callers replace single sections after parsing.
 */
public class AcbAdPlacementConfig {
    private AcbPreloadConfig preloadConfig;
    private AcbPreemptionConfig preemptionConfig;
    private AcbLoadStrategyConfig loadStrategyConfig;
    private AcbVendorCommonConfig vendorCommonConfig;
    private AcbStandbyConfig standbyConfig;
    private AcbAdPoolConfig poolConfig;
    private String placementName;
    /**
     * Never read from the map. loadConfig always resets it to false, so isPreloadHigherCpm returns
     * false unless a subclass changes it.
     */
    private boolean preloadHigherCpm;
    private boolean deDup;
    private boolean loaderDeDuplicate;
    private boolean preloadOnlyInWifi;
    private boolean packageFilter;
    private boolean strictMinShowTime;
    /**
     * Only filled for express placements. For every other type this field and showPreemptionConfig
     * stay null, switchAnimationStyle stays null and needCompressImage stays false.
     */
    private AcbExprssAdAutoRefreshConfig autoRefreshConfig;
    private ShowPreemptionConfig showPreemptionConfig;
    private String switchAnimationStyle;
    private boolean needCompressImage;
    /**
     * Holds -1 when the map has no value for it, and no range check is applied.
     */
    private int adServerTimeoutInMillisecond;
    private String strategyId;
    private String tagid;
    /**
     * Defaults to 1 when the key is absent; the value is used as given, without clamping.
     */
    private float bidPriceMultiplier;

    public String getStrategyId() {
        return strategyId;
    }

    public boolean isPackageFilter() {
        return packageFilter;
    }

    public void setPackageFilter(boolean packageFilter) {
        this.packageFilter = packageFilter;
    }

    public boolean isPreloadOnlyInWifi() {
        return preloadOnlyInWifi;
    }

    public void setPreloadOnlyInWifi(boolean preloadOnlyInWifi) {
        this.preloadOnlyInWifi = preloadOnlyInWifi;
    }

    public AcbPreemptionConfig getPreemptionConfig() {
        return preemptionConfig;
    }

    public void setPreemptionConfig(AcbPreemptionConfig preemptionConfig) {
        this.preemptionConfig = preemptionConfig;
    }

    public AcbLoadStrategyConfig getLoadStrategyConfig() {
        return loadStrategyConfig;
    }

    public void setLoadStrategyConfig(AcbLoadStrategyConfig loadStrategyConfig) {
        this.loadStrategyConfig = loadStrategyConfig;
    }

    /**
     * Returns null rather than an object for a null or empty map, so callers must check the
     * result; any non-empty map yields a new instance.
     */
    public static AcbAdPlacementConfig createPlacementConfig(String type, String placementName, Map<String, ?> configMap) {
        return configMap == null || configMap.size() == 0 ? null : new AcbAdPlacementConfig(type, placementName, configMap);
    }

    /**
     * loadConfig can be overridden and runs inside this constructor, so a subclass override
     * executes before that subclass's own field initializers. placementName is assigned first so
     * that it is already available to such an override.
     */
    protected AcbAdPlacementConfig(String type, String placementName, Map<String, ?> configMap) {
        this.placementName = placementName;
        this.loadConfig(type, placementName, configMap);
    }

    public boolean isDeDup() {
        return deDup;
    }

    public void setDeDup(boolean deDup) {
        this.deDup = deDup;
    }

    public float getBidPriceMultiplier() {
        return bidPriceMultiplier;
    }

    public void setBidPriceMultiplier(float bidPriceMultiplier) {
        this.bidPriceMultiplier = bidPriceMultiplier;
    }

    public boolean isLoaderDeDuplicate() {
        return loaderDeDuplicate;
    }

    public void setLoaderDeDuplicate(boolean loaderDeDuplicate) {
        this.loaderDeDuplicate = loaderDeDuplicate;
    }

    public boolean isStrictMinShowTime() {
        return strictMinShowTime;
    }

    public AcbAdPoolConfig getPoolConfig() {
        return poolConfig;
    }

    public void setPoolConfig(AcbAdPoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }

    public AcbPreloadConfig getPreloadConfig() {
        return preloadConfig;
    }

    public void setPreloadConfig(AcbPreloadConfig preloadConfig) {
        this.preloadConfig = preloadConfig;
    }

    public AcbVendorCommonConfig getVendorCommonConfig() {
        return vendorCommonConfig;
    }

    public void setVendorCommonConfig(AcbVendorCommonConfig vendorCommonConfig) {
        this.vendorCommonConfig = vendorCommonConfig;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getTagid() {
        return tagid;
    }

    public AcbStandbyConfig getStandbyConfig() {
        return standbyConfig;
    }

    public void setStandbyConfig(AcbStandbyConfig standbyConfig) {
        this.standbyConfig = standbyConfig;
    }

    protected AcbVendorCommonConfig getAcbVendorCommonConfig(String type, Map<String, ?> configMap) {
        return new AcbVendorCommonConfig(type, configMap);
    }

    public int getAdServerTimeoutInMillisecond() {
        return adServerTimeoutInMillisecond;
    }

    public void setAdServerTimeoutInMillisecond(int adServerTimeoutInMillisecond) {
        this.adServerTimeoutInMillisecond = adServerTimeoutInMillisecond;
    }

    public ShowPreemptionConfig getShowPreemptionConfig() {
        return showPreemptionConfig;
    }

    public void setShowPreemptionConfig(ShowPreemptionConfig showPreemptionConfig) {
        this.showPreemptionConfig = showPreemptionConfig;
    }

    public boolean isPreloadHigherCpm() {
        return this.preloadHigherCpm;
    }

    public AcbExprssAdAutoRefreshConfig getAutoRefresh() {
        return this.autoRefreshConfig;
    }

    public void setAutoRefreshConfig(AcbExprssAdAutoRefreshConfig autoRefreshConfig) {
        this.autoRefreshConfig = autoRefreshConfig;
    }

    public String getSwitchAnimationStyle() {
        return this.switchAnimationStyle;
    }

    public void setSwitchAnimationStyle(String switchAnimationStyle) {
        this.switchAnimationStyle = switchAnimationStyle;
    }

    public boolean needCompressImage() {
        return this.needCompressImage;
    }

    public void setNeedCompressImage(boolean needCompressImage) {
        this.needCompressImage = needCompressImage;
    }

    /**
     * Parses each section from configMap in a fixed order. vendorCommonConfig must exist before
     * loadPoolConfig runs, because each vendor in the pool is created with it. type must be
     * non-null, since it is compared with equals.
     */
    protected void loadConfig(String type, String placementName, Map<String, ?> configMap) {
        this.preloadHigherCpm = false;
        bidPriceMultiplier = AcbMapUtils.optFloat(configMap, 1, "bidPriceMultiplier");
        AcbLog.i("bidPriceMultiplier", "bidPriceMultiplier  " + bidPriceMultiplier);
        // createPreloadConfig yields null for a null map. That null makes isPreload and the three
        // strategy checks return false.
        this.preloadConfig = AcbPreloadConfig.createPreloadConfig(AcbMapUtils.getMap(configMap, "preload"));
        this.preemptionConfig = new AcbPreemptionConfig(AcbMapUtils.getMap(configMap, "preemption"));
        this.loadStrategyConfig = new AcbLoadStrategyConfig(AcbMapUtils.getMap(configMap, "loadStrategy"));
        this.vendorCommonConfig = this.getAcbVendorCommonConfig(type, configMap);
        this.standbyConfig = new AcbStandbyConfig(AcbMapUtils.getMap(configMap, "standby"));
        this.poolConfig = this.loadPoolConfig(placementName, configMap, this.vendorCommonConfig);
        this.deDup = AcbMapUtils.optBoolean(configMap, false, "deDuplicate");
        this.loaderDeDuplicate = AcbMapUtils.optBoolean(configMap, false, "loaderDeDuplicate");
        this.preloadOnlyInWifi = AcbMapUtils.optBoolean(configMap, false, "preloadOnlyInWifi");
        this.packageFilter = AcbMapUtils.optBoolean(configMap, false, "packageFilter");
        this.strictMinShowTime = AcbMapUtils.optBoolean(configMap, true, "strictMinShowTime");
        // These four express-only settings are read only when type matches the express placement
        // type; for other types they keep their Java defaults.
        if (type.equals(AcbAdType.EXPRESS.getPlcType())) {
            this.autoRefreshConfig = AcbExprssAdAutoRefreshConfig.createAutoRefreshConfig(AcbMapUtils.getMap(configMap, "autoRefresh"));
            this.switchAnimationStyle = AcbMapUtils.optString(configMap, "SwitchStyle1", "switchAnimationStyle");
            this.needCompressImage = AcbMapUtils.optBoolean(configMap, false, "needCompressImage");
            showPreemptionConfig = new ShowPreemptionConfig(AcbMapUtils.getMap(configMap, "showPreemption"));
        }

        adServerTimeoutInMillisecond = AcbMapUtils.optInteger(configMap, -1, "adServerTimeoutInMillisecond");
        // tagid and strategyId default to the empty string, not null. AcbVendorCommonConfig reads
        // the same two keys on its own into separate fields.
        this.tagid = AcbMapUtils.optString(configMap, "", "tagid");
        this.strategyId = AcbMapUtils.optString(configMap, "", "strategyId");
    }

    /**
     * This hook can be overridden so a subclass can supply its own pool type. It receives the
     * vendor common config that was already built.
     */
    protected AcbAdPoolConfig loadPoolConfig(String placementName, Map<String, ?> configMap, AcbVendorCommonConfig vendorCommonConfig) {
        return new AcbAdPoolConfig(configMap, placementName, vendorCommonConfig);
    }

    /**
     * Lists the parsed sections for logging. bidPriceMultiplier, tagid and strategyId are not part
     * of the output.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString()).append(": { \n\t");

        buffer.append("preloadHigherCpm=").append(this.preloadHigherCpm).append("\n\t");
        buffer.append("preloadConfig=").append(this.preloadConfig).append("\n\t");
        buffer.append("preemptionConfig=").append(this.preemptionConfig).append("\n\t");
        buffer.append("loadStrategyConfig=").append(this.loadStrategyConfig).append("\n\t");
        buffer.append("vendorCommonConfig=").append(this.vendorCommonConfig).append("\n\t");
        buffer.append("standbyConfig=").append(this.standbyConfig).append("\n\t");
        buffer.append("poolConfig=").append(this.poolConfig).append("\n\t");
        buffer.append("deDuplicate=").append(this.deDup).append("\n\t");
        buffer.append("loaderDeDuplicate=").append(this.loaderDeDuplicate).append("\n\t");
        buffer.append("preloadOnlyInWifi=").append(this.preloadOnlyInWifi).append("\n\t");
        buffer.append("packageFilter=").append(this.packageFilter).append("\n\t");
        buffer.append("strictMinShowTime=").append(this.strictMinShowTime).append("\n\t");
        buffer.append("autoRefreshConfig=").append(this.autoRefreshConfig).append("\n\t");
        buffer.append("showPreemptionConfig=").append(this.showPreemptionConfig).append("\n\t");
        buffer.append("switchAnimationStyle=").append(this.switchAnimationStyle).append("\n\t");
        buffer.append("needCompressImage=").append(this.needCompressImage).append("\n\t");
        buffer.append("adServerTimeoutInMillisecond=").append(this.adServerTimeoutInMillisecond).append("\n}");

        return buffer.toString();
    }

    /**
     * Decides whether a vendor entry applies to a value such as the OS version, using two optional
     * string lists named keyPrefix + "Filter" and keyPrefix + "Exception". Matching is by prefix,
     * so an entry "1" matches "10", "11" and "12". When neither list is present or both are empty,
     * the result is false, meaning the vendor is kept.
     */
    private static boolean isExcludedVendor(Map<String, ?> placementConfig, String keyPrefix, String keywords) {
        boolean excluded = false;
        String filterName = keyPrefix + "Filter";
        String exceptionName = keyPrefix + "Exception";

        // Both the value and each list entry are upper-cased with a fixed locale. This makes
        // matching case-insensitive and independent of the device locale.
        keywords = keywords.toUpperCase(Locale.ENGLISH);

        List<?> filterList = AcbMapUtils.getList(placementConfig, filterName);
        List<?> exceptionList = AcbMapUtils.getList(placementConfig, exceptionName);
        // A non-empty filter list takes precedence, and the exception list is then ignored. In
        // that case the value is excluded unless it starts with at least one entry. Example with
        // "11": filter ["10"] excludes it, and filter ["1"] keeps it.
        if (filterList != null && filterList.size() > 0) {
            excluded = true;

            for (Object obj : filterList) {
                // Entries that are not strings are skipped. A filter list holding only non-strings
                // therefore excludes every value.
                if (obj instanceof String) {
                    String keyword = (String) obj;
                    keyword = keyword.toUpperCase(Locale.ENGLISH);
                    if (keywords.startsWith(keyword)) {
                        excluded = false;
                        break;
                    }
                }
            }

            return excluded;
        } else if (exceptionList != null && exceptionList.size() > 0) {
            for (Object obj : exceptionList) {
                if (obj instanceof String) {
                    String keyword = (String) obj;
                    keyword = keyword.toUpperCase(Locale.ENGLISH);
                    if (keywords.startsWith(keyword)) {
                        excluded = true;
                        break;
                    }
                }
            }
        }

        return excluded;
    }

    /**
     * A placement counts as preloading whenever a preload section exists, whatever its strategy.
     */
    public boolean isPreload() {
        return preloadConfig != null;
    }

    /**
     * Each strategy check is false when there is no preload section. A preload section whose
     * strategy is missing or unknown reports SESSION, so isSessionStrategy is true for it.
     */
    public boolean isSessionStrategy() {
        return preloadConfig != null && preloadConfig.getStrategy() == AcbPreloadConfig.Strategy.SESSION;
    }

    public boolean isAppStrategy() {
        return preloadConfig != null && preloadConfig.getStrategy() == AcbPreloadConfig.Strategy.APP;
    }

    public boolean isInitativeStrategy() {
        return preloadConfig != null && preloadConfig.getStrategy() == AcbPreloadConfig.Strategy.INITIATIVE;
    }

    /**
     * Standby settings. The wait defaults to 5000 ms and a negative value is raised to 0, so the
     * getter never returns a negative number. Standby is off unless "enable" is set.
     */
    public static class AcbStandbyConfig {
        private int loadWaitTimeInMillisecond;
        private boolean isEnabled;

        public AcbStandbyConfig(Map<String, ?> configMap) {
            this.loadWaitTimeInMillisecond = AcbMapUtils.optInteger(configMap, 5000, "loadWaitTimeInMillisecond");
            if (this.loadWaitTimeInMillisecond < 0)
                this.loadWaitTimeInMillisecond = 0;

            this.isEnabled = AcbMapUtils.optBoolean(configMap, false, "enable");
        }

        public int getLoadWaitTimeInMillisecond() {
            return loadWaitTimeInMillisecond;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": {\n\t");
            buffer.append("loadWaitTimeInMillisecond=").append(this.loadWaitTimeInMillisecond).append("\n\t");
            buffer.append("isEnabled=").append(this.isEnabled).append("\n}");
            return buffer.toString();
        }
    }

    /**
     * Preemption retry settings. Here, unlike the other sections, a negative gap or retry count is
     * replaced by its default (20 seconds and 5 tries), not by 0. A negative start delay becomes
     * 0.
     */
    public static class AcbPreemptionConfig {
        private static final int DELAY_IN_SECOND_DEFAULT = 0;
        private static final int INTERVAL_IN_SECOND_DEFAULT = 20;
        private static final int MAX_RETRY_NUMBER_DEFAULT = 5;
        private static final boolean IS_ENABLED_DEFAULT = false;
        private int roundGapInSecond;
        private int maxRetryNumber;
        private int startDelayInSecond;
        private boolean isEnabled;

        public AcbPreemptionConfig(Map<String, ?> configMap) {
            this.roundGapInSecond = AcbMapUtils.optInteger(configMap, INTERVAL_IN_SECOND_DEFAULT, "roundGapInSecond");
            if (this.roundGapInSecond < 0) {
                this.roundGapInSecond = INTERVAL_IN_SECOND_DEFAULT;
            }

            this.maxRetryNumber = AcbMapUtils.optInteger(configMap, MAX_RETRY_NUMBER_DEFAULT, "maxRetryNumber");
            if (this.maxRetryNumber < 0) {
                this.maxRetryNumber = MAX_RETRY_NUMBER_DEFAULT;
            }

            this.startDelayInSecond = AcbMapUtils.optInteger(configMap, 0, "startDelayInSecond");
            if (this.startDelayInSecond < 0) {
                this.startDelayInSecond = 0;
            }

            this.isEnabled = AcbMapUtils.optBoolean(configMap, false, "enable");
        }

        public int getRoundGapInSecond() {
            return roundGapInSecond;
        }

        public int getMaxRetryNumber() {
            return maxRetryNumber;
        }

        public int getStartDelayInSecond() {
            return startDelayInSecond;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": {\n\t");
            buffer.append("roundGapInSecond=").append(this.roundGapInSecond).append("\n\t");
            buffer.append("maxRetryNumber=").append(this.maxRetryNumber).append("\n\t");
            buffer.append("startDelayInSecond=").append(this.startDelayInSecond).append("\n\t");
            buffer.append("isEnabled=").append(this.isEnabled).append("\n}");
            return buffer.toString();
        }
    }

    /**
     * Extra load rounds and the gap between them in milliseconds. Both default to 0 and negative
     * values are raised to 0, so both getters return values of at least 0.
     */
    public static class AcbLoadStrategyConfig {
        private int maxExtraRound;
        private int roundGapInMillisecond;

        public AcbLoadStrategyConfig(Map<String, ?> configMap) {
            this.maxExtraRound = AcbMapUtils.optInteger(configMap, 0, "maxExtraRound");
            if (this.maxExtraRound < 0)
                this.maxExtraRound = 0;

            this.roundGapInMillisecond = AcbMapUtils.optInteger(configMap, 0, "roundGapInMillisecond");
            if (this.roundGapInMillisecond < 0)
                this.roundGapInMillisecond = 0;
        }

        public int getMaxExtraRound() {
            return maxExtraRound;
        }

        public int getRoundGapInMillisecond() {
            return roundGapInMillisecond;
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": {\n\t");
            buffer.append("maxExtraRound=").append(this.maxExtraRound).append("\n\t");
            buffer.append("roundGapInMillisecond=").append(this.roundGapInMillisecond).append("\n}");
            return buffer.toString();
        }
    }

    private static final boolean DISABLE_EXTRA_LOAD_FEATURE = false;
    private static final boolean DISABLE_HIGHER_CPM_FEATURE = true;
    private static final boolean DISABLE_STANDBY_AD_FEATURE = false;

    /**
     * Preload settings: how many ads to keep in inventory and which strategy decides when to load
     * them.
     */
    public static class AcbPreloadConfig {
        private int inventory;
        private Strategy strategy;

        public Strategy getStrategy() {
            return strategy;
        }

        public int getInventory() {
            return inventory;
        }

        /**
         * Returns null for a null map. The outer class's isPreload and strategy checks test for
         * exactly that null.
         */
        public static AcbPreloadConfig createPreloadConfig(Map<String, ?> configMap) {
            return configMap == null ? null : new AcbPreloadConfig(configMap);
        }

        private AcbPreloadConfig(Map<String, ?> configMap) {
            // Strategy text that is missing or not recognised becomes SESSION. For example, "app"
            // yields APP, while "" or "daily" yields SESSION.
            this.strategy = Strategy.get(AcbMapUtils.optString(configMap, "", "strategy"));
            // inventory defaults to 0, and negative values are raised to 0.
            this.inventory = AcbMapUtils.optInteger(configMap, 0, "inventory");
            if (this.inventory < 0)
                this.inventory = 0;
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": {\n\t");
            buffer.append("inventory=").append(this.inventory).append("\n\t");
            buffer.append("strategy=").append(this.strategy).append("\n}");
            return buffer.toString();
        }

        /**
         * The three preload strategies, parsed from text without regard to case.
         */
        public enum Strategy {
            SESSION, APP, INITIATIVE;

            /**
             * Lookup table from each upper-cased constant name to its constant. It must stay
             * declared above the static block, because enum static initializers run in textual
             * order after the constants are created; otherwise the block would see a null map.
             */
            private static final HashMap<String, Strategy> stringMap = new HashMap<String, Strategy>();

            static {
                Strategy[] values = Strategy.values();
                for (Strategy value : values)
                    stringMap.put(value.toString().toUpperCase(Locale.ENGLISH), value);
            }

            /**
             * name must be non-null. Any name without a matching constant returns SESSION rather
             * than null.
             */
            public static Strategy get(String name) {
                name = name.toUpperCase(Locale.ENGLISH);
                Strategy strategy = stringMap.get(name);
                return strategy == null ? Strategy.SESSION : strategy;
            }
        }
    }

    /**
     * Settings shared by all vendors of one placement. The pool passes a single instance to each
     * vendor config it creates.
     */
    public static class AcbVendorCommonConfig {
        private boolean isPreCacheIcon;
        private boolean isPreCacheImage;
        private boolean isPreCacheVideo;
        private int delayClickableInMillisSecond;
        private AcbPolicyConfig policyConfig;
        private AcbVendorConfig.AdSize adSize;
        private AcbVendorConfig.AdSize adStrategySize;
        private AcbVendorConfig.FlashBubbleConfig flashBubbleConfig;
        private String placementType;
        private String tagId;
        private String strategyId;

        public String getTagId() {
            return tagId;
        }

        public void setTagId(String tagId) {
            this.tagId = tagId;
        }

        public String getStrategyId() {
            return strategyId;
        }

        public void setStrategyId(String strategyId) {
            this.strategyId = strategyId;
        }

        public boolean isPreCacheIcon() {
            return isPreCacheIcon;
        }

        public void setPreCacheIcon(boolean preCacheIcon) {
            isPreCacheIcon = preCacheIcon;
        }

        public boolean isPreCacheImage() {
            return isPreCacheImage;
        }

        public void setPreCacheImage(boolean preCacheImage) {
            isPreCacheImage = preCacheImage;
        }

        public boolean isPreCacheVideo() {
            return isPreCacheVideo;
        }

        public void setPreCacheVideo(boolean preCacheVideo) {
            isPreCacheVideo = preCacheVideo;
        }

        public int getDelayClickableInMillisSecond() {
            return delayClickableInMillisSecond;
        }

        public void setDelayClickableInMillisSecond(int delayClickableInMillisSecond) {
            this.delayClickableInMillisSecond = delayClickableInMillisSecond;
        }

        public AcbPolicyConfig getPolicyConfig() {
            return policyConfig;
        }

        public void setPolicyConfig(AcbPolicyConfig policyConfig) {
            this.policyConfig = policyConfig;
        }

        public String getPlacementType() {
            return placementType;
        }

        public AcbVendorConfig.AdSize getAdSize() {
            return adSize;
        }

        public void setAdSize(AcbVendorConfig.AdSize adSize) {
            this.adSize = adSize;
        }

        public AcbVendorConfig.AdSize getAdStrategySize() {
            return adStrategySize;
        }

        public void setAdStrategySize(AcbVendorConfig.AdSize adStrategySize) {
            this.adStrategySize = adStrategySize;
        }

        public AcbVendorConfig.FlashBubbleConfig getFlashBubbleConfig() {
            return this.flashBubbleConfig;
        }

        public void setFlashBubbleConfig(AcbVendorConfig.FlashBubbleConfig flashBubbleConfig) {
            this.flashBubbleConfig = flashBubbleConfig;
        }

        public AcbVendorCommonConfig(String type, Map<String, ?> configMap) {
            this.placementType = type;
            this.isPreCacheIcon = AcbMapUtils.optBoolean(configMap, false, "preCacheIcon");
            this.isPreCacheImage = AcbMapUtils.optBoolean(configMap, false, "preCacheImage");
            this.isPreCacheVideo = AcbMapUtils.optBoolean(configMap, false, "preCacheVideo");
            this.delayClickableInMillisSecond = AcbMapUtils.optInteger(configMap, 0, "delayClickableInMillisSecond");
            this.policyConfig = AcbPolicyConfig.createPolicyConfig(AcbMapUtils.getMap(configMap, "policy"));
            this.tagId = AcbMapUtils.optString(configMap, "", "tagid");
            this.strategyId = AcbMapUtils.optString(configMap, "", "strategyId");
            // Size, strategy size and flash button settings are built only for rewarded video,
            // interstitial, express and splash placements. For any other type these three fields
            // stay null.
            if (type.equals(AcbAdType.REWARDED_VIDEO.getPlcType()) || type.equals(AcbAdType.INTERSTITIAL.getPlcType()) || type.equals(AcbAdType.EXPRESS.getPlcType()) || type.equals(AcbAdType.SPLASH.getPlcType())) {
                Map<String, ?> sizeConfig = AcbMapUtils.getMap(configMap, "size");
                this.adSize = createAdSize(sizeConfig);
                this.adStrategySize = createStrategyAdSize(sizeConfig);
                Map<String, ?> flashBubbleConfig = AcbMapUtils.getMap(configMap, "flashButton");
                this.flashBubbleConfig = createFlashBubbleConfig(flashBubbleConfig);
            }

        }

        /**
         * Defaults are: enabled true, needBubble false, animationCount -1 and animationInterval
         * 1000. Values are copied without range checks.
         */
        public AcbVendorConfig.FlashBubbleConfig createFlashBubbleConfig(Map<String, ?> configMap) {
            AcbVendorConfig.FlashBubbleConfig flashBubbleConfig = new AcbVendorConfig.FlashBubbleConfig();
            flashBubbleConfig.setEnable(AcbMapUtils.optBoolean(configMap, true, "enable"));
            flashBubbleConfig.setNeedBubble(AcbMapUtils.optBoolean(configMap, false, "needBubble"));
            flashBubbleConfig.setAnimationCount(AcbMapUtils.optInteger(configMap, -1, "animationCount"));
            flashBubbleConfig.setAnimationInterval(AcbMapUtils.optInteger(configMap, 1000, "animationInterval"));
            return flashBubbleConfig;
        }

        /**
         * Builds the configured ad size from the "size" section, falling back to defaults that
         * depend on the placement type.
         */
        public AcbVendorConfig.AdSize createAdSize(Map<String, ?> configMap) {
            // The type defaults are 320 wide for interstitial and 480 high for express, and 300 by
            // 250 otherwise. An express placement therefore falls back to 300 by 480.
            int defaultWidth = placementType.equals(AcbAdType.INTERSTITIAL.getPlcType()) ? 320 : 300;
            int defaultHeight = placementType.equals(AcbAdType.EXPRESS.getPlcType()) ? 480 : 250;
            // Without a size config the type-specific defaults are not applied
            int adWidth = 300;
            int adHeight = 250;
            if (configMap != null) {
                adWidth = AcbMapUtils.optInteger(configMap, defaultWidth, "width");
                // Only negative values fall back to the type default; a 0 is kept as given.
                // Example: an interstitial with width -5 and no height gives 320 by 250.
                if (adWidth < 0) {
                    adWidth = defaultWidth;
                }
                adHeight = AcbMapUtils.optInteger(configMap, defaultHeight, "height");
                if (adHeight < 0) {
                    adHeight = defaultHeight;
                }
            }
            return new AcbVendorConfig.AdSize(adWidth, adHeight);
        }

        /**
         * Builds a size that is either the device screen size or the configured size, then raises
         * it to a minimum of 250 wide and 300 high.
         */
        public AcbVendorConfig.AdSize createStrategyAdSize(Map<String, ?> configMap) {

            // Starts from the device screen size reported by AdCaffeManager, which needs
            // AcbApplicationHelper to return the application context. These screen values survive
            // only when there is no size section.
            int screenWidth = AdCaffeManager.getInstance(AcbApplicationHelper.getContext()).getScreenWidth();
            int screenHeight = AdCaffeManager.getInstance(AcbApplicationHelper.getContext()).getScreenHeight();
            int adWidth = placementType.equals(AcbAdType.INTERSTITIAL.getPlcType()) ? 320 : 300;
            int adHeight = placementType.equals(AcbAdType.EXPRESS.getPlcType()) ? 480 : 250;
            // A size section replaces the screen size completely. Missing keys take the type
            // default, and negative values are reset to it.
            if (configMap != null) {
                screenWidth = AcbMapUtils.optInteger(configMap, adWidth, "width");
                if (screenWidth < 0) {
                    screenWidth = placementType.equals(AcbAdType.INTERSTITIAL.getPlcType()) ? 320 : 300;
                }
                screenHeight = AcbMapUtils.optInteger(configMap, adHeight, "height");
                if (screenHeight < 0) {
                    screenHeight = placementType.equals(AcbAdType.EXPRESS.getPlcType()) ? 480 : 250;
                }
            }
            // The minimums apply in both cases. No section on a 1080 by 1920 screen gives 1080 by
            // 1920. An interstitial with an empty section gives 320 by 250, raised to 320 by 300.
            // An express section with width 200 gives 250 by 480.
            if (screenWidth < 250) {
                adWidth = 250;
            } else {
                adWidth = screenWidth;
            }
            if (screenHeight < 300) {
                adHeight = 300;
            } else {
                adHeight = screenHeight;
            }
            return new AcbVendorConfig.AdSize(adWidth, adHeight);
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": { \n\t");
            buffer.append("isPreCacheIcon=").append(this.isPreCacheIcon).append("\n\t");
            buffer.append("isPreCacheImage=").append(this.isPreCacheImage).append("\n\t");
            buffer.append("isPreCacheVideo=").append(this.isPreCacheVideo).append("\n\t");
            buffer.append("delayClickableInMillisSecond=").append(this.delayClickableInMillisSecond).append("\n\t");
            buffer.append("policyConfig=").append(this.policyConfig).append("\n\t");
            buffer.append("adSize=").append(this.adSize).append("\n\t");
            buffer.append("adStrategySize=").append(this.adStrategySize).append("\n\t");
            buffer.append("flashBubbleConfig=").append(this.flashBubbleConfig).append("\n\t");
            buffer.append("tagId=").append(this.tagId).append("\n\t");
            buffer.append("strategyId=").append(this.strategyId).append("\n}");

            return buffer.toString();
        }
    }

    /**
     * Holds the ordered waterfall groups of a placement and changes the first group when a
     * server-bid vendor is added or removed.
     */
    public static class AcbAdPoolConfig {
        public boolean isDataFromStrategy = false;

        private List<WaterfallItemConfig> waterfallItemList;
        protected String placementName;

        public String getPlacementName() {
            return placementName;
        }

        /**
         * Empties the same list object that getWaterfallItemList returns and that each group holds
         * for its sequence lookup, so all of them see it empty.
         */
        public void clearWaterfallList() {
            waterfallItemList.clear();
        }

        /**
         * loadConfig can be overridden and runs inside this constructor. waterfallItemList is
         * assigned only there, so an override must still set it, because every other method here
         * dereferences it.
         */
        public AcbAdPoolConfig(Map<String, ?> configMap, String placementName, AcbVendorCommonConfig vendorCommonConfig) {
            this.placementName = placementName;
            loadConfig(configMap, placementName, vendorCommonConfig);
        }

        protected void loadConfig(Map<String, ?> configMap, String placementName, AcbVendorCommonConfig vendorCommonConfig) {
            this.waterfallItemList = loadWaterfallConfigList(configMap, vendorCommonConfig);
        }

        protected AcbVendorConfig loadVendorConfig(Map<String, ?> configMap, String placementName, AcbVendorCommonConfig vendorCommonConfig) {
            return AcbVendorConfig.createVendorConfig(configMap, placementName, vendorCommonConfig);
        }

        /**
         * Reads one group's vendor entries under listName, turns each into a vendor config linked
         * to its group, and returns them ordered by CPM.
         */
        private List<AcbVendorConfig> loadAdListConfig(WaterfallItemConfig waterfallItemConfig, Map<String, ?> groupConfig, String listName, AcbVendorCommonConfig vendorCommonConfig) {
            List<Map<String, ?>> vendorConfigList = AcbMapUtils.getList(groupConfig, listName);
            List<AcbVendorConfig> acbVendorConfigList = new ArrayList();
            // The device's Android release string is matched against each vendor's osVersionFilter
            // and osVersionException lists.
            String osVersion = Build.VERSION.RELEASE;
            if (vendorConfigList != null) {
                // Each entry of the list must be a map. A vendor rejected by the OS check, or one
                // for which loadVendorConfig returns null, is dropped.
                for (Map<String, ?> iter : vendorConfigList) {
                    if (!isExcludedVendor(iter, "osVersion", osVersion)) {
                        // placementName here is the pool's field, which the constructor sets
                        // before loading begins.
                        AcbVendorConfig acbVendorConfig = loadVendorConfig(iter, placementName, vendorCommonConfig);
                        if (acbVendorConfig != null) {
                            acbVendorConfig.setWaterfallConfig(waterfallItemConfig);
                            acbVendorConfigList.add(acbVendorConfig);
                        }
                    }
                }
            }

            // Vendors are ordered by CPM, highest first. Collections.sort is stable, so vendors
            // with equal CPMs keep their config order. Example: CPMs 1, 3, 2 become 3, 2, 1. The
            // binary search in addServerAdVendorConfig relies on this descending order.
            Collections.sort(acbVendorConfigList, new Comparator<AcbVendorConfig>() {
                public int compare(AcbVendorConfig lhs, AcbVendorConfig rhs) {
                    if (rhs.getCpmInfo() == lhs.getCpmInfo()) {
                        return 0;
                    } else if (rhs.getCpmInfo() > lhs.getCpmInfo()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            return acbVendorConfigList;
        }

        /**
         * Builds one group for each entry of the "waterfall" list, fills it with its "vendorIds"
         * vendors, and returns the groups ordered by priority.
         */
        protected List<WaterfallItemConfig> loadWaterfallConfigList(Map<String, ?> adSourceConfig, AcbVendorCommonConfig vendorCommonConfig) {
            List<Map<String, ?>> list = AcbMapUtils.getList(adSourceConfig, "waterfall");
            List<WaterfallItemConfig> localWaterfallItemConfigList = new ArrayList();

            if (list != null) {
                for (Map<String, ?> config : list) {
                    WaterfallItemConfig waterfallItemConfig = new WaterfallItemConfig(config);
                    // Parallel vendor list
                    List<AcbVendorConfig> vendorConfigList = loadAdListConfig(waterfallItemConfig, config, "vendorIds", vendorCommonConfig);
                    // A group whose vendors were all filtered out is left out of the result
                    // entirely.
                    if (!vendorConfigList.isEmpty()) {
                        waterfallItemConfig.getParallelList().addAll(vendorConfigList);
                        localWaterfallItemConfigList.add(waterfallItemConfig);
                        // Each kept group points at this same list, which later becomes
                        // waterfallItemList. getGroupSequence reads a group's position from it, so
                        // the order after the sort below is the one that counts.
                        waterfallItemConfig.setWaterfallItemConfigList(localWaterfallItemConfigList);
                    }
                }
            }

            // Sorting happens after all groups are added, so a group's place in the list comes
            // from its priority, not from its place in the config.
            sortWaterfallItemWithPriority(localWaterfallItemConfigList);

            return localWaterfallItemConfigList;
        }

        /**
         * Ascending order puts the lowest priority value first, and the stable sort keeps ties in
         * config order. Example: priorities 2, 0, 1 become 0, 1, 2.
         */
        protected void sortWaterfallItemWithPriority(List<WaterfallItemConfig> returnValue) {
            // Sort the waterfall item list with priority
            Collections.sort(returnValue, new Comparator<WaterfallItemConfig>() {
                public int compare(WaterfallItemConfig lhs, WaterfallItemConfig rhs) {
                    if (rhs.getPriority() == lhs.getPriority()) {
                        return 0;
                    } else if (rhs.getPriority() > lhs.getPriority()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }

        public List<WaterfallItemConfig> getWaterfallItemList() {
            return waterfallItemList;
        }

        /**
         * Removes the first vendor whose name starts with "ADCAFFE" from the first group and
         * returns whether one was found. An empty pool returns false.
         */
        public boolean removeServerAdVendorConfig() {
            if (waterfallItemList.size() == 0) {
                return false;
            }
            WaterfallItemConfig waterfallItem = waterfallItemList.get(0);
            AcbVendorConfig vendorConfig;
            int index = -1;
            // Only the leading run of bidding vendors in the first group is searched. The loop
            // stops at the first vendor that is not bidding, even if an "ADCAFFE" vendor comes
            // later.
            for (Iterator<AcbVendorConfig> iterator = waterfallItem.vendorList.iterator(); iterator.hasNext(); ) {
                vendorConfig = iterator.next();
                if (!vendorConfig.isBidding()) {
                    break;
                }
                // index tracks the position of the current vendor, so remove(index) deletes
                // exactly that vendor. Returning right after the removal means the iterator is
                // never used on the changed list. Example: [A bidding, ADCAFFE_X bidding, B]
                // removes ADCAFFE_X at index 1 and returns true.
                index++;
                if (vendorConfig.name().startsWith("ADCAFFE")) {
                    waterfallItem.vendorList.remove(index);
                    return true;
                }
            }

            return false;
        }

        /**
         * Places a server-bid vendor at the front of the waterfall: either mixed by CPM into a
         * bidding first group, or as a new group of its own.
         */
        public void addServerAdVendorConfig(AcbVendorConfig serverAdVendorConfig) {
            if (waterfallItemList.size() == 0) {
                // With no groups at all, the vendor becomes the only group, with priority 1.
                WaterfallItemConfig waterfallItem = new WaterfallItemConfig(serverAdVendorConfig, 1);
                waterfallItemList.add(waterfallItem);
            } else {
                List<WaterfallItemConfig> configList = waterfallItemList;
                WaterfallItemConfig waterfallItem = configList.get(0);
                // An empty first group simply receives the vendor.
                if (waterfallItem.vendorList.size() == 0) {
                    waterfallItem.vendorList.add(serverAdVendorConfig);
                } else {
                    List<AcbVendorConfig> vendorConfigs = waterfallItem.vendorList;
                    //判断下第一个是不是有优先级的，如果有优先级的就和优先级瀑布流一起混排了，如果没有就自己作为一个瀑布流元素放到第一个
                    if (vendorConfigs.get(0).isBidding()) {
                        //先清除掉adcaffe，二分查找放入vendorConfig
                        for (Iterator<AcbVendorConfig> iterator = vendorConfigs.iterator(); iterator.hasNext(); ) {
                            // This removal scans the whole first group, not just its bidding
                            // vendors. It uses the iterator's own remove so the loop stays valid.
                            if (iterator.next().name().startsWith("ADCAFFE")) {
                                iterator.remove();
                            }
                        }

                        // Binary search over the group, which is sorted by CPM highest first. The
                        // search moves right while the new CPM is lower than the probed one, so
                        // the new vendor lands before any vendor with an equal CPM.
                        int start = 0;
                        int end = vendorConfigs.size() - 1;
                        int middle = 0;
                        while (start <= end) {
                            middle = (start + end) / 2;
                            double cpm = vendorConfigs.get(middle).getCpmInfo();
                            if (serverAdVendorConfig.getCpmInfo() < cpm) {
                                start = middle + 1;
                            } else {
                                end = middle - 1;
                            }
                        }

                        // When the loop ends, start is the first index whose CPM is not above the
                        // new one, and middle equals start or start minus one, so the expression
                        // always yields start. Example: for CPMs 5, 3, 1 and a new 3, probing
                        // index 1 sets end to 0, probing index 0 sets start to 1, and the vendor
                        // is inserted at 1. If the removal emptied the group, the loop never runs
                        // and the vendor goes in at 0.
                        vendorConfigs.add((middle < start ? start : middle), serverAdVendorConfig);

                    } else {
                        // The new group gets a priority one below the first group's and goes to
                        // the front, which keeps ascending priority order. It is not linked to the
                        // shared list, so its getGroupSequence stays -1. Groups that already
                        // cached their sequence keep the old number, while the others later see
                        // positions shifted by one.
                        WaterfallItemConfig serverWaterfallItem = new WaterfallItemConfig(serverAdVendorConfig, waterfallItem.priority - 1);
                        waterfallItemList.add(0, serverWaterfallItem);
                    }
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": { \n\t");
            buffer.append("waterfallItemList=").append(this.waterfallItemList).append("\n}");

            return buffer.toString();
        }
    }

    /**
     * One waterfall step: a set of vendors tried in parallel, with a priority that orders the
     * steps and an optional load timeout.
     */
    public static class WaterfallItemConfig {
        private static final int Splash_Default_LoadTimeoutInMilliseconds = 20 * 1000;
        private int priority;
        private int parallelCount;
        private int loadTimeoutInMillisecond;
        private List<AcbVendorConfig> vendorList;
        private int groupSequence = -1; //waterfall default priority sequence
        /**
         * The list this group belongs to, used only to find the group's position in it. It is null
         * for groups built by the single-vendor constructor.
         */
        private List<WaterfallItemConfig> waterfallItemConfigList;
        /**
         * Set on the first getLoadTimeoutInMillisecond call, so the splash default is decided only
         * once.
         */
        private boolean loadTimeoutChecked = false;

        /**
         * Builds a group from its config map. vendorList starts empty and is filled by the pool
         * loader.
         */
        public WaterfallItemConfig(Map<String, ?> groupConfig) {
            /* These fields are specified by configuration directly */
            this.priority = AcbMapUtils.optInteger(groupConfig, 0, "priority");
            this.loadTimeoutInMillisecond = AcbMapUtils.optInteger(groupConfig, -1, "loadTimeoutInMillisecond");
            this.vendorList = new ArrayList();

            // parallelCount defaults to 1, and any value of 0 or below becomes 1. Priority and
            // timeout are taken as given.
            this.parallelCount = AcbMapUtils.optInteger(groupConfig, 1, "parallelCount");
            if (this.parallelCount <= 0)
                this.parallelCount = 1;
        }

        /**
         * A single-vendor group used when a server vendor gets its own group. It has a parallel
         * count of 1, no timeout (-1) and no shared list.
         */
        protected WaterfallItemConfig(AcbVendorConfig vendorConfig, int priority) {
            this.vendorList = new ArrayList();
            this.vendorList.add(vendorConfig);
            this.priority = priority;
            this.parallelCount = 1;
            this.loadTimeoutInMillisecond = -1;
        }

        public int getPriority() {
            return priority;
        }

        public int getParallelCount() {
            return parallelCount;
        }

        public void setParallelCount(int mParallelCount) {
            this.parallelCount = mParallelCount;
        }

        /**
         * Resolves a missing timeout once, on the first call. If the configured value is negative
         * and the first vendor belongs to a splash placement, the timeout becomes 20000 ms;
         * otherwise it stays as configured, for example -1. Vendors added after the first call do
         * not change the result. The first vendor must have a vendor common config.
         */
        public int getLoadTimeoutInMillisecond() {
            if (!loadTimeoutChecked) {
                loadTimeoutChecked = true;
                if (loadTimeoutInMillisecond < 0 && vendorList != null && vendorList.size() > 0) {
                    String type = vendorList.get(0).getVendorCommonConfig().getPlacementType();
                    if (type.equals(AcbAdType.SPLASH.getPlcType())) {
                        loadTimeoutInMillisecond = Splash_Default_LoadTimeoutInMilliseconds;
                    }
                }

            }
            return loadTimeoutInMillisecond;
        }

        public List<AcbVendorConfig> getParallelList() {
            return vendorList;
        }

        public int getGroupSequence() {
            // Computed lazily from the group's position in the shared list, then cached. indexOf
            // compares by identity here, because this class does not override equals. If the group
            // is absent, -1 is kept and the lookup is repeated on the next call.
            if (groupSequence == -1 && waterfallItemConfigList != null) {
                groupSequence = waterfallItemConfigList.indexOf(this);
            }
            return groupSequence;
        }

        public void setWaterfallItemConfigList(List<WaterfallItemConfig> configList) {
            waterfallItemConfigList = configList;
        }

        /**
         * Returns the same live list as getParallelList, so a change made through either one is
         * seen by both.
         */
        public List<AcbVendorConfig> getVendorList() {
            return vendorList;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": { \n\t");
            buffer.append("priority=").append(this.priority).append("\n\t");
            buffer.append("parallelCount=").append(this.parallelCount).append("\n\t");
            buffer.append("loadTimeoutInMillisecond=").append(this.loadTimeoutInMillisecond).append("\n}");

            return buffer.toString();
        }
    }

    /**
     * Auto-refresh settings for express ads. They default to disabled with an interval of 10, and
     * the interval has no range check.
     */
    public static class AcbExprssAdAutoRefreshConfig {
        private final boolean IS_ENABLE_DEFAULT_VALUE = false;
        private final int INTERVAL_DEFAULT_VALUE = 10;
        final boolean isEnabled;
        final int interval;

        private AcbExprssAdAutoRefreshConfig(Map<String, ?> map) {
            isEnabled = AcbMapUtils.optBoolean(map, IS_ENABLE_DEFAULT_VALUE, "enable");
            interval = AcbMapUtils.optInteger(map, INTERVAL_DEFAULT_VALUE, "interval");
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public int getInterval() {
            return interval;
        }

        /**
         * Has no null check of its own: it always returns a new instance built from whatever map
         * it is given.
         */
        public static AcbExprssAdAutoRefreshConfig createAutoRefreshConfig(Map<String, ?> configMap) {
            return new AcbExprssAdAutoRefreshConfig(configMap);
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": {\n\t");
            buffer.append("isEnabled=").append(this.isEnabled).append("\n\t");
            buffer.append("interval=").append(this.interval).append("\n}");
            return buffer.toString();
        }
    }

    /**
     * Holds only an enable switch, which is off by default.
     */
    public static class ShowPreemptionConfig {
        private final static boolean ENABLE_DEFAULT = false;
        private boolean isEnabled = ENABLE_DEFAULT;

        public ShowPreemptionConfig(Map<String, ?> map) {
            isEnabled = AcbMapUtils.optBoolean(map, ENABLE_DEFAULT, "enable");
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString()).append(": {\n\t");
            buffer.append("isEnabled=").append(this.isEnabled).append("\n}");
            return buffer.toString();
        }
    }
}
