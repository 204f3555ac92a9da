package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Arrays;

import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14, splash: an AdCaffe splash ad (won by server bidding at the ad service of stubs/server)
 * shows in its container and is dismissed by its close button.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Test
    public void aSplashAdShowsInItsContainerAndIsDismissed() throws Exception {
        AdTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events("dismissed");
        ViewGroup container = AdTestSupport.showSplash(activity, "SplashAdcaffepanda", events);
        assertEquals("displayed", events.get(0));
        assertTrue(container.findViewById(R.id.splash_close_button).isShown());

        container.findViewById(R.id.splash_close_button).performClick();
        AdTestSupport.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("displayed", "dismissed"), events);
        AcbSplashAdManager.release();
    }
}
