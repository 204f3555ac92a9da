package net.vallara.ads;

import static net.vallara.SdkTestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.banner.BannerView;
import com.ad.adcaffe.adview.interstitial.InterstitialActivity;
import com.ad.adcaffe.adview.rewardedvideo.RewardedVideoActivity;
import com.ad.adcaffe.adview.rewardedvideo.RewardedVideoView;
import com.ad.adcaffe.network.AdLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.expressad.AcbExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ad-server strategy and AdCaffe: the Adcaffepanda placements of the bundled config win their
 * AdCaffe ad by server bidding at the ad service (stubs/server), or load it through the waterfall
 * the service gives, and show; AdCaffe's own ad request. (The splash: SplashAdTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class AdCaffeAdsTest {
    private Activity host;

    @Before
    public void setUp() {
        AdTestSupport.setAndroidId();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aBannerShowsInAnExpressAdView() throws Exception {
        Events events = new Events();
        AcbExpressAdView adView = AdTestSupport.showExpress(host, "ExpressAdcaffepanda", events);
        assertEquals(Arrays.asList("displayed"), events);
        BannerView banner = AdTestSupport.find(adView, BannerView.class);
        assertTrue(banner.isShown());
        adView.destroy();
    }

    @Test
    public void anInterstitialShowsInItsPageAndCloses() throws Exception {
        Events events = new Events();
        AcbInterstitialAd ad = AdTestSupport.loadInterstitial("InterstitialAdcaffepanda", events);
        ad.show(host, "home");
        ActivityController<InterstitialActivity> page = start(InterstitialActivity.class, () -> InterstitialActivity.interstitialView != null);
        AdTestSupport.await(() -> events.size() == 1);
        page.get().findViewById(R.id.interstitial_close_button).performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("displayed", "closed"), events);
        // Shown once and closed, the ad is spent: showing it again is a failed display.
        ad.show(host, "home");
        AdTestSupport.await(() -> events.size() == 3);
        assertTrue(events.get(2).startsWith("failed"));
    }

    @Test
    public void aRewardedVideoPlaysAndRewards() throws Exception {
        Events events = new Events();
        AdTestSupport.loadRewarded("RewardedAdcaffepanda", events).show(host, "home");
        ActivityController<RewardedVideoActivity> page = start(RewardedVideoActivity.class, () -> RewardedVideoActivity.rewardedVideoView != null);
        AdTestSupport.await(() -> events.size() == 1);
        // The video page's script tells the player's bridge that the video has ended.
        RewardedVideoView video = RewardedVideoActivity.rewardedVideoView;
        RewardedVideoView bridge = (RewardedVideoView) shadowOf(video.getImageWebView()).getJavascriptInterface("adcaffejava");
        String ad = "\",\"ad\":\"" + ReflectionHelpers.<Ad>callInstanceMethod(video, "getAdDisplayed").id;
        bridge.onPlayEnd();
        bridge.onReward();
        AdTestSupport.await(() -> events.size() == 2);
        video.getCloseButton().performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "rewarded", "closed"), events);
        // Played to its end, the video is reported as ended and not as broken off.
        AdTestSupport.await(() -> http("GET", "/ads/hits", null).contains("\"kind\":\"video_end" + ad));
        assertFalse(http("GET", "/ads/hits", null).contains("\"kind\":\"video_break" + ad));
    }

    @Test
    public void aNativeAdFillsTheHostsViews() throws Exception {
        AcbNativeAdContainerView container = AdTestSupport.showNative(host, "NativeAdcaffepanda", new Events());
        assertEquals("Cookbook ad", ((TextView) container.getAdTitleView()).getText().toString());
        assertEquals("Open", ((TextView) container.getAdActionView()).getText().toString());
    }

    @Test
    public void aPlacementFollowsTheStrategyOfTheAdService() throws Exception {
        // Server bidding (flag 0), then the strategy kept (flag 1): AdCaffe's bid, outside any
        // waterfall.
        assertNull(AdTestSupport.loadRewarded("RewardedAdcaffepanda").getVendorConfig().getWaterfallConfig());
        assertNull(AdTestSupport.loadRewarded("RewardedAdcaffepanda").getVendorConfig().getWaterfallConfig());
        // A new strategy with a waterfall (flag 2): its details are fetched and it loads.
        http("POST", "/ads/strategy", "{\"tagid\":\"1004\",\"waterfall\":true}");
        try {
            assertNotNull(AdTestSupport.loadRewarded("RewardedAdcaffepanda").getVendorConfig().getWaterfallConfig());
        } finally {
            http("POST", "/ads/strategy", "{\"tagid\":\"1004\",\"waterfall\":false}");
        }
        // Back to server bidding (flag 2 with no waterfall).
        assertNull(AdTestSupport.loadRewarded("RewardedAdcaffepanda").getVendorConfig().getWaterfallConfig());
    }

    @Test
    public void adLoaderGetsAnAdFromTheAdService() throws Exception {
        final List<Ad> received = new ArrayList<>();
        new AdLoader(host).loadSplashAd(new AdLoader.AdLoaderListener() {
            @Override
            public void onSuccess(Ad ad) {
                received.add(ad);
            }

            @Override
            public void onFailed(Exception e) {
            }
        }, "1005");
        AdTestSupport.await(() -> !received.isEmpty());
        assertEquals(4, received.get(0).adformat);
    }

    /**
     * Starts the page that the ad's view has been handed to. The SDK starts it from the application
     * of its first start, an earlier test's, so the intent is not seen here.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> page, Callable<Boolean> handedOver) throws Exception {
        AdTestSupport.await(handedOver);
        return Robolectric.buildActivity(page).setup();
    }
}
