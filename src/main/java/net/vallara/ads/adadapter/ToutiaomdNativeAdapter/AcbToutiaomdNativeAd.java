/*
 * Wraps one mediated TTNativeAd as an AcbNativeAd and exposes its title, body, icon, image,
 * package name and action text, falling back to empty or default values when the ad is missing.
 * The ad's image mode picks one of two display paths. Ordinary ads use the base class media
 * display. Express ads are inflated into a layout, rendered by the SDK, and placed into the
 * primary view once rendering succeeds. Both paths install an SDK listener that forwards clicks
 * and impressions to the base class's onAdClick and onAdShow, and onRegister hands the container
 * and its creative views to the SDK.
 */
package net.vallara.ads.adadapter.ToutiaomdNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.nativeAd.TTNativeAd;
import com.bytedance.msdk.api.nativeAd.TTNativeAdListener;
import com.bytedance.msdk.api.nativeAd.TTNativeExpressAdListener;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaomdAdapter.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;

public class AcbToutiaomdNativeAd extends AcbNativeAd {
    /**
     * Returned by getCallToAction when there is no ad or the ad's action text is empty.
     */
    private static final String CALL_TO_ACTION_DEFAULT = "开始下载";
    private static final String TAG = "AcbToutiaomdNativeAd";
    /**
     * Last express view fetched in onRenderSuccess; it is written only on the express path.
     */
    private View videoView;
    /**
     * Set in the constructor and cleared in doRelease; every getter checks it for null first.
     */
    private TTNativeAd ttNativeAd;

