/*
 * Holds one child that fills the frame: either an ImageView loaded from a URL or a view the vendor
 * supplies. fillIconImageView creates the ImageView, installs it through fillCustomView and then
 * loads the image with the size and bitmap config already set. setTargetSizePX and setBitmapConfig
 * therefore have to be called before filling to take effect.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * The slot of a native ad's icon: the icon image loaded from its URL, or a view the vendor gives.
 */
public class AcbNativeAdIconView extends FrameLayout {
    private ImageView imageView;
    private int targetWidth;
    private int targetHeight;
    private Bitmap.Config bitmapConfig;

    public AcbNativeAdIconView(Context context) {
        super(context);
    }

    public AcbNativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetSizePX(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void fillIconImageView(Context context, String url) {
        imageView = new ImageView(context);
        fillCustomView(imageView);
        loadImage(imageView, url, targetWidth, targetHeight, bitmapConfig);
    }

    public void fillCustomView(View view) {
        // Any earlier child is removed first, so the frame only ever holds the latest view.
        removeAllViews();
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (view instanceof ImageView) {
            imageView = (ImageView) view;
        } else {
            // A non-image custom view clears the reference, so getImageView then returns null.
            imageView = null;
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Sizes of 0 keep the image's own size; a config of RGB_565 decodes with half the memory.
     */
    static void loadImage(ImageView target, String url, int width, int height, Bitmap.Config config) {
        // With a null or empty URL, the ImageView stays in place with nothing loaded.
        if (url == null || url.isEmpty()) {
            return;
        }
        RequestOptions options = new RequestOptions();
        // Both sizes must be positive; 100 by 0 loads at the image's own size.
        if (width > 0 && height > 0) {
            options = options.override(width, height);
        }
        if (config == Bitmap.Config.RGB_565) {
            options = options.format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565);
        }
        // Glide is given the application context, so the load follows the application's lifecycle
        // rather than any activity's.
        Glide.with(target.getContext().getApplicationContext()).load(url).apply(options).into(target);
    }
}
