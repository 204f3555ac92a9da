/*
 * Base class for full-screen interstitial ads. Subclasses implement onShow, and vendor code
 * reports display, failure, click and close through the protected callbacks, which forward to one
 * IAcbInterstitialAdListener and log analytics. Every public show variant funnels into
 * show(Activity, String, boolean). That method runs on the main thread, stores chance, time and
 * screen name, then calls onShow. showQuietly instead registers this ad with BackgroundActivity
 * and starts it; doShowQuietly then calls show with the stored chance. doRelease drops the
 * listener.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.base.quietInterstial.BackgroundActivity;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.common.utils.Utils;
import net.vallara.autopilot.AutopilotEvent;

public abstract class AcbInterstitialAd extends AcbAd {

    public AcbInterstitialAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public interface IAcbInterstitialAdListener {
        /**
         * Called when ad is displayed completely.
         * <p>
         * It is successfully displayed, no error occurred.
         */
        void onAdDisplayed();

        /**
         * Called when ad occurs error
         */
        void onAdDisplayFailed(AcbError error);

        /**
         * Called when ad is closed
         * <p>
         * For example, if audience press return-key or press close button from the full-screen Ad view.
         */
        void onAdClosed();

        /**
         *  Called when click occur during the ad.
         */
        void onAdClicked();
    }

    public enum AnimType {
        /**
         * The single constant carries id 0, which overridePendingTransition treats as no
         * animation.
         */
        ANIM_NULL(0);

        private int animId;

        AnimType(int animId) {
            this.animId = animId;
        }

        public int getAnimId() {
            return this.animId;
        }
    }

    /**
     * Single listener slot: setting a new listener replaces the previous one, and null silences
     * all notifications.
     */
    private IAcbInterstitialAdListener interstitialAdListener;

    public void setInterstitialAdListener(IAcbInterstitialAdListener listener){
        this.interstitialAdListener = listener;
    }

    /**
     * Impression logging runs first and swallows its own exceptions, so the listener is still
     * notified if logging fails.
     */
    public void onAdDisplayed(){
        logImpressionCallBack();
        notifyAdDisplayed();
    }

    public void notifyAdDisplayed(){
        if(interstitialAdListener != null){
            interstitialAdListener.onAdDisplayed();
        }
    }

    public String getAdChance(){
        return adChance;
    }

    /**
     * The display-failed event is logged after the listener call, even when no listener is set.
     */
    protected void onAdDisplayFailed(AcbError error){
        if(interstitialAdListener != null){
            interstitialAdListener.onAdDisplayFailed(error);
        }
        AcbAdsAnalyticsUtils.logEventAdDisplayFailed(getVendorConfig());
    }

    /**
     * The listener is called directly on the caller's thread, before any logging, for every
     * vendor. The analytics below run only for vendor names ending in "interstitial" or "banner".
     */
    protected void onAdClicked(){
        if(interstitialAdListener != null){
            interstitialAdListener.onAdClicked();
        }


        String vendorName = getVendor().name().toLowerCase(Locale.ENGLISH);
        if(!TextUtils.isEmpty(vendorName)
          &&( vendorName.endsWith("interstitial") || vendorName.endsWith("banner") )){
            AcbLog.d("AutopilotAdClick - " + vendorName);

            Map<String, Object> adClickFlyerMap = new HashMap<>();
            adClickFlyerMap.put(getVendorConfig().getPlacementName(), "");
            // The same event is sent twice: once with the placement name as a key, and once with
            // no parameters.
            AcbAnalytics.logEventToAppsFlyer("lib_3", adClickFlyerMap);
            AcbAnalytics.logEventToAppsFlyer("lib_3", null);


            HashMap<String, String> adClickEventMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
            adClickEventMap.put("ad_chance", adChance);
            // Set before the session update, so the session records this click's time.
            clickTime = System.currentTimeMillis();
            //ad click
            ETLParamsUtils.logAdClick(waterfallId,adChance,
              showInScreenName,showTime,getVendorConfig(),strategyId);
            AcbAdsProvider.recordAdClick();
            AcbSessionMgr.onUpdateAdClick(adClickEventMap, getAdMetaInfo(), clickTime);
            //Autopilot click event report
            Utils.tryRun(new Runnable() {
                @Override
                public void run() {
                    AutopilotEvent.onAdClick(AutopilotEvent.AdType.InterstitialAds, getVendor().name());
                }
            }, "Autopilot");
        }
    }

    /**
     * The close event is logged for every vendor, unlike click and impression logging.
     */
    protected void onAdClosed(){
        if(interstitialAdListener != null){
            interstitialAdListener.onAdClosed();
        }
        HashMap<String, String> info = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
        AcbAdsAnalyticsUtils.logEvent("ad_close", info, 1);


    }

    /**
     * Displays the loaded ad from the given activity.
     * @param activity The activity from which ad need show.
     */
    public abstract void onShow(Activity activity);

    /**
     * Empty here, so it has no effect unless a subclass overrides it.
     */
    public void setCustomTitle(String customTitle) {
    }

    /**
     * Empty here, so it has no effect unless a subclass overrides it.
     */
    public void setCustomSubtitle(String customSubtitle) {
    }


    /**
     * Defaults to muted playback.
     */
    public void show(Activity activity, String adChance) {
        show(activity, adChance, true);
    }

    /**
     * All work runs on the main thread, and exceptions from setMuted, logging or onShow are
     * reported through onAdDisplayFailed. adChance, showTime and the
     * screen name are updated only for vendor names matching the suffix filter; otherwise earlier
     * values remain.
     */
    public void show(Activity activity, String adChance, boolean muted) {
        // Copies the arguments into locals that the Runnable below captures.
        final String finalAdChance = adChance;
        final Activity finalTargetActivity = activity;
        final boolean isMuted = muted;
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Muting is applied first, so an exception here skips both logging and onShow
                    // and goes straight to onAdDisplayFailed.
                    setMuted(isMuted);
                    String vendorName = getVendor().name().toLowerCase(Locale.ENGLISH);
                    if (!TextUtils.isEmpty(vendorName)
                                && (vendorName.endsWith("interstitial") || vendorName.endsWith("banner"))) {
                        showTime = System.currentTimeMillis();
                        AcbInterstitialAd.this.adChance = finalAdChance;
                        Map<String, Object> adShowFlyerMap = new HashMap<>();
                        adShowFlyerMap.put(getVendorConfig().getPlacementName(), "");
                        HashMap<String, String> logEventMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
                        logEventMap.put("ad_chance",finalAdChance);
                        showInScreenName = AcbApplicationHelper.getTopActivityName();
                        ETLParamsUtils.logAdImpression(waterfallId,showInScreenName,
                          finalAdChance,getVendorConfig(),strategyId);
                        // Set again after the impression log. This is the value a later click log
                        // passes as the show time.
                        showTime = System.currentTimeMillis();

                        AcbAdsProvider.recordAdShow();

                    }
                    // Called for every vendor, whether or not the logging branch above ran.
                    onShow(finalTargetActivity);

                }catch (Exception e){
                    onAdDisplayFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "show failed: " + e));
                }

            }
        });
    }

 
    public void showQuietly(final Context context, final String adChance) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The chance and the ad are stored before the activity starts, so both are in
                    // place when it begins.
                    AcbInterstitialAd.this.adChance = adChance;
                    BackgroundActivity.setInterstitialAd(AcbInterstitialAd.this);
                    Intent intent = new Intent(AcbApplicationHelper.getContext(), BackgroundActivity.class);
                    // NEW_TASK allows the start from a non-Activity context. SINGLE_TOP stops a
                    // second start from stacking another copy when one is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Throwable throwable) {
                    onAdDisplayFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "start activity failed: " + throwable));
                }
            }
        });
    }

    /**
     * Shows with the chance saved by showQuietly and with muted playback. Called without
     * showQuietly, it uses whatever chance was last stored.
     */
    public void doShowQuietly(Activity activity) {
        show(activity, adChance);
    }


    /**
     * Calls the two-argument show, which goes through runOnMainThread again. It then sets the
     * enter animation from animType, with 0 as the exit animation.
     */
    public void show(final Activity activity, final AnimType animType, final String adChance) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                show(activity, adChance);

                activity.overridePendingTransition(animType.getAnimId(), 0);
            }
        });
    }


    @Override
    protected void doRelease() {
        super.doRelease();
        setInterstitialAdListener(null);
    }

    /**
     * Uses the same vendor-name filter as show, so impression callbacks are logged only for those
     * vendors. Exceptions are printed and swallowed.
     */
    private void logImpressionCallBack(){
        try{
            String vendorName = getVendor().name().toLowerCase(Locale.ENGLISH);
            if(!TextUtils.isEmpty(vendorName)
              && (vendorName.endsWith("interstitial") || vendorName.endsWith("banner"))){
                Map<String, Object> adShowFlyerMap = new HashMap<>();
                adShowFlyerMap.put(getVendorConfig().getPlacementName(), "");
                HashMap<String, String> logEventMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
                logEventMap.put("ad_chance",adChance);
                ETLParamsUtils.logAdImpressionCallback(waterfallId, showInScreenName, adChance
                  , getVendorConfig(), strategyId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean equalsAd(Object o) {
        return this == o;
    }
}
