// Stand-in for the GroMore mediation SDK's native ad (com.bytedance.msdk.api.nativeAd): an express view or texts, reporting show, clicks and dislike.
package com.bytedance.msdk.api.nativeAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTDislikeCallback;

import java.util.List;

public class TTNativeAd {
    /** getAdImageMode of an ad rendered as a view (getExpressView). */
    private static final int IMAGE_MODE_EXPRESS = 5;
    /** getAdImageMode of an ad that the app lays out from its texts. */
    private static final int IMAGE_MODE_TEXTS = 1;
    private static final String[] DISLIKE_REASONS = {"Not interested", "Seen too often"};

    private final String adUnitId;
    private final String title;
    private final int width;
    private final int height;
    /** Null unless the request asked for an express ad. */
    private final FrameLayout expressView;
    private TTNativeAdListener listener;
    private Activity dislikeActivity;
    private TTDislikeCallback dislikeCallback;
    private boolean destroyed;
    private boolean shown;

    TTNativeAd(Context context, String adUnitId, AdSlot slot, String title) {
        this.adUnitId = adUnitId;
        this.title = title;
        width = slot.getImgAcceptedWidth();
        height = slot.getImgAcceptedHeight();
        if (slot.getAdStyleType() != AdSlot.STYLE_EXPRESS) {
            expressView = null;
            return;
        }
        expressView = UIUtils.adView(context, title);
        expressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
        UIUtils.whenShown(expressView, new Runnable() {
            @Override
            public void run() {
                reportShow();
            }
        });
        UIUtils.cornerButton(expressView, "\u00d7", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDislike();
            }
        });
    }

    public String getAdNetworkRitId() {
        return adUnitId;
    }

    /** The stand-in's ads carry no price. */
    public String getPreEcpm() {
        return "0";
    }

    public void setTTNativeAdListener(TTNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports through the express listener set when the answer arrives (on the main looper). A side
     * the request left at 0 is reported as MATCH_PARENT (width) or WRAP_CONTENT (height).
     */
    public void render() {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                if (!(listener instanceof TTNativeExpressAdListener)) {
                    return;
                }
                TTNativeExpressAdListener expressListener = (TTNativeExpressAdListener) listener;
                if (expressView == null || destroyed) {
                    expressListener.onRenderFail(expressView, destroyed ? "ad destroyed" : "not an express ad",
                            AdError.ERROR_REFUSED);
                } else if (width > 0 && height > 0) {
                    expressListener.onRenderSuccess(expressView, width, height);
                } else {
                    expressListener.onRenderSuccess(expressView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
    }

    public View getExpressView() {
        return expressView;
    }

    /** Express ads carry a dislike control. */
    public boolean hasDislike() {
        return expressView != null;
    }

    public void setDislikeCallback(Activity activity, TTDislikeCallback callback) {
        dislikeActivity = activity;
        dislikeCallback = callback;
    }

    private void showDislike() {
        if (dislikeCallback == null) {
            return;
        }
        new AlertDialog.Builder(dislikeActivity)
                .setItems(DISLIKE_REASONS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dislikeCallback.onSelected(which, DISLIKE_REASONS[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dislikeCallback.onCancel();
                    }
                })
                .show();
        dislikeCallback.onShow();
    }

    /** An ad is shown once, however many of its views (express view, registered container) come on screen. */
    private void reportShow() {
        if (!shown && listener != null) {
            shown = true;
            listener.onAdShow();
        }
    }

    public void destroy() {
        destroyed = true;
    }

    public int getAdImageMode() {
        return expressView != null ? IMAGE_MODE_EXPRESS : IMAGE_MODE_TEXTS;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return "A stand-in ad: " + title;
    }

    /** The stand-in's ads carry no pictures. */
    public String getImageUrl() {
        return "";
    }

    public String getIconUrl() {
        return "";
    }

    public String getActionText() {
        return "Open";
    }

    /** The stand-in's ads advertise no app. */
    public String getPackageName() {
        return "";
    }

    /** Clicks on any of the views and the container's first show are reported; the adapters pass null last. */
    public void registerView(ViewGroup container, List<View> clickViews, List<View> creativeViews, Object viewBinder) {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        };
        for (View view : clickViews) {
            view.setOnClickListener(onClick);
        }
        for (View view : creativeViews) {
            view.setOnClickListener(onClick);
        }
        UIUtils.whenShown(container, new Runnable() {
            @Override
            public void run() {
                reportShow();
            }
        });
    }
}
