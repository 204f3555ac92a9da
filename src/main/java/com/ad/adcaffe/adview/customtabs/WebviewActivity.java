/*
 * Shows a URL from the launching intent in a full-screen in-app WebView with close, back and
 * forward controls. The WebViewClient lets the WebView load http and https links itself and sends
 * any other scheme to an outside app through an ACTION_VIEW intent. After each page finishes, it
 * shows back and forward only when WebView history allows them. A download request is not handled
 * in the WebView: the download listener opens the download URL in a Custom Tab and sets a flag, so
 * the activity finishes itself when the user comes back to it.
 */
package com.ad.adcaffe.adview.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ad.adcaffe.network.Constant;

import net.vallara.ads.R;

// 使用内嵌webview的CTA显示

public class WebviewActivity extends Activity {

    /**
     * Intent extra key under which callers put the URL that onCreate loads.
     */
    public static final String EXTRA_URL = "extra.url";

    private AppCompatImageView closeButton;
    private WebView webView;
    private AppCompatImageView backButton;
    private AppCompatImageView forwardButton;
    /**
     * Kept so the inner download listener can pass this activity to the Custom Tabs builder and
     * launcher.
     */
    private Activity mActivity;

    /**
     * Set only after a Custom Tab has been launched for a download; onResume reads it so that
     * returning from the tab closes this screen instead of showing the page that started the
     * download.
     */
    private boolean shouldCloseWhenResume = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity = this;

        closeButton = (AppCompatImageView) findViewById(R.id.webview_activity_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        webView = (WebView) findViewById(R.id.webview);
        // The client is set before loadUrl so the first page's redirects and its onPageFinished
        // also go through it.
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http sub-resources; the setter
            // exists only from API 21, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Download links reach this listener instead of being loaded as pages.
        webView.setDownloadListener(new AdCaffeWebViewDownLoadListener());
        webView.loadUrl(url);

        // 以下是webview前进后退功能
        backButton = (AppCompatImageView) findViewById(R.id.webview_activity_back_button);
        // Both arrows start hidden; onPageFinished shows them once history exists in that
        // direction.
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history left, the on-screen back arrow closes the activity, as the
                // hardware back key does.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        forwardButton = (AppCompatImageView) findViewById(R.id.webview_activity_forward_button);
        forwardButton.setVisibility(View.INVISIBLE);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
    }

    // monitor back button action
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed while history exists, so it walks pages first; otherwise
        // default handling runs, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The flag is checked on every resume, so after a download hand-off the activity closes as
        // soon as it is shown again.
        if (shouldCloseWhenResume) {
            finish();
        }
        super.onResume();
    }

    private WebViewClient webViewClient = new WebViewClient() {

        //在当前WebView中加载链接 捕获非http https 协议引导跳转外部应用
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            final Context context = webView.getContext();
            boolean success = false;
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    if (!scheme.equals("http") && !scheme.equals("https")) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector means the intent built from the URL is
                        // resolved only by its action, category and data.
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        // NEW_TASK is required because the start uses the application context, not
                        // an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.getApplicationContext().startActivity(intent);
                        }
                        // Success is true even when no app resolves, so the WebView never tries to
                        // load the unknown scheme itself.
                        success = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // False for http, https, an empty scheme or any exception, which leaves loading to the
            // WebView.
            return success;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // 根据前进后退菜单是否可用设置按钮是否可见
            if(webView.canGoBack()){
                backButton.setVisibility(View.VISIBLE);
            }else{
                backButton.setVisibility(View.INVISIBLE);
            }

            if(webView.canGoForward()){
                forwardButton.setVisibility(View.VISIBLE);
            }else{
                forwardButton.setVisibility(View.INVISIBLE);
            }

            super.onPageFinished(view, url);
        }

    };

    private class AdCaffeWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                Log.i(Constant.LOG_TAG, "url=" + url);
                Log.i(Constant.LOG_TAG, "userAgent=" + userAgent);
                Log.i(Constant.LOG_TAG, "contentDisposition=" + contentDisposition);
                Log.i(Constant.LOG_TAG, "mimetype=" + mimetype);
                Log.i(Constant.LOG_TAG, "contentLength=" + contentLength);
                // The download URL is opened in a browser tab, which handles the actual download.
                Uri uri = Uri.parse(url);

                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                builder.setStartAnimations(mActivity, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(mActivity, R.anim.slide_in_right, R.anim.slide_out_left);

                final CustomTabsIntent customTabsIntent = builder.build();

                // When the helper returns no package, the intent keeps no package and the system
                // chooses the handler.
                String packageName = CustomTabsHelper.getPackageNameToUse(mActivity);
                if (packageName != null && packageName.length() > 0) {
                    customTabsIntent.intent.setPackage(packageName);
                }

                customTabsIntent.launchUrl(mActivity, uri);
                // Set after a successful launch only; an exception skips it, so the activity stays
                // open.
                shouldCloseWhenResume = true;

            } catch (Exception e) {
                e.printStackTrace();
                Log.i(Constant.LOG_TAG, "download failed");

            }

        }
    }
}
