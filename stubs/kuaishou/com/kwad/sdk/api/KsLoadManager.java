// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): loads ads; each answers later on the main looper.
package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;

public class KsLoadManager {
    /** A scene without a positive pos id names no placement and cannot be served. */
    public static final int ERROR_INVALID_POS_ID = 1;

    public interface DrawAdListener {
        void onError(int code, String msg);

        void onDrawAdLoad(List<KsDrawAd> adList);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> adList);
    }

    public interface NativeAdListener {
        void onError(int code, String msg);

        void onNativeAdLoad(List<KsNativeAd> adList);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> adList);
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    KsLoadManager() {
    }

    private static String refusal(KsScene scene) {
        if (scene == null || scene.posId <= 0) {
            return "invalid pos id: " + (scene == null ? null : scene.posId);
        }
        return null;
    }

    public void loadDrawAd(final KsScene scene, final DrawAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(scene);
                if (refusal != null) {
                    listener.onError(ERROR_INVALID_POS_ID, refusal);
                } else {
                    listener.onDrawAdLoad(Collections.singletonList(new KsDrawAd(scene.posId)));
                }
            }
        }, 0);
    }

    public void loadFullScreenVideoAd(final KsScene scene, final FullScreenVideoAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(scene);
                if (refusal != null) {
                    listener.onError(ERROR_INVALID_POS_ID, refusal);
                } else {
                    listener.onRequestResult(1);
                    listener.onFullScreenVideoAdLoad(Collections.singletonList(new KsFullScreenVideoAd(scene.posId)));
                }
            }
        }, 0);
    }

    public void loadNativeAd(final KsScene scene, final NativeAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(scene);
                if (refusal != null) {
                    listener.onError(ERROR_INVALID_POS_ID, refusal);
                } else {
                    listener.onNativeAdLoad(Collections.singletonList(new KsNativeAd(scene.posId)));
                }
            }
        }, 0);
    }

    public void loadRewardVideoAd(final KsScene scene, final RewardVideoAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(scene);
                if (refusal != null) {
                    listener.onError(ERROR_INVALID_POS_ID, refusal);
                } else {
                    listener.onRequestResult(1);
                    listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd(scene.posId)));
                }
            }
        }, 0);
    }

    public void loadSplashScreenAd(final KsScene scene, final SplashScreenAdListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(scene);
                if (refusal != null) {
                    listener.onError(ERROR_INVALID_POS_ID, refusal);
                } else {
                    listener.onRequestResult(1);
                    listener.onSplashScreenAdLoad(new KsSplashScreenAd(scene.posId));
                }
            }
        }, 0);
    }
}
