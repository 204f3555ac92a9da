/*
 * Holds one ad vendor's settings for a placement, parsed from a loosely typed configuration map.
 * createVendorConfig runs parseConfigMap into a Builder. The Builder writes straight into one
 * AcbVendorConfig and returns it from build only when an ad type and an id array were set.
 * createAdcaffeVendorConfig builds such a map itself and then overrides both prices. Many getters
 * forward to the shared vendorCommonConfig, the AdapterConfig held in vendor, or the waterfall
 * item attached later through setWaterfallConfig, so those objects must be present before the
 * matching getters are called. The nested NetworkType, FlashBubbleConfig and AdSize types carry
 * the network filter, animation settings and size.
 */
package net.vallara.ads.base;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public class AcbVendorConfig implements Cloneable {

    /**
     * Used both as the map key and as the value that marks a vendor as bidding; parseConfigMap
     * compares the string found at this key against it.
     */
    private static final String BIDDING = "bidding";

    private static final String NON_BIDDING = "non-bidding";

    /**
     * Content-type values are bit flags: app is 1 and link is 2, and the default 3 sets both bits
     * so isAdContentTypeInclude accepts either.
     */
    public static final int AD_CONTENT_TYPE_APP = 1;

    public static final int AD_CONTENT_TYPE_LINK = 1 << 1;

    private static final int AD_CONTENT_TYPE_DEFAULT = 3;


    /**
     * Built from the map's adType by Builder.setAdType. build rejects a config where it is still
     * null, and name, getLiveTime, the frequency getters, updateAdapterConfig and setAdType all
     * dereference it.
     */
    private AdapterConfig vendor;
    private float cpmInfo = 0f;
    /**
     * Stays -1 when parseConfigMap finds no ecpm at the flat, per-country or others level.
     */
    private float ecpm = -1f;
    private float realtimeBiddingPrice = -1f;
    private int adInGroupSequence = -1; // 组内顺序
    private int countPerLoad = 1;
    private int loadCount = 1;
    private NetworkType networkType = NETWORK_TYPE_DEFAULT;
    private float priceRatio = 1;
    /**
     * Null until Builder.setAdIds runs; build returns null while it is null, and the id string
     * getters treat null and empty alike.
     */
    private String[] adIds = null;
    private String ttmdAdId = "";
    private String uiStyle = "";
    private String closeButtonStyle = "";
    private boolean flashEnable;
    private int flashCount;
    private long flashInterval;
    private AcbAdPlacementConfig.WaterfallItemConfig waterfallConfig;
    private boolean isBidding = false;
    /**
     * parseConfigMap copies every entry of the source map in here, so vendor-specific keys stay
     * readable after parsing; the Builder can add, merge or remove entries.
     */
    private Map<String, Object> specialConfig = new HashMap<>();
    private int adContentType = AD_CONTENT_TYPE_DEFAULT;
    /**
     * Holds the literal text null, not a null reference, until setPlacement runs.
     */
    private String placementName = "null";
    private String contentUrl = "";
    private AcbAdPlacementConfig.AcbVendorCommonConfig vendorCommonConfig;

    private int rewardCoinMax = REWARD_VIDEO_COIN_MAX;
    private int rewardCoinMin = REWARD_VIDEO_COIN_MIN;
    private int weight = 0;
    /**
     * Keeps the map reference given to the Builder, separate from the entries copied into
     * specialConfig.
     */
    private Map<String, ?> configMap;
    /**
     * Refers to a static Float declared further down. Static fields are initialised before any
     * instance exists, so the unboxed default 2 is available here.
     */
    private float showPreemptionRatio = SHOW_PREEMPTION_RATIO_DEFAULT;


    /************************************** 【常量配置】 **********************************************/
    private static final int COUNT_PER_LOAD_DEFAULT = 1;

    private static final int FLASH_COUNT_DEFAULT = -1;

    private static final int CPM_DEFAULT = 0;

    private static final int ECPM_DEFAULT = -1;

    private static final int FLASH_INTERVAL_DEFAULT = 1000;

    private static final int LOAD_COUNT_DEFAULT = 1;

    private static final int PRICE_RATIO_DEFAULT = 1;

    private static final boolean FLASH_ENABLE_DEFAULT = false;

    private static final String BIDDING_DEFAULT = "non-bidding";

    /**
     * Both the field initialiser and NetworkType.get fall back to this, so a missing or
     * unrecognised networkType string allows every network.
     */
    private static final NetworkType NETWORK_TYPE_DEFAULT = NetworkType.ALL;

    /************************************** 【getter】 **********************************************/
    public AdSize getAdSize() {
        // Reads from the shared vendor-common config, so setVendorCommonConfig must have supplied
        // a non-null one; the same holds for the other getters that forward to it.
        return getVendorCommonConfig().getAdSize();
    }

    public float getShowPreemptionRatio() {
        return showPreemptionRatio;
    }

    public FlashBubbleConfig getFlashBubbleConfig() {
        return getVendorCommonConfig().getFlashBubbleConfig();
    }

    public void setWaterfallConfig(AcbAdPlacementConfig.WaterfallItemConfig waterfallConfig) {
        this.waterfallConfig = waterfallConfig;
    }

    public int getGroupSequence() {
        // setWaterfallConfig must have been called first, because every waterfall getter here
        // dereferences that item.
        return waterfallConfig.getGroupSequence();
    }

    public int getAdInGroupSequence() {
        // -1 means not yet computed, so the position in the waterfall item's parallel list is
        // looked up once and cached. If this config is not in that list, indexOf gives -1 again
        // and the lookup repeats on every call.
        if (adInGroupSequence == -1) {
            adInGroupSequence = waterfallConfig.getParallelList().indexOf(this);
        }
        return adInGroupSequence;
    }

    public int getParallelCount() {
        return waterfallConfig.getParallelCount();
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public String getPlacementName() {
        return placementName;
    }

    public AcbAdPlacementConfig.WaterfallItemConfig getWaterfallConfig() {
        return waterfallConfig;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public boolean isPreCacheIcon() {
        return vendorCommonConfig.isPreCacheIcon();
    }

    public boolean isPreCacheImage() {
        return vendorCommonConfig.isPreCacheImage();
    }

    public Map<String, ?> getConfigMap() {
        return configMap;
    }

    public boolean isPreCacheVideo() {
        return vendorCommonConfig.isPreCacheVideo();
    }

    public String getPlacementType() {
        return vendorCommonConfig.getPlacementType();
    }

    public boolean isBidding() {
        return this.isBidding;
    }

    public int getDelayClickableInMillisSecond() {
        return vendorCommonConfig.getDelayClickableInMillisSecond();
    }

    /**
     * Returns null when the parsed map yields no id array, because build requires both vendor and
     * ad ids.
     */
    public static AcbVendorConfig createVendorConfig(Map<String, ?> configMap, final String placement, final AcbAdPlacementConfig.AcbVendorCommonConfig config) {
        final Builder builder = new Builder();
        parseConfigMap(builder, configMap, placement, config);
        return builder.build();
    }

    /**
     * 构造{@link AcbVendorConfig}配置
     *
     * @param adType          实际拉取广告的类型
     * @param placementName   使用Adcaffe配置拉取广告的配置的placement
     * @param cpmInfo         同时作为 cpmInfo 与 ecpm 的值
     * @param config          配置信息
     * @param placementTypeId Adcaffe配置信息中使用拉取广告配置的placement
     * @return {@link AcbVendorConfig}的实例
     */
    public static AcbVendorConfig createAdcaffeVendorConfig(String adType,
                                                            final String placementName,
                                                            final float cpmInfo,
                                                            final AcbAdPlacementConfig.AcbVendorCommonConfig config,
                                                            String placementTypeId) {
        // Builds the same map shape a server config would have, with bidding on, a fixed id
        // constraint and a one-element id list holding placementTypeId, so that parseConfigMap and
        // build accept it.
        Map<String, Object> vendorConfigMap = new HashMap<>();
        vendorConfigMap.put("adType", adType);
        vendorConfigMap.put(BIDDING, BIDDING);
        vendorConfigMap.put("id_constrain", "adcaffepanda_000");
        List<String> adIds = new ArrayList<>();
        adIds.add(placementTypeId);
        vendorConfigMap.put("id", adIds);

        AcbVendorConfig vendorConfig = AcbVendorConfig.createVendorConfig(vendorConfigMap, placementName, config);
        // Both prices are overwritten after parsing through the private two-argument setter, which
        // skips the Builder's clamp of negative cpm to 0. For cpmInfo 1.5, getCpmInfo and getEcpm
        // both return 1.5.
        if (vendorConfig != null) {
            vendorConfig.setCpmInfo(cpmInfo, cpmInfo);
        }
        return vendorConfig;
    }

    protected static void parseConfigMap(Builder builder,
                                         final Map<String, ?> configMap, final String placement, final AcbAdPlacementConfig.AcbVendorCommonConfig config) {
        // The raw map is kept as is, and every value below is read from it with a default for
        // absent keys.
        builder.setConfigMap(configMap);
        builder.setAdType(AcbMapUtils.optString(configMap, "", "adType"));
        builder.setContentUrl(AcbMapUtils.optString(configMap, "", "contentUrl"));
        // The id array is set only from a non-null list, and entries that are not strings are
        // dropped, so a list like ["a", 7] yields the array {"a"}.
        List<?> adIdObjectList = AcbMapUtils.getList(configMap, "id");
        if (adIdObjectList != null) {
            List<String> adIdList = new ArrayList<>();
            for (Object obj : adIdObjectList) {
                if (obj instanceof String) {
                    adIdList.add((String) obj);
                }
            }
            String[] adIds = new String[adIdList.size()];
            adIdList.toArray(adIds);
            builder.setAdIds(adIds);
        }
        // The country comes from the global AdConfig first and falls back to the device locale's
        // country code; it picks the per-country prices below.
        String country = AdConfig.optString("", "country");
        if (country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // cpmInfo is looked up under cpmInfo then the country, then under cpmInfo then others. For
        // country DE with {"cpmInfo": {"US": 2, "others": 0.8}}, the DE lookup gives -1, so 0.8 is
        // used. A negative result is later clamped to 0 by Builder.setCpmInfo.
        float cpmInfo = AcbMapUtils.optFloat(configMap, -1f, "cpmInfo", country);
        if (cpmInfo < 0) {
            cpmInfo = AcbMapUtils.optFloat(configMap, CPM_DEFAULT, "cpmInfo", "others");
        }
        builder.setCpmInfo(cpmInfo);
        // -2 is the not-found marker, so an explicitly configured ecpm of -1 is kept. The order
        // tried is a flat ecpm value, then ecpm for the country, then ecpm for others, ending at
        // -1 when none is present.
        float ecpm = AcbMapUtils.optFloat(configMap, -2f, "ecpm");
        if (ecpm < -1) {
            ecpm = AcbMapUtils.optFloat(configMap, -2f, "ecpm", country);
            if (ecpm < -1) {
                ecpm = AcbMapUtils.optFloat(configMap, -1f, "ecpm", "others");
            }
        }

        builder.setEcpm(ecpm);
        // The Builder replaces counts below 1 with 1, and replaces negative price ratios with 1.
        builder.setCountPerLoad(AcbMapUtils.optInteger(configMap, COUNT_PER_LOAD_DEFAULT, "countPerLoad"));
        builder.setLoadCount(AcbMapUtils.optInteger(configMap, LOAD_COUNT_DEFAULT, "loadCount"));
        // NetworkType.get maps the strings 0, 1 and 2 to constants; null or any other text gives
        // ALL.
        builder.setNetworkType(NetworkType.get(AcbMapUtils.getString(configMap, "networkType")));
        builder.setPriceRatio(AcbMapUtils.optFloat(configMap, PRICE_RATIO_DEFAULT, "priceRatio"));

        builder.setUiStyle(AcbMapUtils.optString(configMap, "", "uiStyle"));
        builder.setCloseButtonStyle(AcbMapUtils.optString(configMap, "TYPE_2", "closeButtonStyle"));

        builder.setPlacement(placement);

        builder.setFlashEnable(AcbMapUtils.optBoolean(configMap, FLASH_ENABLE_DEFAULT, "flashEnable"));
        builder.setFlashCount(AcbMapUtils.optInteger(configMap, FLASH_COUNT_DEFAULT, "flashCount"));
        builder.setFlashInterval(AcbMapUtils.optInteger(configMap, FLASH_INTERVAL_DEFAULT, "flashInterval"));
        // Reward coins are read from the nested rewardedCoins map's max and min keys, each
        // defaulting to 1.
        builder.setRewardedCoinMax(AcbMapUtils.optInteger(configMap, REWARD_VIDEO_COIN_MAX, "rewardedCoins", "max"));
        builder.setRewardedCoinMin(AcbMapUtils.optInteger(configMap, REWARD_VIDEO_COIN_MIN, "rewardedCoins", "min"));
        // Only the exact string bidding turns bidding on. A missing key reads as non-bidding, and
        // any other text is also false.
        builder.setBidding(AcbMapUtils.optString(configMap, BIDDING_DEFAULT, BIDDING).equals(BIDDING));

        builder.setVendorCommonConfig(config);

        // Every source entry, including those already parsed above, is copied into specialConfig
        // through the Builder's config field.
        builder.config.specialConfig.putAll(configMap);

        // The filter is read from adContentType, then adTypeFilter, and matching ignores case. app
        // selects 1 and link selects 2; both, empty or any other value selects 3, so both kinds
        // pass.
        String adContentTypeFilter = AcbMapUtils.optString(configMap, "", "adContentType", "adTypeFilter");
        if (adContentTypeFilter.equalsIgnoreCase("app")) {
            builder.setAdContentType(AD_CONTENT_TYPE_APP);
        } else if (adContentTypeFilter.equalsIgnoreCase("link")) {
            builder.setAdContentType(AD_CONTENT_TYPE_LINK);
        } else if (adContentTypeFilter.equalsIgnoreCase("both")) {
            builder.setAdContentType(AD_CONTENT_TYPE_DEFAULT);
        } else {
            builder.setAdContentType(AD_CONTENT_TYPE_DEFAULT);
        }

        // Ratios below 1, such as a configured 0.5, are replaced with the default 2; values of 1
        // and above are kept.
        float showPreemptionRatio = AcbMapUtils.optFloat(configMap, SHOW_PREEMPTION_RATIO_DEFAULT, "showPreemptionRatio");
        builder.setShowPreemptionRatio(showPreemptionRatio < 1 ? SHOW_PREEMPTION_RATIO_DEFAULT : showPreemptionRatio);
    }

    /**
     * currentNetworkType is compared with ConnectivityManager.TYPE_WIFI, so callers pass an
     * Android connectivity type constant; ALL accepts any value.
     */
    public boolean isNetworkAllowed(int currentNetworkType) {
        boolean isAllowed = true;
        switch (networkType) {
            case ALL:
                isAllowed = true;
                break;
            case ONLY_WIFI:
                isAllowed = (currentNetworkType == ConnectivityManager.TYPE_WIFI);
                break;
            case ONLY_NOT_WIFI:
                isAllowed = (currentNetworkType != ConnectivityManager.TYPE_WIFI);
                break;
            default:
                isAllowed = false;
                break;
        }
        return isAllowed;
    }

    public boolean isAdContentTypeInclude(int adTypeApp) {
        // Checks that every bit of the argument is set. A config of 3 includes 1 and 2, and a
        // config of 1 includes 1 but not 2; passing 3 succeeds only when both bits are set.
        return (this.adContentType & adTypeApp) == adTypeApp;
    }

    public int getCountPerLoad() {
        return countPerLoad;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public AdapterConfig getVendor() {
        return vendor;
    }

    public float getCpmInfo() {
        return cpmInfo;
    }

    public static final Float SHOW_PREEMPTION_RATIO_DEFAULT = 2F;

    /**
     * Private and unclamped; within this class it is called only by createAdcaffeVendorConfig, to
     * set both prices at once.
     */
    private void setCpmInfo(float cpmInfo, float ecpm) {
        this.cpmInfo = cpmInfo;
        this.ecpm = ecpm;
    }

    public float getEcpm() {
        return ecpm;
    }

    public void setEcpm(float ecpm) {
        this.ecpm = ecpm;
    }

    public String getTagId() {
        return vendorCommonConfig.getTagId();
    }

    public String getStrategyId() {
        return vendorCommonConfig.getStrategyId();
    }

    public String[] getPlamentId() {
        return adIds;
    }

    public String getTtmdPlamentId() {
        return ttmdAdId;
    }

    public void setTtmdPlamentId(String ttmdPlamentId) {
        ttmdAdId = ttmdPlamentId;
    }

    public String getStringPlamentId() {
        // Wraps each id in braces and joins them with underscores: ids a and b build _{a}_{b}, and
        // removing the leading underscore gives {a}_{b}. Null or empty arrays return an empty
        // string, which also keeps deleteCharAt from running on an empty builder.
        if (adIds == null || adIds.length == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < adIds.length; i++) {
            str.append("_{" + adIds[i] + "}");
        }
        str.deleteCharAt(0);
        return str.toString();
    }

    public String getAllPlamentId() {
        // Joins the same way without braces: ids a and b give a_b, and a single id is returned
        // unchanged.
        if (adIds == null || adIds.length == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < adIds.length; i++) {
            str.append("_" + adIds[i]);
        }
        str.deleteCharAt(0);
        return str.toString();
    }

    public float getPriceRatio() {
        return priceRatio;
    }

    public String getUiStyle() {
        return uiStyle;
    }

    public String getCloseButtonStyle() {
        return closeButtonStyle;
    }

    public Map<String, Object> getSpecialConfig() {
        return specialConfig;
    }

    /**
     * Live time and frequency values come from the AdapterConfig in vendor, which
     * updateAdapterConfig changes.
     */
    public int getLiveTime() {
        return vendor.getLiveTime();
    }

    public int getFrequencyCap() {
        return vendor.getFrequencyCap();
    }

    public int getFrequencyTime() {
        return vendor.getFrequencyTime();
    }

    public AcbAdPlacementConfig.AcbVendorCommonConfig getVendorCommonConfig() {
        return vendorCommonConfig;
    }

    public String name() {
        return vendor.name();
    }

    /**
     * 更新广告平台配置
     *
     * @deprecated 使用AcbVendorConfig.updateAdapterConfig(int, int, int, int)代替
     */
    @Deprecated
    public void updateAdapterConfig(int liveExpireTime, int frequencyCacheCap, int frequencyCacheTime) {
        // Forwards to the AdapterConfig without a maximum preload value.
        vendor.updateAdapterConfig(liveExpireTime, frequencyCacheCap, frequencyCacheTime);
    }

    /**
     * 更新广告平台配置
     */
    public void updateAdapterConfig(int liveExpireTime, int frequencyCacheCap, int frequencyCacheTime, int maximumPreload) {
        vendor.updateAdapterConfig(liveExpireTime, frequencyCacheCap, frequencyCacheTime, maximumPreload);
    }

    public boolean isFlashEnable() {
        return flashEnable;
    }

    public int getFlashCount() {
        return flashCount;
    }

    public long getFlashInterval() {
        return flashInterval;
    }

    public AcbPolicyConfig getPolicyConfig() {
        return vendorCommonConfig.getPolicyConfig();
    }

    public int getRewardCoinMax() {
        return rewardCoinMax;
    }

    public int getRewardCoinMin() {
        return rewardCoinMin;
    }

    public int getAdContentType() {
        return adContentType;
    }

    private static final int REWARD_VIDEO_COIN_MAX = 1;
    private static final int REWARD_VIDEO_COIN_MIN = 1;


    /**
     * 返回短字符串
     */
    public String toShortString() {
        // Combines placement, vendor name, both prices, the real-time bidding price and the braced
        // id string from getStringPlamentId.
        return "vendor -> (" + " placement" + " => " + getPlacementName() + ", " + "name" + " => " + name() + ", " + "CPM" + " => " + getCpmInfo() + ", " + "ecpm" + " => " + getEcpm() + "realtimeBiddingPrice" + " => " + getRealtimeBiddingPrice() + ", " + "id" + " => " + getStringPlamentId() + " )";
    }

    public int getWeight(){
      return weight;
    }

    public void setWeight(int weight){
        this.weight = weight;
    }
    @Override
    public String toString() {
        // Maps the content-type bits back to App, Link or Both, and prints the raw number for any
        // other combination, such as 0.
        String adContentStr =
                adContentType == AD_CONTENT_TYPE_APP ? "App" : adContentType == AD_CONTENT_TYPE_LINK ? "Link" :
                        adContentType == AD_CONTENT_TYPE_DEFAULT ? "Both" : String.valueOf(adContentType);

        return super.toString() + ": { \n" +
                "\tadType=" + vendor +
                "\n\tcpmInfo=" + cpmInfo +
                "\n\tecpm=" + ecpm +
                "\n\tids=" + Arrays.asList(adIds) +
                "\n\tloadCount=" + loadCount +
                "\n\tcountPerLoad=" + countPerLoad +
                "\n\tnetworkType=" + networkType +
                "\n\tpriceRatio=" + priceRatio +
                "\n\tadContentType=" + adContentStr +
                "\n\tuiStyle=" + uiStyle +
                "\n\tcloseButtonStyle=" + closeButtonStyle +
                "\n}";
    }


    /**
     * Writes straight into one AcbVendorConfig, so build returns that same instance and any setter
     * called afterwards changes it too. The protected constructor lets a caller supply the
     * instance to fill, while the package-private one creates a fresh config.
     */
    public static class Builder {

        protected final AcbVendorConfig config;

        protected Builder(AcbVendorConfig AcbVendorConfig) {
            this.config = AcbVendorConfig;
        }

        Builder() {
            this(new AcbVendorConfig());
        }

        public Builder setAdIds(String... adIds) {
            this.config.adIds = adIds;
            return this;
        }

        public Builder setAdType(String adType) {
            this.config.vendor = new AdapterConfig(adType);
            return this;
        }

        public Builder setContentUrl(String url) {
            this.config.contentUrl = url;
            return this;
        }


        public Builder setConfigMap(Map<String, ?> configMap) {
            this.config.configMap = configMap;
            return this;
        }

        public Builder setCpmInfo(float cpmInfo) {
            // Negative prices, such as a -1 left by an absent price entry, are stored as 0.
            if (cpmInfo < 0) {
                this.config.cpmInfo = CPM_DEFAULT;
            } else {
                this.config.cpmInfo = cpmInfo;
            }
            return this;
        }

        public Builder setEcpm(float ecpm) {
            this.config.ecpm = ecpm;
            return this;
        }


        public Builder setCountPerLoad(int countPerLoad) {
            if (countPerLoad < 1) {
                this.config.countPerLoad = COUNT_PER_LOAD_DEFAULT;
            } else {
                this.config.countPerLoad = countPerLoad;
            }
            return this;
        }

        public Builder setLoadCount(int loadCount) {
            if (loadCount < 1) {
                this.config.loadCount = LOAD_COUNT_DEFAULT;
            } else {
                this.config.loadCount = loadCount;
            }
            return this;
        }

        public Builder setPriceRatio(float priceRatio) {
            // Only negative ratios fall back to 1; a ratio of 0 is kept.
            if (priceRatio < 0) {
                this.config.priceRatio = PRICE_RATIO_DEFAULT;
            } else {
                this.config.priceRatio = priceRatio;
            }
            return this;
        }

        public Builder setNetworkType(NetworkType networkType) {
            this.config.networkType = networkType;
            return this;
        }

        public Builder setAdContentType(int adContentType) {
            this.config.adContentType = adContentType;
            return this;
        }

        public Builder setUiStyle(String uiStyle) {
            this.config.uiStyle = uiStyle;
            return this;
        }

        public Builder setCloseButtonStyle(String closeButtonStyle) {
            this.config.closeButtonStyle = closeButtonStyle;
            return this;
        }

        public Builder setPlacement(final String placement) {
            this.config.placementName = placement;
            return this;
        }

        public Builder setFlashEnable(boolean flashEnable) {
            this.config.flashEnable = flashEnable;
            return this;
        }

        public Builder setFlashCount(int flashCount) {
            this.config.flashCount = flashCount;
            return this;
        }

        public Builder setFlashInterval(long flashInterval) {
            this.config.flashInterval = flashInterval;
            return this;
        }

        public Builder setSpecialConfig(Map<String, Object> specialConfig) {
            // Merges into the existing map instead of replacing it, so entries copied by
            // parseConfigMap stay unless the same key overwrites them.
            this.config.specialConfig.putAll(specialConfig);
            return this;
        }

        public Builder addSpecialConfig(String key, Object value) {
            this.config.specialConfig.put(key, value);
            return this;
        }

        public Builder removeSpecialConfig(String key) {
            this.config.specialConfig.remove(key);
            return this;
        }

        public boolean containsSpecialConfig(String key) {
            return this.config.specialConfig.containsKey(key);
        }

        public AcbVendorConfig build() {
            // Needs both the adapter from setAdType and the id array; otherwise null is returned
            // even though the config has been partly filled.
            if (this.config.vendor != null && this.config.adIds != null) {
                return this.config;
            }
            return null;
        }

        public Builder setRewardedCoinMin(int coin) {
            this.config.rewardCoinMin = coin;
            return this;
        }

        public Builder setRewardedCoinMax(int coin) {
            this.config.rewardCoinMax = coin;
            return this;
        }

        public Builder setVendorCommonConfig(AcbAdPlacementConfig.AcbVendorCommonConfig vendorCommonConfig) {
            this.config.vendorCommonConfig = vendorCommonConfig;
            return this;
        }

        public Builder setBidding(boolean isBidding) {
            this.config.isBidding = isBidding;
            return this;
        }

        public Builder setShowPreemptionRatio(float showPreemptionRatio) {
            this.config.showPreemptionRatio = showPreemptionRatio;
            return this;
        }
    }

    /**
     * Config strings 0, 1 and 2 select all networks, Wi-Fi only and non-Wi-Fi only.
     */
    public enum NetworkType {

        ALL(0), ONLY_WIFI(1), ONLY_NOT_WIFI(2);
        private int value;

        NetworkType(int value) {
            this.value = value;
        }

        /**
         * Keyed by the decimal text of each constant's value and filled once in the static block,
         * so get can look up the string read from the config map.
         */
        private static final HashMap<String, NetworkType> stringMap = new HashMap<>();

        static {
            NetworkType[] values = NetworkType.values();
            for (NetworkType networkType : values) {
                stringMap.put(String.valueOf(networkType.value), networkType);
            }
        }

        public static NetworkType get(String _value) {
            // Null and unknown strings both fall back to ALL. For example, 1 gives ONLY_WIFI and 3
            // gives ALL.
            NetworkType type = NETWORK_TYPE_DEFAULT;
            if (_value == null) {
                return type;
            }
            NetworkType networkType = stringMap.get(_value);
            return networkType != null ? networkType : type;
        }
    }

    /**
     * 控制循环播放动画
     */
    public static class FlashBubbleConfig {

        /**
         * Defaults apply until a setter overrides them: animation enabled, no bubble, count -1 and
         * interval 1000; instances are read through getFlashBubbleConfig from the vendor-common
         * config.
         */
        public static final boolean ENABLE_DEFAULT = true;

        public static final boolean BUBBLE_DEFAULT = false;

        public static final long INTERVAL_DEFAULT = 1000;

        public static final int COUNT_DEFAULT = -1;


        private boolean enable = ENABLE_DEFAULT;

        /**
         * 是否需要显示气泡
         */
        private boolean needBubble = BUBBLE_DEFAULT;

        private int animationCount = COUNT_DEFAULT;

        private long animationInterval = INTERVAL_DEFAULT;

        public FlashBubbleConfig() {
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public boolean getNeedBubble() {
            return needBubble;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }

        public int getAnimationCount() {
            return animationCount;
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public long getAnimationInterval() {
            return animationInterval;
        }

        public void setAnimationInterval(long animationInterval) {
            this.animationInterval = animationInterval;
        }

        @Override
        public String toString() {
            return super.toString() + ": {\n" +
                    "\tenable=" + enable +
                    "\n\tneedBubble=" + needBubble +
                    "\n\tanimationCount=" + animationCount +
                    "\n\tanimationInterval=" + animationInterval +
                    "\n}";
        }
    }

    /**
     * A width and height pair returned by getAdSize from the vendor-common config; it has no
     * setters, so a size is fixed at construction.
     */
    public static class AdSize {
        private int width;
        private int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public String toString() {
            return super.toString() + ": {\n" +
                    "\twidth=" + width +
                    "\n\theight=" + height +
                    "\n}";
        }
    }

    /**
     * Starts at -1 and changes only through setRealtimeBiddingPrice; toShortString prints it.
     */
    public float getRealtimeBiddingPrice() {
        return realtimeBiddingPrice;
    }

    public void setRealtimeBiddingPrice(float realtimeBiddingPrice) {
        this.realtimeBiddingPrice = realtimeBiddingPrice;
    }

    /**
     * Changes the type on the existing AdapterConfig instead of creating a new one, so vendor must
     * already be set.
     */
    public void setAdType(final String adType) {
        this.vendor.setAdType(adType);
    }

}
