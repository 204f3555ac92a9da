/*
 * Builds the vendor configuration for test ads from an empty map. Every option parsed from that
 * map falls back to its default, so the only real values are the placement, the fixed ad id and
 * the fixed size. createVendorConfig wraps a fresh AcbFakeVendorConfig in a Builder, fills it
 * through parseConfigMap, and casts the built result back.
 */
package net.vallara.ads.fake;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public class AcbFakeVendorConfig extends AcbVendorConfig {


    @Override
    public AdSize getAdSize() {
        // A fixed 300 by 250 size is returned whatever the placement.
        return new AdSize(300, 250);
    }

    @Override
    public FlashBubbleConfig getFlashBubbleConfig() {
        return new FlashBubbleConfig();
    }

    protected AcbFakeVendorConfig() {
        // Sets an empty waterfall item map, so the config starts with a non-null waterfall item.
        setWaterfallConfig(new AcbAdPlacementConfig.WaterfallItemConfig(new HashMap<String, Object>()));
    }

    public static AcbFakeVendorConfig createVendorConfig(String placement) {
        Builder vendorConfigBuilder = new Builder();
        parseConfigMap(vendorConfigBuilder, placement);
        // The cast succeeds only if build returns the config object that was given to the base
        // builder, here a new AcbFakeVendorConfig.
        return (AcbFakeVendorConfig) vendorConfigBuilder.build();
    }

    protected static void parseConfigMap(AcbVendorConfig.Builder vendorConfigBuilder, String placement) {
        // The map stays empty and is shared with the builder and the common config. Each lookup
        // below therefore returns its default: empty strings, zero numbers, false, and TYPE_2 for
        // the close button style.
        Map<String, Object> configMap = new HashMap<String, Object>();
        vendorConfigBuilder.setConfigMap(configMap);

        vendorConfigBuilder.setAdType(AcbMapUtils.optString(configMap, "", "adType"));
        vendorConfigBuilder.setContentUrl(AcbMapUtils.optString(configMap, "", "contentUrl"));
        vendorConfigBuilder.setAdIds("fakeid");
        vendorConfigBuilder.setCpmInfo(AcbMapUtils.optFloat(configMap, 0, "cpmInfo", "Others", "cpm"));
        vendorConfigBuilder.setEcpm(AcbMapUtils.optFloat(configMap, 0, "ecpm"));
        vendorConfigBuilder.setCountPerLoad(AcbMapUtils.optInteger(configMap, 0, "countPerLoad"));
        vendorConfigBuilder.setLoadCount(AcbMapUtils.optInteger(configMap, 0, "loadCount"));
        vendorConfigBuilder.setNetworkType(NetworkType.get(AcbMapUtils.getString(configMap, "networkType")));
        vendorConfigBuilder.setPriceRatio(AcbMapUtils.optFloat(configMap, 0, "priceRatio"));
        vendorConfigBuilder.setUiStyle(AcbMapUtils.optString(configMap, "", "uiStyle"));
        vendorConfigBuilder.setCloseButtonStyle(AcbMapUtils.optString(configMap, "TYPE_2", "closeButtonStyle"));
        vendorConfigBuilder.setPlacement(placement);

        vendorConfigBuilder.setFlashEnable(AcbMapUtils.optBoolean(configMap, false, "flashEnable"));
        vendorConfigBuilder.setFlashCount(AcbMapUtils.optInteger(configMap, 0, "flashCount"));
        vendorConfigBuilder.setFlashInterval(AcbMapUtils.optInteger(configMap, 0, "flashInterval"));

        // 注入RewardCoins的结构
        vendorConfigBuilder.setRewardedCoinMax(AcbMapUtils.optInteger(configMap, 0, "rewardedCoins", "max"));
        vendorConfigBuilder.setRewardedCoinMin(AcbMapUtils.optInteger(configMap, 0, "rewardedCoins", "min"));

        vendorConfigBuilder.setVendorCommonConfig(new AcbAdPlacementConfig.AcbVendorCommonConfig("fake", configMap));

        // 1 = app, 2 = link, 3 = both
        String typeFilter = AcbMapUtils.optString(configMap, "", "adContentType", "adTypeFilter");
        if (typeFilter.equalsIgnoreCase("app")) {
            vendorConfigBuilder.setAdContentType(AD_CONTENT_TYPE_APP);
        } else if (typeFilter.equalsIgnoreCase("link")) {
            vendorConfigBuilder.setAdContentType(AD_CONTENT_TYPE_LINK);
        } else if (typeFilter.equalsIgnoreCase("both")) {
            vendorConfigBuilder.setAdContentType(AD_CONTENT_TYPE_APP | AD_CONTENT_TYPE_LINK);
        }
    }

    public static class Builder extends AcbVendorConfig.Builder {
        Builder() {
            super(new AcbFakeVendorConfig());
        }
    }
}
