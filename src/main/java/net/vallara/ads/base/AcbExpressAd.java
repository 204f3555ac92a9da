/*
 * Base class for express ads whose view a subclass builds through internalGetExpressView. Callers
 * get the view from getExpressAdView, which first stores the chance, show time and top screen name
 * in fields inherited from AcbAd and logs the impression. Vendor code then reports back through
 * onAdDisplayed, onExpressAdClicked and onAdDislike, which reuse those fields in their own logs.
 * The click and dislike listener is held until doRelease clears it.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.common.utils.Utils;
import net.vallara.autopilot.AutopilotEvent;

public abstract class AcbExpressAd extends AcbAd  {

    public AcbExpressAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public interface AcbExpressAdOnClickListener {
        public void onExpressAdClicked(AcbExpressAd expressAd);
        public void onExpressAdDislike(AcbExpressAd expressAd);
    }

    private AcbExpressAdOnClickListener onClickListener;

    public void setOnClickListener(AcbExpressAdOnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public AcbVendorConfig.AdSize getAdSize() {
        return this.config.getAdSize();
    }

    /**
     * Click analytics run only when the lowercased vendor enum name ends in "express" or "banner".
     * The listener below is notified for every vendor.
     */
    protected void onExpressAdClicked() {
        String vendorName = getVendor().name().toLowerCase(Locale.ENGLISH);
        if(!TextUtils.isEmpty(vendorName)
          && (vendorName.endsWith("express") || vendorName.endsWith("banner"))){
            AcbLog.d("AutopilotAdClick - " + vendorName);
            HashMap<String, String> adClickEventMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
            adClickEventMap.put("ad_chance", adChance);

            // Set before the session update, so the session receives this click's time.
            clickTime = System.currentTimeMillis();
            AcbAdsAnalyticsUtils.logEvent("ad_click", adClickEventMap, 1);
            ETLParamsUtils.logAdClick(waterfallId, adChance,
              showInScreenName, showTime, getVendorConfig(),strategyId);
            AcbAdsProvider.recordAdClick();
            AcbSessionMgr.onUpdateAdClick(adClickEventMap, getAdMetaInfo(), clickTime);
            //Autopilot click event report
            Utils.tryRun(new Runnable() {
                @Override
                public void run() {
                    AutopilotEvent.onAdClick(AutopilotEvent.AdType.BannerAds, getVendor().name());
                }
            }, "Autopilot");
        }
        if (onClickListener != null) {
            // Posted to the main handler, so the callback runs later on the main thread rather
            // than inside the vendor's click call.
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the task, because doRelease may clear the listener
                    // after posting and before the task runs.
                    if (onClickListener != null) {
                        onClickListener.onExpressAdClicked(AcbExpressAd.this);
                    }
                }
            });
        }
    }

    /**
     * Only logs the impression callback; no listener is told.
     */
    public void onAdDisplayed(){
        logImpressionCallBack();
    }

    public void onAdDislike(){
        if (onClickListener != null) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (onClickListener != null) {

                        onClickListener.onExpressAdDislike(AcbExpressAd.this);
                    }
                }
            });
        }
    };

    @Override
    protected void doRelease() {
        super.doRelease();
        onClickListener = null;
    }

    /**
     * Subclass hook that returns the vendor's view. Callers should use getExpressAdView, which
     * also does the show logging.
     */
    public abstract View internalGetExpressView(Context context);

    /**
     * Records the chance, time and screen name, then logs the impression. The screen name is
     * later read by the click and impression-callback logs too.
     */
    public View getExpressAdView(Context context,String chance) {
        showTime = System.currentTimeMillis();
        adChance = chance;
        HashMap<String, String> adShowInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
        adShowInfo.put("ad_chance",chance);
        showInScreenName = AcbApplicationHelper.getTopActivityName();
        //ad show
        ETLParamsUtils.logAdImpression(waterfallId, showInScreenName,
          chance,getVendorConfig(),strategyId);
        // Set again after the impression log. This later value is the show time that a later click
        // log receives.
        showTime = System.currentTimeMillis();
        AcbAdsProvider.recordAdShow();

        return internalGetExpressView(context);
    }

    /**
     * Uses the adChance and showInScreenName stored by the last getExpressAdView. Exceptions are
     * printed and swallowed, so a logging failure never escapes onAdDisplayed.
     */
    private void logImpressionCallBack(){
        try{
            HashMap<String, String> adShowInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
            adShowInfo.put("ad_chance",adChance);

            ETLParamsUtils.logAdImpressionCallback(waterfallId,showInScreenName,
              adChance,getVendorConfig(),strategyId);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean equalsAd(Object o) {
        return this == o;
    }
}
