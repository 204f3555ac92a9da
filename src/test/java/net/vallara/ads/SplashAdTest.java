package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.splash.AcbSplashAdListener;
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
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        final List<String> events = new ArrayList<>();
        AcbSplashAdManager.show(activity, container, "SplashAdcaffepanda", "launch", new AcbSplashAdListener() {
            @Override
            public void onAdDisplayed(AcbSplashAd ad) {
                events.add("displayed");
            }

            @Override
            public void onAdDismissed(AcbSplashAd ad) {
                events.add("dismissed");
            }

            @Override
            public void onAdClick(AcbSplashAd ad) {
                events.add("clicked");
            }

            @Override
            public void onAdFailed(AcbError error) {
                events.add("failed " + error);
            }
        });
        AdTestSupport.await(() -> !events.isEmpty());
        assertEquals("displayed", events.get(0));
        assertTrue(container.findViewById(R.id.splash_close_button).isShown());

        container.findViewById(R.id.splash_close_button).performClick();
        AdTestSupport.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("displayed", "dismissed"), events);
        AcbSplashAdManager.release();
    }
}
