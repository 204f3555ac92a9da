/*
 * Wraps one loaded express ad from the TT SDK so the base express-ad class can display it,
 * forwarding the SDK's click and show callbacks to onExpressAdClicked and onAdDisplayed. Two
 * constructors match the two ways the adapter builds it. One takes a view that has already been
 * rendered and marks the instance as a native feed ad; the other takes only the ad and forces its
 * express view to fill its parent. internalGetExpressView returns the pre-rendered view when there
 * is one, or else renders the ad and returns its express view, binding a dislike dialog in both
 * cases. doRelease destroys the ad on the main thread.
 */
package net.vallara.ads.adadapter.ToutiaoBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.DislikeDialog;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AcbToutiaoBannerAd extends AcbExpressAd {
    private static final String TAG = "AcbToutiaoBannerAd";
    private Activity mActivity;
    /**
     * True only when the pre-rendered-view constructor ran; together with adView it selects the
     * branch in internalGetExpressView.
     */
    private boolean isNativeFeedAd;
    private View adView;
    private TTNativeExpressAd ttBannerAd;

    /**
     * Used for native feed ads whose render has already succeeded. It sets this wrapper's own
     * interaction listener on the ad, so clicks and shows are forwarded to the base class, while
     * dismiss and render events are only logged.
     */
    public AcbToutiaoBannerAd(AcbVendorConfig config, View view, TTNativeExpressAd ad) {
        super(config);

        isNativeFeedAd = true;
        adView = view;
        ttBannerAd = ad;

        ttBannerAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                AcbLog.d("AcbToutiaoBannerAd" + "onAdDismiss");
            }

            @Override
            public void onAdClicked(View view, int type) {
                AcbLog.d("AcbToutiaoBannerAd" + "onAdClicked");
                onExpressAdClicked();
            }

            @Override
            public void onAdShow(View view, int type) {
                AcbLog.d("AcbToutiaoBannerAd" + "onAdShow");
                onAdDisplayed();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                AcbLog.d("AcbToutiaoBannerAd" + "onError ====> errorCode = " + code + " errorMsg = " + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {

            }
        });
    }


    /**
     * Used for banner and interstitial loads, where the ad has not been rendered yet; render is
     * called later in internalGetExpressView.
     */
    public AcbToutiaoBannerAd(AcbVendorConfig config, TTNativeExpressAd ad) {
        super(config);

        ttBannerAd = ad;

        ttBannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                AcbLog.i(TAG, "onAdClicked");
                onExpressAdClicked();
            }

            @Override
            public void onAdShow(View view, int i) {
                AcbLog.i(TAG, "onAdShow");
                onAdDisplayed();
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                AcbLog.i(TAG, "onRenderFail");
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                AcbLog.i(TAG, "onRenderSuccess");
            }
        });

        // The express view's existing layout params are reused and set to MATCH_PARENT in both
        // dimensions when present; otherwise new MATCH_PARENT params are created, so the view
        // fills whatever container it is added to.
        ViewGroup.LayoutParams adLayoutParams = ttBannerAd.getExpressAdView().getLayoutParams();
        if (adLayoutParams != null) {
            adLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            adLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            adLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ttBannerAd.getExpressAdView().setLayoutParams(adLayoutParams);
    }

    @Override
    public View internalGetExpressView(Context context) {
        // A pre-rendered view is returned as is, with no second render call.
        if (isNativeFeedAd && adView != null) {
            try {
                // Errors while binding the dislike dialog are swallowed so that they cannot stop
                // the view from being returned.
                bindDislike(ttBannerAd, true);
            } catch (Throwable ignored) {

            }
            return adView;
        } else {
            // Render is started on every call of this branch before the express view is returned.
            ttBannerAd.render();

            try {
                bindDislike(ttBannerAd, true);
            } catch (Throwable ignored) {

            }
            return ttBannerAd.getExpressAdView();
        }

    }

    @Override
    protected void doRelease() {
        super.doRelease();

        // Destruction is posted to the main handler, so the fields are cleared after doRelease has
        // returned; the null check keeps a second release from calling destroy again.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ttBannerAd != null) {
                    ttBannerAd.destroy();
                    ttBannerAd = null;
                }

                if (adView != null) {
                    adView = null;
                }
            }
        });
    }

    /**
     * Every caller in this class passes true, so the custom branch is the one used. The ad's
     * filter words feed a DislikeDialog shown over the current foreground activity, and picking
     * any item reports onAdDislike. With no filter words, nothing is bound. The false branch would
     * use the SDK's default popup, where a selection also reports onAdDislike.
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            //使用自定义样式
            List<FilterWord> words = ad.getDislikeInfo().getFilterWords();
            if (words == null || words.isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(AcbAds.getInstance().getForegroundActivity(), words);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    //用户选择不喜欢原因后，移除广告展示
                    AcbLog.i(TAG, "onItemClick");
                    onAdDislike();
                }
            });
            ad.setDislikeDialog(dislikeDialog);
        } else {
            //使用默认模板中默认dislike弹出样式
            ad.setDislikeCallback(AcbAds.getInstance().getForegroundActivity(), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                    AcbLog.i(TAG, "onShow");
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    AcbLog.i(TAG, "onSelected");
                    onAdDislike();
                }

                @Override
                public void onCancel() {
                    AcbLog.i(TAG, "onCancel");
                }
            });
        }
    }
}
