package com.ad.adcaffe.adview.mraid;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ad.adcaffe.adview.mraid.enums.MraidOrientation;
import com.ad.adcaffe.adview.utils.BaseWebView;

import java.net.URI;
import java.util.Locale;

/**
 * Joins an MRAID ad's page to the SDK. The page gets a window.mraid object whose calls navigate
 * to mraid://command?params; this bridge turns those into MraidBridgeListener calls, and any
 * other navigation into a click that opens the link. Events go back to the page through
 * mraid._fire.
 */
public class MraidBridge {
    private static final String TAG = "AdCaffeMraid";

    private static final String MRAID_JS = "(function(){"
            + "var listeners={},state='loading',resizeProperties={};"
            + "function call(command,params){var query=[];"
            + "for(var key in params){if(params[key]!==undefined)query.push(key+'='+encodeURIComponent(params[key]));}"
            + "window.location='mraid://'+command+(query.length?'?'+query.join('&'):'');}"
            + "window.mraid={"
            + "getVersion:function(){return '2.0';},"
            + "getState:function(){return state;},"
            + "isViewable:function(){return state!=='loading'&&state!=='hidden';},"
            + "addEventListener:function(event,listener){(listeners[event]=listeners[event]||[]).push(listener);},"
            + "removeEventListener:function(event,listener){var list=listeners[event]||[];var i=list.indexOf(listener);if(i>=0)list.splice(i,1);},"
            + "open:function(url){call('open',{url:url});},"
            + "close:function(){call('close',{});},"
            + "expand:function(url){call('expand',{url:url});},"
            + "setResizeProperties:function(properties){resizeProperties=properties;},"
            + "resize:function(){call('resize',resizeProperties);},"
            + "useCustomClose:function(use){call('useCustomClose',{shouldUseCustomClose:!!use});},"
            + "setOrientationProperties:function(properties){call('setOrientationProperties',properties);},"
            + "playVideo:function(uri){call('playVideo',{uri:uri});},"
            + "_fire:function(event,args){(listeners[event]||[]).slice().forEach(function(l){l.apply(null,args||[]);});},"
            + "_ready:function(){state='default';mraid._fire('stateChange',['default']);mraid._fire('ready');}"
            + "};})();";

    /**
     * What the ad's page asks of the SDK, and what happens to the page.
     */
    public interface MraidBridgeListener {
        /**
         * Called on the first onPageFinished after each setContentHtml.
         */
        void onPageLoaded();

        void onPageFailedToLoad();

        void onVisibilityChanged(boolean isVisible);

        /**
         * Returning true means the listener handled it; false lets WebChromeClient's default
         * handling run.
         */
        boolean onJsAlert(String message, JsResult result);

        boolean onConsoleMessage(ConsoleMessage consoleMessage);

        /**
         * Sizes and offsets are in dp, rounded by parseInt from whatever numbers the page sent.
         */
        void onResize(int widthDp, int heightDp, int offsetXDp, int offsetYDp,
                      CloseableLayout.ClosePosition customClosePosition, boolean allowOffscreen)
                throws MraidCommandException;

        void onExpand(URI uri, boolean shouldUseCustomClose) throws MraidCommandException;

        void onClose();

        void onUseCustomClose(boolean shouldUseCustomClose);

        void onSetOrientationProperties(boolean allowOrientationChange, MraidOrientation forcedOrientation)
                throws MraidCommandException;

        void onOpen(URI uri);

        void onPlayVideo(URI uri);

        void onUserClick();
    }

    /**
     * The WebView an MRAID ad renders in; it tells the bridge's listener when it is shown or hidden.
     */
    public static class MraidWebView extends BaseWebView {
        /**
         * Set by attachView to the bridge's listener; while it is null, visibility changes go
         * unreported.
         */
        private MraidBridgeListener visibilityListener;

