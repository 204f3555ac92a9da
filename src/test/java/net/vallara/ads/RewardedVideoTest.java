/*
 * Shows the RewardedToutiao placement in all_fake mode and starts the fake page the show asks for.
 * It then closes the page and checks that display, reward and close arrive in that order.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import net.vallara.AcbAds;
import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.fake.AcbFakeInterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Rewarded video: a (fake) rewarded ad shows in its page and reports its reward. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    @Test
    public void aRewardedAdShowsAndReportsItsReward() throws Exception {
        AdTestSupport.setAndroidId();
        AcbAds.getInstance().setTestMode("all_fake");
        Events events = new Events();
        // The host activity is built inline; the fake page it asks for is started on the next
        // line.
        AdTestSupport.loadRewarded("RewardedToutiao", events).show(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        ActivityController<AcbFakeInterstitialActivity> page = AdTestSupport.startRequested(AcbFakeInterstitialActivity.class);
        page.get().findViewById(android.R.id.closeButton).performClick();
        // The page is driven to destroy before the wait, so events sent during teardown count
        // toward the three.
        page.pause().stop().destroy();
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "rewarded", "closed"), events);
    }
}
