/*
 * Wraps a native ad so it can be shown as an express ad. Its vendor config is rebuilt for the
 * requesting placement when the placement names differ. The native ad's click and dislike events
 * are forwarded as express ad events. getExpressAdView builds and caches one container: it
 * inflates a custom or default layout, collects the subviews in a ViewHolder, and
 * fillContainerView binds them and fills in the ad data. Size and bitmap settings must be set
 * before that first build. startFlashAnimationIfEnable needs the action view that the build finds,
 * and it repeats the flash until its count runs out or the ad is released.
 */
package net.vallara.ads.expressad.nativeExpressAd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public class AcbNativeExpressAd extends AcbExpressAd {
    /**
     * Set only when the container's action view is a FlashBubbleTextView; while null,
     * startFlashAnimationIfEnable does nothing.
     */
    private FlashBubbleTextView actionView;
    /**
     * Completed flash runs; this class only ever increments it.
     */
    private int animatedCount;
    private Bitmap.Config bitmapConfig;
    private AcbNativeAdContainerView containerView;
    private Handler flashBubbleHandler;
    /**
     * Zero means unset; these sizes reach the icon and primary views only when both sides are
     * positive.
     */
    private int iconHeightPX = 0;
    private int iconWidthPX = 0;
    private boolean isReleased;
    private int primaryHeightPX = 0;
    private int primaryWidthPX = 0;
    private Runnable startFlashAnimation;
    private final AcbNativeAd nativeAd;

    /**
     * A null field means the layout has no such view, and fillContainerView skips it.
     */
    public static class ViewHolder {
        public View actionView;
        public View bodyView;
        public View choiceView;
        public View descriptionView;
        public View dislikeView;
        public View iconView;
        public View primaryView;
        public View subtitleView;
        public View titleView;
    }

    public AcbNativeExpressAd(AcbNativeAd nativeAd, AcbAdPlacementConfig placementConfig) {
        // The native ad's own config is reused when its placement name equals this placement's.
        // Otherwise a new config is built from the same config map, with this placement's name and
        // common config.
        super(nativeAd.getVendorConfig().getPlacementName().equals(placementConfig.getPlacementName())
                ? nativeAd.getVendorConfig()
                : AcbVendorConfig.createVendorConfig(nativeAd.getVendorConfig().getConfigMap(), placementConfig.getPlacementName(), placementConfig.getVendorCommonConfig()));
        this.nativeAd = nativeAd;
        // onAdShow is left empty; only click and dislike are forwarded.
        nativeAd.setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            public void onAdClick(AcbAd acbAd) {
                AcbNativeExpressAd.this.onExpressAdClicked();
            }

            public void onAdDislike(AcbAd acbAd) {
                AcbNativeExpressAd.this.onAdDislike();
            }

            public void onAdShow() {
            }
        });
    }

    /**
     * Built once and cached, so context, contentLayout and adChance matter only on the first
     * successful call. A null return caches nothing, so the next call tries again.
     */
    public View getExpressAdView(Context context, AcbContentLayout contentLayout, String adChance) {
        if (this.containerView == null) {
            if (this.nativeAd == null) {
                AcbLog.d(getClass().getName(), "nativeAd is null");
                return null;
            }
            AcbNativeAdContainerView containerView = new AcbNativeAdContainerView(context);
            if (contentLayout == null) {
                View contentView;
                ViewHolder viewHolder = new ViewHolder();
                // A missing primaryImageSize counts as "690x388". Only the exact value "388x690"
                // selects the tall layout, which collects just the action, primary, choice and
                // dislike views.
                if (AcbMapUtils.optString(this.nativeAd.getVendorConfig().getSpecialConfig(), "690x388", "primaryImageSize").equals("388x690")) {
                    // this.containerView is still null in this branch, so the layout is inflated
                    // with no parent. Its root then has no layout params, and fillContainerView
                    // gives the container a WRAP_CONTENT height.
                    contentView = LayoutInflater.from(context).inflate(R.layout.acb_expressad_native_layout_high_b, this.containerView, false);
                    if (contentView == null) {
                        AcbLog.d(getClass().getName(), "create contentView fail");
                        return null;
                    }
                    viewHolder.actionView = contentView.findViewById(R.id.ad_call_to_action);
                    viewHolder.primaryView = contentView.findViewById(R.id.ad_cover_img);
                    viewHolder.choiceView = contentView.findViewById(R.id.ad_conner);
                    viewHolder.dislikeView = contentView.findViewById(R.id.ad_dislike);
                } else {
                    AcbLog.d(getClass().getName(), "AcbContentLayout null, try default view");
                    contentView = LayoutInflater.from(context).inflate(R.layout.acb_expressad_native_layout, this.containerView, false);
                    if (contentView == null) {
                        AcbLog.d(getClass().getName(), "create contentView fail");
                        return null;
                    }
                    viewHolder.iconView = contentView.findViewById(R.id.ad_icon);
                    viewHolder.titleView = contentView.findViewById(R.id.ad_title);
                    viewHolder.subtitleView = contentView.findViewById(R.id.ad_subtitle);
                    viewHolder.actionView = contentView.findViewById(R.id.ad_call_to_action);
                    viewHolder.primaryView = contentView.findViewById(R.id.ad_cover_img);
                    viewHolder.choiceView = contentView.findViewById(R.id.ad_conner);
                    viewHolder.dislikeView = contentView.findViewById(R.id.ad_dislike);
                    if (viewHolder.dislikeView != null) {
                        // The dislike button shows only for vendors whose name starts with
                        // "TOUTIAO"; every other vendor hides it.
                        if (this.nativeAd.getVendor().name().startsWith("TOUTIAOMD") || this.nativeAd.getVendor().name().startsWith("TOUTIAO")) {
                            viewHolder.dislikeView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.dislikeView.setVisibility(View.GONE);
                        }
                    }
                }
                fillContainerView(containerView, contentView, viewHolder, this.nativeAd, adChance);
                this.containerView = containerView;
                return this.containerView;
            }
            // Custom layouts fill descriptionView rather than subtitleView, using the ids that
            // contentLayout supplies.
            ViewHolder viewHolder = new ViewHolder();
            // Inflating against the new container gives the root layout params, so a MATCH_PARENT
            // height in the layout makes the container match its parent too.
            View contentView = LayoutInflater.from(context).inflate(contentLayout.getLayoutId(), containerView, false);
            if (contentView == null) {
                AcbLog.d(getClass().getName(), "create contentView fail");
                return null;
            }
            viewHolder.actionView = contentView.findViewById(contentLayout.getActionId());
            viewHolder.descriptionView = contentView.findViewById(contentLayout.getDescriptionId());
            viewHolder.iconView = contentView.findViewById(contentLayout.getIconId());
            viewHolder.primaryView = contentView.findViewById(contentLayout.getPrimaryId());
            viewHolder.titleView = contentView.findViewById(contentLayout.getTitleId());
            viewHolder.choiceView = contentView.findViewById(contentLayout.getChoiceId());
            viewHolder.dislikeView = contentView.findViewById(contentLayout.getDislikeId());
            if (viewHolder.dislikeView != null) {
                if (this.nativeAd.getVendor().name().startsWith("TOUTIAOMD") || this.nativeAd.getVendor().name().startsWith("TOUTIAO")) {
                    viewHolder.dislikeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.dislikeView.setVisibility(View.GONE);
                }
            }
            fillContainerView(containerView, contentView, viewHolder, this.nativeAd, adChance);
            this.containerView = containerView;
        }
        return this.containerView;
    }

    /**
     * Always null; views for this ad come from getExpressAdView.
     */
    public View internalGetExpressView(Context context) {
        return null;
    }

    /**
     * Call after getExpressAdView so actionView is set. Each call makes a new Handler on the
     * calling thread's Looper and replaces the end listener.
     */
    public void startFlashAnimationIfEnable() {
        if (!this.isReleased && this.actionView != null) {
            AcbVendorConfig.FlashBubbleConfig config = getVendorConfig().getFlashBubbleConfig();
            if (config.isEnable()) {
                this.actionView.setNeedBubble(config.getNeedBubble());
                this.actionView.startAnimation();
                this.flashBubbleHandler = new Handler();
                this.startFlashAnimation = new Runnable() {
                    public void run() {
                        AcbNativeExpressAd.this.actionView.startAnimation();
                    }
                };
                this.actionView.setAnimationStateListener(new FlashBubbleTextView.AnimationStateListener() {
                    public void onAnimationEnd() {
                        // A negative count repeats until release without counting. With a count of
                        // 3, the first run starts above; later ends raise animatedCount to 1 and
                        // 2, and each posts another run; the third end reaches 3 and stops, giving
                        // three runs.
                        if (config.getAnimationCount() < 0 || (AcbNativeExpressAd.this.animatedCount = AcbNativeExpressAd.this.animatedCount + 1) < config.getAnimationCount()) {
                            // doRelease sets this handler to null, so a run ending after release
                            // does not post another.
                            if (AcbNativeExpressAd.this.flashBubbleHandler != null) {
                                AcbNativeExpressAd.this.flashBubbleHandler.postDelayed(AcbNativeExpressAd.this.startFlashAnimation, config.getAnimationInterval());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Applied only by fillContainerView, so a container already cached keeps its old sizes.
     */
    public void setTargetSizePX(int iconWidthPX, int iconHeightPX, int primaryWidthPX, int primaryHeightPX) {
        this.iconWidthPX = iconWidthPX;
        this.iconHeightPX = iconHeightPX;
        this.primaryWidthPX = primaryWidthPX;
        this.primaryHeightPX = primaryHeightPX;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    public void release() {
        if (this.nativeAd != null) {
            // The wrapped native ad is released before the base release.
            this.nativeAd.release();
        }
        super.release();
    }

    protected void doRelease() {
        super.doRelease();
        // Stops new flash starts and drops any restart already waiting on the handler.
        this.isReleased = true;
        if (this.flashBubbleHandler != null) {
            this.flashBubbleHandler.removeCallbacks(this.startFlashAnimation);
            this.flashBubbleHandler = null;
        }
    }

    private void fillContainerView(AcbNativeAdContainerView containerView, View contentView, ViewHolder viewHolder, AcbNativeAd nativeAd, String adChance) {
        // A content view that fills its parent's height gets a container that does too. Otherwise
        // the container wraps its content height. Width always matches the parent.
        if (contentView.getLayoutParams() == null || contentView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
            containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        containerView.addContentView(contentView);
        // Title, text and choice views bind only if they have the expected widget type; the action
        // view binds whenever it is present.
        if (viewHolder.titleView instanceof TextView) {
            containerView.setAdTitleView((TextView) viewHolder.titleView);
        }
        if (viewHolder.descriptionView instanceof TextView) {
            // A ad with a blank or whitespace-only subtitle fills the description view as its body
            // text; otherwise the view shows the subtitle.
            if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                containerView.setAdBodyView((TextView) viewHolder.descriptionView);
            } else {
                containerView.setAdSubTitleView((TextView) viewHolder.descriptionView);
            }
        } else if (viewHolder.bodyView instanceof TextView) {
            containerView.setAdBodyView((TextView) viewHolder.bodyView);
            if (viewHolder.subtitleView instanceof TextView) {
                if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                    containerView.setAdBodyView((TextView) viewHolder.subtitleView);
                } else {
                    containerView.setAdSubTitleView((TextView) viewHolder.subtitleView);
                }
            }
        } else {
            // The subtitle view follows the same rule: the body when the ad's subtitle is blank,
            // otherwise the subtitle.
            if (viewHolder.subtitleView instanceof TextView) {
                if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                    containerView.setAdBodyView((TextView) viewHolder.subtitleView);
                } else {
                    containerView.setAdSubTitleView((TextView) viewHolder.subtitleView);
                }
            }
        }
        if (viewHolder.actionView != null) {
            containerView.setAdActionView(viewHolder.actionView);
        }
        if (viewHolder.choiceView instanceof ViewGroup) {
            containerView.setAdChoiceView((ViewGroup) viewHolder.choiceView);
        }
        // An ad with no icon URL hides any icon view; with a URL, only an AcbNativeAdIconView gets
        // bound.
        if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
            if (viewHolder.iconView != null) {
                viewHolder.iconView.setVisibility(View.GONE);
            }
        } else if (viewHolder.iconView instanceof AcbNativeAdIconView) {
            if (this.iconHeightPX > 0 && this.iconWidthPX > 0) {
                ((AcbNativeAdIconView) viewHolder.iconView).setTargetSizePX(this.iconWidthPX, this.iconHeightPX);
            }
            if (this.bitmapConfig != null) {
                ((AcbNativeAdIconView) viewHolder.iconView).setBitmapConfig(this.bitmapConfig);
            }
            containerView.setAdIconView((AcbNativeAdIconView) viewHolder.iconView);
        }
        if (viewHolder.primaryView instanceof AcbNativeAdPrimaryView) {
            if (this.primaryWidthPX > 0 && this.primaryHeightPX > 0) {
                ((AcbNativeAdPrimaryView) viewHolder.primaryView).setTargetSizePX(this.primaryWidthPX, this.primaryHeightPX);
            }
            if (this.bitmapConfig != null) {
                ((AcbNativeAdPrimaryView) viewHolder.primaryView).setBitmapConfig(this.bitmapConfig);
            }
            // The match is on the vendor config name, ignoring case; the scale type of other
            // vendors is left unchanged.
            if (nativeAd.getVendorConfig().name().equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) viewHolder.primaryView).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            containerView.setAdPrimaryView((AcbNativeAdPrimaryView) viewHolder.primaryView);
        }
        // Read back from the container after binding, so the flash animation works only with a
        // FlashBubbleTextView action view.
        if (containerView.getAdActionView() instanceof FlashBubbleTextView) {
            this.actionView = (FlashBubbleTextView) containerView.getAdActionView();
        }
        if (viewHolder.dislikeView instanceof ImageView) {
            containerView.setAdDislikeView((ImageView) viewHolder.dislikeView);
        }
        // Runs last, after every subview has been registered with the container.
        containerView.fillNativeAd(nativeAd, adChance);
    }
}
