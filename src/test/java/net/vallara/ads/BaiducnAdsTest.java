/*
 * Drives the Baiducn ad formats end to end on Robolectric. A host activity is built before every
 * test. Express, native, interstitial and splash placements are then shown through AdTestSupport
 * helpers, and the test simulates user taps. Each shown ad records its callbacks into an Events
 * list. Every test waits for the expected count before comparing the exact order, so a missing,
 * extra or reordered callback fails the assertion.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Arrays;

import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Baiducn adapters (on the stand-in of stubs/baidu): each ad type loads from its
 * placement in the bundled config through its manager, shows, and reports to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiducnAdsTest {
    /**
     * Rebuilt by startHost before each test; every show call in this class uses it as the host.
     */
    private Activity host;

    @Before
    public void startHost() {
        AdTestSupport.setAndroidId();
        // setup() takes the activity through create, start and resume, so it is live and can hold
        // ad views and dialogs.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void expressAndNativeAdsShowAndReportClicks() throws Exception {
        // Each pair is a placement name and the text tapped inside its express view; both
        // placements must yield the same two events.
        for (String[] placement : new String[][]{{"ExpressBaiducn", "Baidu\n"}, {"ExpressBaiducnBanner", "Baidu banner"}}) {
            Events express = new Events();
            AcbExpressAdView adView = AdTestSupport.showExpress(host, placement[0], express);
            AdTestSupport.click(adView, placement[1]);
            // Callbacks arrive later than the tap, so the wait comes first; since equality is
            // checked below, a third stray event would still fail.
            AdTestSupport.await(() -> express.size() == 2);
            // The placement name is the assertion message, so a failure tells which of the two
            // placements broke.
            assertEquals(placement[0], Arrays.asList("displayed", "clicked"), express);
            // Destroyed inside the loop, so the first express view is gone before the second
            // placement is shown.
            adView.destroy();
        }

        Events nativeEvents = new Events();
        AdTestSupport.showNative(host, "NativeBaiducn", nativeEvents).getAdActionView().performClick();
        AdTestSupport.await(() -> nativeEvents.size() == 2);
        assertEquals(Arrays.asList("displayed", "clicked"), nativeEvents);
    }

    @Test
    public void interstitialShowsAndReportsDisplayClickAndClose() throws Exception {
        Events events = new Events();
        AdTestSupport.loadInterstitial("InterstitialBaiducn", events).show(host, "home");
        // Tapping starts only after 'displayed' is recorded, which keeps click and close after it
        // in the list.
        AdTestSupport.await(() -> events.size() == 1);
        AdTestSupport.click(AdTestSupport.dialog(), "Baidu interstitial");
        // Close in the same dialog gives 'closed', the third event awaited next.
        AdTestSupport.click(AdTestSupport.dialog(), "Close");
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), events);
    }

    @Test
    public void splashShowsUntilSkipped() throws Exception {
        Events events = new Events("dismissed");
        ViewGroup container = AdTestSupport.showSplash(host, "SplashBaiducn", events);
        AdTestSupport.click(container, "Baidu splash");
        AdTestSupport.click(container, "Skip");
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed"), events);
        // Released once the dismissal has been checked, at the end of the test.
        AcbSplashAdManager.release();
    }
}
