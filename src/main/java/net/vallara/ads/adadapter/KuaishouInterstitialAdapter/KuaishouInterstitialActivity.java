/*
 * Full-screen activity that displays a draw-ad interstitial. onCreate claims the pending ad from
 * the static handoff field, inflates the container layout and wires the close button to finish. It
 * then installs a draw-ad listener that forwards clicks and shows to the ad's hooks, and adds the
 * SDK's draw view. onDestroy reports the close and releases the ad, so ending the activity by any
 * route ends the ad.
 */
package net.vallara.ads.adadapter.KuaishouInterstitialAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kwad.sdk.api.KsDrawAd;

import net.vallara.ads.adadapter.KuaishouAdapter.R;
import net.vallara.ads.common.utils.AcbLog;

public class KuaishouInterstitialActivity extends Activity {
    private static final String TAG = "KuaishouInterstitialActivity";
    private AcbKuaishouInterstitialAd kuaishouInterstitialAd;
    private boolean isShowing;
    /**
     * Written by AcbKuaishouInterstitialAd.onShow just before it starts this activity, and cleared
     * in onCreate, so an ad is claimed by at most one activity instance.
     */
    static AcbKuaishouInterstitialAd cacheKuaishouInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen and no-title are applied before setContentView, because the title feature
        // must be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (cacheKuaishouInterstitialAd != null) {
            kuaishouInterstitialAd = cacheKuaishouInterstitialAd;
            // Once cleared, a later launch with no new ad leaves kuaishouInterstitialAd null and
            // shows an empty container.
            cacheKuaishouInterstitialAd = null;
        }
        setContentView(R.layout.interstitial_draw_activity);
        FrameLayout interstitialContainer = (FrameLayout) findViewById(R.id.fl_interstitial_container);
        View closeView = (View) findViewById(R.id.iv_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        interstitialContainer.removeAllViews();
        if (kuaishouInterstitialAd != null) {
            // This replaces the SDK listener on the draw ad; only click and show are forwarded,
            // and playback events are just logged.
            kuaishouInterstitialAd.getDrawAd().setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    AcbLog.d(TAG + "onAdClicked");
                    kuaishouInterstitialAd.onDrawAdClicked();
                }

                @Override
                public void onAdShow() {
                    AcbLog.d(TAG + "onAdShow");
                    kuaishouInterstitialAd.onDrawAdDisplayed();
                }

                @Override
                public void onVideoPlayStart() {
                    AcbLog.d(TAG + "onVideoPlayStart");
                }

                @Override
                public void onVideoPlayPause() {
                    AcbLog.d(TAG + "onVideoPlayPause");
                }

                @Override
                public void onVideoPlayResume() {
                    AcbLog.d(TAG + "onVideoPlayResume");
                }

                @Override
                public void onVideoPlayEnd() {
                    AcbLog.d(TAG + "onVideoPlayEnd");
                }

                @Override
                public void onVideoPlayError() {
                    AcbLog.d(TAG + "onVideoPlayError");
                }
            });
            if(kuaishouInterstitialAd.getDrawAd() != null) {
                // The SDK builds the draw view with this activity as its context.
                View viewDrawAd = kuaishouInterstitialAd.getDrawAd().getDrawView(this);
                interstitialContainer.addView(viewDrawAd);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AcbLog.d(TAG + "onAdClosed");
        if (kuaishouInterstitialAd != null) {
            // The close is reported before release, and the field is then nulled so the ad is
            // closed and released only once.
            kuaishouInterstitialAd.onDrawAdClosed();
            kuaishouInterstitialAd.doRelease();
            kuaishouInterstitialAd = null;
        }
        super.onDestroy();
    }
}
