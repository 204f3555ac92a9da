/*
 * Shows an MRAID ad inside a FrameLayout. fillMraidView builds a new web view, sizes it by ad
 * format and gives it to an MraidBridge, which loads the HTML. The bridge reports page events
 * through mraidBridgeListener. Of these, page load, user click and open act: the first two are
 * forwarded to the caller's MraidAdListener, and open launches the URI. The other events only log.
 * Until fillMraidView supplies a listener, defaultListener logs the events.
 */
package com.ad.adcaffe.adview.mraid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ad.adcaffe.adview.mraid.enums.MraidAdFormat;
import com.ad.adcaffe.adview.mraid.enums.MraidOrientation;
import com.ad.adcaffe.adview.utils.WebViewUtils;
import com.ad.adcaffe.network.AdCaffeManager;

import java.net.URI;

public class MraidView extends FrameLayout {
    public static final String TAG = "AdCaffeMraid";
    private Context mContext;
    private MraidAdFormat mType;
    private String mHtmlData;
    private MraidBridge mBridge;
    /**
     * Holds this view so the anonymous listeners below can pass it to MraidAdListener callbacks
     * and use it in place of MraidView.this.
     */
    private MraidView mMraidView;
    private MraidAdListener mMraidAdListener;
    public interface MraidAdListener {
        public void onRenderFailed(Exception e);
        public void onClick(MraidView view);
        public void onShow(MraidView view);
    }
    /**
     * Pixel size of the web view, set by fillMraidView. Because these are fields, a format
     * matching none of the three branches keeps the size from the previous call, or 0 on the first
     * call.
     */
    int width = 0;
    int height = 0;

    public MraidView(Context context) {
        super(context);
        // Keeps the application context rather than the caller's. For this reason onOpen starts
        // activities with FLAG_ACTIVITY_NEW_TASK, which a non-activity context requires.
        mContext = context.getApplicationContext();
        mMraidView = this;
        // Field initializers run before the constructor body, so defaultListener is already set at
        // this point.
        mMraidAdListener = defaultListener;
    }

