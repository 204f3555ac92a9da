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
 * Splash: an AdCaffe splash ad (won by server bidding at the ad service of stubs/server)
 * shows in its container, counts one click however often it is tapped, and is dismissed by its close
 * button.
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

        // A second tap on the ad is not a second click.
        container.findViewById(R.id.splash_image_view).performClick();
        container.findViewById(R.id.splash_image_view).performClick();
        container.findViewById(R.id.splash_close_button).performClick();
        AdTestSupport.await(() -> events.contains("dismissed"));
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed"), events);
        AcbSplashAdManager.release();
    }
}
