// Stand-in for the Pangle ad SDK's native ad (com.bytedance.sdk.openadsdk): texts, no images; reports show and clicks of the app's views.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class TTNativeAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    private final String title;
    private final int imageMode;

    TTNativeAd(String title, int imageMode) {
        this.title = title;
        this.imageMode = imageMode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        // The SDK returns each ad's own description and button text as delivered; this stub builds
        // the description from the title, and getButtonText always answers the same fixed label.
        return "A stand-in ad: " + title;
    }

    public String getButtonText() {
        return "Open";
    }

    /** The stand-in's ads carry no pictures. */
    public TTImage getIcon() {
        return null;
    }

    public List<TTImage> getImageList() {
        return Collections.emptyList();
    }

    public int getImageMode() {
        return imageMode;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        for (final View view : clickViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(v, TTNativeAd.this);
                }
            });
        }
        for (final View view : creativeViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdCreativeClick(v, TTNativeAd.this);
                }
            });
        }
        TTAdNative.whenShown(container, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(TTNativeAd.this);
            }
        });
    }

    public TTAdDislike getDislikeDialog(Activity activity) {
        return new TTAdDislike(activity);
    }
}
