/*
 * Loads a native placement in all_fake test mode and fills an AcbNativeAdContainerView with it. It
 * checks the title, the action text and the image the fake ad supplies. It then checks that a tap
 * on the action view records exactly one click.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.util.Collections;


import net.vallara.AcbAds;
import net.vallara.ads.AdTestSupport.Events;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.fake.AcbFakeNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Native ads: a (fake) native ad fills the host's views in an AcbNativeAdContainerView. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdContainerTest {

    @Test
    public void aNativeAdFillsTheContainerAndReportsClicks() throws Exception {
        AdTestSupport.setAndroidId();
        // With all_fake set, the title below must equal AcbFakeNativeAd.AD_TEXT even though the
        // placement is NativeToutiao.
        AcbAds.getInstance().setTestMode("all_fake");
        Events events = new Events();
        AcbNativeAd ad = AdTestSupport.loadNative("NativeToutiao", events);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // null is passed as the third argument, where the Toutiao test passes an ImageView.
        AcbNativeAdContainerView container = AdTestSupport.fill(activity, ad, null);
        // The wait is for the container to gain children, which the checks below need before
        // reading its views.
        AdTestSupport.await(() -> container.getChildCount() > 0);

        assertEquals(AcbFakeNativeAd.AD_TEXT, ((TextView) container.getAdTitleView()).getText().toString());
        assertEquals("Click", ((TextView) container.getAdActionView()).getText().toString());
        assertEquals(R.drawable.goldeneye_test_ad_image, shadowOf(container.getAdPrimaryView().getNormalImageView().getDrawable()).getCreatedFromResId());
        container.getAdActionView().performClick();
        // Counting 'clicked' rather than comparing the whole list checks for exactly one click,
        // whatever else the list holds.
        AdTestSupport.await(() -> Collections.frequency(events, "clicked") == 1);
    }
}
