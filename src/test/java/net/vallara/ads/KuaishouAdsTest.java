/*
 * Runs each Kuaishou ad format through the SDK managers on Robolectric: express and native views,
 * video and draw interstitials, a rewarded video and a splash. Ads that play over time are moved
 * forward by playToEnd, which advances the main looper's virtual clock instead of sleeping. Any
 * delayed work due within that window then runs. Each test records callbacks in an Events list,
 * waits for the expected count, then compares the exact sequence.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;

import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.adadapter.KuaishouAdapter.R;
import net.vallara.ads.adadapter.KuaishouInterstitialAdapter.KuaishouInterstitialActivity;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Kuaishou adapters (on the stand-in of stubs/kuaishou): each ad type loads from
 * its placement in the bundled config through its manager, shows, and reports to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class KuaishouAdsTest {
    /**
     * Recreated for every test by startHost.
     */
    private Activity host;

    @Before
    public void startHost() {
        AdTestSupport.setAndroidId();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets a video or splash play to its end (5 s on the main looper's clock). */
    private static void playToEnd() {
        // Idling the shadow main looper runs, in order, every message due within that virtual
        // time, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void expressAndNativeAdsShowAndReportClicks() throws Exception {
        Events express = new Events();
        AcbExpressAdView adView = AdTestSupport.showExpress(host, "ExpressKuaishou", express);
        // The express view is found by its text and clicked; 'displayed' must already precede the
        // click.
        AdTestSupport.click(adView, "Kuaishou draw ad");
        AdTestSupport.await(() -> express.size() == 2);
        assertEquals(Arrays.asList("displayed", "clicked"), express);
        adView.destroy();

        Events nativeEvents = new Events();
        // This native ad is clicked through its content view, not its action view.
        AdTestSupport.showNative(host, "NativeKuaishou", nativeEvents).getContentView().performClick();
        AdTestSupport.await(() -> nativeEvents.size() == 2);
        assertEquals(Arrays.asList("displayed", "clicked"), nativeEvents);
    }

    @Test
    public void videoAndDrawInterstitialsShowAndReportDisplayClickAndClose() throws Exception {
        Events video = new Events();
        AdTestSupport.loadInterstitial("InterstitialKuaishou", video).show(host, "home");
        // The dialog is tapped only after 'displayed', so click and close follow it in the list.
        AdTestSupport.await(() -> video.size() == 1);
        AdTestSupport.click(AdTestSupport.dialog(), "Kuaishou full-screen video");
        AdTestSupport.click(AdTestSupport.dialog(), "Close");
        AdTestSupport.await(() -> video.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), video);

        Events draw = new Events();
        AdTestSupport.loadInterstitial("InterstitialKuaishouDraw", draw).show(host, "home");
        // The draw interstitial runs in its own activity; starting it here makes its views
        // reachable, and R here is the one imported from KuaishouAdapter.
        ActivityController<KuaishouInterstitialActivity> page = AdTestSupport.startRequested(KuaishouInterstitialActivity.class);
        AdTestSupport.click(page.get().findViewById(R.id.fl_interstitial_container), "Kuaishou draw ad");
        page.get().findViewById(R.id.iv_close).performClick();
        // Teardown comes before the wait, so a 'closed' sent during destroy still counts toward
        // three.
        page.pause().stop().destroy();
        AdTestSupport.await(() -> draw.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), draw);
    }

    @Test
    public void rewardedVideoRewardsWhenPlayedToItsEnd() throws Exception {
        Events events = new Events();
        AdTestSupport.loadRewarded("RewardedKuaishou", events).show(host, "home");
        AdTestSupport.await(() -> events.size() == 1);
        AdTestSupport.click(AdTestSupport.dialog(), "Kuaishou rewarded video");
        // Between the click and Close, 5 s of looper time pass, and the expected list puts
        // 'rewarded' third of four, after 'clicked'.
        playToEnd();
        AdTestSupport.click(AdTestSupport.dialog(), "Close");
        AdTestSupport.await(() -> events.size() == 4);
        assertEquals(Arrays.asList("displayed", "clicked", "rewarded", "closed"), events);
    }

    @Test
    public void splashShowsUntilItEnds() throws Exception {
        Events events = new Events("dismissed");
        ViewGroup container = AdTestSupport.showSplash(host, "SplashKuaishou", events);
        AdTestSupport.click(container, "Kuaishou splash");
        // There is no Skip tap: letting the splash run out is what must yield the third event.
        playToEnd();
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed"), events);
        // Released after the sequence is checked, at the end of the test.
        AcbSplashAdManager.release();
    }
}
