// Stand-in for the GroMore mediation SDK's interstitial (com.bytedance.msdk.api.interstitial): shows a plain full screen view.
package com.bytedance.msdk.api.interstitial;

import android.app.Activity;
import android.app.Dialog;

import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;

public class TTInterstitialAd {
    private final String adUnitId;
    private TTInterstitialAdListener listener;
    private Dialog shown;

    public TTInterstitialAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The slot is ignored and no request is made. The real SDK fetches the interstitial over the
     * network, but here the answer depends only on TTAdsSdk.refusal.
     */
    public void loadAd(AdSlot slot, final TTInterstitialAdLoadCallback callback) {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                AdError refusal = TTAdsSdk.refusal(adUnitId);
                if (refusal != null) {
                    callback.onInterstitialLoadFail(refusal);
                } else {
                    callback.onInterstitialLoad();
                }
            }
        });
    }

    public void setTTAdInterstitialListener(TTInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        shown = UIUtils.showFullScreen(activity, "Interstitial ad for ad unit " + adUnitId, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShow();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialAdClick();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialClosed();
                }
            }
        });
    }

    public void destroy() {
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
    }

    public String getAdNetworkRitId() {
        return adUnitId;
    }

    /** The stand-in's ads carry no price. */
    public String getPreEcpm() {
        return "0";
    }
}
