/*
 * A FrameLayout that binds a native ad to an app-supplied content view and its sub-views. The
 * caller sets the sub-views and the content view first, then calls fillNativeAd. On the main
 * thread it unregisters any previously bound ad and picks clickable sub-views from vendor config
 * or the ad's defaults. It then optionally overlays an ad-corner badge, registers the views with
 * the ad and adds the ad's wrapping container. The bound ad is kept in ad so the next fill can
 * release it.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbPolicyConfig;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbNativeAdContainerView extends FrameLayout {

    protected View adTitleView;
    protected View adSubTitleView;
    protected View adBodyView;
    protected View adActionView;
    protected AcbNativeAdIconView adIconView;
    protected ViewGroup adChoiceView;
    protected ImageView adDislikeView;
    protected ViewGroup adArrowView;
    protected AcbNativeAdPrimaryView adPrimaryView;
    protected ImageView adCornerView;
    protected View appContentView;

    protected AcbNativeAd ad;
    /**
     * Rebuilt on every fill and handed to the ad in registerView.
     */
    protected List<View> clickableViews;

    /**
     * Cleared by hideAdCorner; once false, no later fill shows the corner badge.
     */
    private boolean isAdCornerShow = true;
    /**
     * Cleared by hideAdReleaseCheck; it only matters when debug logging is on.
     */
    private boolean isAdReleaseCheck = true;

    public AcbNativeAdContainerView(Context context) {
        super(context);
    }

    public void setAdTitleView(TextView adTitleView) {
        this.adTitleView = adTitleView;
    }

    public void setAdSubTitleView(TextView adSubTitleView) {
        this.adSubTitleView = adSubTitleView;
    }

    public void setAdBodyView(TextView adBodyView) {
        this.adBodyView = adBodyView;
    }

    public void setAdActionView(View adActionView) {
        this.adActionView = adActionView;
    }

    public void setAdChoiceView(ViewGroup adChoiceView) {
        this.adChoiceView = adChoiceView;
    }

    public void setAdDislikeView(ImageView adDislikeView) {
        this.adDislikeView = adDislikeView;
    }

    public void setAdArrowView(ViewGroup adArrowView) {
        this.adArrowView = adArrowView;
    }

    public void setAdIconView(AcbNativeAdIconView adIconView) {
        this.adIconView = adIconView;
    }

    public void setAdPrimaryView(AcbNativeAdPrimaryView adPrimaryView) {
        this.adPrimaryView = adPrimaryView;
    }

    /**
     * A view that already has a parent is rejected with a log line, and the previous content view
     * is kept. Passing null clears it, so a later fill stops at the missing-content check.
     */
    public void addContentView(View view) {
        if (view != null && view.getParent() != null) {
            AcbLog.i("one Container can just one content, and content view shouldn't with parent");
            return;
        }
        this.appContentView = view;
    }

    public View getContentView() {
        return appContentView;
    }

    public View getAdTitleView() {
        return adTitleView;
    }

    public View getAdSubTitleView() {
        return adSubTitleView;
    }

    public View getAdBodyView() {
        return adBodyView;
    }

    public View getAdActionView() {
        return adActionView;
    }

    public AcbNativeAdIconView getAdIconView() {
        return adIconView;
    }

    public ViewGroup getAdChoiceView() {
        return adChoiceView;
    }

    public ImageView getAdDislikeView() {
        return adDislikeView;
    }

    public ViewGroup getAdArrowView() {
        return adArrowView;
    }

    public AcbNativeAdPrimaryView getAdPrimaryView() {
        return adPrimaryView;
    }


    public View getAdCornerView() {
        return adCornerView;
    }

    /**
     * Walks the tree depth-first, clearing the listener and the clickable flag on the view and on
     * every descendant. fillNativeAd uses this after unregistering the old ad so its handlers do
     * not stay on the reused content view.
     */
    public void removeAllClickListeners(View view) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(null);
        view.setClickable(false);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                removeAllClickListeners(viewGroup.getChildAt(i));
            }
        }
    }

    public void hideAdCorner() {
        isAdCornerShow = false;
    }

    public void hideAdReleaseCheck() {
        isAdReleaseCheck = false;
    }

    public void fillNativeAd(AcbNativeAd ad, String adChance) {
        fillNativeAd(ad, false, adChance);
    }

    /**
     * The whole body runs later on the main thread, so the fields are read when the Runnable
     * executes, not at call time. nad must be non-null, since it is dereferenced before any check.
     */
    public void fillNativeAd(final AcbNativeAd nad, final boolean isFullAd, final String adChance) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // In debug builds, filling with an already released ad fails loudly, with
                // nad.getLoactionThrowable() as the cause.
                if (AcbLog.isDebugging() && nad.isAdReleased() && isAdReleaseCheck) {
                    throw new RuntimeException(nad.getVendor().name() + " has released", nad.getLoactionThrowable());
                }
                // Without a content view nothing is bound, and the previous ad stays registered.
                // Non-full ads also log an ad_show_failed event that carries the vendor info and a
                // reason.
                if (appContentView == null) {
                    AcbLog.i("fill ad need content view");
                    if (!isFullAd) {
                        Map<String, String> info = AcbAdsAnalyticsUtils.buildVendorEventInfo(nad.getVendorConfig());
                        info.put("reason", "appContentView is empty");
                        AcbAdsAnalyticsUtils.logEvent("ad_show_failed", info, 1);
                    }
                    return;
                }
                // A refill passes the same content view to getAdContainerView again, so it is
                // first detached from any parent it still has, because an Android view can have
                // only one parent.
                if (appContentView.getParent() != null && (appContentView.getParent() instanceof ViewGroup)) {
                    ((ViewGroup) appContentView.getParent()).removeView(appContentView);
                }
                // The previous ad is unregistered and its click listeners are stripped from the
                // whole content tree before the new ad replaces it.
                if (ad != null) {
                    ad.unregister();
                    removeAllClickListeners(appContentView);
                }

                ad = nad;
                List<String> elements = new ArrayList<>();
                // A non-empty clickableViews map overrides the ad's defaults. If "all" is true,
                // which defaults to false, all seven names are used, including "content".
                // Otherwise each key defaults to true, so only keys set to false are dropped, and
                // "content" is never added. For example, {"title": false} yields image, icon,
                // body, subtitle and callToAction.
                Map<String, Object> clickableViewsConfig = AcbMapUtils.getMap(ad.getVendorConfig().getSpecialConfig(), "clickableViews");
                if (clickableViewsConfig != null && clickableViewsConfig.size() > 0) {
                    boolean allClick = AcbMapUtils.optBoolean(ad.getVendorConfig().getSpecialConfig(), false, "clickableViews", "all");
                    if (allClick) {
                        elements.add("image");
                        elements.add("icon");
                        elements.add("title");
                        elements.add("body");
                        elements.add("subtitle");
                        elements.add("callToAction");
                        elements.add("content");
                    } else {
                        if (AcbMapUtils.optBoolean(ad.getVendorConfig().getSpecialConfig(), true, "clickableViews", "image")) {
                            elements.add("image");
                        }
                        if (AcbMapUtils.optBoolean(ad.getVendorConfig().getSpecialConfig(), true, "clickableViews", "icon")) {
                            elements.add("icon");
                        }
                        if (AcbMapUtils.optBoolean(ad.getVendorConfig().getSpecialConfig(), true, "clickableViews", "title")) {
                            elements.add("title");
                        }
                        if (AcbMapUtils.optBoolean(ad.getVendorConfig().getSpecialConfig(), true, "clickableViews", "body")) {
                            elements.add("body");
                        }
                        if (AcbMapUtils.optBoolean(ad.getVendorConfig().getSpecialConfig(), true, "clickableViews", "subtitle")) {
                            elements.add("subtitle");
                        }
                        if (AcbMapUtils.optBoolean(ad.getVendorConfig().getSpecialConfig(), true, "clickableViews", "callToAction")) {
                            elements.add("callToAction");
                        }
                    }

                } else {
                    // With no clickableViews config, the ad supplies its own list of element
                    // names.
                    elements = ad.getDefaultClickableElements();
                }

                // Maps names to views; a name whose view was never set, or an unknown name, is
                // skipped.
                clickableViews = new ArrayList<>();
                for (String element : elements) {
                    if ("content".equals(element) && appContentView != null) {
                        clickableViews.add(appContentView);
                    } else if ("image".equals(element) && adPrimaryView != null) {
                        clickableViews.add(adPrimaryView);
                    } else if ("title".equals(element) && adTitleView != null) {
                        clickableViews.add(adTitleView);
                    } else if ("subtitle".equals(element) && adSubTitleView != null) {
                        clickableViews.add(adSubTitleView);
                    } else if ("body".equals(element) && adBodyView != null) {
                        clickableViews.add(adBodyView);
                    } else if ("icon".equals(element) && adIconView != null) {
                        clickableViews.add(adIconView);
                    } else if ("callToAction".equals(element) && adActionView != null) {
                        clickableViews.add(adActionView);
                    }
                }

                // Clears the previous ad container and any corner badge so both can be added again
                // fresh.
                AcbNativeAdContainerView.this.removeAllViews();

                // If the policy config exists and its mode is not POLICY, the badge shows only for
                // ALLSHOW. If the config is null or the mode is POLICY, the ad's needComplyPolicy
                // decides.
                if (isAdCornerShow) {
                    if (ad.getVendorConfig().getPolicyConfig() != null && ad.getVendorConfig().getPolicyConfig().getAdCornerShowMode() != AcbPolicyConfig.AdCornerShowMode.POLICY) {
                        if (ad.getVendorConfig().getPolicyConfig().getAdCornerShowMode() == AcbPolicyConfig.AdCornerShowMode.ALLSHOW) {
                            showAdCorner();
                        }
                    } else if (ad.needComplyPolicy()) {
                        showAdCorner();
                    }
                }
                // The views are registered with the ad before its container is built around the
                // content view.
                ad.registerView(AcbNativeAdContainerView.this, clickableViews, isFullAd, adChance);

                // The content view's own width and height are reused for the ad container, falling
                // back to WRAP_CONTENT when it has no layout params.
                ViewGroup.LayoutParams layoutParams = appContentView.getLayoutParams();
                AcbNativeAdContainerView.this.addView(ad.getAdContainerView(AcbNativeAdContainerView.this, getContext(), appContentView),
                        layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width,
                        layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height);
                // The corner is added before the container, so it is raised to stay visible on
                // top.
                if (adCornerView != null) {
                    adCornerView.bringToFront();
                }
            }
        });

    }

    /**
     * Creates the badge ImageView once and reuses it on later fills. The caller removes all views
     * first, so the badge has no parent when it is re-added. The cast holds because FrameLayout
     * generates FrameLayout.LayoutParams in addView, and gravity then pins the badge to the
     * top-left corner.
     */
    private void showAdCorner() {
        if (adCornerView == null) {
            adCornerView = new ImageView(getContext());
            adCornerView.setImageResource(R.drawable.lib_adcorner_lefttop);
        }
        addView(adCornerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) adCornerView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        adCornerView.setLayoutParams(layoutParams);
    }

}
