/*
 * Shows an express ad in test mode "all_fake" and checks that a later switch replaces it. The
 * listener records, on each onAdShown, the ImageView inside the newest frame of the view. The
 * first switch must show the test ad image. After the minimum show time, a second switch must show
 * a different image view and leave only one child in the view, so the old ad is gone.
 */
package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.expressad.AcbExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Express ads: an AcbExpressAdView shows a (fake) ad, then switches to the next one. */
@RunWith(RobolectricTestRunner.class)
public class AcbExpressAdViewTest {

    @Test
    public void showsAnAdAndSwitchesToTheNext() throws Exception {
        // The Android id must be set before any ad is created.
        AdTestSupport.setAndroidId();
        AcbAds.getInstance().setTestMode("all_fake");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AcbExpressAdView adView = new AcbExpressAdView(activity, "ExpressToutiao", "home");
        final List<ImageView> shown = new ArrayList<>();
        adView.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            @Override
            public void onAdShown(AcbExpressAdView view) {
                // The last child is the frame just added for the new ad, and its first child is
                // the ad's image.
                ViewGroup frame = (ViewGroup) view.getChildAt(view.getChildCount() - 1);
                shown.add((ImageView) frame.getChildAt(0));
            }

            @Override
            public void onAdClicked(AcbExpressAdView view) {
            }

            @Override
            public void onAdDislike(AcbExpressAdView view) {
            }
        });
        activity.setContentView(adView);

        adView.switchAd();
        AdTestSupport.await(() -> shown.size() == 1);
        // The drawable must come from the test ad image resource; this is checked through
        // Robolectric's shadow.
        assertEquals(R.drawable.goldeneye_test_ad_image, shadowOf(shown.get(0).getDrawable()).getCreatedFromResId());

        // An ad stays at least its minimum show time (3 s) before a switch replaces it.
        Thread.sleep(3100);
        adView.switchAd();
        AdTestSupport.await(() -> shown.size() == 2);
        assertNotSame(shown.get(0), shown.get(1));
        // One child left means that the first ad's frame was removed, not just covered.
        assertEquals(1, adView.getChildCount());
        adView.destroy();
    }
}
