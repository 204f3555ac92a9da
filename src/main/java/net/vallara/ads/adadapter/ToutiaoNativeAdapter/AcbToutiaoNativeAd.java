/*
 * Wraps one loaded Toutiao ad, either a feed ad (including a draw feed video ad) or an
 * interaction-type native ad, as an AcbNativeAd so the shared base class can render and track it.
 * The constructor used sets the mode: the feed constructor leaves isInterstitial false, and the
 * native constructor sets it true. Every text and image getter reads from the object that flag
 * selects, returning an empty string or a default button text when data is missing. The base class
 * renders through handleAdMediaDisplay and fillContent, then onRegister hands the root and
 * clickable views to the SDK and forwards its click and show callbacks to onAdClick and onAdShow;
 * doRelease drops the wrapped object.
 */
package net.vallara.ads.adadapter.ToutiaoNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.ToutiaoAdapter.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;

public class AcbToutiaoNativeAd extends AcbNativeAd {
    /**
     * Returned whenever the wrapped ad is missing or reports an empty button text, so
     * getCallToAction never returns an empty string.
     */
    private static final String CALL_TO_ACTION_DEFAULT = "开始下载";
    private static final String TAG = "AcbToutiaoNativeAd";

    /**
     * Set only by the feed constructor; it may hold a TTDrawFeedAd, which handleAdMediaDisplay
     * shows as video.
     */
    private TTFeedAd ttFeedAd;
    /**
     * The SDK's video view, fetched once from ttFeedAd and reused on later displays instead of
     * being fetched again.
     */
    private View videoView;
    private TTNativeAd ttNativeAd;
    /**
     * True only after the native constructor runs; getters and onRegister branch on it rather than
     * on which field is non-null.
     */
    private boolean isInterstitial;


    public AcbToutiaoNativeAd(AcbVendorConfig acbVendorConfig, TTFeedAd ttFeedAd) {
        super(acbVendorConfig);
        this.ttFeedAd = ttFeedAd;
    }

    /**
     * In interstitial mode ttFeedAd stays null, so handleAdMediaDisplay always takes the image
     * path for these ads.
     */
    public AcbToutiaoNativeAd(AcbVendorConfig acbVendorConfig, TTNativeAd ttNativeAd) {
        super(acbVendorConfig);
        this.ttNativeAd = ttNativeAd;
        this.isInterstitial = true;
    }


    // on video image mode or draw feed ads, show the tt videoView via fillCustomView instead of the image
    @Override
    protected void handleAdMediaDisplay(Context acbContext, AcbNativeAdPrimaryView primaryView) {
        // && binds tighter than ||, so this is true for a feed ad in video image mode or for any
        // draw feed ad; instanceof on a null ttFeedAd is false, so the native mode never enters
        // this branch.
        if (ttFeedAd != null && ttFeedAd.getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO || ttFeedAd instanceof TTDrawFeedAd) {
            if (videoView == null) {
                videoView = ttFeedAd.getAdView();
            }

            // If the SDK returns no view, nothing is put in the primary view and the image path is
            // not tried either.
            if (videoView == null) {
                return;
            }

            // A view can have only one parent, so it is detached from any earlier container before
            // being placed in this primary view.
            ViewParent parent = videoView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(videoView);
            }
            primaryView.fillCustomView(videoView);
        } else {
            super.handleAdMediaDisplay(acbContext, primaryView);
            // FIT_XY stretches the image to fill the view without keeping its aspect ratio.
            ImageView heroImageView = primaryView.getNormalImageView();
            if(heroImageView != null) {
                heroImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }

    /**
     * No work is done here; nothing set up by onRegister is undone.
     */
    @Override
    public void unregister() {
    }

    @Override
    public String getTitle() {

        // The mode flag picks the source; a missing ad gives an empty title rather than null.
        if (isInterstitial) {
            return ttNativeAd != null ? ttNativeAd.getTitle() : "";

        } else {
            return ttFeedAd != null ? ttFeedAd.getTitle() : "";

        }

    }

    @Override
    public String getBody() {
        if (isInterstitial) {
            return ttNativeAd != null ? ttNativeAd.getDescription() : "";

        } else {
            return ttFeedAd != null ? ttFeedAd.getDescription() : "";

        }
    }

    @Override
    public String getCallToAction() {

        // Example: a feed ad whose getButtonText returns "" takes the second branch and yields
        // CALL_TO_ACTION_DEFAULT.
        if (isInterstitial) {
            if (ttNativeAd == null) {
                return CALL_TO_ACTION_DEFAULT;
            }
            String buttonText = ttNativeAd.getButtonText();
            return TextUtils.isEmpty(buttonText) ? CALL_TO_ACTION_DEFAULT : buttonText;

        } else {
            if (ttFeedAd == null) {
                return CALL_TO_ACTION_DEFAULT;
            }
            String buttonText = ttFeedAd.getButtonText();
            return TextUtils.isEmpty(buttonText) ? CALL_TO_ACTION_DEFAULT : buttonText;

        }

    }

    @Override
    public String getSubtitle() {
        // No source for a subtitle, so the result is empty for every ad.
        return "";
    }

    @Override
    public String getPackageName() {
        return "";
    }

    /**
     * Reports false for every container.
     */
    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView container) {
        return false;
    }

    @Override
    public String getIconUrl() {
        // Empty string when the ad or its icon is missing; otherwise the icon's URL.
        if (isInterstitial) {
            if (ttNativeAd == null) {
                return "";
            } else {
                TTImage ttImage = ttNativeAd.getIcon();
                if (ttImage == null) {
                    return "";
                } else {
                    return ttImage.getImageUrl();
                }
            }
        } else {
            if (ttFeedAd == null) {
                return "";
            } else {
                TTImage ttImage = ttFeedAd.getIcon();
                if (ttImage == null) {
                    return "";
                } else {
                    return ttImage.getImageUrl();
                }
            }
        }

    }

