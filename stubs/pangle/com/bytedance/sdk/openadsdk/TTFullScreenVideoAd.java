// Stand-in for the Pangle ad SDK's full screen video ad (com.bytedance.sdk.openadsdk): shows a plain full screen view.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

public class TTFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private final String title;
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(String title) {
        this.title = title;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The "video" is the view itself: it plays to its end when the user closes it. */
    public void showFullScreenVideoAd(Activity activity) {
        View view = TTAdNative.adView(activity, title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdVideoBarClick();
                }
            }
        });
        TTAdNative.whenShown(view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }
        });
        TTAdNative.showFullScreen(activity, view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoComplete();
                    listener.onAdClose();
                }
            }
        });
    }
}
