// Stand-in for the Baidu ad SDK (com.baidu.mobads): a splash that loads once made and shows in the container.
package com.baidu.mobads;

import android.app.Activity;
import android.view.ViewGroup;

public class SplashAd {
    /** It ends after StandIn.PLAY_MILLIS, or at once when skipped; clicks count only when canClick. */
    public SplashAd(final Activity activity, final ViewGroup container, final SplashAdListener listener,
                    final String placeId, final boolean canClick) {
        // Unlike the Baidu SDK, no splash is fetched: a plain text view with a Skip button is
        // added to the container on the next main-looper turn.
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!StandIn.isPlacementId(placeId)) {
                    listener.onAdFailed("invalid placement id: " + placeId);
                    return;
                }
                listener.onADLoaded();
                container.addView(StandIn.playView(activity, "Baidu splash, placement " + placeId, "Skip",
                        new StandIn.Play() {
                            @Override
                            void onStart() {
                                listener.onAdPresent();
                            }

                            @Override
                            void onClick() {
                                if (canClick) {
                                    listener.onAdClick();
                                }
                            }

                            @Override
                            void onEnd() {
                                listener.onAdDismissed();
                            }

                            @Override
                            void onClose(boolean ended) {
                                if (!ended) {
                                    listener.onAdDismissed();
                                }
                            }
                        }), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }, 0);
    }
}
