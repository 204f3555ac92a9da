/*
 * Native-ad front end to the shared loader. `load` switches to the main thread, wraps the caller's
 * native-typed listener in a generic one and passes it to the inherited `internalLoad`. Received
 * ads are registered with `UnreleasedAdWatcher` under this placement. They are then narrowed to
 * native ads by `AcbNativeAdManager` before reaching the caller. The placement controller is
 * fetched lazily from the same manager and cached in the inherited `controller` field.
 */
package net.vallara.ads.nativead;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

public class AcbNativeAdLoader extends AcbAdLoader {

    public interface AcbNativeAdLoadListener {
        void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> ads);

        void onAdFinished(AcbNativeAdLoader loader, AcbError error);
    }

    /**
     * Package-private, so code outside this package gets loaders through
     * `AcbNativeAdManager.createLoaderWithPlacement`.
     */
    AcbNativeAdLoader(String adPlacement) {
        super(adPlacement);
    }

    public void load(final int loadCount, final AcbNativeAdLoadListener acbNativeAdLoadListener) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // With a null caller listener the adapter is null too, so `internalLoad` runs
                // without any callbacks instead of failing on a null listener later.
                AcbAdLoadListener acbAdLoadListener = acbNativeAdLoadListener == null ? null : new AcbAdLoadListener() {
                    @Override
                    public void onAdReceived(AcbAdLoader loader, List<AcbAd> acbAds) {
                        // Every ad the base loader delivered is registered here, including any
                        // that the conversion below drops.
                        UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, acbAds);
                        // Ads that are not `AcbNativeAd` are filtered out, so the caller may get
                        // fewer ads than `acbAds` held.
                        List<AcbNativeAd> acbNativeAds = AcbNativeAdManager.getInstance().convertAcbAd(acbAds);
                        acbNativeAdLoadListener.onAdReceived((AcbNativeAdLoader)loader, acbNativeAds);
                    }

                    @Override
                    public void onAdFinished(AcbAdLoader loader, AcbError error) {
                        acbNativeAdLoadListener.onAdFinished((AcbNativeAdLoader)loader, error);
                    }
                };
                internalLoad(loadCount, acbAdLoadListener);
            }
        });
    }

    @Override
    protected AcbAd createFakeAd() {
        return new AcbFakeNativeAd(AcbFakeVendorConfig.createVendorConfig(adPlacement));
    }

    @Override
    protected synchronized AcbAdPlacementController getController() {
        if (controller == null) {
            controller = AcbNativeAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }
}
