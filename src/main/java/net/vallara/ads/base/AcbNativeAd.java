/*
 * Base for native ads from different ad sources. Subclasses supply the title, body, image and icon
 * URLs and the source-specific view registration; this class fills a container view, downloads
 * icon and image files, and reports shows and clicks. registerView fills the container's title,
 * body, action, icon and image views from the getters, then hands the content view to onRegister.
 * onAdShow and onAdClick post listener callbacks to the main handler and log analytics with the
 * uiTag, adChance and showTime fields inherited from AcbAd. Resource loading runs on the default
 * work handler and reports back on the caller's handler unless cancelLoadResource has run.
 * doRelease unregisters, cancels loading and drops both click listeners.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.FileConnection.AcbFileConnection;
import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.common.utils.Utils;
import net.vallara.autopilot.AutopilotEvent;

@SuppressWarnings("unused")
public abstract class AcbNativeAd extends AcbAd {

    public static final String TAG = "AcbNativeAd";

    /**
     * Element keys returned by getDefaultClickableElements.
     */
    public static final String AD_ELEMENT_TITLE = "title";
    public static final String AD_ELEMENT_SUBTITLE = "subtitle";
    public static final String AD_ELEMENT_BODY = "body";
    public static final String AD_ELEMENT_CONTENT = "content";
    public static final String AD_ELEMENT_IMAGE = "image";
    public static final String AD_ELEMENT_ICON = "icon";
    public static final String AD_ELEMENT_CALLTOACTION = "callToAction";

    /**
     * Callbacks for loadResource, delivered through a Handler created on the thread that called
     * loadResource, and dropped once cancelLoadResource has set the cancel flag.
     */
    public interface LoadResourceListener {
        void onLoadSucc(AcbNativeAd ad);

        void onLoadFailed(AcbNativeAd ad, AcbError error);
    }

    /**
     * onAdShow and onAdClick are posted to the main handler, while onAdDislike is called directly
     * on whatever thread calls this class's onAdDislike.
     */
    public interface AcbNativeClickListener {
        void onAdShow();

        void onAdClick(AcbAd ad);

        void onAdDislike(AcbAd ad);
    }

    public interface FullAdListener {
        void onFullAdWillShow(AcbNativeAd ad);

        void onFullAdWillClose(AcbNativeAd ad);
    }

    /**
     * Bit flags that can be combined: LOAD_RESOURCE_TYPE_ICON | LOAD_RESOURCE_TYPE_IMAGE gives 3,
     * which makes loadResource fetch both files.
     */
    public static int LOAD_RESOURCE_TYPE_ICON = 1;
    public static int LOAD_RESOURCE_TYPE_IMAGE = 1 << 1;

    private AcbNativeClickListener nativeClickListener;

    /**
     * Second listener for show and click events, notified after nativeClickListener in the same
     * posted runnable; it does not get dislike events.
     */
    private AcbNativeClickListener fullAdClickListener;

    private FullAdListener fullAdListener;

    /**
     * Set by cancelLoadResource and not cleared anywhere in this class, so once set, every later
     * loadResource callback on this ad is dropped as well.
     */
    private boolean isLoadResourceCanceled;

    private boolean isAdReleased = false;

    /**
     * Called by registerView after fillContent, with the container's content view and the caller's
     * list of views.
     */
    protected abstract void onRegister(View view, List<View> list);

    public abstract void unregister();

    public void handleClick(Context context) {

    }

    public void handleImpression(Context context) {

    }

    /**
     * Defaults to false; subclasses may override.
     */
    public boolean needComplyPolicy() {
        return false;
    }

    /**
     * registerView always calls this; a true result only shows a debug toast, and only when a
     * policy config exists and its mode is TOAST.
     */
    protected abstract boolean needShowFullAd(AcbNativeAdContainerView nativeAdView);

    public enum AdType {
        UNKNOWN,
        APP,
        CONTENT,
    }

    private enum NetworkType {
        Wifi,
        NotWifi,
        NoNetwork
    }

    /**
     * These getters feed fillContent, loadResource, getResourceFilePath, equalsAd and getAdinfo.
     */
    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getBody();

    public abstract String getImageUrl();

    public abstract String getIconUrl();

    public abstract String getCallToAction();

    @Override
    public abstract String getPackageName();

    public AcbNativeAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public void setNativeClickListener(AcbNativeClickListener clickListener) {
        this.nativeClickListener = clickListener;
    }

    protected void setFullAdClickListener(AcbNativeClickListener clickListener) {
        this.fullAdClickListener = clickListener;
    }

    protected void clearFullAdClickListener() {
        this.fullAdClickListener = null;
    }

    /**
     * fillContent calls this after clearing the primary view's children; the test URL wins only
     * while debugging is on and the URL is non-empty.
     */
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView adPrimaryView) {
        // 优先测试模式的URL
        if (AcbLog.isDebugging() && !TextUtils.isEmpty(testPrimaryUrl)) {
            adPrimaryView.fillNormalImageView(context, testPrimaryUrl);
        } else {
            adPrimaryView.fillNormalImageView(context, getImageUrl());
        }
    }

    protected void handleAdIconDisplay(Context context, AcbNativeAdIconView adIconView) {
        // 优先测试模式的URL
        if (AcbLog.isDebugging() && !TextUtils.isEmpty(testIconUrl)) {
            adIconView.fillIconImageView(context, testIconUrl);
        } else {
            adIconView.fillIconImageView(context, getIconUrl());
        }
    }

    /**
     * Each view the container provides is made non-clickable before it is filled, and missing
     * (null) views are skipped. Title, subtitle and body get text only when they are TextViews;
     * views of any other type are left as they are.
     */
    protected void fillContent(AcbNativeAdContainerView container) {
        // title 只允许是 TextView
        View titleView = container.getAdTitleView();
        if (titleView != null) {
            titleView.setClickable(false);
            if (titleView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(testTitle)) {
                    ((TextView) titleView).setText(testTitle);
                } else {
                    ((TextView) titleView).setText(getTitle());
                }
            }
        }

        // subTitle 只允许是 TextView
        View subtitleView = container.getAdSubTitleView();
        if (subtitleView != null) {
            subtitleView.setClickable(false);

            if (subtitleView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(testSubtitle)) {
                    ((TextView) subtitleView).setText(testSubtitle);
                } else {
                    ((TextView) subtitleView).setText(getSubtitle());
                }
            }
        }

        // Body 只允许是 TextView
        View bodyView = container.getAdBodyView();
        if (bodyView != null) {
            bodyView.setClickable(false);

            if (bodyView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(testBody)) {
                    ((TextView) bodyView).setText(testBody);
                } else {
                    ((TextView) bodyView).setText(getBody());
                }
            }
        }

        // Action按钮写文案
        View actionView = container.getAdActionView();
        if (actionView != null) {
            actionView.setClickable(false);

            // Both branches do the same thing. If getCallToAction() returns null or "", the action
            // view is set to GONE; for example, an ad with no call-to-action hides the button
            // instead of showing an empty one. A non-empty test action takes priority while
            // debugging.
            if (actionView instanceof Button) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(testAction)) {
                    ((Button) actionView).setText(testAction);
                } else {
                    if (getCallToAction() != null && getCallToAction().length() >= 1) {
                        ((Button) actionView).setText(getCallToAction());
                    } else {
                        actionView.setVisibility(View.GONE);
                    }
                }
            } else if (actionView instanceof TextView) {
                if (AcbLog.isDebugging() && !TextUtils.isEmpty(testAction)) {
                    ((TextView)actionView).setText(testAction);
                } else {
                    if (getCallToAction() != null && getCallToAction().length() >= 1) {
                        ((TextView)actionView).setText(getCallToAction());
                    } else {
                        actionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // icon 将图片显示在指定ImageView上
        AcbNativeAdIconView iconView = container.getAdIconView();
        if (iconView != null) {
            iconView.setClickable(false);

            // Uses the container's Context so the image loader works with the view hierarchy's
            // context rather than the application context.
            handleAdIconDisplay(container.getContext(), iconView);
        }

        // adimage
        AcbNativeAdPrimaryView adImageView = container.getAdPrimaryView();
        if (adImageView != null) {
            adImageView.setClickable(false);
            // Clears children left by an earlier fill so that only one media view remains in the
            // primary view.
            adImageView.removeAllViews();
            handleAdMediaDisplay(container.getContext(), adImageView);
        }

        // adchoices
        ViewGroup adchoicesView = container.getAdChoiceView();
        if (adchoicesView != null) {
            adchoicesView.removeAllViews();
            // INVISIBLE keeps the view's layout space, unlike the GONE used for an empty action
            // view.
            adchoicesView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 在hsNativeAdContainerView中,确认有AdIcon控件的前提下添加箭头icon
     *
     * @param container AcbNativeAdContainerView 对象
     */
    public void addAdArrow(AcbNativeAdContainerView container) {
        AcbNativeAdIconView iconView = container.getAdIconView();
        ViewGroup adArrow = container.getAdArrowView();
        if (iconView != null && adArrow == null) {
            ImageView arrowView = new ImageView(container.getContext());
            arrowView.setImageResource(R.drawable.lib_native_ad_arrow);
            iconView.addView(arrowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 加载广告图片及icon
     *
     * @param resourceType 资源类型
     * @param listener     加载资源监听器
     */
    public void loadResource(int resourceType, LoadResourceListener listener) {
        // Same as the three-argument form with isAuto set to false.
        loadResource(resourceType, false, listener);
    }

    /**
     * Returns the disk cache path for exactly one type; a combined value such as 3 matches neither
     * branch and returns null.
     */
    public String getResourceFilePath(int resourceType) {
        if (resourceType == LOAD_RESOURCE_TYPE_ICON) {
            return AcbFileUtils.getDiskCachePath(AcbApplicationHelper.getContext(), getIconUrl());
        } else if (resourceType == LOAD_RESOURCE_TYPE_IMAGE) {
            return AcbFileUtils.getDiskCachePath(AcbApplicationHelper.getContext(), getImageUrl());
        }
        return null;
    }

    /**
     * 加载广告图片及icon
     *
     * @param resourceType 资源类型
     * @param listener     加载资源监听器
     */
    public void loadResource(final int resourceType, final boolean isAuto, final LoadResourceListener listener) {
        final Handler handler = new Handler();
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                doLoadResource(resourceType, isAuto, listener == null ? null : new LoadResourceListener() {
                    @Override
                    public void onLoadSucc(final AcbNativeAd ad) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The cancel flag is read when the result is delivered, so a
                                // cancel made after the download finished but before this runnable
                                // runs still suppresses the callback.
                                if (!isLoadResourceCanceled) {
                                    listener.onLoadSucc(ad);
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadFailed(final AcbNativeAd ad, final AcbError error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isLoadResourceCanceled) {
                                    listener.onLoadFailed(ad, error);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 逻辑代码，请在非主线程的线程池中跑
     *
     * @param resourceType 资源类型
     * @param listener     加载资源监听器
     */
    private void doLoadResource(final int resourceType, final boolean isAuto, final LoadResourceListener listener) {
        // Queues only the requested types whose URL is non-empty; for example, resourceType 3 with
        // an empty icon URL queues just the image.
        final List<Pair<String, Integer>> preLoadUrls = new ArrayList<>();
        if ((resourceType & LOAD_RESOURCE_TYPE_ICON) == LOAD_RESOURCE_TYPE_ICON
                && !TextUtils.isEmpty(getIconUrl())) {
            preLoadUrls.add(new Pair<>(getIconUrl(), LOAD_RESOURCE_TYPE_ICON));
        }

        if ((resourceType & LOAD_RESOURCE_TYPE_IMAGE) == LOAD_RESOURCE_TYPE_IMAGE
                && !TextUtils.isEmpty(getImageUrl())) {
            preLoadUrls.add(new Pair<>(getImageUrl(), LOAD_RESOURCE_TYPE_IMAGE));
        }

        // With nothing to download, success is reported anyway. The runnable is posted to this
        // work thread's looper, and the wrapping listener then reposts it to the caller's handler.
        if (preLoadUrls.isEmpty()) {
            if (listener != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadSucc(AcbNativeAd.this);
                    }
                });
            }
            return;
        }

        // Shared by every per-URL listener so that the batch reports once, when completeNum
        // reaches the number of queued URLs.
        class LoadResourceStat {
            int completeNum = 0;
            AcbError lastError = null;
        }

        final LoadResourceStat loadResourceStat = new LoadResourceStat();

        for (Pair<String, Integer> pair : preLoadUrls) {
            final String url = pair.first;
            final int loadResourceType = pair.second;
            AcbFileConnection downloadConnection = new AcbFileConnection(AcbApplicationHelper.getContext(), url, null);
            downloadConnection.setFileConnectionListener(new AcbFileConnection.AcbFileConnectionListener() {
                private void onConnectionFinish(AcbError error) {
                    loadResourceStat.completeNum++;
                    if (error != null) {
                        loadResourceStat.lastError = error;
                    }

                    // Example: the icon and image are queued, the icon fails and the image
                    // succeeds. After the second completion, lastError still holds the icon's
                    // error, so onLoadFailed is called once. If both fail, the error of whichever
                    // finishes last is reported.
                    if (loadResourceStat.completeNum == preLoadUrls.size() && listener != null) {
                        // preLoad finish
                        if (loadResourceStat.lastError == null) {
                            listener.onLoadSucc(AcbNativeAd.this);
                        } else {
                            listener.onLoadFailed(AcbNativeAd.this, loadResourceStat.lastError);
                        }
                    }
                }

                @Override
                public void onConnectionSuccess() {
                    onConnectionFinish(null);

                    AcbLog.d("AdAdapter",
                            "load resource(" + (loadResourceType == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image") + ") " +
                                    "success");
                }

                @Override
                public void onConnectionFailed(AcbError error) {
                    // A null error is replaced by a generic RESOURCE_LOAD_FAILED error so that
                    // lastError becomes non-null and the batch counts as failed.
                    onConnectionFinish(error == null ? AcbAdError.createError(AcbAdError.RESOURCE_LOAD_FAILED) : error);

                    if (AcbLog.isDebugging()) {
                        AcbLog.d("AdAdapter",
                                "load resource(" + (loadResourceType == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image") + ") " +
                                        "failed : " + error);
                    }
                }
            });
            // Every task from this ad gets the same tag, which cancelLoadResource uses to remove
            // them from the dispatcher.
            downloadConnection.setTag(resourceDownloaderTag());

            // download
            ResourceDownloadDispatcher.getDispatcher().addTask(downloadConnection);

            AcbLog.d("AdAdapter",
                    "start load resource : " + (loadResourceType == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image"));
        }
    }

    /**
     * Class name plus identity hash, so two ad objects with equal content still get different
     * tags.
     */
    private String resourceDownloaderTag() {
        return getClass().getName() + "@" + System.identityHashCode(this);
    }

    @Override
    public void preLoadIcon() {
        // A null listener means the file is only downloaded to cache, with no callback.
        loadResource(LOAD_RESOURCE_TYPE_ICON, true, null);
    }

    @Override
    public void preLoadImage() {
        loadResource(LOAD_RESOURCE_TYPE_IMAGE, true, null);
    }

    /**
     * The flag is set at once on the caller's thread to block pending callbacks. Task removal is
     * posted to the same work handler that runs doLoadResource, so it runs after any load already
     * queued there and sees that load's tasks.
     */
    public void cancelLoadResource() {
        isLoadResourceCanceled = true;
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d("AdAdapter", "cancelLoadResource");
                ResourceDownloadDispatcher.getDispatcher().removeTasks(resourceDownloaderTag());
            }
        });
    }

    /**
     * With a null container, the method returns without setting adChance or showTime;
     * ad_show_failed is logged only when the call is not a preload. Otherwise the order is: record
     * adChance and showTime, fill the views, run the policy check, then call onRegister.
     */
    public void registerView(AcbNativeAdContainerView hsNativeAdContainerView, List<View> listItem, boolean isPreloading, String adChance) {
        if (hsNativeAdContainerView == null) {
            AcbLog.i("registerView(), hsNativeAdContainerView is null, Return Null!");
            if (!isPreloading) {
                HashMap<String, String> stringMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
                stringMap.put("reason", "hsNativeAdContainerView is empty");
                AcbAdsAnalyticsUtils.logEvent("ad_show_failed", stringMap, 1);
            }
            return;
        }
        this.adChance = adChance;
        HashMap<String, String> stringMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
        stringMap.put("ui_tag", uiTag);
        stringMap.put("ad_chance", adChance);
        showTime = System.currentTimeMillis();

        fillContent(hsNativeAdContainerView);

        View targetView = hsNativeAdContainerView.getContentView();
        // needShowFullAd is evaluated first, so it runs even when no policy config exists.
        if (needShowFullAd(hsNativeAdContainerView) && getVendorConfig().getPolicyConfig() != null) {
            AcbPolicyConfig.PolicyBreakingMode policyBreakingMode = getVendorConfig().getPolicyConfig()
                    .getPolicyBreakingMode();
            // The toast appears only while debugging, so release builds never show it.
            if (policyBreakingMode == AcbPolicyConfig.PolicyBreakingMode.TOAST && AcbLog.isDebugging()) {
                Toast.makeText(targetView.getContext(), getVendor().name() + "元素显示不全，不符合Policy", Toast.LENGTH_SHORT).show();
            }
        }
        onRegister(targetView, listItem);
        String vendorLowerName = getVendor().name().toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendorLowerName) && vendorLowerName.endsWith("native")) {
            Map<String, Object> map = new HashMap<>();
            map.put(getVendorConfig().getPlacementName(), "");
        }
    }

    public void setFullAdListener(FullAdListener listener) {
        this.fullAdListener = listener;
    }

    public FullAdListener getFullAdListener() {
        return this.fullAdListener;
    }

    /**
     * Reads a Tier2PageInUse flag from the adAdapter config, keyed by the lowercased vendor name
     * and defaulting to false. When the flag is off, the result is false and needShowFullAd is not
     * called.
     */
    public boolean indeedNeedShowFullAd(AcbNativeAdContainerView hsNativeAdContainerView) {
        boolean tier2PageInUse = AdConfig.optBoolean(false, "adAdapter",
                getVendor().name().toLowerCase(Locale.ENGLISH), "Tier2PageInUse");
        if (tier2PageInUse) {
            return needShowFullAd(hsNativeAdContainerView);
        }
        return false;
    }

    /**
     * Wraps targetView in a new FrameLayout with targetView's own width and height, or
     * WRAP_CONTENT when it has no layout params. Android's addView throws if targetView already
     * has a parent, so it must be detached first.
     */
    public View getAdContainerView(AcbNativeAdContainerView hsNativeAdContainerView, Context context, View targetView) {
        FrameLayout wrapperLayout = new FrameLayout(context);
        ViewGroup.LayoutParams containerParams = targetView.getLayoutParams();
        int width = containerParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : containerParams.width;
        int height = containerParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : containerParams.height;
        wrapperLayout.addView(targetView, width, height);
        wrapperLayout.setVisibility(View.VISIBLE);
        return wrapperLayout;
    }

    /**
     * Logs the impression-callback event first, then posts the listener calls, then logs the
     * impression itself. showTime is written in both logging steps, so it ends with this method's
     * later timestamp, which onAdClick later passes to the click log.
     */
    public void onAdShow() {
        logImpressionCallBack();

        // 回调NativeClickListener
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Listener fields are read when the runnable runs, so after doRelease has cleared
                // them a pending post does nothing.
                if (nativeClickListener != null) {
                    nativeClickListener.onAdShow();
                }

                if (fullAdClickListener != null) {
                    fullAdClickListener.onAdShow();
                }
            }
        });

        HashMap<String, String> stringMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
        stringMap.put("ui_tag", uiTag);
        stringMap.put("ad_chance", adChance);

        showTime = System.currentTimeMillis();
        ETLParamsUtils.logAdImpression(waterfallId, showInScreenName, adChance, getVendorConfig(), strategyId);
        AcbAdsProvider.recordAdShow();
    }

    /**
     * Listener calls are posted to the main handler. For vendors whose lowercased name ends in
     * "native", the method also sends two events through AcbAnalytics (one with a map keyed by
     * placement name, one with null) and reports the click to AutopilotEvent inside Utils.tryRun.
     * clickTime is recorded before the click is logged and passed to the session manager.
     */
    public void onAdClick() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (nativeClickListener != null) {
                    nativeClickListener.onAdClick(AcbNativeAd.this);
                }

                if (fullAdClickListener != null) {
                    fullAdClickListener.onAdClick(AcbNativeAd.this);
                }
            }
        });

        String vendorLowerName = getVendor().name().toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendorLowerName) && vendorLowerName.endsWith("native")) {

            AcbLog.d("AutopilotAdClick - " + vendorLowerName);

            Map<String, Object> map = new HashMap<>();
            map.put(getVendorConfig().getPlacementName(), "");
            AcbAnalytics.logEventToAppsFlyer("lib_3", map);
            AcbAnalytics.logEventToAppsFlyer("lib_3", null);

            Utils.tryRun(new Runnable() {
                @Override
                public void run() {
                    AutopilotEvent.onAdClick(AutopilotEvent.AdType.NativeAds, getVendor().name());
                }
            }, "Autopilot");
        }

        HashMap<String, String> stringMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
        stringMap.put("ui_tag", uiTag);
        stringMap.put("ad_chance", adChance);

        clickTime = System.currentTimeMillis();
        AcbAdsAnalyticsUtils.logEvent("ad_click", stringMap, 1);
        ETLParamsUtils.logAdClick(waterfallId, adChance, showInScreenName, showTime, getVendorConfig(), strategyId);
        AcbAdsProvider.recordAdClick();

        AcbSessionMgr.onUpdateAdClick(stringMap, getAdMetaInfo(), clickTime);
    }

    /**
     * Unlike show and click, dislike is delivered synchronously and only to nativeClickListener.
     */
    public void onAdDislike() {
        if (nativeClickListener != null) {
            nativeClickListener.onAdDislike(this);
        }
    }

    /**
     * The parent release runs first, then this ad's views are unregistered, pending downloads are
     * cancelled and the listeners are dropped.
     */
    @Override
    protected void doRelease() {
        super.doRelease();
        isAdReleased = true;
        unregister();
        cancelLoadResource();
        this.nativeClickListener = null;
        this.fullAdClickListener = null;
    }

    public boolean isAdReleased() {
        return isAdReleased;
    }

    @Override
    public boolean equalsAd(Object object) {
        if (!(object instanceof AcbNativeAd)) {
            return false;
        }

        AcbNativeAd compareObj = (AcbNativeAd) object;

        // 方法1 通过packageName
        if (!TextUtils.isEmpty(getPackageName()) && !TextUtils.isEmpty(compareObj.getPackageName())) {
            return TextUtils.equals(getPackageName(), compareObj.getPackageName());
        }

        // 方法2 通过标题和内容
        return TextUtils.equals(getTitle(), compareObj.getTitle())
                && TextUtils.equals(getBody(), compareObj.getBody());
    }

    @Override
    public String getAdinfo() {
        // One-line summary for logging.
        String adinfo = "vendor = " + getVendor() + ", packageName = " + getPackageName()
                + ", title = " + getTitle() + ", body = " + getBody() + ", cpm = " + getCpmInfo()
                + ", ecpm = " + getEcpm() + ", expireTime = " + ((int) getExpiredTime());

        return adinfo;
    }

    /**
     * Builds a new list on each call, so callers may change it without affecting later calls.
     */
    public List<String> getDefaultClickableElements() {
        List<String> defaultClickableElements = new ArrayList<>();
        defaultClickableElements.add(AD_ELEMENT_IMAGE);
        defaultClickableElements.add(AD_ELEMENT_ICON);
        defaultClickableElements.add(AD_ELEMENT_TITLE);
        defaultClickableElements.add(AD_ELEMENT_BODY);
        defaultClickableElements.add(AD_ELEMENT_SUBTITLE);
        defaultClickableElements.add(AD_ELEMENT_CALLTOACTION);
        defaultClickableElements.add(AD_ELEMENT_CONTENT);
        return defaultClickableElements;
    }

    /**
     * Logging failures are caught and printed so that onAdShow still notifies listeners and logs
     * the impression.
     */
    private void logImpressionCallBack() {
        try {
            HashMap<String, String> stringMap = AcbAdsAnalyticsUtils.buildVendorEventInfo(getVendorConfig());
            stringMap.put("ui_tag", uiTag);
            stringMap.put("ad_chance", adChance);

            showTime = System.currentTimeMillis();
            ETLParamsUtils.logAdImpressionCallback(waterfallId, showInScreenName, adChance, getVendorConfig(),
                    strategyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //for test mode
    private static String testTitle = "";

    /**
     * Test overrides, used only while AcbLog.isDebugging() is true. The text overrides default to
     * "", which TextUtils.isEmpty treats as absent, and the URL overrides default to null.
     */
    private static String testSubtitle = "";

    private static String testIconUrl;

    private static String testPrimaryUrl;

    private static String testBody = "";

    private static String testAction = "";

    private String adMetaInfo = null;
}
