/*
 * Runs WebviewActivity under Robolectric with a landing URL and checks that its WebView loaded
 * that URL. It then asks the WebViewClient about two links: an https link stays in the WebView,
 * while a market link is handed off by starting a VIEW intent for it.
 */
package com.ad.adcaffe.adview.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.vallara.ads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void showsLandingPageAndHandsAppLinksToTheirApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.example.store", "com.example.store.DetailsActivity");
        // Registers an activity of another package with a filter for VIEW intents with the market
        // scheme, so such an intent resolves in the test package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

        Intent intent = new Intent(app, WebviewActivity.class)
                .putExtra(WebviewActivity.EXTRA_URL, "http://localhost/landing");
        // setup drives the activity to the resumed, visible state, so it has loaded the URL before
        // the checks run.
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("http://localhost/landing", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView loads the link itself; true means the client took the link over.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.game", opened.getDataString());
    }
}
