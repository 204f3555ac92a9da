/*
 * Fills the frame with one child at a time for an ad's main media, and each fill method first
 * clears what was there. The target size and bitmap config set beforehand are passed on when an
 * image is loaded from a URL. The scale type is kept so that both the current image view and any
 * image view made later get it. The getters hand out the views last created, for callers that need
 * to tune them.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The slot of a native ad's main media: an image loaded from its URL, an HTML creative in a
 * WebView (with a loading mark until the page has finished), or a view the vendor gives.
 */
public class AcbNativeAdPrimaryView extends FrameLayout {
    private ImageView normalImageView;
    private WebView webView;
    private ImageView progressBar;
    /**
     * CENTER_CROP until setImageViewScaleType is called; it is applied to each image view this
     * class creates.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig;

    public AcbNativeAdPrimaryView(Context context) {
        super(context);
    }

    public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only later fillNormalImageView calls read these values; an image that is already loading
     * keeps the size it started with.
     */
    public void setTargetSizePX(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (normalImageView != null) {
            normalImageView.setScaleType(scaleType);
        }
    }

    public void fillNormalImageView(Context context, String url) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(scaleType);
        // Going through fillCustomView clears the frame and records this view as normalImageView
        // before the load starts.
        fillCustomView(imageView);
        AcbNativeAdIconView.loadImage(imageView, url, targetWidth, targetHeight, bitmapConfig);
    }

    public void fillWebView(Context context, String html) {
        removeAllViews();
        webView = new WebView(context);
        progressBar = new ImageView(context);
        progressBar.setImageResource(android.R.drawable.ic_popup_sync);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading mark once the HTML has loaded; the WebView itself stays in
                // place.
                progressBar.setVisibility(View.GONE);
            }
        });
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void fillCustomView(View view) {
        removeAllViews();
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Any other kind of view clears the image-view reference, so a later scale type change
        // touches nothing.
        normalImageView = view instanceof ImageView ? (ImageView) view : null;
    }

    public ImageView getNormalImageView() {
        return normalImageView;
    }

    public WebView getWebView() {
        return webView;
    }

    public ImageView getProgressBar() {
        return progressBar;
    }
}
