// Stand-in for the Baidu ad SDK (com.baidu.mobads): an interstitial, shown once as a page.
package com.baidu.mobads;

import android.app.Activity;
import android.app.Dialog;

public class InterstitialAd {
    private final String placeId;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;
    private Dialog page;

    public InterstitialAd(Activity activity, String placeId) {
        this.placeId = placeId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the Baidu SDK, nothing is requested over the network: after a main-looper post this
     * only checks that the id is all digits and marks the ad ready.
     */
    public void loadAd() {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (!StandIn.isPlacementId(placeId)) {
                    listener.onAdFailed("invalid placement id: " + placeId);
                    return;
                }
                ready = true;
                listener.onAdReady();
            }
        }, 0);
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd(Activity activity) {
        if (!ready) {
            return;
        }
        ready = false;
        page = StandIn.showPage(activity, "Baidu interstitial, placement " + placeId, new StandIn.Play() {
            @Override
            void onStart() {
                if (listener != null) {
                    listener.onAdPresent();
                }
            }

            @Override
            void onClick() {
                if (listener != null) {
                    listener.onAdClick(InterstitialAd.this);
                }
            }

            @Override
            void onClose(boolean ended) {
                if (listener != null) {
                    listener.onAdDismissed();
                }
            }
        });
    }

    /** Takes down a page still showing, without reporting it. */
    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
        if (page != null) {
            page.dismiss();
        }
    }
}
