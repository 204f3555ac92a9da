package net.vallara.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14 for the Toutiaomd adapters (GroMore stand-in): each ad type loads through its manager
 * from the bundled config's Toutiaomd placements, once the mediation config is there, and shows,
 * and display, click and close (and the reward) reach the host's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ToutiaomdAdsTest {
    private Activity activity;

    @Before
    public void startHost() {
        AdTestSupport.setAndroidId();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bannerAdShowsInTheExpressViewAndReportsClicks() throws Exception {
        AcbExpressAdView adView = new AcbExpressAdView(activity, "ExpressToutiaomd", "home");
        VendorAds.Events events = new VendorAds.Events();
        adView.setExpressAdViewListener(events);
        activity.setContentView(adView);
        adView.switchAd();
        events.await(1);
        VendorAds.tap(adView, "Banner ad for ad unit toutiaomd-express-1");
        assertEquals(Arrays.asList("displayed", "clicked"), events.await(2));
        adView.destroy();
    }

    @Test
    public void interstitialAndFullScreenVideoAdsShowAndReportClickAndClose() throws Exception {
        for (String placement : new String[]{"InterstitialToutiaomd", "InterstitialToutiaomdVideo"}) {
            VendorAds.Events events = new VendorAds.Events();
            VendorAds.interstitialAd(placement, events).show(activity, "home");
            assertEquals(placement, Arrays.asList("displayed", "clicked", "closed"), VendorAds.tapAndClosePage(events, "for ad unit", 3));
        }
    }

    @Test
    public void nativeExpressAdFillsTheHostViewsAndReportsClicks() throws Exception {
        VendorAds.Events events = new VendorAds.Events();
        AcbNativeAdContainerView container = VendorAds.fill(activity, VendorAds.nativeAd("NativeToutiaomd", events), null);
        events.await(1);
        assertEquals("Ad 1 for ad unit toutiaomd-native-1", ((TextView) container.getAdTitleView()).getText().toString());
        // The ad's own (express) view, rendered into the host's media view, takes the tap.
        VendorAds.tap(container.getAdPrimaryView(), "Ad 1 for ad unit toutiaomd-native-1");
        assertEquals(Arrays.asList("displayed", "clicked"), events.await(2));
    }

    @Test
    public void rewardedVideoShowsAndReportsClickRewardAndClose() throws Exception {
        VendorAds.Events events = new VendorAds.Events();
        VendorAds.rewardAd("RewardedToutiaomd", events).show(activity, "home");
        assertEquals(Arrays.asList("displayed", "clicked", "rewarded", "closed"), VendorAds.tapAndClosePage(events, "for ad unit", 4));
    }

    @Test
    public void splashShowsInItsContainerAndReportsClickAndSkip() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        VendorAds.Events events = new VendorAds.Events();
        AcbSplashAdManager.show(activity, container, "SplashToutiaomd", "launch", events);
        assertEquals("displayed", events.await(1).get(0));
        VendorAds.tap(container, "for ad unit");
        VendorAds.tap(container, "Skip");
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), events.await(3));
        AcbSplashAdManager.release();
    }
}
