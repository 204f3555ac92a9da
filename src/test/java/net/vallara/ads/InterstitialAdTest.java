package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.quietInterstial.BackgroundActivity;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.ExpressInterstitial.AcbExpressInterstitalQuietActivity;
import net.vallara.ads.interstitialad.NativeInterstitial.AcbNativeInterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 14, interstitial: ads of a native and of an express vendor (the Pangle stand-in) show in the
 * SDK's pages, the express one quietly, and report display, click and close.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Test
    public void nativeAndExpressAdsShowInTheirPagesAndReportDisplayClickAndClose() throws Exception {
        AdTestSupport.setAndroidId();
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        List<String> nativeEvents = new ArrayList<>();
        load("InterstitialToutiaoNative", nativeEvents).show(host, "home");
        ActivityController<?> page = start(AcbNativeInterstitialActivity.class, app);
        page.get().findViewById(R.id.action).performClick();
        AdTestSupport.await(() -> nativeEvents.size() == 2);
        page.get().findViewById(R.id.close_btn).performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> nativeEvents.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), nativeEvents);

        List<String> expressEvents = new ArrayList<>();
        load("InterstitialToutiaoExpress", expressEvents).showQuietly(app, "home");
        start(BackgroundActivity.class, app);
        page = start(AcbExpressInterstitalQuietActivity.class, app);
        ((ViewGroup) page.get().findViewById(R.id.content_view)).getChildAt(0).performClick();
        AdTestSupport.await(() -> expressEvents.size() == 2);
        page.get().findViewById(R.id.close_btn).performClick();
        page.pause().stop().destroy();
        AdTestSupport.await(() -> expressEvents.size() == 3);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), expressEvents);
    }

    private static AcbInterstitialAd load(String placement, final List<String> events) throws Exception {
        final List<AcbInterstitialAd> received = new ArrayList<>();
        AcbInterstitialAdManager.getInstance().createLoaderWithPlacement(placement).load(1, new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbInterstitialAdLoader loader, AcbError error) {
            }
        });
        AdTestSupport.await(() -> !received.isEmpty());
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
        return received.get(0);
    }

    /** Starts the activity that the SDK asked for, which must be of the given class. */
    private static ActivityController<?> start(Class<? extends Activity> expected, Application app) throws Exception {
        AdTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }
}
