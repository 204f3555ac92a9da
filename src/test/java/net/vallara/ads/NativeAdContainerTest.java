package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.nativead.AcbNativeAdLoader;
import net.vallara.ads.nativead.AcbNativeAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14, native: a (fake) native ad fills the host's views in an AcbNativeAdContainerView. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdContainerTest {

    @Test
    public void aNativeAdFillsTheContainerAndReportsClicks() throws Exception {
        AdTestSupport.setAndroidId();
        AcbAds.getInstance().setTestMode("all_fake");
        final List<AcbNativeAd> received = new ArrayList<>();
        AcbNativeAdManager.getInstance().createLoaderWithPlacement("NativeToutiao").load(1, new AcbNativeAdLoader.AcbNativeAdLoadListener() {
            @Override
            public void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbNativeAdLoader loader, AcbError error) {
            }
        });
        AdTestSupport.await(() -> !received.isEmpty());
        AcbNativeAd ad = received.get(0);
        final List<String> clicks = new ArrayList<>();
        ad.setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClick(AcbAd acbAd) {
                clicks.add("clicked");
            }

            @Override
            public void onAdDislike(AcbAd acbAd) {
            }
        });

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        TextView title = new TextView(activity);
        AcbNativeAdPrimaryView image = new AcbNativeAdPrimaryView(activity);
        Button action = new Button(activity);
        content.addView(title);
        content.addView(image);
        content.addView(action);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(activity);
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdPrimaryView(image);
        container.setAdActionView(action);
        activity.setContentView(container);
        container.fillNativeAd(ad, "home");
        AdTestSupport.await(() -> container.getChildCount() > 0);

        assertEquals(AcbFakeNativeAd.AD_TEXT, title.getText().toString());
        assertEquals("Click", action.getText().toString());
        assertEquals(R.drawable.goldeneye_test_ad_image, shadowOf(image.getNormalImageView().getDrawable()).getCreatedFromResId());
        action.performClick();
        AdTestSupport.await(() -> clicks.size() == 1);
    }
}
