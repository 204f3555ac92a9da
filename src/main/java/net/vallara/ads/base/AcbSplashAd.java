/*
 * Abstract base for one vendor's splash ad: a reflective factory builds the concrete subclass, and
 * loadAd checks the network, arms a timeout timer and hands off to the subclass's onLoad.
 * Subclasses report back through the notify methods. The loadFinished flag lets only the first of
 * notifyFailed, notifyAdLoadFinished or the tail of notifyAdDisplayed cancel the timer and settle
 * the load. loadFailed blocks later click and dismiss callbacks. The start and end timestamps and
 * loadResult collected along the way are reported by getETLVendor.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLModel;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.loadcontroller.AcbAdUtils;
import net.vallara.ads.splash.AcbSplashAdListener;

public abstract class AcbSplashAd extends AcbAd {
    protected AcbSplashAdListener listener;
    /**
     * Stays "default" until notifyAdMatched sets "match" or notifyFailed stores a truncated error
     * string.
     */
    protected String loadResult = "default";

    /**
     * Stamped just before onLoad. end is stamped on failure or display, and getETLVendor reports
     * timing only when both are nonzero.
     */
    protected long start;
    protected long end;

    /**
     * Set only by notifyFailed; once true, notifyAdClicked and notifyAdDissmissed do nothing.
     */
    private boolean loadFailed;
    /**
     * Guards against settling the load twice, e.g. the timeout firing after a late success.
     */
    private boolean loadFinished;
    protected AcbTaskTimer loadTimeoutTimer;

    public AcbSplashAd(AcbVendorConfig config) {
        super(config);
    }


    /**
     * Returns null for a null config or for any Throwable during reflection, such as a missing
     * class, no constructor taking AcbVendorConfig, or a class that is not an AcbSplashAd.
     */
    public static AcbSplashAd createAcbSplashAd(AcbVendorConfig config) {
        if (config == null) {
            return null;
        }
        Class<?> type = AcbClassLoader.classForVendorType(config.name());
        try {
            return (AcbSplashAd) type.getConstructor(AcbVendorConfig.class).newInstance(config);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setAdChance(String adChance) {
        this.adChance = adChance;
    }

    /**
     * 加载广告
     *
     * @param listener
     */
    public void loadAd(final Activity activity, final ViewGroup container, final AcbSplashAdListener listener) {
        AcbLog.logGEAd(config.toShortString() + "   loadad");
        this.listener = listener;

        //检测网络是否连接
        if (!AcbAdUtils.isNetworkConnected()) {
            // Fails before any timer exists, so nothing needs cancelling.
            notifyFailed(AcbAdError.createError(AcbAdError.NETWORK_NOT_REACHABLE));
            return;
        }

        //检测网络类型是否支持
        NetworkInfo info = AcbAdUtils.getNetworkInfo();
        // A null NetworkInfo is treated like a disallowed type and ends in NETWORK_TYPE_FORBIDDEN.
        if (info != null && config.isNetworkAllowed(info.getType())) {
            // Armed before onLoad so that a subclass reporting success or failure synchronously
            // inside onLoad still finds a timer to cancel.
            loadTimeoutTimer = new AcbTaskTimer();
            loadTimeoutTimer.runAsync(new Runnable() {
                @Override
                public void run() {
                    // If the load has already settled, notifyFailed returns at its loadFinished
                    // check, so a late firing is harmless.
                    notifyFailed(AcbAdError.createError(AcbAdError.ADAPTER_REQUEST_TIMEOUT));
                }
            }, getLoadTimeout());

            try {
                AcbAdsAnalyticsUtils.buildVendorEventInfo(config).put("ad_type", config.getPlacementType());

                start = System.currentTimeMillis();
                onLoad(activity, container);
            } catch (Exception e) {
                // Only exceptions thrown synchronously by onLoad land here; notifyFailed also
                // cancels the timer.
                notifyFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "Unexpected exception " + Log.getStackTraceString(e)));
            }
        } else {
            notifyFailed(AcbAdError.createError(AcbAdError.NETWORK_TYPE_FORBIDDEN));
        }
    }

    protected int getLoadTimeout() {
        // The Locale.ENGLISH lowercasing keeps the vendor key in the config path stable whatever
        // the device locale.
        return AdConfig.optInteger(AcbAdAdapter.LOAD_TIMEOUT, "adAdapter",
                config.getVendor().name().toLowerCase(Locale.ENGLISH), "loadTimeOut");
    }

    /**
     * Always records type; ad_count is added only when positive, and infos only when firstAd is
     * non-null and returns non-empty meta info.
     */
    private JsonObject getLoadMeta(String type, int adCount, AcbSplashAd firstAd) {
        JsonObject loadMeta = new JsonObject();
        loadMeta.addProperty("type", type);

        if (adCount > 0) {
            loadMeta.addProperty("ad_count", adCount);
        }
        if (firstAd != null) {
            JsonArray infos = new JsonArray();
            String infoString = firstAd.getAdMetaInfo();
            if (!TextUtils.isEmpty(infoString)) {
                infos.add(infoString);
            }
            if (infos.size() > 0) {
                loadMeta.add("infos", infos);
            }
        }

        if (loadMeta.size() > 0) {
            return loadMeta;
        }
        return null;
    }

    /**
     * 加载失败时调用
     *
     * @param error 加载失败信息
     */
    protected void notifyFailed(AcbError error) {
        // A second outcome report, such as a timeout after display, is dropped so the listener
        // hears about a failure at most once.
        if (loadFinished) {
            return;
        }
        loadFinished = true;
        loadFailed = true;
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
            loadTimeoutTimer = null;
        }
        AcbLog.logGEAd(config.toShortString() + ", failed:  " + error);
        AcbAdsAnalyticsUtils.buildVendorEventInfo(config).put("ad_type", config.getPlacementType());
        end = System.currentTimeMillis();
        // Stored for getETLVendor; the listener receives the full error object.
        loadResult = buildEtlFailResult(error);
        if (listener != null)
            listener.onAdFailed(error);
    }

    private String buildEtlFailResult(AcbError error) {
        // Joins code and message with "#" and caps the result at 50 characters, so code 3 with a
        // 60-character message keeps only the first 48 message characters.
        String result = error.getCode() + "#" + error.getMessage();
        return result.length() > 50 ? result.substring(0, 50) : result;
    }

    /**
     * 当广告加载成功且显示出来，取消计时器
     */
    protected void notifyAdLoadFinished() {
        // Settles the load and stops the timeout without telling the listener; any outcome
        // arriving afterwards is ignored.
        if (loadFinished) {
            return;
        }
        loadFinished = true;
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
            loadTimeoutTimer = null;
        }
    }

    protected void notifyAdMatched() {
        this.loadResult = "match";
    }

    /**
     * 当广告展示到用户面前时调用
     */
    protected void notifyAdDisplayed(AcbSplashAd ad) {
        AcbLog.logGEAd(config.toShortString() + "   AdDisplayed  ");
        // Impression logging uses the current top activity as the screen name, which
        // notifyAdClicked later reuses together with showTime.
        showTime = System.currentTimeMillis();
        AcbAdsAnalyticsUtils.buildVendorEventInfo(config).put("ad_type", config.getPlacementType());
        showInScreenName = AcbApplicationHelper.getTopActivityName();
        // 上报数据
        ETLParamsUtils.logAdImpression(waterfallId, showInScreenName, adChance, getVendorConfig(), strategyId);
        end = System.currentTimeMillis();
        showTime = System.currentTimeMillis();
        ETLParamsUtils.logAdImpressionCallback(waterfallId, showInScreenName, adChance, getVendorConfig(), strategyId);
        AcbAdsProvider.recordAdShow();

        // The listener is told about the display before the loadFinished check, so it is notified
        // even when the load had already been settled as finished.
        if (listener != null) {
            listener.onAdDisplayed(ad);
        }
        if (loadFinished) {
            return;
        }
        loadFinished = true;
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
            loadTimeoutTimer = null;
        }
    }

    /**
     * 当广告被点击之后，需在第一时间调用
     */
    protected void notifyAdClicked(AcbSplashAd ad) {
        // Clicks reported after a failed load are ignored entirely, including logging and session
        // counts.
        if (loadFailed) {
            return;
        }
        AcbLog.logGEAd(config.toShortString() + "   AdClicked  ");
        HashMap<String, String> vendorEventInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(config);
        clickTime = System.currentTimeMillis();
        vendorEventInfo.put("ad_type", getVendorConfig().getPlacementType());
        // 上报数据
        ETLParamsUtils.logAdClick(waterfallId, adChance, showInScreenName, showTime, getVendorConfig(),strategyId);
        AcbAdsProvider.recordAdClick();
        //记录点击数
        AcbSessionMgr.onUpdateAdClick(vendorEventInfo, getAdMetaInfo(), clickTime);
        if (null != listener) {
            listener.onAdClick(ad);
        }
    }

    protected void notifyAdDissmissed(AcbSplashAd ad) {
        // Dismissals after a failure are also suppressed, mirroring notifyAdClicked.
        if(loadFailed) {
            return;
        }
        AcbLog.logGEAd(config.toShortString() + "   AdDissmissed  ");
        if (listener != null) {
            listener.onAdDismissed(ad);
        }
    }

    public ETLModel.Vendor getETLVendor() {
        ETLModel.Vendor.Builder builder = ETLModel.Vendor.newBuilder();
        // The pair's first element is used as the vendor string and the second as the ad format.
        Pair pair = AcbClassLoader.getVendorPair(getVendorConfig().name());
        builder.setVendor((String) pair.first).setAdFormat((String) pair.second)
                .setId(getVendorConfig().getAllPlamentId())
                .setEcpm(getVendorConfig().getEcpm());
        // Timing and load result are left out unless a load both started and ended.
        if (start != 0 && end != 0) {
            builder.setStart(start);
            builder.setEnd(end);
            builder.setLoadResult(loadResult);
        }
        return builder.build();
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Dropping the listener stops callbacks after release; every notify method null-checks it.
        listener = null;
    }

    public abstract void onLoad(final Activity activity, final ViewGroup container);

    private String adTitle;
    private String adDesc;

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getAdDesc() {
        return adDesc;
    }

    public void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    @Override
    public boolean equalsAd(Object o) {
        // Two splash ads count as equal only if they are the same instance.
        return this == o;
    }
}
