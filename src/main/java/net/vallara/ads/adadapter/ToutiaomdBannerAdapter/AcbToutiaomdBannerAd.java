/*
 * Wraps one loaded ad for the express-ad base class in one of two modes: a ready banner view
 * handed in by the adapter, or a native ad that is first rendered through render() and then placed
 * inside an inflated container layout when internalGetExpressView is called. Clicks and shows from
 * the native ad's listener, and from the adapter's banner listener, are forwarded to the base
 * class as express clicks and displays. doRelease clears the native ad and view reference on the
 * main thread.
 */
package net.vallara.ads.adadapter.ToutiaomdBannerAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bytedance.msdk.api.TTDislikeCallback;
import com.bytedance.msdk.api.nativeAd.TTNativeAd;
import com.bytedance.msdk.api.nativeAd.TTNativeExpressAdListener;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.ToutiaomdAdapter.R;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AcbToutiaomdBannerAd extends AcbExpressAd {
    private static final String TAG = "AcbToutiaomdBannerAd";
    private View adView;
    /**
     * Set only by the native-ad constructor, and it picks which branch internalGetExpressView
     * takes.
     */
    private boolean isNative = false;
    private TTNativeAd ttNativeAd;


    public AcbToutiaomdBannerAd(AcbVendorConfig config, View view) {
        super(config);
        adView = view;
    }

    public AcbToutiaomdBannerAd(AcbVendorConfig config, TTNativeAd ttNativeAd) {
        super(config);
        this.ttNativeAd = ttNativeAd;
        isNative = true;
    }


    @Override
    public View internalGetExpressView(Context context) {
        if (isNative) {

            // Dislike setup is guarded so that any failure there still lets the container view be
            // built and returned.
            try {
                setDislike(ttNativeAd);
            } catch (Throwable e) {

            }
            View layoutView = LayoutInflater.from(context).inflate(R.layout.listitem_ad_native_express, null, false);
            FrameLayout nativeContainer = (FrameLayout) layoutView.findViewById(R.id.iv_listitem_express);

            adView = ttNativeAd.getExpressView();
            // If the express view is not available, the empty container layout is returned instead
            // of null.
            if (adView == null) return layoutView;
            ViewParent parent = adView.getParent();

            // The view is moved only when it has no parent or a ViewGroup parent, and it is first
            // detached because Android refuses to add a view that already has a parent.
            if (parent == null || parent instanceof ViewGroup) {
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(adView);
                }
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                // Clearing the container first means repeated calls leave exactly one ad view
                // inside it.
                nativeContainer.removeAllViews();
                nativeContainer.addView(adView, params);
            }
            return layoutView;
        } else {
            // Banner mode returns the view passed to the constructor, or null once doRelease has
            // cleared it.
            if (adView != null) {
                return adView;
            } else {
                return null;
            }
        }
    }

    protected void onAdClicked() {
        super.onExpressAdClicked();
    }

    protected void onAdShow() {
        super.onAdDisplayed();
    }

    /**
     * Only the native-ad constructor sets ttNativeAd, so on a banner-mode instance failRunnable
     * runs at once. The listener is set before render() so that onRenderSuccess or onRenderFail
     * can run the matching runnable.
     */
    void render(final Runnable succRunnable, final Runnable failRunnable) {
        if (ttNativeAd == null) {
            if (failRunnable != null) {
                failRunnable.run();
            }
            return;
        }
        ttNativeAd.setTTNativeAdListener(new TTNativeExpressAdListener() {
            @Override
            public void onAdClick() {
                AcbLog.d(TAG, "onAdClicked");
                AcbToutiaomdBannerAd.this.onAdClicked();
            }

            @Override
            public void onAdShow() {
                AcbLog.d(TAG, "onAdShow");
                AcbToutiaomdBannerAd.this.onAdShow();
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                AcbLog.d(TAG, "onRenderFail");
                if (failRunnable != null) {
                    failRunnable.run();
                }
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                AcbLog.d(TAG, "onRenderSuccess");
                if (succRunnable != null) {
                    succRunnable.run();
                }
            }
        });
        ttNativeAd.render();
    }

    private void setDislike(TTNativeAd ad) {
        // The dislike callback is wired only when the ad supports it and a foreground activity
        // exists; choosing a reason reports onAdDislike.
        if (ad.hasDislike() && AcbAds.getInstance().getForegroundActivity() != null) {
            ad.setDislikeCallback(AcbAds.getInstance().getForegroundActivity(), new TTDislikeCallback() {
                @Override
                public void onShow() {

                }

                @Override
                public void onSelected(int i, String s) {
                    onAdDislike();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onRefuse() {

                }
            });
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Cleanup is posted to the main handler so that destroy runs on the UI thread after the
        // base release.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ttNativeAd != null) {
                    ttNativeAd.destroy();
                    ttNativeAd = null;
                }
                if (adView != null) {
                    adView = null;
                }
            }
        });

    }
}
