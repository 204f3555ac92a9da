/*
 * Defines the ad kinds, each with the key used for it in the ad config and a separate type string.
 * Both strings go into one lookup map, so fromString resolves either spelling to the same
 * constant.
 */
package net.vallara.ads.loadcontroller;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告类型 <br>
 */
public enum AcbAdType {

    /**
     * 信息流广告
     */
    NATIVE("nativeAds", "NATIVE"),
    /**
     * 条幅插屏
     */
    EXPRESS("expressAds", "EXPRESS"),
    /**
     * 全屏插屏
     */
    INTERSTITIAL("interstitialAds", "INTERSTITIAL"),
    /**
     * 激励型视频
     */
    REWARDED_VIDEO("rewardedAds", "REWARDEDVIDEO"),
    /**
     * 启动页广告
     */
    SPLASH("splashAds", "SPLASH");

    /**
     * Filled once in the static block with both strings of every constant. All ten strings differ,
     * so no entry overwrites another.
     */
    private static final Map<String, AcbAdType> ALIAS_MAP = new HashMap<>();
    static {
        for (AcbAdType adType : values()) {
            ALIAS_MAP.put(adType.getConfigPath(), adType);
            ALIAS_MAP.put(adType.getPlcType(), adType);
        }
    }

    private String configPath;
    private String plcType;

    AcbAdType(String configPath, String plcType) {
        this.configPath = configPath;
        this.plcType = plcType;
    }

    /**
     * 获取PLC 兼容处理的字符串
     *
     * @return 获取到的字符串
     */
    public String getPlcType() {
        return this.plcType;
    }

    /**
     * 获取广告 config 中广告类型对应的 Key
     *
     * @return 配置文件中对应的广告类型 key
     */
    public String getConfigPath() {
        return this.configPath;
    }

    /**
     * Exact, case-sensitive lookup: "rewardedAds" and "REWARDEDVIDEO" both give REWARDED_VIDEO,
     * while "rewardedvideo", an unknown string or null gives null.
     */
    public static AcbAdType fromString(String type){
        return ALIAS_MAP.get(type);
    }
}
