// Stand-in for the Pangle ad SDK's splash ad (com.bytedance.sdk.openadsdk): a plain view with a skip control and a countdown.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TTSplashAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private static final long COUNTDOWN_MILLIS = 3000;
    /**
     * Show and clicks always report type 0 in this stub, whatever the ad; the SDK passes the ad's
     * own interaction type constant.
     */
    private static final int INTERACTION_TYPE = 0;

    private final FrameLayout view;
    private AdInteractionListener listener;
    private boolean ended;

    TTSplashAd(Context context, String title) {
        view = TTAdNative.adView(context, title);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(view, INTERACTION_TYPE);
                }
            }
        });
        TTAdNative.cornerButton(view, "Skip", new View.OnClickListener() {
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
        TTAdNative.whenShown(view, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow(view, INTERACTION_TYPE);
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ended) {
                            ended = true;
                            if (listener != null) {
                                listener.onAdTimeOver();
                            }
                        }
                    }
                }, COUNTDOWN_MILLIS);
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }
}