    public AcbToutiaomdNativeAd(AcbVendorConfig vendorConfig, TTNativeAd tTNativeAd) {
        super(vendorConfig);
        ttNativeAd = tTNativeAd;
    }

    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView acbNativeAdPrimaryView) {

        // Final copies, so the anonymous render listener below can still read the context and
        // primary view after this method returns.
        final Context c = context;
        final AcbNativeAdPrimaryView primaryView = acbNativeAdPrimaryView;
        // image mode 5 is rendered as an express view
        if (ttNativeAd == null || ttNativeAd.getAdImageMode() != 5){
            super.handleAdMediaDisplay(context,acbNativeAdPrimaryView);
            // The listener is set after the base media display. The null check matters because
            // this branch is also taken when there is no ad at all.
            if (ttNativeAd != null) ttNativeAd.setTTNativeAdListener( new TTNativeAdListener() {
                @Override
                public void onAdClick() {
                    AcbLog.d(TAG, "onAdClicked");
                    AcbToutiaomdNativeAd.this.onAdClick();
                }
                @Override
                public void onAdShow() {
                    AcbLog.d(TAG, "onShow");
                    AcbToutiaomdNativeAd.this.onAdShow();
                }

            });

            // FIT_XY stretches the image to the view's bounds, ignoring its aspect ratio.
            ImageView primaryImageView = acbNativeAdPrimaryView.getNormalImageView();
            if (primaryImageView != null) {
                primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }else {
            LayoutInflater inflate = LayoutInflater.from(context);
            // attachToRoot is false, so the inflated layout is not added to the primary view; only
            // its inner container is later passed to fillCustomView.
            View expressView = inflate.inflate(R.layout.listitem_ad_native_express, acbNativeAdPrimaryView, false);
            final FrameLayout mAdContainerView = (FrameLayout) expressView.findViewById(R.id.iv_listitem_express);
            ttNativeAd.setTTNativeAdListener( new TTNativeExpressAdListener() {
                @Override
                public void onAdClick() {
                    AcbLog.d(TAG, "onAdClicked");
                    AcbToutiaomdNativeAd.this.onAdClick();
                }
                @Override
                public void onAdShow() {
                    AcbLog.d(TAG, "onAdShow");
                    AcbToutiaomdNativeAd.this.onAdShow();
                }
                @Override
                public void onRenderFail(View view, String str, int i) {
                    AcbLog.d(TAG, "onRenderFail");
                }
                @Override
                public void onRenderSuccess(final View view, float width, float height) {
                    AcbLog.d(TAG, "onRenderSuccess");
                    // The view is fetched from the ad rather than taken from the callback's view
                    // argument.
                    videoView = ttNativeAd.getExpressView();
                    if (videoView != null) {
                        ViewParent mVideoParent = videoView.getParent();
                        // Only a view with no parent is attached, since an Android view can belong
                        // to only one parent at a time.
                        if (mVideoParent == null) {
                            if (mVideoParent != null && mVideoParent instanceof ViewGroup) {
                                ((ViewGroup) mVideoParent).removeView(videoView);
                            }
                            ttNativeAd.getExpressView();
                            FrameLayout.LayoutParams layoutParams;
                            // The express view asked for full width and its own height.
                            if (width == FrameLayout.LayoutParams.MATCH_PARENT && height == FrameLayout.LayoutParams.WRAP_CONTENT) {
                                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                            } else {
                                // Otherwise the view is scaled to screen width and keeps the
                                // reported aspect ratio: width 600 and height 300 on a 1080-pixel
                                // screen give h = 1080 * 300 / 600 = 540.
                                int w = UIUtils.getScreenWidth(c);
                                int h = (int) (w * height / width);
                                layoutParams = new FrameLayout.LayoutParams(w,
                                        h);
                            }
                            // Cleared first, so a repeated render success replaces the express
                            // view instead of stacking a second one.
                            mAdContainerView.removeAllViews();
                            mAdContainerView.addView(videoView, layoutParams);
                            primaryView.fillCustomView(mAdContainerView);
                        }
                    }
                }
            });
            // Starts rendering; the view reaches the screen only through onRenderSuccess above.
            ttNativeAd.render();
        }


    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getBody() {
        if (this.ttNativeAd == null) {
            return "";
        }
        return this.ttNativeAd.getDescription();
    }

    @Override
    public String getTitle() {
        if (this.ttNativeAd == null) {
            return "";
        }
        return this.ttNativeAd.getTitle();
    }

    @Override
    public String getImageUrl() {
        if (this.ttNativeAd == null) {
            return "";
        } else if(ttNativeAd.getAdImageMode() == 5){
            return "";
        }
        return this.ttNativeAd.getImageUrl();
    }

    @Override
    public String getIconUrl() {
        if (this.ttNativeAd == null) {
            return "";
        }
        return this.ttNativeAd.getIconUrl();

    }

    @Override
    public String getCallToAction() {
        if (this.ttNativeAd == null) {
            return CALL_TO_ACTION_DEFAULT;
        } else {
            String actionText = this.ttNativeAd.getActionText();
            if (!TextUtils.isEmpty(actionText)) {
                return actionText;
            } else {
                return CALL_TO_ACTION_DEFAULT;
            }
        }
    }

    @Override
    public String getPackageName() {
        if (this.ttNativeAd == null) {
            return "";
        }
        return ttNativeAd.getPackageName();
    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView acbNativeAdContainerView) {
        return false;
    }

    @Override
    protected void onRegister(View view, List<View> list) {
        if (ttNativeAd == null) {
            return;
        }
        // The passed root view is the only click view, and every view in list becomes a creative
        // view.
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(view);
        List<View> creaViewList = new ArrayList<>();
        creaViewList.addAll(list);
        // The cast requires the root view to be a ViewGroup; any other view throws
        // ClassCastException.
        this.ttNativeAd.registerView((ViewGroup) view,clickViewList,creaViewList,null);
    }

    @Override
    protected void fillContent(AcbNativeAdContainerView acbNativeAdContainerView) {
        // After the base fill, the ad-choice slot is emptied, made visible and given this
        // network's choice icon, so the icon shows even if the slot was hidden.
        super.fillContent(acbNativeAdContainerView);
        ViewGroup adChoice = acbNativeAdContainerView.getAdChoiceView();
        if (adChoice != null) {
            adChoice.removeAllViews();
            adChoice.setVisibility(View.VISIBLE);
            ImageView icon = new ImageView(acbNativeAdContainerView.getContext());
            icon.setImageResource(R.drawable.tt_choice_ic);
            adChoice.addView(icon,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    @Override
    protected void doRelease() {
        super.doRelease();
        if (this.ttNativeAd != null) {
            // After this, the getters return empty strings or the default call-to-action, and
            // onRegister does nothing.
            this.ttNativeAd =null;
        }
    }

    @Override
    public void unregister() {

    }
}
