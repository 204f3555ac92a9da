/*
 * Supplies a test banner whose express view is a stretched test image, and whose taps are reported
 * as clicks through the express-ad base class, so layouts and click handling can be tried without
 * a real ad network.
 */
package net.vallara.ads.fake;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;

public class AcbFakeBannerAd extends AcbExpressAd {

    public AcbFakeBannerAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    public View internalGetExpressView(Context context) {
        // MATCH_PARENT on both axes together with FIT_XY makes the image fill whatever slot the
        // host gives it, distorting the aspect ratio rather than leaving gaps.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.goldeneye_test_ad_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpressAdClicked();
            }
        });
        return imageView;
    }
}
