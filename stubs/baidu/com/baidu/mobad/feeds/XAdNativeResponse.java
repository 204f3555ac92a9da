// Stand-in for the Baidu ad SDK (com.baidu.mobad.feeds): the feed ad that loads answer with; no app to download.
package com.baidu.mobad.feeds;

import android.view.View;

import com.baidu.mobads.StandIn;

public class XAdNativeResponse implements NativeResponse {
    private final String placeId;
    private AdInteractionListener listener;
    private boolean exposed;

    XAdNativeResponse(String placeId) {
        this.placeId = placeId;
    }

    /** A click opens no landing page here; it is only reported. */
    @Override
    public void handleClick(View view) {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    @Override
    public String getDesc() {
        return "Baidu feed ad, placement " + placeId;
    }

    @Override
    public String getTitle() {
        return "Baidu";
    }

    /** The stand-in carries no images: it draws and fetches none. */
    @Override
    public String getImageUrl() {
        return "";
    }

    @Override
    public String getIconUrl() {
        return "";
    }

    @Override
    public boolean isDownloadApp() {
        return false;
    }

    @Override
    public String getAppPackage() {
        return "";
    }

    @Override
    public String getBaiduLogoUrl() {
        return "";
    }

    /** The ad is exposed once, when the first registered view is on a window. */
    @Override
    public void registerViewForInteraction(View view, final AdInteractionListener listener) {
        this.listener = listener;
        StandIn.whenShown(view, new Runnable() {
            @Override
            public void run() {
                if (!exposed) {
                    exposed = true;
                    listener.onADExposed();
                }
            }
        });
    }
}
