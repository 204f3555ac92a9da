/*
 * Runs every Toutiao ad format through its manager on a fresh host activity per test. It uses
 * AdTestSupport.tap and Events.await(n), whose result is compared directly as the recorded list.
 * Paged formats go through tapAndClosePage, given the text to tap and the count to wait for.
 * Besides display, click and close, the express and native ads are also dismissed through a
 * dislike dialog.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Toutiao adapters (Pangle stand-in): each ad type loads through its manager from
 * the bundled config's Toutiao placements and shows, and display, click, dislike or close (and the
 * reward) reach the host's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ToutiaoAdsTest {
    /**
     * Set by startHost before every test.
     */
    private Activity activity;

    @Before
    public void startHost() {
        AdTestSupport.setAndroidId();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void expressAdShowsInTheExpressViewAndReportsClickAndDislike() throws Exception {
        Events events = new Events();
        AcbExpressAdView adView = AdTestSupport.showExpress(activity, "ExpressToutiao", events);
        AdTestSupport.tap(adView, "Ad 1 for code id toutiao-express-1");
        AdTestSupport.tap(adView, "\u00d7");
        // 'Not interested' in that dialog gives 'disliked', the third awaited event.
        AdTestSupport.tap(AdTestSupport.dialog(), "Not interested");
        assertEquals(Arrays.asList("displayed", "clicked", "disliked"), events.await(3));
        adView.destroy();
    }

    @Test
    public void interstitialAndFullScreenVideoAdsShowAndReportClickAndClose() throws Exception {
        for (String placement : new String[]{"InterstitialToutiao", "InterstitialToutiaoVideo"}) {
            Events events = new Events();
            AdTestSupport.loadInterstitial(placement, events).show(activity, "home");
            // The placement is the assertion message; the helper taps the ad text, closes the page
            // and returns the list once three events are in.
            assertEquals(placement, Arrays.asList("displayed", "clicked", "closed"), AdTestSupport.tapAndClosePage(events, "Ad 1", 3));
        }
    }

    @Test
    public void nativeAdFillsTheHostViewsAndReportsClickAndDislike() throws Exception {
        Events events = new Events();
        // An ImageView is passed as the third argument here, where the fake-ad test passes null.
        AcbNativeAdContainerView container = AdTestSupport.fill(activity, AdTestSupport.loadNative("NativeToutiao", events), new ImageView(activity));
        // Each await precedes the next tap, so the events stay in display, click, dislike order.
        events.await(1);
        assertEquals("Ad 1 for code id toutiao-native-1", ((TextView) container.getAdTitleView()).getText().toString());
        container.getAdActionView().performClick();
        events.await(2);
        container.getAdDislikeView().performClick();
        // The dislike opens an AlertDialog; clicking its first item, index 0, gives 'disliked'.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("displayed", "clicked", "disliked"), events.await(3));
    }

    @Test
    public void rewardedVideoShowsAndReportsClickRewardAndClose() throws Exception {
        Events events = new Events();
        AdTestSupport.loadRewarded("RewardedToutiao", events).show(activity, "home");
        // Four events are awaited, with 'rewarded' expected between the click and the close.
        assertEquals(Arrays.asList("displayed", "clicked", "rewarded", "closed"), AdTestSupport.tapAndClosePage(events, "Ad 1", 4));
    }

    @Test
    public void splashShowsInItsContainerAndReportsClickAndSkip() throws Exception {
        Events events = new Events();
        ViewGroup container = AdTestSupport.showSplash(activity, "SplashToutiao", events);
        assertEquals("displayed", events.get(0));
        AdTestSupport.tap(container, "Ad 1");
        AdTestSupport.tap(container, "Skip");
        // Skip must give 'closed' here, where the splash tests that construct Events with
        // 'dismissed' expect that name instead.
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), events.await(3));
        AcbSplashAdManager.release();
    }
}
