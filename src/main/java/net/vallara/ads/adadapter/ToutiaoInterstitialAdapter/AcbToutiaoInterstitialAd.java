/*
 * Wraps one of two Toutiao ad objects, an express interstitial or a full-screen video, as an
 * AcbInterstitialAd and forwards the SDK's show, click and close callbacks to the base class's
 * onAdDisplayed, onAdClicked and onAdClosed. The adapter calls render() on an express ad before
 * handing it out, and that listener reports only the render outcome. onShow then replaces it with
 * a listener that reports display events. A video ad gets its display listener once, in its
 * constructor.
 */
package net.vallara.ads.adadapter.ToutiaoInterstitialAdapter;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbToutiaoInterstitialAd extends AcbInterstitialAd {
    private static final String TAG = "AcbToutiaoInterstitialAd";

    /**
     * Interstitial
     */
    private TTNativeExpressAd ttInteractionAd;
    /**
     * Full Screen Video
     */
    private TTFullScreenVideoAd ttFullScreenVideoAd;

    /**
     * Sets no listener here: render() installs one during loading and onShow installs another for
     * display.
     */
    public AcbToutiaoInterstitialAd(AcbVendorConfig acbVendorConfig, TTNativeExpressAd ttNativeExpressAd) {
        super(acbVendorConfig);
        this.ttInteractionAd = ttNativeExpressAd;
    }

    public AcbToutiaoInterstitialAd(AcbVendorConfig acbVendorConfig, TTFullScreenVideoAd videoAd) {
        super(acbVendorConfig);
        this.ttFullScreenVideoAd = videoAd;
        // onVideoComplete and onSkippedVideo only log, so the base class hears of the video only
        // when it is shown, clicked or closed.
        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                AcbLog.i(TAG, "onAdShow");
                onAdDisplayed();
            }

            @Override
            public void onAdVideoBarClick() {
                AcbLog.i(TAG, "onAdVideoBarClick");
                onAdClicked();
            }

            @Override
            public void onAdClose() {
                AcbLog.i(TAG, "onAdClose");
                onAdClosed();
            }

            @Override
            public void onVideoComplete() {
                AcbLog.i(TAG, "onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {
                AcbLog.i(TAG, "onSkippedVideo");
            }
        });
    }

    @Override
    public void onShow(Activity activity) {
        // Stored before the null check, so a null activity is kept too; doRelease clears the
        // field.
        this.activity = activity;
        if (activity == null) {
            onAdDisplayFailed(AcbAdError.create3rdSDKError(TAG, "Host activity should not be null"));
            return;
        }

        // Must yield the same type the adapter used when loading. The four interstitial values
        // pick the express ad, and any other value picks the video. If the matching field was
        // never set by the constructor, the show fails with "Ad is null".
        String adType = AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "interstitial", "videoAdType");
        if (adType.equals("interstitial") || adType.equals("interstitial2x3") || adType.equals("interstitial1x1") || adType.equals("interstitial3x2")) {
            if (ttInteractionAd == null) {
                onAdDisplayFailed(AcbAdError.create3rdSDKError(TAG, "Ad is null"));
                return;
            }

            // Replaces the render-time listener, whose click, show and dismiss handlers only log,
            // so these events reach the base class only after onShow.
            ttInteractionAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                @Override
                public void onAdDismiss() {
                    AcbLog.i(TAG, "onAdDismiss");
                    onAdClosed();
                }

                @Override
                public void onAdClicked(View view, int type) {
                    AcbLog.i(TAG, "onAdClicked");
                    // Qualified call, because the listener's own onAdClicked(View, int) would
                    // otherwise be called recursively.
                    AcbToutiaoInterstitialAd.this.onAdClicked();
                }

                @Override
                public void onAdShow(View view, int type) {
                    AcbLog.i(TAG, "onAdShow");
                    onAdDisplayed();
                }

                @Override
                public void onRenderFail(View view, String s, int i) {
                }

                @Override
                public void onRenderSuccess(View view, float v, float v1) {

                }
            });
            ttInteractionAd.showInteractionExpressAd(activity);
        } else {
            if (ttFullScreenVideoAd == null) {
                onAdDisplayFailed(AcbAdError.create3rdSDKError(TAG, "Ad is null"));
                return;
            }

            // Display events for the video come from the listener attached in the constructor.
            ttFullScreenVideoAd.showFullScreenVideoAd(activity);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Only the express ad is destroyed here.
        if (ttInteractionAd != null) {
            ttInteractionAd.destroy();
        }
        activity = null;
    }

    Activity activity;
    /**
     * Reports the render result by running one of the two runnables, either of which may be null.
     * With no express ad, the failure runnable runs at once.
     */
    void render(final Runnable succRunnable, final Runnable failRunnable) {
        if (ttInteractionAd == null) {
            if (failRunnable != null) {
                failRunnable.run();
            }
            return;
        }
        ttInteractionAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                AcbLog.i(TAG, "onAdClicked");
            }

            @Override
            public void onAdShow(View view, int type) {
                AcbLog.i(TAG, "onAdShow");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                AcbLog.i(TAG, "onRenderFail");
                if (failRunnable != null) {
                    failRunnable.run();
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                AcbLog.i(TAG, "onRenderSuccess");
                if (succRunnable != null) {
                    succRunnable.run();
                }
            }

            @Override
            public void onAdDismiss() {
                AcbLog.i(TAG, "onAdDismiss");
            }
        });
        ttInteractionAd.render();
    }
}
