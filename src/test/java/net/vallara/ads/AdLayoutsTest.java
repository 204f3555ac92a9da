/*
 * Builds a page for every native interstitial style and every express interstitial style, each
 * from a fake ad, plus the native express layout of the ExpressToutiao placement. It checks that
 * each shows its ad and a visible close button. The loops use ViewType.values(), so a style added
 * to a factory is covered without changing the test. All pages are built in one activity and
 * replace one another as its content.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.expressad.nativeExpressAd.AcbNativeExpressAd;
import net.vallara.ads.fake.AcbFakeBannerAd;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.interstitialad.ExpressInterstitial.AcbExpressInterstitialAd;
import net.vallara.ads.interstitialad.ExpressInterstitial.UI.ExpressAdViewFactory;
import net.vallara.ads.interstitialad.NativeInterstitial.AcbNativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeAdViewFactory;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout that a vendor config's ui style can pick (the views the factories look up, with the
 * types they cast to) takes its ad and its close button.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLayoutsTest {

    @Test
    public void everyInterstitialStyleAndTheNativeExpressLayoutShowTheirAd() {
        AdTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup parent = activity.findViewById(android.R.id.content);
        // One fake vendor config serves every style; only the ad built from it changes.
        AcbFakeVendorConfig config = AcbFakeVendorConfig.createVendorConfig("ExpressToutiao");

        for (NativeAdViewFactory.ViewType style : NativeAdViewFactory.ViewType.values()) {
            // A new ad is made for each style, so no page is handed an ad that another page has
            // already used.
            AcbNativeInterstitialAd ad = new AcbNativeInterstitialAd(config, new AcbFakeNativeAd(config));
            View page = NativeAdViewFactory.createNativeAdView(activity, parent, style, NativeAdViewFactory.CloseButtonType.TYPE_2, ad);
            // The page must be the activity's content, because isShown is only true for an
            // attached view whose ancestors are all visible.
            activity.setContentView(page);
            // Idling runs work the page posted to the main looper before its title is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The style name is the assertion message, so a failure names the layout that broke.
            assertEquals(style.name(), AcbFakeNativeAd.AD_TEXT, ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertTrue(style.name(), page.findViewById(R.id.close_btn).isShown());
        }

        for (ExpressAdViewFactory.ViewType style : ExpressAdViewFactory.ViewType.values()) {
            AcbExpressInterstitialAd ad = new AcbExpressInterstitialAd(config, new AcbFakeBannerAd(config));
            View page = ExpressAdViewFactory.createExpressAdView(activity, parent, style, ad);
            activity.setContentView(page);
            // The content view must hold exactly one child, the banner put in by the factory.
            assertEquals(style.name(), 1, ((ViewGroup) page.findViewById(R.id.content_view)).getChildCount());
            assertTrue(style.name(), page.findViewById(R.id.close_btn).isShown());
        }

        // The placement config is built from the express section of AdConfig for ExpressToutiao,
        // as the SDK would read it.
        AcbAdPlacementConfig placement = AcbAdPlacementConfig.createPlacementConfig(AcbAdType.EXPRESS.getPlcType(),
                "ExpressToutiao", AdConfig.getMap(AcbAdType.EXPRESS.getConfigPath(), "ExpressToutiao"));
        // No parent is passed; the view is attached just below as the activity's content.
        View express = new AcbNativeExpressAd(new AcbFakeNativeAd(config), placement).getExpressAdView(activity, null, "home");
        activity.setContentView(express);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AcbFakeNativeAd.AD_TEXT, ((TextView) express.findViewById(R.id.ad_title)).getText().toString());
        // The call-to-action view must be a FlashBubbleTextView, the type the layout's code casts
        // it to.
        assertTrue(express.findViewById(R.id.ad_call_to_action) instanceof FlashBubbleTextView);
    }
}
