/*
 * Follows an ad's click URL through its redirects in an off-screen WebView with JavaScript on.
 * http and https navigations stay inside the WebView, while a Play Store link or any other scheme
 * is handed to the system as an ACTION_VIEW intent. An SSL error, a main-frame HTTP error, or a
 * scheme that no app can open is reported through ReDirectListener. jumpToLandingPage can start a
 * 20-second timeout on a handler, which callers clear with cancelHandlerCallback, and stopLoading
 * halts the WebView.
 */
package com.ad.adcaffe.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.interstitial.InterstitialActivity;

import net.vallara.ads.R;

public class ReDirectHelper {

    private Context mContext;

    private AdTracker mTracker;

    private WebView webView;
    private Ad mAd;
    private ReDirectListener mReDirectListener;

    /**
     * Receives the timeout message from jumpToLandingPage; how that message is handled is set by
     * InterstitialActivity.RedirectHandler.
     */
    private final InterstitialActivity.RedirectHandler mHandler = new InterstitialActivity.RedirectHandler();

    /**
     * Counts the http and https hops the WebView follows within one jumpToLandingPage call; reset
     * to zero at the start of each call.
     */
    private int redirectCount = 0;

    public interface ReDirectListener {
        void onRedirectFailed();
    }

    public ReDirectHelper(Context context, AdTracker tracker, Ad ad, ReDirectListener listener) {
        // The WebView is built on the application context, which is also used to start activities,
        // so each intent here needs FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
        mTracker = tracker;
        mReDirectListener = listener;
        mAd = ad;
        webView = new WebView(mContext);

        // setMixedContentMode exists only from Lollipop on; there it lets HTTPS pages in the chain
        // load HTTP resources.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        Log.i(Constant.LOG_TAG,"UA: "+webView.getSettings().getUserAgentString());
    }

    public void cancelHandlerCallback() {
        // Passing null removes every pending callback and message, including the timeout Runnable
        // posted by jumpToLandingPage.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void stopLoading() {
        if(webView != null) {
            webView.stopLoading();
        }
        Log.i(Constant.LOG_TAG,"Redirect: Stop webview loading");
    }

    /**
     * A main-frame HTTP error sets this to false, and from then on every navigation is blocked by
     * returning true. Nothing here sets it back, so it stays false for the rest of this helper's
     * life.
     */
    boolean shouldRedirect = true;

    public void jumpToLandingPage(String url, boolean needTimeOut, final String placementID) {

        redirectCount = 0;

        if(needTimeOut) {
            // After 20000 ms a message with what 0 is sent to mHandler, unless
            // cancelHandlerCallback has removed the posted Runnable first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 0;
                    mHandler.sendMessage(message);
                }
            },20000);
        }

        // A new client is set on each call, replacing the client from any earlier call.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                Log.i(Constant.LOG_TAG,url);

                if (!shouldRedirect) {
                    return true;
                }

                // This check runs before the http and https rules because an https store link
                // would otherwise load inside the WebView instead of opening the store.
                if (url.contains("play.google.com/store/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    return true;
                }

                if(url.contains("http://")) {
                    redirectCount++;
                    // Returning false lets the WebView load the URL itself and follow whatever
                    // redirect comes next.
                    return false;
                }

                if(url.contains("https://")) {
                    redirectCount++;
                    return false;
                }

                // Any other scheme, such as an app's own scheme, goes to the system. If no app
                // handles it, the redirect is reported as failed.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.i(Constant.LOG_TAG,"Redirect: no app for "+url);
                    mReDirectListener.onRedirectFailed();
                }
                // Returning true keeps the WebView from loading this URL, whether or not an app
                // accepted the intent.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Favicon requests get a response built here instead of being fetched from the
                // network.
                if (url.endsWith("/favicon.ico")) {
                    String imgURL = "drawable://" + R.drawable.close_button;
                    return new WebResourceResponse(imgURL, null, null);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.i(Constant.LOG_TAG,"ssl error");
                // cancel aborts the load instead of proceeding past the certificate error.
                handler.cancel();
                mReDirectListener.onRedirectFailed();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(Constant.LOG_TAG,errorCode+" "+description+" "+failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.i(Constant.LOG_TAG,errorResponse.getStatusCode()+"");
                // This fires for an HTTP error on any resource, not only the main page. Only
                // main-frame errors are treated as a failed redirect.
                if (request.isForMainFrame()) {
                    mReDirectListener.onRedirectFailed();
                    shouldRedirect = false;
                }
                super.onReceivedHttpError(view, request, errorResponse);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(Constant.LOG_TAG,"Redirect onPageStarted: "+url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(Constant.LOG_TAG,"Redirect onPageFinished: "+url);
            }
        });


        if(webView != null) {
            webView.loadUrl(url);
        } else {
            webView = new WebView(mContext);
            webView.loadUrl(url);
        }

    }

}
