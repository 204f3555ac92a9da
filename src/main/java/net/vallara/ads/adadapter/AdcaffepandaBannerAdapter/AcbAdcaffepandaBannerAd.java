/*
 * Wraps an Adcaffe BannerView that the adapter has already preloaded as an express ad. When the
 * host asks for the view, it attaches its own listener, starts display with showAd and returns
 * that same view. The SDK's show and click callbacks are then forwarded to the inherited display
 * and click reporting.
 */
package net.vallara.ads.adadapter.AdcaffepandaBannerAdapter;

import android.content.Context;
import android.view.View;

import com.ad.adcaffe.adview.banner.BannerView;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;

public class AcbAdcaffepandaBannerAd extends AcbExpressAd {

    private static final String TAG = "AcbAdcaffepandaNativeAd";
    private BannerView bannerView;
    /**
     * Only show and click are forwarded. Load, failure and no-ad events are ignored here, because
     * loading finished in the adapter with its own listener before this object was created.
     */
    private BannerView.BannerAdListener bannerAdListener = new BannerView.BannerAdListener() {
        @Override
        public void onLoaded(BannerView bannerView) {

        }

        @Override
        public void onFail(Exception e) {

        }

        @Override
        public void onClick(BannerView bannerView) {
            onExpressAdClicked();
        }

        @Override
        public void onNoAdAvailable(BannerView bannerView) {

        }
        @Override
        public void onShow(BannerView bannerView) {
            onAdDisplayed();
        }

    };


    public AcbAdcaffepandaBannerAd(AcbVendorConfig vendorConfig, BannerView bannerView) {
        super(vendorConfig);
        this.bannerView = bannerView;
    }


    @Override
    public View internalGetExpressView(Context context) {
        // Replaces the load listener that the adapter set before preload, so later show and click
        // events reach this ad instead of the adapter.
        bannerView.setBannerAdListener(bannerAdListener);
        bannerView.showAd();
        return bannerView;
    }

    @Override
    public void release() {
        super.release();
        if (bannerView != null) {
            bannerView = null;
        }
    }

}
