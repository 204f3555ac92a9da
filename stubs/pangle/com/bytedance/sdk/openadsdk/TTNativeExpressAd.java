// Stand-in for the Pangle ad SDK's express ad (com.bytedance.sdk.openadsdk): a plain view that reports its show and clicks.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    /** The type passed with show and click: the stand-in's ads have a single kind of interaction. */
    private static final int INTERACTION_TYPE = 0;

    private final FrameLayout view;
    private final float width;
    private final float height;
    private ExpressAdInteractionListener listener;
    private Dialog dislikeDialog;
    private TTAdDislike dislike;
    private Dialog shownDialog;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot, String title) {
        width = slot.expressWidth;
        height = slot.expressHeight;
        view = TTAdNative.adView(context, title);
        float density = context.getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ViewGroup.LayoutParams(
                width > 0 ? Math.round(width * density) : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? Math.round(height * density) : ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(view, INTERACTION_TYPE);
                }
            }
        });
        TTAdNative.whenShown(view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow(view, INTERACTION_TYPE);
                }
            }
        });
        // The dislike control: the app's own dialog when one is set, else the SDK's.
        TTAdNative.cornerButton(view, "\u00d7", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dislikeDialog != null) {
                    dislikeDialog.show();
                } else if (dislike != null) {
                    dislike.showDislikeDialog();
                }
            }
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Reports through the listener set when the answer arrives (on the main looper). */
    public void render() {
        TTAdNative.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // Every ad that is not yet destroyed renders successfully here, reporting the
                // slot's own express width and height; the SDK lays out the ad's template itself
                // and can also report a render failure for other reasons.
                if (destroyed) {
                    listener.onRenderFail(view, "ad destroyed", TTAdNative.ERROR_REFUSED);
                } else {
                    listener.onRenderSuccess(view, width, height);
                }
            }
        });
    }

    public View getExpressAdView() {
        return view;
    }

    public void showInteractionExpressAd(Activity activity) {
        shownDialog = TTAdNative.showFullScreen(activity, view, new Runnable() {
            @Override
            public void run() {
                if (listener instanceof AdInteractionListener) {
                    ((AdInteractionListener) listener).onAdDismiss();
                }
            }
        });
    }

    public DislikeInfo getDislikeInfo() {
        return new DislikeInfo();
    }

    public void setDislikeDialog(Dialog dialog) {
        dislikeDialog = dialog;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = new TTAdDislike(activity);
        dislike.setDislikeInteractionCallback(callback);
    }

    public void destroy() {
        destroyed = true;
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
    }
}
