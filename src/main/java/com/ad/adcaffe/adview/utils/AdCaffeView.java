package com.ad.adcaffe.adview.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Base of the AdCaffe ad views: a frame that the view's layout is inflated into.
 */
public class AdCaffeView extends FrameLayout {
    protected Context mContext;
    protected AdViewType type;
    protected ImageView imageView;
    protected boolean isInitSuccess;

    public AdCaffeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AdCaffeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }
}
