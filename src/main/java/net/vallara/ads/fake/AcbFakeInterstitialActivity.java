/*
 * setAd parks the ad in a static field before the page starts, and onCreate takes it and clears
 * the field, so each ad reaches one page instance. Without a parked ad the page finishes at once
 * and reports nothing. The view is built in code, and display is reported once it is set. Close is
 * reported from onDestroy, so leaving by Close, Back or any other teardown counts as a close.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;

/**
 * Full-screen page of the test interstitial and rewarded ads: the test image, which counts a
 * click when tapped, and a Close button. Reports display when shown and close when the page goes
 * away.
 */
public class AcbFakeInterstitialActivity extends Activity {

    public interface IFakeInterstitialAd {
        void fakeNotifyAdDisplayed();

        void fakeNotifyAdClosed();

        void fakeNotifyAdClicked();
    }

    private static IFakeInterstitialAd pendingAd;

    private IFakeInterstitialAd ad;

    static void setAd(IFakeInterstitialAd ad) {
        pendingAd = ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = pendingAd;
        // Cleared right away so that a later page, such as one the system recreates, cannot pick
        // up the same ad a second time.
        pendingAd = null;
        if (ad == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.goldeneye_test_ad_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.fakeNotifyAdClicked();
            }
        });
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(this);
        // Uses the platform closeButton id so the Close view can be found by id.
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setPadding(24, 24, 24, 24);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
        ad.fakeNotifyAdDisplayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ad is null only when onCreate finished early, and in that case no close is reported.
        if (ad != null) {
            ad.fakeNotifyAdClosed();
        }
    }
}
