/*
 * Shows two interstitial placements in one test and checks their callbacks. The native one is
 * shown over a host activity; the express one is shown quietly from the Application. In both cases
 * AdTestSupport.startRequested launches the page the show asks for, and the test taps the ad and
 * then the close button. The page is then walked through pause, stop and destroy, and 'closed' is
 * awaited only after that teardown.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import java.util.Arrays;

import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.base.quietInterstial.BackgroundActivity;
import net.vallara.ads.interstitialad.ExpressInterstitial.AcbExpressInterstitalQuietActivity;
import net.vallara.ads.interstitialad.NativeInterstitial.AcbNativeInterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Interstitials: ads of a native and of an express vendor (the Pangle stand-in) show in the
 * SDK's pages, the express one quietly, and report display, click and close.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Test
    public void nativeAndExpressAdsShowInTheirPagesAndReportDisplayClickAndClose() throws Exception {
        AdTestSupport.setAndroidId();
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Events nativeEvents = new Events();
        // The page this show asks for is started on the next line as a controllable activity.
        AdTestSupport.loadInterstitial("InterstitialToutiaoNative", nativeEvents).show(host, "home");
        ActivityController<?> page = AdTestSupport.startRequested(AcbNativeInterstitialActivity.class);
        page.get().findViewById(R.id.action).performClick();
        AdTestSupport.await(() -> nativeEvents.size() == 2);
        page.get().findViewById(R.id.close_btn).performClick();
        // The third event is awaited after destroy, so the check holds whether 'closed' comes from
        // the button or from the teardown.
        page.pause().stop().destroy();
        AdTestSupport.await(() -> nativeEvents.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), nativeEvents);

        Events expressEvents = new Events();
        // showQuietly is given the Application rather than an activity.
        AdTestSupport.loadInterstitial("InterstitialToutiaoExpress", expressEvents).showQuietly(app, "home");
        // BackgroundActivity is started before the express page; its controller is not kept.
        AdTestSupport.startRequested(BackgroundActivity.class);
        page = AdTestSupport.startRequested(AcbExpressInterstitalQuietActivity.class);
        ((ViewGroup) page.get().findViewById(R.id.content_view)).getChildAt(0).performClick();
        // The express ad's view is the first child of content_view, and clicking it must give
        // 'clicked' as the second event.
        AdTestSupport.await(() -> expressEvents.size() == 2);
        page.get().findViewById(R.id.close_btn).performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> expressEvents.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), expressEvents);
    }
}
