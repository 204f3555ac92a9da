package net.vallara.ads;

import static net.vallara.SdkTestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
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

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.nativead.AcbNativeAdLoader;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 15 and 16: the Adcaffepanda placements of the bundled config win their AdCaffe ad by server
 * bidding at the ad service (stubs/server), or load it through the waterfall the service gives,
 * and show; AdCaffe's own ad request. (The splash: SplashAdTest.)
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
        AcbExpressAdView adView = new AcbExpressAdView(host, "ExpressAdcaffepanda", "home");
        final List<String> events = new ArrayList<>();
        adView.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            @Override
            public void onAdShown(AcbExpressAdView view) {
                events.add("shown");
            }

            @Override
            public void onAdClicked(AcbExpressAdView view) {
                events.add("clicked");
            }

            @Override
            public void onAdDislike(AcbExpressAdView view) {
            }
        });
        host.setContentView(adView);
        adView.switchAd();
        AdTestSupport.await(() -> events.contains("shown"));
        assertEquals(1, events.size());
        BannerView banner = AdTestSupport.find(adView, BannerView.class);
        assertTrue(banner.isShown());
        adView.destroy();
    }

    @Test
    public void anInterstitialShowsInItsPageAndCloses() throws Exception {
        final List<AcbInterstitialAd> received = new ArrayList<>();
        AcbInterstitialAdManager.getInstance().createLoaderWithPlacement("InterstitialAdcaffepanda").load(1, new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbInterstitialAdLoader loader, AcbError error) {
            }
        });
        AdTestSupport.await(() -> !received.isEmpty());
        final List<String> events = new ArrayList<>();
        received.get(0).setInterstitialAdListener(new AcbInterstitialAd.IAcbInterstitialAdListener() {
            @Override
            public void onAdDisplayed() {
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
        });
        received.get(0).show(host, "home");
        ActivityController<InterstitialActivity> page = start(InterstitialActivity.class, () -> InterstitialActivity.interstitialView != null);
        AdTestSupport.await(() -> events.size() == 1);
        page.get().findViewById(R.id.interstitial_close_button).performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("displayed", "closed"), events);
    }

    @Test
    public void aRewardedVideoPlaysAndRewards() throws Exception {
        final List<String> events = new ArrayList<>();
        AcbRewardAd ad = loadRewarded();
        ad.setRewardAdListener(new AcbRewardAd.IAcbRewardAdListener() {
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
        ad.show(host, "home");
        ActivityController<RewardedVideoActivity> page = start(RewardedVideoActivity.class, () -> RewardedVideoActivity.rewardedVideoView != null);
        AdTestSupport.await(() -> events.size() == 1);
        // The video page's script tells the player's bridge that the video has ended.
        RewardedVideoView video = RewardedVideoActivity.rewardedVideoView;
        RewardedVideoView bridge = (RewardedVideoView) shadowOf(video.getImageWebView()).getJavascriptInterface("adcaffejava");
        bridge.onPlayEnd();
        bridge.onReward();
        AdTestSupport.await(() -> events.size() == 2);
        video.getCloseButton().performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> events.size() == 3);
        assertEquals(Arrays.asList("displayed", "rewarded", "closed"), events);
    }

    @Test
    public void aNativeAdFillsTheHostsViews() throws Exception {
        final List<AcbNativeAd> received = new ArrayList<>();
        AcbNativeAdManager.getInstance().createLoaderWithPlacement("NativeAdcaffepanda").load(1, new AcbNativeAdLoader.AcbNativeAdLoadListener() {
            @Override
            public void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbNativeAdLoader loader, AcbError error) {
            }
        });
        AdTestSupport.await(() -> !received.isEmpty());
        final List<String> events = new ArrayList<>();
        received.get(0).setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            @Override
            public void onAdShow() {
                events.add("shown");
            }

            @Override
            public void onAdClick(AcbAd acbAd) {
                events.add("clicked");
            }

            @Override
            public void onAdDislike(AcbAd acbAd) {
            }
        });
        LinearLayout content = new LinearLayout(host);
        TextView title = new TextView(host);
        AcbNativeAdPrimaryView image = new AcbNativeAdPrimaryView(host);
        Button action = new Button(host);
        content.addView(title);
        content.addView(image);
        content.addView(action);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(host);
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdPrimaryView(image);
        container.setAdActionView(action);
        host.setContentView(container);
        container.fillNativeAd(received.get(0), "home");
        AdTestSupport.await(() -> events.contains("shown"));
        assertEquals("Cookbook ad", title.getText().toString());
        assertEquals("Open", action.getText().toString());
    }

    @Test
    public void aPlacementFollowsTheStrategyOfTheAdService() throws Exception {
        // Server bidding (flag 0), then the strategy kept (flag 1): AdCaffe's bid, outside any
        // waterfall.
        assertNull(loadRewarded().getVendorConfig().getWaterfallConfig());
        assertNull(loadRewarded().getVendorConfig().getWaterfallConfig());
        // A new strategy with a waterfall (flag 2): its details are fetched and it loads.
        http("POST", "/ads/strategy", "{\"tagid\":\"1004\",\"waterfall\":true}");
        try {
            assertNotNull(loadRewarded().getVendorConfig().getWaterfallConfig());
        } finally {
            http("POST", "/ads/strategy", "{\"tagid\":\"1004\",\"waterfall\":false}");
        }
        // Back to server bidding (flag 2 with no waterfall).
        assertNull(loadRewarded().getVendorConfig().getWaterfallConfig());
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

    private static AcbRewardAd loadRewarded() throws Exception {
        final List<AcbRewardAd> received = new ArrayList<>();
        AcbRewardAdManager.getInstance().createLoaderWithPlacement("RewardedAdcaffepanda").load(1, new AcbRewardAdLoader.AcbRewardAdLoadListener() {
            @Override
            public void onAdReceived(AcbRewardAdLoader loader, List<AcbRewardAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbRewardAdLoader loader, AcbError error) {
            }
        });
        AdTestSupport.await(() -> !received.isEmpty());
        return received.get(0);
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
