// Stand-in for the GroMore mediation SDK's rewarded video (com.bytedance.msdk.api.reward): shows a plain full screen view, rewards on close.
package com.bytedance.msdk.api.reward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;

public class TTRewardAd {
    private final String adUnitId;
    private Dialog shown;

    public TTRewardAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadRewardAd(AdSlot slot, final TTRewardedAdLoadCallback callback) {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                AdError refusal = TTAdsSdk.refusal(adUnitId);
                if (refusal != null) {
                    callback.onRewardVideoLoadFail(refusal);
                    return;
                }
                callback.onRewardVideoAdLoad();
                callback.onRewardVideoCached();
            }
        });
    }

    /** The "video" is the view itself: it plays to its end, and earns the reward, when the user closes it. */
    public void showRewardAd(Activity activity, final TTRewardedAdListener listener) {
        shown = UIUtils.showFullScreen(activity, "Rewarded video ad for ad unit " + adUnitId, new Runnable() {
            @Override
            public void run() {
                listener.onRewardedAdShow();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onRewardClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onVideoComplete();
                listener.onRewardVerify(new RewardItem());
                listener.onRewardedAdClosed();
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
