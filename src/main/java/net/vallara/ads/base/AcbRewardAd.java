/*
 * Base for rewarded ads: subclasses implement onShow and call back into the event methods, which
 * forward to the registered reward or download listener and log analytics, ETL and session events.
 * show hands its work to the main thread, where it stores the ad chance, show time and top screen
 * name that later impression, click and reward logs read, and then calls onShow. Listener calls
 * are skipped when no listener is set, so clearing a listener silences it.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.common.utils.Utils;
import net.vallara.autopilot.AutopilotEvent;

public abstract class AcbRewardAd extends AcbAd {

    private IAcbAppDownloadListener appDownloadListener;
    private IAcbRewardAdListener rewardAdListener;

    /**
     * Ad chance name recorded when the can-show event was logged; show compares it with its own
     * argument and posts a warning on mismatch.
     */
    private String adChanceNameWhenLogCanShowEvent;

    public void setAdChanceNameWhenLogCanShowEvent(String adChanceNameWhenLogCanShowEvent) {
        this.adChanceNameWhenLogCanShowEvent = adChanceNameWhenLogCanShowEvent;
    }

    public AcbRewardAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public void setRewardAdListener(IAcbRewardAdListener l) {
        rewardAdListener = l;
    }

    public void setAppDownloadListener(IAcbAppDownloadListener l) {
        appDownloadListener = l;
    }

    /**
     * The listener receives a coin count drawn from the vendor config, then the reward is logged
     * both as an ad_reward event and through ETLParamsUtils with the values stored by show.
     */
    protected void onRewarded() {
        if (rewardAdListener != null) {
            rewardAdListener.onRewarded(getRewardCoinCount());
        }
        //Log 激励广告发放奖励的 event
        AcbAdsAnalyticsUtils.logEvent("ad_reward",
                AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig()), 1);
        ETLParamsUtils.logAdReward(waterfallId, adChance, showInScreenName, showTime, getVendorConfig(), strategyId);
    }

    /**
     * Returns the configured amount when min equals max; otherwise each call makes a new draw, so
     * repeated rewards can differ.
     */
    private int getRewardCoinCount() {
        int rewardCoinCountMax = getVendorConfig().getRewardCoinMax();
        int rewardCoinCountMin = getVendorConfig().getRewardCoinMin();
        if (rewardCoinCountMax == rewardCoinCountMin) {
            return rewardCoinCountMax;
        } else {
            Random random = new Random();
            // The result lies in [min, max]; for example, min 10 and max 20 gives 10 to 20.
            // Random.nextInt throws if max is less than min.
            return random.nextInt(rewardCoinCountMax - rewardCoinCountMin + 1) + rewardCoinCountMin;
        }
    }

    protected void onAdClicked() {

        // The lower-cased vendor name only drives a debug log when it contains "reward"; the rest
        // of the method runs for every vendor.
        String vendor = getVendor().name().toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendor)) {
            if (vendor.contains("reward")) {
                AcbLog.d("AutopilotAdClick - " + vendor);
            }
        }


        if (rewardAdListener != null) {
            rewardAdListener.onAdClicked();
        }

        Utils.tryRun(new Runnable() {
            @Override
            public void run() {
                AutopilotEvent.onAdClick(AutopilotEvent.AdType.RewardedVideoAds, getVendor().name());
            }
        }, "Autopilot");

        //Log 激励广告被点击的 event
        HashMap<String, String> eventInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
        eventInfo.put("ad_chance", adChance);
        // clickTime is taken once and passed to the session update below, so the session record
        // uses the moment just before the ad_click log.
        clickTime = System.currentTimeMillis();
        AcbAdsAnalyticsUtils.logEvent("ad_click", eventInfo, 1);
        ETLParamsUtils.logAdClick(waterfallId, adChance, showInScreenName, showTime, getVendorConfig(), strategyId);

        AcbAdsProvider.recordAdClick();
        //对session做的Log
        AcbSessionMgr.onUpdateAdClick(eventInfo, getAdMetaInfo(), clickTime);
    }

    protected void onAdClosed() {
        if (rewardAdListener != null) {
            rewardAdListener.onAdClosed();
        }
        //Log 激励广告被关闭的 event
        AcbAdsAnalyticsUtils.logEvent("ad_close",
                AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig()), 1);
    }

    /**
     * The impression callback is logged before the listener is told, and its errors are swallowed
     * so onAdDisplay still reaches the listener.
     */
    public void onAdDisplay() {
        logImpressionCallBack();
        if (rewardAdListener != null) {
            rewardAdListener.onAdDisplay();
        }
    }

    public void onDownloadAppFinished(String packageName, String vendorName) {
        if (appDownloadListener != null) {
            appDownloadListener.onDownloadAppFinished(packageName, vendorName);
        }
    }

    public void onAppInstalled(String packageName, String vendorName) {
        if (appDownloadListener != null) {
            appDownloadListener.onAppInstalled(packageName, vendorName);
        }
    }

    public void onAppDownloadActive(String packageName, String vendorName) {
        if (appDownloadListener != null) {
            appDownloadListener.onAppDownloadActive(packageName, vendorName);
        }
    }

    /**
     * The failure is logged even when no listener is set; show also routes its own exceptions
     * here.
     */
    public void onAdDisplayFailed(AcbError error) {
        if (rewardAdListener != null) {
            rewardAdListener.onAdDisplayFailed(error);
        }
        AcbAdsAnalyticsUtils.logEventAdDisplayFailed(getVendorConfig());
    }


    /**
     * Shows muted by default.
     */
    public void show(Activity activity, String adChance) {
        show(activity, adChance, true);
    }

    public void show(final Activity activity, final String adChance, final boolean isMuted) {
        // The work is posted to the main thread, so show() returns before onShow runs. Any
        // exception inside is reported as a failed display.
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //记录静音状态
                    setMuted(isMuted);
                    HashMap<String, String> eventInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
                    // Stored on the ad so that onAdClicked, logImpressionCallBack and onRewarded
                    // log the same chance later.
                    AcbRewardAd.this.adChance = adChance;
                    showTime = System.currentTimeMillis();
                    eventInfo.put("ad_chance", adChance);
                    // Captured before the impression log call; later click and reward logs read
                    // this screen name.
                    showInScreenName = AcbApplicationHelper.getTopActivityName();
                    ETLParamsUtils.logAdImpression(waterfallId, showInScreenName, adChance, getVendorConfig(), strategyId);
                    showTime = System.currentTimeMillis();
                    AcbAdsProvider.recordAdShow();
                    // TextUtils.equals treats two nulls as equal, so the warning appears only when
                    // the names differ, for example show called with "level_end" after the
                    // can-show log used "home".
                    if (!TextUtils.equals(adChance, adChanceNameWhenLogCanShowEvent)) {
                        AcbAdsAnalyticsUtils.postAdChanceWarning("对激励视频广告，" +
                                "请确保显示之前调用了 logAdCanShow(ad, \"AdChanceName\")！" +
                                "Ad chance ==> " + adChance);
                    }
                    // Runs last, after every log for this show; if it throws, onAdDisplayFailed is
                    // called instead of the exception escaping the main-thread task.
                    onShow(activity);
                } catch (Exception e) {
                    onAdDisplayFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "show failed: " + e));
                }
            }
        });
    }

    public abstract void onShow(Activity activity);

    /**
     * Clears both listeners after the base release, so later events from the subclass reach no
     * listener.
     */
    @Override
    protected void doRelease() {
        super.doRelease();

        rewardAdListener = null;
        appDownloadListener = null;
    }

    /**
     * Unlike doRelease, keeps the reward listener, so reward, close and click callbacks still
     * arrive; it calls the base release directly, not this class's override.
     */
    public void doReleaseCallback() {
        super.doRelease();
        appDownloadListener = null;
    }

    /**
     * Any exception here is printed and dropped, so a failed log never blocks the display
     * callback.
     */
    private void logImpressionCallBack() {
        try {
            HashMap<String, String> eventInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
            eventInfo.put("ad_chance", adChance);
            ETLParamsUtils.logAdImpressionCallback(waterfallId, showInScreenName, adChance, getVendorConfig(), strategyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Two reward ads match only when they are the same object.
     */
    @Override
    public boolean equalsAd(Object ad) {
        return (this == ad);
    }


    /**
     * Events delivered by the methods above; onRewarded carries the amount from
     * getRewardCoinCount.
     */
    public interface IAcbRewardAdListener {
        void onAdDisplay();

        void onAdDisplayFailed(AcbError error);

        void onAdClosed();

        void onAdClicked();

        void onRewarded(int coinCount);
    }

    public interface IAcbAppDownloadListener {
        void onDownloadAppFinished(String packageName, String appName);

        void onAppInstalled(String packageName, String appName);

        void onAppDownloadActive(String packageName, String appName);
    }

}
