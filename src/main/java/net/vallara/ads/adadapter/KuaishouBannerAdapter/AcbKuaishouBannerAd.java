/*
 * Wraps one loaded SDK draw ad as an express ad. The constructor attaches an interaction listener
 * that forwards clicks to onExpressAdClicked and shows to onAdDisplayed; video playback callbacks
 * are only logged. internalGetExpressView returns the SDK's draw view. doRelease detaches the
 * listener and drops the reference on the main thread.
 */
package net.vallara.ads.adadapter.KuaishouBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.kwad.sdk.api.KsDrawAd;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

class AcbKuaishouBannerAd extends AcbExpressAd {

    private static final String TAG = "AcbKuaishouBannerAd";
    /**
     * Set in the constructor and cleared only by the posted release step; once it is null,
     * internalGetExpressView returns null.
     */
    private KsDrawAd mKsDrawAd;

    public AcbKuaishouBannerAd(AcbVendorConfig vendorConfig, KsDrawAd ksDrawAd) {
        super(vendorConfig);
        mKsDrawAd = ksDrawAd;
        // ksDrawAd is used at once, so a null argument throws here.
        mKsDrawAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                AcbLog.d("AcbKuaishouBannerAdonAdClicked");
                onExpressAdClicked();
            }

            @Override
            public void onAdShow() {
                AcbLog.d("AcbKuaishouBannerAdonAdShow");
                onAdDisplayed();
            }

            @Override
            public void onVideoPlayStart() {
                AcbLog.d("AcbKuaishouBannerAdonVideoPlayStart");
            }

            @Override
            public void onVideoPlayPause() {
                AcbLog.d("AcbKuaishouBannerAdonVideoPlayPause");
            }

            @Override
            public void onVideoPlayResume() {
                AcbLog.d("AcbKuaishouBannerAdonVideoPlayResume");
            }

            @Override
            public void onVideoPlayEnd() {
                AcbLog.d("AcbKuaishouBannerAdonVideoPlayEnd");
            }

            @Override
            public void onVideoPlayError() {
                AcbLog.d("AcbKuaishouBannerAdonVideoPlayError");
            }
        });
    }

    @Override
    public View internalGetExpressView(Context context) {
        if (mKsDrawAd != null) {
            return mKsDrawAd.getDrawView(context);
        }
        return null;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // The clearing is posted to the main looper and happens after doRelease returns; until it
        // runs, mKsDrawAd still holds the ad and its listener.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The null check makes a second queued release a no-op.
                if (mKsDrawAd != null) {
                    mKsDrawAd.setAdInteractionListener(null);
                    mKsDrawAd = null;
                }
            }
        });

    }
}
