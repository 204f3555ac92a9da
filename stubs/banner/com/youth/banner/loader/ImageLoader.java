// Stand-in for Banner 1.4's ImageLoader: shows one page's image, whatever loads it.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
