/*
 * Rewarded-video front end to the shared loader, mirroring the native loader. `load` moves to the
 * main thread and wraps the caller's reward-typed listener in a generic `AcbAdLoadListener`, then
 * calls the inherited `internalLoad`. Received ads are first recorded with `UnreleasedAdWatcher`
 * under this placement. They are then filtered to `AcbRewardAd` by `AcbRewardAdManager` before
 * being delivered. The controller is obtained from that manager on first use and cached in the
 * inherited field.
 */
package net.vallara.ads.rewardad;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.fake.AcbFakeRewardedVideoAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

public class AcbRewardAdLoader extends AcbAdLoader {

    public interface AcbRewardAdLoadListener {

        void onAdReceived(AcbRewardAdLoader loader, List<AcbRewardAd> ads);

        void onAdFinished(AcbRewardAdLoader loader, AcbError error);
    }

    public static final String configPath = "rewardedAds";
    /**
     * Package-private; outside code obtains loaders via
     * `AcbRewardAdManager.createLoaderWithPlacement`.
     */
    AcbRewardAdLoader(String adPlacement) {
        super(adPlacement);
    }

    public void load(final int loadCount,final AcbRewardAdLoadListener acbRewardAdLoadListener) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null caller listener produces a null adapter, so the load still runs but
                // reports nothing back.
                AcbAdLoader.AcbAdLoadListener acbAdLoadListener = acbRewardAdLoadListener == null ? null : new AcbAdLoader.AcbAdLoadListener() {
                    @Override
                    public void onAdReceived(AcbAdLoader loader, List<AcbAd> acbAds) {
                        // All delivered ads are recorded before filtering, so ads dropped by the
                        // conversion are still tracked.
                        UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, acbAds);
                        // Only `AcbRewardAd` instances survive, so the delivered list can be
                        // shorter than `acbAds`.
                        List<AcbRewardAd> acbRewardedAds = AcbRewardAdManager.getInstance().convertAcbAd(acbAds);
                        acbRewardAdLoadListener.onAdReceived((AcbRewardAdLoader) loader, acbRewardedAds);
                    }

                    @Override
                    public void onAdFinished(AcbAdLoader loader, AcbError error) {
                        acbRewardAdLoadListener.onAdFinished((AcbRewardAdLoader) loader, error);
                    }
                };
                // Called inside the main-thread runnable, so the base load always starts on the
                // main thread regardless of the caller's thread.
                internalLoad(loadCount, acbAdLoadListener);
            }
        });
    }

    @Override
    protected AcbAd createFakeAd() {
        return new AcbFakeRewardedVideoAd(AcbFakeVendorConfig.createVendorConfig(adPlacement));
    }

    @Override
    protected synchronized AcbAdPlacementController getController() {
        if (controller == null) {
            controller = AcbRewardAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }
}
