/*
 * Loads interstitial ads for one placement. load switches to the main thread, wraps the caller's
 * typed listener in a generic AcbAdLoadListener, and hands off to the base internalLoad. Received
 * ads are recorded with UnreleasedAdWatcher and converted to AcbInterstitialAd through the manager
 * before they reach the caller.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.fake.AcbFakeInterstitialAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

public class AcbInterstitialAdLoader extends AcbAdLoader {
    AcbInterstitialAdLoader(String adPlacement) {
        super(adPlacement);
    }

    public void load(final int count, final AcbInterstitialAdLoadListener acbInterstitialAdLoadListener) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null caller listener gives a null generic listener, so internalLoad gets no
                // callbacks and no ads are recorded with the watcher.
                AcbAdLoadListener listener = acbInterstitialAdLoadListener == null ? null : new AcbAdLoadListener() {
                    @Override
                    public void onAdReceived(AcbAdLoader sender, List<AcbAd> ads) {
                        UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, ads);
                        // convertAcbAd wraps native and express ads and drops any other kind, so
                        // the list passed on may be shorter than ads.
                        acbInterstitialAdLoadListener.onAdReceived((AcbInterstitialAdLoader) sender, AcbInterstitialAdManager.getInstance().convertAcbAd(ads));
                    }

                    @Override
                    public void onAdFinished(AcbAdLoader sender, AcbError error) {
                        acbInterstitialAdLoadListener.onAdFinished((AcbInterstitialAdLoader) sender, error);
                    }
                };

                internalLoad(count, listener);
            }
        });

    }

    @Override
    protected synchronized AcbAdPlacementController getController() {
        // The controller is created lazily on first use; synchronized keeps two threads from
        // dispatching two controllers for this loader.
        if (controller == null) {
            controller = AcbInterstitialAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }

    @Override
    protected AcbAd createFakeAd() {
        return new AcbFakeInterstitialAd(AcbFakeVendorConfig.createVendorConfig(adPlacement));
    }

    public interface AcbInterstitialAdLoadListener {
        void onAdReceived(AcbInterstitialAdLoader sender, List<AcbInterstitialAd> ads);

        void onAdFinished(AcbInterstitialAdLoader sender, AcbError error);
    }
}
