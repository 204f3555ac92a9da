// Stand-in for the maker's Autopilot add-on (remote experiments and their event reports): takes the reports and keeps none.
package net.vallara.autopilot;

public class AutopilotEvent {
    public enum AdType {
        BannerAds,
        InterstitialAds,
        NativeAds,
        RewardedVideoAds
    }

    public static void onAdClick(AdType adType, String vendorName) {
    }
}
