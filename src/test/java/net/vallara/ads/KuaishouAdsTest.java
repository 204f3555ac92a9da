package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.adadapter.KuaishouAdapter.R;
import net.vallara.ads.adadapter.KuaishouInterstitialAdapter.KuaishouInterstitialActivity;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 14 with the Kuaishou adapters (on the stand-in of stubs/kuaishou): each ad type loads from
 * its placement in the bundled config through its manager, shows, and reports to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class KuaishouAdsTest {
    private Activity host;

    @Before
    public void startHost() {
        AdTestSupport.setAndroidId();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets a video or splash play to its end (5 s on the main looper's clock). */
    private static void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void expressAndNativeAdsShowAndReportClicks() throws Exception {
        List<String> express = new ArrayList<>();
        AcbExpressAdView adView = AdTestSupport.showExpress(host, "ExpressKuaishou", express);
        AdTestSupport.click(adView, "Kuaishou draw ad");
        AdTestSupport.await(() -> express.size() == 2);
        assertEquals(Arrays.asList("displayed", "clicked"), express);
        adView.destroy();

        List<String> nativeEvents = new ArrayList<>();
        AdTestSupport.showNative(host, "NativeKuaishou", nativeEvents).getContentView().performClick();
        AdTestSupport.await(() -> nativeEvents.size() == 2);
        assertEquals(Arrays.asList("displayed", "clicked"), nativeEvents);
    }

    @Test
    public void videoAndDrawInterstitialsShowAndReportDisplayClickAndClose() throws Exception {
        List<String> video = new ArrayList<>();
        AdTestSupport.loadInterstitial("InterstitialKuaishou", video).show(host, "home");
        AdTestSupport.await(() -> video.size() == 1);
        AdTestSupport.click(AdTestSupport.dialog(), "Kuaishou full-screen video");
        AdTestSupport.click(AdTestSupport.dialog(), "Close");
        AdTestSupport.await(() -> video.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), video);

        List<String> draw = new ArrayList<>();
        AdTestSupport.loadInterstitial("InterstitialKuaishouDraw", draw).show(host, "home");
        Application app = RuntimeEnvironment.getApplication();
        AdTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(KuaishouInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<KuaishouInterstitialActivity> page = Robolectric.buildActivity(KuaishouInterstitialActivity.class, intent).setup();
        AdTestSupport.click(page.get().findViewById(R.id.fl_interstitial_container), "Kuaishou draw ad");
        page.get().findViewById(R.id.iv_close).performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> draw.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), draw);
    }

    @Test
    public void rewardedVideoRewardsWhenPlayedToItsEnd() throws Exception {
        final List<AcbRewardAd> received = new ArrayList<>();
        AcbRewardAdManager.getInstance().createLoaderWithPlacement("RewardedKuaishou").load(1, new AcbRewardAdLoader.AcbRewardAdLoadListener() {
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
        received.get(0).show(host, "home");
        AdTestSupport.await(() -> events.size() == 1);
        AdTestSupport.click(AdTestSupport.dialog(), "Kuaishou rewarded video");
        playToEnd();
        AdTestSupport.click(AdTestSupport.dialog(), "Close");
        AdTestSupport.await(() -> events.size() == 4);
        assertEquals(Arrays.asList("displayed", "clicked", "rewarded", "closed"), events);
    }

    @Test
    public void splashShowsUntilItEnds() throws Exception {
        List<String> events = new ArrayList<>();
        ViewGroup container = AdTestSupport.showSplash(host, "SplashKuaishou", events);
        AdTestSupport.click(container, "Kuaishou splash");
        playToEnd();
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "dismissed"), events);
        AcbSplashAdManager.release();
    }
}
