// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): loads ads; each answers later on the main looper.
package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;

public class KsLoadManager {
    /** A scene without a positive pos id names no placement and cannot be served. */
    public static final int ERROR_INVALID_POS_ID = 1;

    /** What every load listener has: the error a refused request gets. */
    interface ErrorListener {
        void onError(int code, String msg);
    }

    public interface DrawAdListener extends ErrorListener {
        void onDrawAdLoad(List<KsDrawAd> adList);
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onRequestResult(int adNumber);

        void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> adList);
    }

    public interface NativeAdListener extends ErrorListener {
        void onNativeAdLoad(List<KsNativeAd> adList);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRequestResult(int adNumber);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> adList);
    }

    public interface SplashScreenAdListener extends ErrorListener {
        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    KsLoadManager() {
    }

    /** Later on the main looper: the listener's error when the scene names no placement, else load. */
    private static void answer(final KsScene scene, final ErrorListener listener, final Runnable load) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                // Only a missing scene or a non-positive pos id is refused here, whereas the real
                // SDK checks the request with its server and can fail with other codes.
                if (scene == null || scene.posId <= 0) {
                    listener.onError(ERROR_INVALID_POS_ID, "invalid pos id: " + (scene == null ? null : scene.posId));
                } else {
                    load.run();
                }
            }
        }, 0);
    }

    public void loadDrawAd(final KsScene scene, final DrawAdListener listener) {
        answer(scene, listener, new Runnable() {
            @Override
            public void run() {
                listener.onDrawAdLoad(Collections.singletonList(new KsDrawAd(scene.posId)));
            }
        });
    }

    public void loadFullScreenVideoAd(final KsScene scene, final FullScreenVideoAdListener listener) {
        answer(scene, listener, new Runnable() {
            @Override
            public void run() {
                // The count is always 1 and the single ad is built locally, whereas the real SDK
                // reports how many ads its server returned.
                listener.onRequestResult(1);
                listener.onFullScreenVideoAdLoad(Collections.singletonList(new KsFullScreenVideoAd(scene.posId)));
            }
        });
    }

    public void loadNativeAd(final KsScene scene, final NativeAdListener listener) {
        answer(scene, listener, new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdLoad(Collections.singletonList(new KsNativeAd(scene.posId)));
            }
        });
    }

    public void loadRewardVideoAd(final KsScene scene, final RewardVideoAdListener listener) {
        answer(scene, listener, new Runnable() {
            @Override
            public void run() {
                listener.onRequestResult(1);
                listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd(scene.posId)));
            }
        });
    }

    public void loadSplashScreenAd(final KsScene scene, final SplashScreenAdListener listener) {
        answer(scene, listener, new Runnable() {
            @Override
            public void run() {
                listener.onRequestResult(1);
                listener.onSplashScreenAdLoad(new KsSplashScreenAd(scene.posId));
            }
        });
    }
}
