/*
 * Checks that canLoadAdAndRecordLoadingAd both tests a vendor's cap and records a load. Two
 * configs get identical settings. The capped vendor passes twice and is refused on the third call,
 * while the other vendor, counted apart, still passes.
 */
package net.vallara.ads.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's frequency caps: a vendor loads at most its cap within its frequency time. */
@RunWith(RobolectricTestRunner.class)
public class FrequencyCapProviderTest {

    @Test
    public void vendorAtItsCapCannotLoadWhileOthersStillCan() {
        Application app = RuntimeEnvironment.getApplication();
        AdapterConfig capped = new AdapterConfig("TESTCAPPEDNATIVE");
        capped.updateAdapterConfig(3600, 2, 5);
        AdapterConfig other = new AdapterConfig("TESTOTHERNATIVE");
        // Both configs get the same values, so only their vendor names set their counts apart.
        other.updateAdapterConfig(3600, 2, 5);

        assertTrue(FrequencyCapUtils.canLoadAdAndRecordLoadingAd(app, capped));
        assertTrue(FrequencyCapUtils.canLoadAdAndRecordLoadingAd(app, capped));
        // Refused on the third call, because each earlier true result recorded a load.
        assertFalse(FrequencyCapUtils.canLoadAdAndRecordLoadingAd(app, capped));
        // The other vendor still loads, so counts are kept per vendor, not shared.
        assertTrue(FrequencyCapUtils.canLoadAdAndRecordLoadingAd(app, other));
    }
}
