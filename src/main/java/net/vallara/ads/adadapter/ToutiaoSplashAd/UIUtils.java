package net.vallara.ads.adadapter.ToutiaoSplashAd;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes in dp, as the splash request's express view size takes them.
 */
class UIUtils {

    static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels / dm.density;
    }

    static float getHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
