// Stand-in for the GroMore mediation SDK's full screen video (com.bytedance.msdk.api.fullVideo): shows a plain full screen view.
package com.bytedance.msdk.api.fullVideo;

import android.app.Activity;
import android.app.Dialog;

import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;

public class TTFullVideoAd {
    private final String adUnitId;
    private Dialog shown;

    public TTFullVideoAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The slot is ignored and nothing is fetched. The real SDK requests the ad over the network,
     * while this stub answers in a posted task that checks only TTAdsSdk.refusal.
     */
    public void loadFullAd(AdSlot slot, final TTFullVideoAdLoadCallback callback) {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                AdError refusal = TTAdsSdk.refusal(adUnitId);
                if (refusal != null) {
                    callback.onFullVideoLoadFail(refusal);
                    return;
                }
                callback.onFullVideoAdLoad();
                callback.onFullVideoCached();
            }
        });
    }

    /** The "video" is the view itself: it plays to its end when the user closes it. */
    public void showFullAd(Activity activity, final TTFullVideoAdListener listener) {
        shown = UIUtils.showFullScreen(activity, "Video ad for ad unit " + adUnitId, new Runnable() {
            @Override
            public void run() {
                listener.onFullVideoAdShow();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onFullVideoAdClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onVideoComplete();
                listener.onFullVideoAdClosed();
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
