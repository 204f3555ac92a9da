// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): a native (feed) ad with a video; no app to download.
package com.kwad.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class KsNativeAd {
    /** getMaterialType's value for a video ad. */
    static final int MATERIAL_TYPE_VIDEO = 1;

    public interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);

        boolean handleDownloadDialog(DialogInterface.OnClickListener listener);
    }

    private final long posId;

    KsNativeAd(long posId) {
        this.posId = posId;
    }

    /** No download ever starts for these ads, so the listener only hears that it is idle. */
    public void setDownloadListener(KsAppDownloadListener listener) {
        if (listener != null) {
            listener.onIdle();
        }
    }

    public String getAppName() {
        return "";
    }

    public int getMaterialType() {
        return MATERIAL_TYPE_VIDEO;
    }

    public View getVideoView(Context context, KsAdVideoPlayConfig config) {
        return StandIn.text(context, getAdDescription());
    }

    public String getAdSource() {
        return "Kuaishou";
    }

    public String getAdDescription() {
        return "Kuaishou native ad, pos id " + posId;
    }

    /** The stand-in carries no images: it draws and fetches none. */
    public String getAppIconUrl() {
        return "";
    }

    public List<KsImage> getImageList() {
        return Collections.emptyList();
    }

    public String getActionDescription() {
        return "View";
    }

    /** A click on any of clickViews is reported, and the show once root is on a window. */
    public void registerViewForInteraction(ViewGroup root, List<View> clickViews, final AdInteractionListener listener) {
        for (View view : clickViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(v, KsNativeAd.this);
                }
            });
        }
        StandIn.whenShown(root, new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(KsNativeAd.this);
            }
        });
    }

    /** A small solid mark standing for the network's logo. */
    public Bitmap getSdkLogo() {
        Bitmap logo = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFFF6D00);
        return logo;
    }
}