        public MraidWebView(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibilityListener != null) {
                // isShown is false if this view or any ancestor is not visible, so hiding a parent
                // also reports false.
                visibilityListener.onVisibilityChanged(isShown());
            }
        }
    }

    private final MraidBridgeListener mListener;
    private MraidWebView mWebView;
    /**
     * Keeps onPageLoaded to one call per load, since onPageFinished can fire more than once.
     */
    private boolean mPageLoaded;

    public MraidBridge(MraidBridgeListener listener, MraidWebView webView) {
        mListener = listener;
        mWebView = webView;
    }

    public void attachView(MraidWebView webView) {
        mWebView = webView;
        // The field is private, but this class can set it because MraidWebView is nested in it.
        webView.visibilityListener = mListener;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating itself; both paths of handleUrl
                // return true, so a link never replaces the ad page.
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mPageLoaded) {
                    mPageLoaded = true;
                    mListener.onPageLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Reports each error as it arrives; mPageLoaded is left untouched, so a later
                // onPageFinished can still report onPageLoaded.
                mListener.onPageFailedToLoad();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The listener gets the first say; the default dialog handling runs only if the
                // listener returns false.
                return mListener.onJsAlert(message, result) || super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return mListener.onConsoleMessage(consoleMessage) || super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Loads the ad's markup with window.mraid defined ahead of it.
     */
    public void setContentHtml(String htmlData) {
        // Cleared before loading, so the new page's first onPageFinished reports onPageLoaded
        // again.
        mPageLoaded = false;
        // With a null base URL the page's base is about:blank.
        mWebView.loadDataWithBaseURL(null, "<script>" + MRAID_JS + "</script>" + htmlData,
                "text/html", "UTF-8", null);
    }

    /**
     * Puts the page in its default state and fires its ready event.
     */
    public void notifyReady() {
        // Only useful after onPageLoaded; before the script has run, mraid is undefined and the
        // call throws inside the page.
        injectJavaScript("mraid._ready()");
    }

    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        // Only the scheme "mraid" counts as a command; any other URL is treated as a link the user
        // followed.
        if (!"mraid".equals(uri.getScheme())) {
            // A link the ad navigates to is a click on the ad.
            try {
                // Parsed before onUserClick, so a malformed link is logged and dropped without
                // counting a click.
                URI target = new URI(url);
                mListener.onUserClick();
                mListener.onOpen(target);
            } catch (Exception e) {
                Log.e(TAG, "Invalid link: " + url);
            }
            return true;
        }
        String command = uri.getHost();
        try {
            runCommand(command, uri);
        } catch (MraidCommandException e) {
            Log.e(TAG, "mraid " + command + " failed: " + e.getMessage());
            // The page's error listeners receive the message and the command name, each quoted as
            // a JavaScript string literal.
            injectJavaScript("mraid._fire('error'," + "[" + quote(e.getMessage()) + "," + quote(command) + "])");
        }
        return true;
    }

    /**
     * Optional flags that are missing take defaults: shouldUseCustomClose false, allowOffscreen
     * true, allowOrientationChange true, close position top-right, orientation NONE. A missing
     * required value, such as an open or playVideo URI or a resize size or offset, raises
     * MraidCommandException.
     */
    private void runCommand(String command, Uri params) throws MraidCommandException {
        if ("close".equals(command)) {
            mListener.onClose();
        } else if ("expand".equals(command)) {
            String url = params.getQueryParameter("url");
            // An expand without a url passes null to the listener instead of failing.
            mListener.onExpand(url == null ? null : parseUri(url),
                    parseBoolean(params.getQueryParameter("shouldUseCustomClose"), false));
        } else if ("resize".equals(command)) {
            String position = params.getQueryParameter("customClosePosition");
            // For example, width=320&height=50.4&offsetX=0&offsetY=-10 gives 320, 50, 0 and -10;
            // an unknown customClosePosition fails the whole command.
            mListener.onResize(parseInt(params.getQueryParameter("width")), parseInt(params.getQueryParameter("height")),
                    parseInt(params.getQueryParameter("offsetX")), parseInt(params.getQueryParameter("offsetY")),
                    position == null ? CloseableLayout.ClosePosition.TOP_RIGHT : CloseableLayout.ClosePosition.fromMraidName(position),
                    parseBoolean(params.getQueryParameter("allowOffscreen"), true));
        } else if ("useCustomClose".equals(command)) {
            mListener.onUseCustomClose(parseBoolean(params.getQueryParameter("shouldUseCustomClose"), false));
        } else if ("setOrientationProperties".equals(command)) {
            String orientation = params.getQueryParameter("forceOrientation");
            mListener.onSetOrientationProperties(parseBoolean(params.getQueryParameter("allowOrientationChange"), true),
                    orientation == null ? MraidOrientation.NONE : parseOrientation(orientation));
        } else if ("open".equals(command)) {
            // Parsed before onUserClick, so a bad url fails without counting a click.
            URI target = parseUri(params.getQueryParameter("url"));
            mListener.onUserClick();
            mListener.onOpen(target);
        } else if ("playVideo".equals(command)) {
            mListener.onPlayVideo(parseUri(params.getQueryParameter("uri")));
        } else {
            // Reaches the page as an error event through handleUrl.
            throw new MraidCommandException("Unknown command: " + command);
        }
    }

    private static URI parseUri(String value) throws MraidCommandException {
        if (value == null) {
            throw new MraidCommandException("Missing URI");
        }
        try {
            return new URI(value);
        } catch (Exception e) {
            throw new MraidCommandException("Invalid URI: " + value);
        }
    }

    private static int parseInt(String value) throws MraidCommandException {
        try {
            // Goes through double, so fractions are accepted and rounded half up: "12.5" gives 13
            // and "-12.5" gives -12. Null, empty or non-numeric text throws.
            return (int) Math.round(Double.parseDouble(value));
        } catch (Exception e) {
            throw new MraidCommandException("Invalid number: " + value);
        }
    }

    private static boolean parseBoolean(String value, boolean defaultValue) throws MraidCommandException {
        if (value == null) {
            return defaultValue;
        }
        // Only the exact lowercase words count; "True" or "1" is an error, where
        // Boolean.parseBoolean alone would read them as false.
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(value);
        }
        throw new MraidCommandException("Invalid boolean: " + value);
    }

    private static MraidOrientation parseOrientation(String value) throws MraidCommandException {
        try {
            // Case-insensitive, so "portrait" gives PORTRAIT. Locale.US keeps the upper-casing the
            // same on every device locale, for example a Turkish one.
            return MraidOrientation.valueOf(value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            throw new MraidCommandException("Invalid orientation: " + value);
        }
    }

    private static String quote(String text) {
        // Backslashes are escaped before quotes, or the backslash added for each quote would be
        // doubled; it's becomes 'it\'s'. A null message becomes 'null'.
        return "'" + String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private void injectJavaScript(String script) {
        // A javascript: URL runs the script in the current page instead of navigating away.
        mWebView.loadUrl("javascript:" + script);
    }
}
