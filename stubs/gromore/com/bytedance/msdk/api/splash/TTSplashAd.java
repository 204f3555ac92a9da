// Stand-in for the GroMore mediation SDK's splash (com.bytedance.msdk.api.splash): a plain view with a skip control and a countdown.
package com.bytedance.msdk.api.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.msdk.adapter.pangle.PangleNetworkRequestInfo;
import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;

public class TTSplashAd {
    private static final long COUNTDOWN_MILLIS = 3000;

    private final Activity activity;
    private final String adUnitId;
    private TTSplashAdListener listener;
    private boolean ended;

    public TTSplashAd(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setTTAdSplashListener(TTSplashAdListener listener) {
        this.listener = listener;
    }

    /** The stand-in answers at once, so the timeout is never reached. */
    public void loadAd(AdSlot slot, PangleNetworkRequestInfo info, final TTSplashAdLoadCallback callback, int timeout) {
        // The slot and the request info are ignored, and only TTAdsSdk.refusal decides the answer,
        // whereas the real SDK requests the splash over the network.
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                AdError refusal = TTAdsSdk.refusal(adUnitId);
                if (refusal != null) {
                    callback.onSplashAdLoadFail(refusal);
                } else {
                    callback.onSplashAdLoadSuccess();
                }
            }
        });
    }

    public void showAd(ViewGroup container) {
        FrameLayout view = UIUtils.adView(activity, "Splash ad for ad unit " + adUnitId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        UIUtils.cornerButton(view, "Skip", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ended) {
                    ended = true;
                    if (listener != null) {
                        listener.onAdSkip();
                    }
                }
            }
        });
        UIUtils.whenShown(view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow();
                }
                UIUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ended) {
                            ended = true;
                            if (listener != null) {
                                listener.onAdDismiss();
                            }
                        }
                    }
                }, COUNTDOWN_MILLIS);
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public String getAdNetworkRitId() {
        return adUnitId;
    }

    /** The stand-in's ads carry no price. */
    public String getPreEcpm() {
        return "0";
    }
}