    /**
     * The given listener replaces the current one before rendering starts. A null type makes
     * mType.equals throw, and the catch block reports that through onRenderFailed.
     */
    public void fillMraidView(MraidAdFormat type, String htmlData, MraidAdListener listener) {
        mType = type;
        mHtmlData = htmlData;
        mMraidAdListener = listener;
        try {
            // Walks backwards so that removing index i does not shift the children still to be
            // visited. Only MraidWebView children are removed and destroyed; any other child views
            // stay.
            for (int i = mMraidView.getChildCount() - 1; i >= 0; i--) {
                View child = mMraidView.getChildAt(i);
                if (child instanceof MraidBridge.MraidWebView) {
                    mMraidView.removeViewAt(i);
                    ((MraidBridge.MraidWebView) child).destroy();
                }
            }
            MraidBridge.MraidWebView webView = new MraidBridge.MraidWebView(mContext);
            webView.getSettings().setJavaScriptEnabled(true);
            // The limit is 100 × 1024 × 1024 = 104,857,600 bytes.
            webView.getSettings().setAppCacheMaxSize(100*1024*1024);
            String appCachePath = mContext.getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setDomStorageEnabled(true);

            // Remote debugging of web contents is enabled only on API 19 or higher and only when
            // the app is built debuggable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                webView.setWebContentsDebuggingEnabled(true);
            }
            // Banner formats use fixed dp sizes, 320×50 and 300×169, converted to pixels by
            // WebViewUtils.dp2px. Interstitials take the full screen size reported by
            // AdCaffeManager.
            if (mType.equals(MraidAdFormat.MRAID_BANNER)) {
                width = WebViewUtils.dp2px(320, mMraidView);
                height = WebViewUtils.dp2px(50, mMraidView);
            } else if (mType.equals(MraidAdFormat.MRAID_LARGE_BANNER)) {
                width = WebViewUtils.dp2px(300, mMraidView);
                height = WebViewUtils.dp2px(169, mMraidView);
            } else if (mType.equals(MraidAdFormat.MRAID_INTERSTITIAL)) {
                width = AdCaffeManager.getInstance(mContext).getScreenWidth();
                height = AdCaffeManager.getInstance(mContext).getScreenHeight();
            }
            webView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            // The bridge receives the listener and web view, then loads the HTML. The web view
            // joins the layout only after these steps succeed.
            mBridge = new MraidBridge(mraidBridgeListener, webView);
            mBridge.attachView(webView);
            mBridge.setContentHtml(mHtmlData);
            mMraidView.addView(webView);
        } catch (Exception e) {
            Log.e(TAG, "exception happend when rendering mraid ad");
            e.printStackTrace();
            mMraidAdListener.onRenderFailed(e);
        }

    }

    private MraidBridge.MraidBridgeListener mraidBridgeListener = new MraidBridge.MraidBridgeListener() {
        @Override
        public void onPageLoaded() {
            Log.d(TAG, "onPageLoaded");
            // Notifies the page through the bridge that it is ready, then tells the listener the
            // ad is shown.
            mBridge.notifyReady();
            mMraidAdListener.onShow(mMraidView);
        }

        @Override
        public void onPageFailedToLoad() {
            Log.d(TAG, "onPageFailedToLoad");

        }

        @Override
        public void onVisibilityChanged(final boolean isVisible) {
            Log.d(TAG, "onVisibilityChanged");

        }

        @Override
        public boolean onJsAlert(final String message, final JsResult result) {
            Log.d(TAG, "onJsAlert");
            return false;

        }

        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            Log.d(TAG, "onConsoleMessage");
            return false;
        }

        @Override
        public void onResize(final int widthDp, final int heightDp, final int offsetXDp,
                             final int offsetYDp, final CloseableLayout.ClosePosition customClosePosition,
                             final boolean allowOffscreen) throws MraidCommandException {
            Log.d(TAG, "onResize");
        }

        @Override
        public void onExpand(final URI uri, final boolean shouldUseCustomClose) throws
                MraidCommandException {
            Log.e(TAG, "onExpand");
        }

        @Override
        public void onClose() {
            Log.d(TAG, "onClose");
        }

        @Override
        public void onUseCustomClose(final boolean shouldUseCustomClose) {
            Log.d(TAG, "onUseCustomClose");
        }

        @Override
        public void onSetOrientationProperties(final boolean allowOrientationChange,
                                               final MraidOrientation forcedOrientation)
                throws MraidCommandException {
            Log.d(TAG, "onSetOrientationProperties");
        }

        @Override
        public void onOpen(final URI uri) {
            Log.d(TAG, "onOpen");
            Log.d(TAG, uri.toString());
            // Converts the java.net.URI to an android Uri for the intent. The BROWSABLE category
            // with a null component lets the system choose among activities that accept browsable
            // links.
            Uri ru = Uri.parse(uri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, ru);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "no activity found to open " + ru);
            }
        }

        @Override
        public void onPlayVideo(final URI uri) {
            Log.d(TAG, "onPlayVideo");
        }

        @Override
        public void onUserClick() {
            Log.d(TAG, "onUserClick");
            // Only this callback forwards a click to the ad listener.
            mMraidAdListener.onClick(mMraidView);
        }
    };

    private MraidAdListener defaultListener = new MraidAdListener() {
        @Override
        public void onRenderFailed(Exception e) {
            Log.e(TAG, "Fail to render mraid ad.");
            e.printStackTrace();
        }

        @Override
        public void onClick(MraidView view) {
            Log.d(TAG, "mraid ad clicked.");
        }

        @Override
        public void onShow(MraidView view) {
            Log.d(TAG, "mraid ad displayed.");
        }
    };

    /**
     * Returns the format from the last fillMraidView call, or null before any call.
     */
    public MraidAdFormat getmType() {
        return mType;
    }

    /**
     * Returns the HTML from the last fillMraidView call, or null before any call.
     */
    public String getmHtmlData() {
        return mHtmlData;
    }
}
