package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 14 for the Toutiao adapters (Pangle stand-in): each ad type loads through its manager from
 * the bundled config's Toutiao placements and shows, and display, click, dislike or close (and the
 * reward) reach the host's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ToutiaoAdsTest {
    private Activity activity;

    @Before
    public void startHost() {
        AdTestSupport.setAndroidId();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void expressAdShowsInTheExpressViewAndReportsClickAndDislike() throws Exception {
        AcbExpressAdView adView = new AcbExpressAdView(activity, "ExpressToutiao", "home");
        VendorAds.Events events = new VendorAds.Events();
        adView.setExpressAdViewListener(events);
        activity.setContentView(adView);
        adView.switchAd();
        events.await(1);
        VendorAds.tap(adView, "Ad 1 for code id toutiao-express-1");
        VendorAds.tap(adView, "\u00d7");
        VendorAds.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Not interested");
        assertEquals(Arrays.asList("displayed", "clicked", "disliked"), events.await(3));
        adView.destroy();
    }

    @Test
    public void interstitialAndFullScreenVideoAdsShowAndReportClickAndClose() throws Exception {
        for (String placement : new String[]{"InterstitialToutiao", "InterstitialToutiaoVideo"}) {
            VendorAds.Events events = new VendorAds.Events();
            VendorAds.interstitialAd(placement, events).show(activity, "home");
            assertEquals(placement, Arrays.asList("displayed", "clicked", "closed"), VendorAds.tapAndClosePage(events, "Ad 1", 3));
        }
    }

    @Test
    public void nativeAdFillsTheHostViewsAndReportsClickAndDislike() throws Exception {
        VendorAds.Events events = new VendorAds.Events();
        AcbNativeAdContainerView container = VendorAds.fill(activity, VendorAds.nativeAd("NativeToutiao", events), new ImageView(activity));
        events.await(1);
        assertEquals("Ad 1 for code id toutiao-native-1", ((TextView) container.getAdTitleView()).getText().toString());
        container.getAdActionView().performClick();
        events.await(2);
        container.getAdDislikeView().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("displayed", "clicked", "disliked"), events.await(3));
    }

    @Test
    public void rewardedVideoShowsAndReportsClickRewardAndClose() throws Exception {
        VendorAds.Events events = new VendorAds.Events();
        VendorAds.rewardAd("RewardedToutiao", events).show(activity, "home");
        assertEquals(Arrays.asList("displayed", "clicked", "rewarded", "closed"), VendorAds.tapAndClosePage(events, "Ad 1", 4));
    }

    @Test
    public void splashShowsInItsContainerAndReportsClickAndSkip() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        VendorAds.Events events = new VendorAds.Events();
        AcbSplashAdManager.show(activity, container, "SplashToutiao", "launch", events);
        assertEquals("displayed", events.await(1).get(0));
        VendorAds.tap(container, "Ad 1");
        VendorAds.tap(container, "Skip");
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), events.await(3));
        AcbSplashAdManager.release();
    }
}
