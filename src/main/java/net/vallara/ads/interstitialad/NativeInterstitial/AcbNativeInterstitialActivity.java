/*
 * Takes its ad from the static pendingAd, so setAd must run before the page starts, and each ad is
 * taken once. onCreate wires the native ad's click listener, picks a layout, sets it and then
 * reports display; onDestroy reports close. Custom layouts are looked up by placement name and
 * chance. Only a pair with both the interstitial and the content layout replaces the built-in
 * view.
 */
package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeAdViewFactory;

/**
 * Full-screen page of a native interstitial: the host's custom layouts for the placement and
 * chance when it set them, else the built-in effect that the vendor config's ui style names.
 * Reports display when shown, clicks on the native ad, and close when the page goes away.
 */
public class AcbNativeInterstitialActivity extends Activity {
    private static final String CUSTOM_LAYOUT_DEFAULT = "default";
    private static AcbNativeInterstitialAd pendingAd;

    private AcbNativeInterstitialAd ad;

    static void setAd(AcbNativeInterstitialAd ad) {
        pendingAd = ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = pendingAd;
        pendingAd = null;
        if (ad == null) {
            finish();
            return;
        }
        ad.getNativeAd().setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            // Shows are reported from onCreate through onAdDisplayed, so this callback does
            // nothing.
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClick(AcbAd acbAd) {
                ad.notifyAdClicked();
            }

            @Override
            public void onAdDislike(AcbAd acbAd) {
                // finish leads to onDestroy, so a dislike is reported as a close.
                finish();
            }
        });

        // The platform content frame is given to the factory as the parent view.
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        AcbVendorConfig config = ad.getVendorConfig();
        // A missing chance is looked up as "default": for placement P and a null chance, both
        // lookups use (P, "default").
        String chance = ad.getAdChance() == null ? CUSTOM_LAYOUT_DEFAULT : ad.getAdChance();
        AcbInterstitialLayout interstitialLayout = AcbInterstitialAdManager.getInstance().getInterstitialLayout(config.getPlacementName(), chance);
        AcbContentLayout contentLayout = AcbInterstitialAdManager.getInstance().getContentLayout(config.getPlacementName(), chance);
        View adView;
        if (interstitialLayout != null && contentLayout != null) {
            adView = NativeAdViewFactory.createNativeAdView(this, parent, interstitialLayout, contentLayout, ad);
        } else {
            // Fallback when either custom layout is missing: the ui style picks the view type, and
            // the close button style together with the vendor name picks the close button.
            adView = NativeAdViewFactory.createNativeAdView(this, parent, NativeAdViewFactory.ViewType.get(config.getUiStyle()),
                    NativeAdViewFactory.CloseButtonType.get(config.getCloseButtonStyle(), config.name()), ad);
        }
        setContentView(adView);
        ad.onAdDisplayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null) {
            ad.notifyAdClosed();
        }
    }
}
