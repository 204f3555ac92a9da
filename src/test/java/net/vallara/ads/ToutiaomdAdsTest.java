/*
 * Covers each Toutiaomd ad format on a fresh host activity: a banner express ad, interstitial and
 * full-screen video, native express, rewarded video and splash. Each one is loaded through its
 * manager. Taps are matched by ad text, often only by the fragment 'for ad unit'. Events.await(n)
 * or tapAndClosePage then gives the recorded list for an exact-order comparison.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Toutiaomd adapters (GroMore stand-in): each ad type loads through its manager
 * from the bundled config's Toutiaomd placements, once the mediation config is there, and shows,
 * and display, click and close (and the reward) reach the host's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ToutiaomdAdsTest {
    /**
     * Recreated before each test by startHost.
     */
    private Activity activity;

    @Before
    public void startHost() {
        AdTestSupport.setAndroidId();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bannerAdShowsInTheExpressViewAndReportsClicks() throws Exception {
        Events events = new Events();
        AcbExpressAdView adView = AdTestSupport.showExpress(activity, "ExpressToutiaomd", events);
        // The tap is matched by the full banner text, which names the ad unit.
        AdTestSupport.tap(adView, "Banner ad for ad unit toutiaomd-express-1");
        assertEquals(Arrays.asList("displayed", "clicked"), events.await(2));
        adView.destroy();
    }

    @Test
    public void interstitialAndFullScreenVideoAdsShowAndReportClickAndClose() throws Exception {
        for (String placement : new String[]{"InterstitialToutiaomd", "InterstitialToutiaomdVideo"}) {
            Events events = new Events();
            AdTestSupport.loadInterstitial(placement, events).show(activity, "home");
            // 'for ad unit' is the tap text for both placements, so one string serves both passes
            // of the loop.
            assertEquals(placement, Arrays.asList("displayed", "clicked", "closed"), AdTestSupport.tapAndClosePage(events, "for ad unit", 3));
        }
    }

    @Test
    public void nativeExpressAdFillsTheHostViewsAndReportsClicks() throws Exception {
        Events events = new Events();
        AcbNativeAdContainerView container = AdTestSupport.showNative(activity, "NativeToutiaomd", events);
        // The title carries the ad unit id, toutiaomd-native-1, and is read with no wait after
        // showNative.
        assertEquals("Ad 1 for ad unit toutiaomd-native-1", ((TextView) container.getAdTitleView()).getText().toString());
        // The ad's own (express) view, rendered into the host's media view, takes the tap.
        AdTestSupport.tap(container.getAdPrimaryView(), "Ad 1 for ad unit toutiaomd-native-1");
        assertEquals(Arrays.asList("displayed", "clicked"), events.await(2));
    }

    @Test
    public void rewardedVideoShowsAndReportsClickRewardAndClose() throws Exception {
        Events events = new Events();
        AdTestSupport.loadRewarded("RewardedToutiaomd", events).show(activity, "home");
        // Four events are awaited, with 'rewarded' expected between click and close.
        assertEquals(Arrays.asList("displayed", "clicked", "rewarded", "closed"), AdTestSupport.tapAndClosePage(events, "for ad unit", 4));
    }

    @Test
    public void splashShowsInItsContainerAndReportsClickAndSkip() throws Exception {
        Events events = new Events();
        ViewGroup container = AdTestSupport.showSplash(activity, "SplashToutiaomd", events);
        assertEquals("displayed", events.get(0));
        // Tapped by the same partial text used for the paged ads.
        AdTestSupport.tap(container, "for ad unit");
        AdTestSupport.tap(container, "Skip");
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), events.await(3));
        // Released after the sequence is checked, at the end of the test.
        AcbSplashAdManager.release();
    }
}
