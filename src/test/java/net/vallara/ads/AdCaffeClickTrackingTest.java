package net.vallara.ads;

import static net.vallara.SdkTestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.webkit.WebView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.banner.BannerView;
import com.ad.adcaffe.adview.customtabs.WebviewActivity;
import com.ad.adcaffe.network.AdCaffeManager;
import com.ad.adcaffe.network.AdSharedPreferenceManager;

import net.vallara.ads.expressad.AcbExpressAdView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An AdCaffe banner's click opens its landing page, or downloads the app of a download ad,
 * and its impression and click trackers reach the ad service (stubs/server), a failed one at the
 * next init. The click test runs first:
 * the SDK starts pages from the application of its first start, which the first test makes.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdCaffeClickTrackingTest {

    @Test
    public void aClickOpensTheLandingPageAndTheTrackersReachTheService() throws Exception {
        BannerView banner = showBanner();
        String ad = banner.getAdDisplayed().id;
        AdTestSupport.await(() -> http("GET", "/ads/hits", null).contains("\"kind\":\"imp\",\"ad\":\"" + ad));

        banner.getImageView().performClick();
        WebviewActivity page = AdTestSupport.startRequested(WebviewActivity.class).get();
        assertEquals(banner.getAdDisplayed().ad.ctaurl, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        AdTestSupport.await(() -> http("GET", "/ads/hits", null).contains("\"kind\":\"click\",\"ad\":\"" + ad));
    }

    @Test
    public void aDownloadAdsClickDownloadsItsApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BannerView banner;
        http("POST", "/ads/download", "{\"on\":true}");
        try {
            banner = showBanner();
        } finally {
            http("POST", "/ads/download", "{\"on\":false}");
        }
        banner.getImageView().performClick();
        // The ad's link redirects to the APK, which the system's download manager fetches.
        DownloadManager downloads = (DownloadManager) banner.getContext().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        AdTestSupport.await(() -> shadowOf(downloads).getRequestCount() == 1);
        Cursor download = downloads.query(new DownloadManager.Query());
        download.moveToFirst();
        assertTrue(download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)).endsWith("/ads/app/cookbook.apk"));
        assertEquals(banner.getAdDisplayed().ad.appname, download.getString(download.getColumnIndex(DownloadManager.COLUMN_TITLE)));
    }

    @Test
    public void aFailedTrackerIsKeptAndSentAtTheNextInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Ad ad;
        http("POST", "/ads/fail", "{\"on\":true}");
        try {
            ad = showBanner().getAdDisplayed();
            // The dropped impression is kept for later.
            AdTestSupport.await(() -> AdSharedPreferenceManager.getInstance(app).getAllRecord().toString().contains("imp?ad=" + ad.id));
        } finally {
            http("POST", "/ads/fail", "{\"on\":false}");
        }
        String hit = "\"kind\":\"imp\",\"ad\":\"" + ad.id;
        assertFalse(http("GET", "/ads/hits", null).contains(hit));
        // The app's next start initialises AdCaffe again, which sends what was kept.
        AdCaffeManager.init(app, "adcaffepanda_appID");
        AdTestSupport.await(() -> http("GET", "/ads/hits", null).contains(hit));
    }

    /** Shows the Adcaffepanda banner placement in an AcbExpressAdView, as a host does. */
    private static BannerView showBanner() throws Exception {
        AdTestSupport.setAndroidId();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AcbExpressAdView adView = new AcbExpressAdView(host, "ExpressAdcaffepanda", "home");
        host.setContentView(adView);
        adView.switchAd();
        AdTestSupport.await(() -> AdTestSupport.find(adView, BannerView.class) != null);
        return AdTestSupport.find(adView, BannerView.class);
    }
}
