/*
 * Serves a fixed JSON config at /adsconfig from a loopback HttpServer and builds an AcbAdConfig
 * from the encoded raw resource R.raw.splash plus that URL. The test first reads values that come
 * from the bundled resource. It then pumps Robolectric's main looper until listeners have been
 * told at least twice and segmentId reads 7, after which the remote values are checked. Listener
 * notices are posted to the main looper, so they only arrive while it is idled.
 */
package net.vallara.goldeneye.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import net.vallara.ads.R;
import net.vallara.ads.common.utils.AcbVersionControlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcbAdConfigTest {

    private HttpServer configService;

    @Before
    public void startConfigService() throws Exception {
        configService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        configService.createContext("/adsconfig", exchange -> {
            // The remote config sets segmentId to 7 and a splash timeout of 3000, which the final
            // assertions look for.
            byte[] body = "{\"segmentId\":7,\"splashAds\":{\"launch\":{\"timeout\":3000}}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        configService.start();
    }

    @After
    public void stopConfigService() {
        configService.stop(0);
    }

    @Test
    public void readsBundledConfigThenTellsListenersOfRemoteConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AcbVersionControlUtils.initLaunchInfo(app);
        String url = "http://127.0.0.1:" + configService.getAddress().getPort() + "/adsconfig";
        AcbAdConfig config = new AcbAdConfig(app, "testconfig", R.raw.splash, url, "key", "1", 1, 1, "1.0", null);
        // A one-element array so the lambda can count notices while capturing only an effectively
        // final local.
        final int[] changes = {0};
        config.addAcbAdConfigChangeListener(() -> changes[0]++);

        // The bundled, encoded raw resource.
        assertTrue(config.exists("adAdapter"));
        assertTrue(config.getMap("splashAds").containsKey("SplashToutiao"));
        // The default 5 comes back here, so before the fetch segmentId is not an integer the
        // bundled config provides.
        assertEquals(5, config.optInteger(5, "segmentId"));

        // The first notice is the initial one; another follows the remote fetch. The app's own ad
        // config, which App starts, is served by the same provider and may notify too.
        for (int i = 0; i < 200 && (changes[0] < 2 || config.optInteger(0, "segmentId") != 7); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(changes[0] >= 2);
        assertEquals(7, config.getInteger("segmentId"));
        assertEquals(3000, config.optInteger(0, "splashAds", "launch", "timeout"));
        // splashAds from the remote config has no "other" key, so the default is returned.
        assertEquals("none", config.optString("none", "splashAds", "other"));
    }
}