    @Override
    public String getImageUrl() {
        if (isInterstitial) {
            if (ttNativeAd == null) {
                return "";
            }

            // Video-mode ads report no hero image URL; their media comes from handleAdMediaDisplay
            // instead.
            if (ttNativeAd.getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO) {
                return "";
            }

            // Only the first image in the list is used, and a null URL becomes an empty string.
            List<TTImage> ttImageList = ttNativeAd.getImageList();
            if (ttImageList == null || ttImageList.isEmpty()) {
                return "";
            } else {
                String imageUrl = ttImageList.get(0).getImageUrl();
                return imageUrl == null ? "" : imageUrl;
            }
        } else {
            if (ttFeedAd == null) {
                return "";
            }

            if (ttFeedAd.getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO) {
                return "";
            }

            List<TTImage> ttImageList = ttFeedAd.getImageList();
            if (ttImageList == null || ttImageList.isEmpty()) {
                return "";
            } else {
                String imageUrl = ttImageList.get(0).getImageUrl();
                return imageUrl == null ? "" : imageUrl;
            }
        }


    }

    @Override
    protected void onRegister(View rootView, List<View> clickableViews) {
        // rootView is cast to ViewGroup below, so it must be one or a ClassCastException is
        // thrown.
        if (isInterstitial) {

            if (ttNativeAd == null) {
                return;
            }

            List<View> creativeViews = new ArrayList<View>();
            creativeViews.add(rootView);
            List<View> clickViews = new ArrayList<View>();
            // A copy of clickableViews is passed as both the click list and the creative list, so
            // every clickable view can trigger the creative action.
            clickViews.addAll(clickableViews);

            //触发创意广告的view（点击下载或拨打电话）
            //激活区域，开发者可根据实际情况决定
            ttNativeAd.registerViewForInteraction((ViewGroup) rootView, clickViews, clickViews, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    AcbLog.i(TAG, "onAdClicked");
                    // Both click callbacks report a single click to the base class; a null ad is
                    // ignored.
                    if (ad != null) {
                        onAdClick();
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                    AcbLog.i(TAG, "onAdCreativeClick");
                    if (ad != null) {
                        onAdClick();
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                    if (ad != null) {
                        AcbLog.d(TAG, "onShow");
                        // The qualifier is required: inside the listener, a bare onAdShow() would
                        // resolve to the listener's own onAdShow(TTNativeAd) and not compile.
                        AcbToutiaoNativeAd.this.onAdShow();
                    }
                }
            });
        } else {
            // Feed branch mirrors the native branch, using ttFeedAd and the same listener shape.
            if (ttFeedAd == null) {
                return;
            }

            List<View> creativeViews = new ArrayList<View>();
            creativeViews.add(rootView);
            List<View> clickViews = new ArrayList<View>();
            clickViews.addAll(clickableViews);

            //触发创意广告的view（点击下载或拨打电话）
            //激活区域，开发者可根据实际情况决定
            ttFeedAd.registerViewForInteraction((ViewGroup) rootView, clickViews, clickViews, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    AcbLog.i(TAG, "onAdClicked");
                    if (ad != null) {
                        onAdClick();
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                    AcbLog.i(TAG, "onAdCreativeClick");
                    if (ad != null) {
                        onAdClick();
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                    if (ad != null) {
                        AcbLog.d(TAG, "onShow");
                        AcbToutiaoNativeAd.this.onAdShow();
                    }
                }
            });
        }
    }

    @Override
    protected void fillContent(AcbNativeAdContainerView container) {
        // The base fills the container first; the ad choice badge and dislike button are then set
        // up on top of it.
        super.fillContent(container);

        ViewGroup adChoiceView = container.getAdChoiceView();
        if (adChoiceView != null) {
            // Clearing first keeps repeated fills from stacking several badge images.
            adChoiceView.removeAllViews();
            adChoiceView.setVisibility(View.VISIBLE);
            ImageView adChoice = new ImageView(container.getContext());
            adChoice.setImageResource(R.drawable.tt_choice_ic);
            adChoiceView.addView(adChoice, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ImageView dislike = container.getAdDislikeView();
        if (dislike != null) {
            dislike.setVisibility(View.VISIBLE);
            dislike.setImageResource(R.drawable.ad_dislike);
        }
        // A TTFeedAd is passed where TTNativeAd is expected, so one helper serves both modes; any
        // exception, such as when no dislike view or ad is present, is swallowed so the filled
        // content is kept.
        try {
            if (ttFeedAd != null) {
                bindDislike(ttFeedAd, dislike);
            } else {
                bindDislike(ttNativeAd, dislike);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Builds the SDK dislike dialog on the foreground activity; tapping the dislike image opens
     * it, and choosing a reason reports onAdDislike to the base class.
     */
    private void bindDislike(TTNativeAd ad, final ImageView dislike) {
        final TTAdDislike ttAdDislike = ad.getDislikeDialog(AcbAds.getInstance().getForegroundActivity()); //dislike弹窗
        if (ttAdDislike != null) {
            ttAdDislike.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {

                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    AcbLog.i("AcbToutiaoBannerAd", "onSelected");
                    onAdDislike();
                }

                @Override
                public void onCancel() {

                }
            });
            dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ttAdDislike.showDislikeDialog();
                }
            });
        }
    }

    @Override
    protected void doRelease() {
        // Base release runs first; only one of the two fields is ever set, so the else-if clears
        // whichever one is held.
        super.doRelease();
        if (ttFeedAd != null) {
            ttFeedAd = null;
        } else if (ttNativeAd != null) {
            ttNativeAd = null;
        }
    }


}
