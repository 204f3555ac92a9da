/*
 * Checks that the app's startup has initialised the ad SDK from its bundled config and activated
 * its placements. It then switches the SDK to its all-fake test mode and loads two native ads from
 * one placement, collecting the listener's callbacks in lists. The main looper is idled after
 * startup and after the load, so queued SDK work and callbacks run before the assertions.
 */
package net.vallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.nativead.AcbNativeAdLoader;
import net.vallara.ads.nativead.AcbNativeAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's start (the app's Application starts it) and its fake ads in a test mode. */
@RunWith(RobolectricTestRunner.class)
public class AcbAdsStartTest {

    @Test
    public void appStartInitialisesTheSdkAndANativePlacementLoadsFakeAds() {
        // Robolectric created the manifest's Application, com.mh.cookbook.App, whose onCreate
        // starts the SDK from the bundled config and activates its placements.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AcbAds.getInstance().isInitialized());
        // A value read back from the bundled config shows that the config was loaded at startup.
        assertEquals("kuaishou-app-1", AdConfig.optString("", "adAdapter", "kuaishounative", "appid"));
        assertTrue(Arrays.asList(AcbNativeAdManager.getInstance().getActivePlacements()).contains("NativeToutiao"));

        // The test mode is set before the loader is created, so that the load is expected to
        // produce fake ads.
        AcbAds.getInstance().setTestMode("all_fake");
        final List<AcbNativeAd> received = new ArrayList<>();
        final List<AcbError> finished = new ArrayList<>();
        AcbNativeAdLoader loader = AcbNativeAdManager.getInstance().createLoaderWithPlacement("NativeToutiao");
        // Asks for 2 ads. Received ads may come in one or more onAdReceived calls, and the load
        // ends with one onAdFinished.
        loader.load(2, new AcbNativeAdLoader.AcbNativeAdLoadListener() {
            @Override
            public void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbNativeAdLoader loader, AcbError error) {
                finished.add(error);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Both requested ads must have arrived after a single idle, the first one a fake native
        // ad.
        assertEquals(2, received.size());
        assertTrue(received.get(0) instanceof AcbFakeNativeAd);
        assertEquals(1, finished.size());
        // A null error in the only finish callback means the load ended without failure.
        assertNull(finished.get(0));
    }
}
