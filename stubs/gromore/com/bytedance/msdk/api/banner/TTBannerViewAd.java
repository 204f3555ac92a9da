// Stand-in for the GroMore mediation SDK's banner (com.bytedance.msdk.api.banner): a plain view that reports its show and clicks.
package com.bytedance.msdk.api.banner;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;

public class TTBannerViewAd {
    private final Activity activity;
    private final String adUnitId;
    private TTAdBannerListener listener;
    private FrameLayout bannerView;

    public TTBannerViewAd(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    /** The stand-in's banner shows one ad and doesn't rotate. */
    public void setRefreshTime(int seconds) {
    }

    /** The stand-in's banner has no close button. */
    public void setAllowShowCloseBtn(boolean allow) {
    }

    public void setTTAdBannerListener(TTAdBannerListener listener) {
        this.listener = listener;
    }

    /**
     * The slot is ignored, so any banner size gives the same plain frame.
     */
    public void loadAd(AdSlot slot, final TTAdBannerLoadCallBack callback) {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                AdError refusal = TTAdsSdk.refusal(adUnitId);
                if (refusal != null) {
                    callback.onAdFailedToLoad(refusal);
                    return;
                }
                bannerView = UIUtils.adView(activity, "Banner ad for ad unit " + adUnitId);
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    }
                });
                UIUtils.whenShown(bannerView, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdShow();
                        }
                    }
                });
                // Only show and click are reported. Opened, left-application and closed never fire
                // here.
                callback.onAdLoaded();
            }
        });
    }

    public View getBannerView() {
        return bannerView;
    }

    /**
     * Returns the ad unit id given here, not the serving network's own unit id.
     */
    public String getAdNetworkRitId() {
        return adUnitId;
    }

    /** The stand-in's ads carry no price. */
    public String getPreEcpm() {
        return "0";
    }
}
