/*
 * Drives MraidBridge through its WebViewClient with a recording listener and checks the exact
 * order of listener calls. A finished page gives onPageLoaded, and an mraid open gives a user
 * click plus an open with the decoded URL. A full resize gives onResize with its parsed values,
 * close gives onClose, and a plain http link is also treated as a user click and an open. A
 * malformed resize reaches no listener method but is sent back to the page as an error.
 */
package com.ad.adcaffe.adview.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MraidBridgeTest {

    @Test
    public void pageCommandsReachTheListener() {
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy records each call as the method name plus its arguments. It returns
        // false for boolean methods and null for the rest.
        MraidBridge.MraidBridgeListener listener = (MraidBridge.MraidBridgeListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MraidBridge.MraidBridgeListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // As MraidView renders an ad.
        MraidBridge.MraidWebView webView = new MraidBridge.MraidWebView(RuntimeEnvironment.getApplication());
        MraidBridge bridge = new MraidBridge(listener, webView);
        bridge.attachView(webView);
        bridge.setContentHtml("<a onclick=\"mraid.open('http://localhost/land')\">ad</a>");
        // The loaded HTML has the mraid script added, which defines window.mraid.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("window.mraid="));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "about:blank");
        client.shouldOverrideUrlLoading(webView, "mraid://open?url=http%3A%2F%2Flocalhost%2Fland");
        client.shouldOverrideUrlLoading(webView,
                "mraid://resize?width=300&height=250&offsetX=0&offsetY=10&customClosePosition=bottom-left");
        client.shouldOverrideUrlLoading(webView, "mraid://close");
        client.shouldOverrideUrlLoading(webView, "mraid://resize?width=wide");
        client.shouldOverrideUrlLoading(webView, "http://localhost/link");

        assertEquals(Arrays.asList("onPageLoaded", "onUserClick", "onOpen[http://localhost/land]",
                "onResize[300, 250, 0, 10, BOTTOM_LEFT, true]", "onClose",
                "onUserClick", "onOpen[http://localhost/link]"), calls);
        // The malformed resize went back to the page as an error event.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:mraid._fire('error'"));
    }
}
