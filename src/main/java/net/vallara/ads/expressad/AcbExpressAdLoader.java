/*
 * Loads express ads for one placement and hands them back as AcbExpressAd objects. load posts to
 * the main thread, wraps the caller's listener in a base-loader listener and calls internalLoad.
 * Received ads pass through toExpressAdList, which keeps express ads as they are and wraps native
 * ads with the placement config from the controller. The controller is fetched from the
 * AcbExpressAdManager singleton on first use and then reused.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.expressad.nativeExpressAd.AcbNativeExpressAd;
import net.vallara.ads.fake.AcbFakeBannerAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

/**
 * A class that controls ad load logic.
 * An instance of <tt>AcbExpressAdLoader</tt> holds following responsibilities:
 * <ul>
 *     <li> Decide which ad should be loaded according to ad placement.</li>
 *     <li> Provide call back for loading.</li>
 * </ul>
 */
public class AcbExpressAdLoader extends AcbAdLoader {
    public AcbExpressAdLoader(String adPlacement) {
        super(adPlacement);
    }

    @Override
    protected synchronized AcbAdPlacementController getController() {
        // The controller is created on the first call and cached in the inherited field. The
        // method is synchronized so that concurrent first calls on one loader do not dispatch two
        // controllers.
        if (controller == null) {
            controller = AcbExpressAdManager.getInstance().dispatchController(context, adPlacement);
        }

        return controller;
    }

    @Override
    protected AcbAd createFakeAd() {
        return new AcbFakeBannerAd(AcbFakeVendorConfig.createVendorConfig(adPlacement));
    }

    /** 异步读取广告, loadCount指出希望读取的个数, 可以在listener内获取实际读取的广告个数
     *  listener 在主线程中被回调
     * @param loadCount 希望读取的广告个数
     * @param listener 广告读取回调
     */
    public void load(int loadCount, final AcbExpressAdLoadListener listener) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null caller listener is passed on to internalLoad as null instead of being
                // wrapped, so no callback is built in that case.
                internalLoad(loadCount, listener != null ? new AcbAdLoadListener() {
                    @Override
                    public void onAdReceived(AcbAdLoader loader, List<AcbAd> ad) {
                        listener.onAdReceived((AcbExpressAdLoader) loader, toExpressAdList(ad));
                    }

                    @Override
                    public void onAdFinished(AcbAdLoader loader, AcbError error) {
                        listener.onAdFinished((AcbExpressAdLoader) loader, error);
                    }
                } : null);
            }
        });
    }

    /** 广告读取回调
     *
     */
    public  interface AcbExpressAdLoadListener {
        void onAdReceived(AcbExpressAdLoader loader, List<AcbExpressAd> ads);
        void onAdFinished(AcbExpressAdLoader loader, AcbError error);
    }

    private List<AcbExpressAd> toExpressAdList(List<AcbAd> adList) {
        List<AcbExpressAd> expressAdList = new ArrayList<>();
        for (AcbAd ad : adList) {
            // Null entries in the received list are dropped before conversion.
            if (ad != null) {
                expressAdList.add(toExpressAd(ad, getController().getAdPlacementConfig()));
            }
        }
        return expressAdList;
    }

    static AcbExpressAd toExpressAd(AcbAd ad, AcbAdPlacementConfig config) {
        if (ad != null) {
            // An ad that is already express is returned unchanged and a native ad is wrapped with
            // the placement config. Anything else, or null, yields null.
            if (ad instanceof AcbExpressAd) {
                return (AcbExpressAd) ad;
            } else if (ad instanceof AcbNativeAd) {
                return new AcbNativeExpressAd((AcbNativeAd) ad, config);
            }
        }

        return null;
    }
}
