/*
 * Checks that the SDK takes up an ad config served by the config service, and that a later forced
 * refresh keeps that config without telling listeners of a change. The test puts a copy of the
 * bundled config with segmentId set to 7 on the service. It then waits until the SDK reads 7 and
 * the counting listener has fired, and takes a baseline. Next it asks for the config again and
 * waits for the last-refresh time to move past the first one. The finally block puts the bundled
 * config back so that later tests see it.
 */
package net.vallara;

import static net.vallara.SdkTestSupport.await;
import static net.vallara.SdkTestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.goldeneye.config.AcbConfigChangeListener;
import net.vallara.goldeneye.config.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK config's remote refresh: needs stubs/server (started by stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    /** Lets notifications already under way arrive. */
    private static void settle() throws InterruptedException {
        // The sleep gives the SDK's background threads time to post their work, and idling the
        // main looper then runs what they posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configRefreshesFromTheConfigServiceAndA304KeepsIt() throws Exception {
        // Counts every onChanged over the whole test, so that the second check can compare against
        // a baseline.
        final AtomicInteger changes = new AtomicInteger();
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        String bundled = new String(Files.readAllBytes(Paths.get("src/main/config/adconfig.json")), StandardCharsets.UTF_8);
        // The replace matches the exact text "segmentId": 1, with its spacing and comma; if the
        // bundled file is written differently nothing changes and the await below times out.
        http("PUT", "/adsconfig", bundled.replace("\"segmentId\": 1,", "\"segmentId\": 7,"));
        try {
            // The SDK's first fetch runs once the main looper turns after the app's start.
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both parts must hold: the value 7 is in use and at least one change has been
                    // announced.
                    return AdConfig.optInteger(0, "segmentId") == 7 && changes.get() > 0;
                }
            });
            // Settling first lets late notifications from the first fetch land in the baseline
            // instead of counting against the refresh.
            settle();
            final int changesBefore = changes.get();
            final long firstSync = ConfigUtils.getConfigLastRefreshTime(RuntimeEnvironment.getApplication());

            AdConfig.requestAdConfig(true);
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A refresh time later than the baseline shows that the second fetch has
                    // finished.
                    return ConfigUtils.getConfigLastRefreshTime(RuntimeEnvironment.getApplication()) > firstSync;
                }
            });
            settle();
            assertEquals(7, AdConfig.optInteger(0, "segmentId"));
            // An unchanged count means the second fetch reported no change.
            assertEquals(changesBefore, changes.get());
        } finally {
            http("PUT", "/adsconfig", bundled);
        }
    }
}
