/*
 * Holds one loaded interstitial backed either by a full-screen video ad or by a draw ad, depending
 * on which constructor built it. The video form registers its SDK listener in the constructor and
 * shows itself directly, with sound set from the vendor config. The draw form passes itself to
 * KuaishouInterstitialActivity through a static field and starts that activity. The activity
 * renders the draw view and reports events back through the protected onDraw hooks. doRelease
 * clears whichever SDK object is held.
 */
package net.vallara.ads.adadapter.KuaishouInterstitialAdapter;

import android.app.Activity;
import android.content.Intent;

import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsVideoPlayConfig;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbKuaishouInterstitialAd extends AcbInterstitialAd {

    private static final String TAG = "AcbKuaishouInterstitialAd";

    private KsFullScreenVideoAd mInteractionAd;
    /**
     * Read only by the video path; the draw-ad constructor leaves it false.
     */
    boolean videoStartMuted;
    Activity activity;
    private KsDrawAd mKsDrawAd;

    public AcbKuaishouInterstitialAd(AcbVendorConfig vendorConfig, KsFullScreenVideoAd interactionAd) {
        super(vendorConfig);
        // Reads the "videoStartMuted" key from the special config, with true passed as the
        // fallback.
        videoStartMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), true, "videoStartMuted");
        mInteractionAd = interactionAd;
        mInteractionAd.setFullScreenVideoAdInteractionListener(new KsFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdClicked() {
                AcbLog.i(TAG,"onAdClicked");
                AcbKuaishouInterstitialAd.this.onAdClicked();
            }

            @Override
            public void onPageDismiss() {
                AcbLog.i(TAG,"onAdDismiss");
                // Closing is reported when the page is dismissed, not when the video ends.
                onAdClosed();
            }

            @Override
            public void onSkippedVideo() {
                //视频跳过
            }

            @Override
            public void onVideoPlayEnd() {

            }

            @Override
            public void onVideoPlayError(int i, int i1) {
                AcbLog.i(TAG,"onRenderFail");
                // Only the first error code goes into the message; for example, code 5 yields
                // "5#onVideoPlayError".
                onAdDisplayFailed(AcbAdError.create3rdSDKError("AcbKuaishouInterstitialAd",i+"#onVideoPlayError"));
            }

            @Override
            public void onVideoPlayStart() {
                AcbLog.i(TAG,"onAdShow");
                // Display is reported when video playback starts.
                onAdDisplayed();
            }
        });
    }

    public AcbKuaishouInterstitialAd(AcbVendorConfig vendorConfig, KsDrawAd ksDrawAd) {
        super(vendorConfig);
        mKsDrawAd = ksDrawAd;
    }

    @Override
    public void onShow(Activity activity) {
        this.activity = activity;
        // Each constructor sets only one of the two SDK objects, so the first non-null one picks
        // the display path. After doRelease neither is set, and showing does nothing.
        if (mInteractionAd != null) {
            KsVideoPlayConfig ksVideoPlayConfig = null;
            if(videoStartMuted){
                // videoStartMuted true turns sound off; false turns it on.
                ksVideoPlayConfig = new KsVideoPlayConfig.Builder().videoSoundEnable(false).build();
            }else{
                ksVideoPlayConfig = new KsVideoPlayConfig.Builder().videoSoundEnable(true).build();
            }
            mInteractionAd.showFullScreenVideoAd(activity, ksVideoPlayConfig);
        }else if(mKsDrawAd!=null){
            // The activity reads this field and then clears it in onCreate, so it must be set
            // before startActivity.
            KuaishouInterstitialActivity.cacheKuaishouInterstitialAd = this;
            Intent intent = new Intent(activity,KuaishouInterstitialActivity.class);
            // 给Activity指定一个任务栈
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

        }
    }

    protected KsDrawAd getDrawAd(){
        if(mKsDrawAd != null) {
            return mKsDrawAd;
        }
        return null;
    }

    /**
     * These hooks let KuaishouInterstitialActivity, in the same package, trigger the base class
     * callbacks.
     */
    protected void onDrawAdClosed(){
        onAdClosed();
    }

    protected void onDrawAdClicked(){
        onAdClicked();
    }

    protected void onDrawAdDisplayed(){
        onAdDisplayed();
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        if (mInteractionAd != null) {
            mInteractionAd.setFullScreenVideoAdInteractionListener(null);
            mInteractionAd = null;
        }
        // For the draw form, this listener is the one the activity installed, so clearing it stops
        // SDK events reaching that activity.
        if(mKsDrawAd != null){
            mKsDrawAd.setAdInteractionListener(null);
            mKsDrawAd = null;
        }
    }
}
