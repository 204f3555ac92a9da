package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.fake.AcbFakeInterstitialActivity;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 14, rewarded video: a (fake) rewarded ad shows in its page and reports its reward. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    @Test
    public void aRewardedAdShowsAndReportsItsReward() throws Exception {
        AdTestSupport.setAndroidId();
        AcbAds.getInstance().setTestMode("all_fake");
        final List<AcbRewardAd> received = new ArrayList<>();
        AcbRewardAdManager.getInstance().createLoaderWithPlacement("RewardedToutiao").load(1, new AcbRewardAdLoader.AcbRewardAdLoadListener() {
            @Override
            public void onAdReceived(AcbRewardAdLoader loader, List<AcbRewardAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbRewardAdLoader loader, AcbError error) {
            }
        });
        AdTestSupport.await(() -> !received.isEmpty());
        final List<String> events = new ArrayList<>();
        received.get(0).setRewardAdListener(new AcbRewardAd.IAcbRewardAdListener() {
            @Override
            public void onAdDisplay() {
                events.add("displayed");
            }

            @Override
            public void onAdDisplayFailed(AcbError error) {
                events.add("failed");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onRewarded(int coinCount) {
                events.add("rewarded");
            }
        });

        received.get(0).show(Robolectric.buildActivity(Activity.class).setup().get(), "home");
        AdTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AcbFakeInterstitialActivity> page = Robolectric.buildActivity(AcbFakeInterstitialActivity.class, intent).setup();
        page.get().findViewById(android.R.id.closeButton).performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "rewarded", "closed"), events);
    }
}
