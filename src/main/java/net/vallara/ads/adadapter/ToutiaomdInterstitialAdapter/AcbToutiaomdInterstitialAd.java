/*
 * Wraps one loaded mediation-SDK ad, either an interstitial or a full-screen video, and turns its
 * SDK callbacks into the base class's displayed, clicked and closed events. Each constructor fills
 * only one of the two SDK fields. onShow picks which one to show from the "videoAdType"
 * special-config entry, using the same four interstitial values the adapter checks when loading.
 * When the ad is shown, its network placement id and pre-eCPM are copied into the vendor config.
 * doRelease destroys whichever SDK objects exist on the main thread.
 */
package net.vallara.ads.adadapter.ToutiaomdInterstitialAdapter;

import android.app.Activity;

import com.bytedance.msdk.api.fullVideo.TTFullVideoAd;
import com.bytedance.msdk.api.fullVideo.TTFullVideoAdListener;
import com.bytedance.msdk.api.interstitial.TTInterstitialAd;
import com.bytedance.msdk.api.interstitial.TTInterstitialAdListener;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbToutiaomdInterstitialAd extends AcbInterstitialAd {
    /**
     * Host activity set in onShow and cleared in the released runnable, so it is held only while
     * the ad can be shown.
     */
    Activity activity;
    private static final String TAG = "AcbToutiaomdInterstitialAd";

    /**
     * Interstitial form: mTTFullVideoAd stays null, so onShow's interstitial branch must be the
     * one taken for this instance.
     */
    public AcbToutiaomdInterstitialAd(AcbVendorConfig config,TTInterstitialAd ttInteractionAd){
        super(config);
        this.ttInteractionAd = ttInteractionAd;
    }

    /**
     * Full-screen video form: ttInteractionAd stays null, so onShow must reach its else branch for
     * this instance.
     */
    public AcbToutiaomdInterstitialAd(AcbVendorConfig config,TTFullVideoAd mTTFullVideoAd){
        super(config);
        this.mTTFullVideoAd = mTTFullVideoAd;
    }

    private TTInterstitialAd ttInteractionAd;
    private TTFullVideoAd mTTFullVideoAd;

    /**
     * Attached only in onShow's interstitial branch, right before showAd.
     */
    TTInterstitialAdListener interstitialListener = new TTInterstitialAdListener() {
        @Override
        public void onInterstitialShow() {
            AcbLog.d(TAG, "onInterstitialShow");
            // Any failure here, including a pre-eCPM string that cannot be parsed, is swallowed so
            // that onAdDisplayed below still fires.
            try{
                config.setTtmdPlamentId(ttInteractionAd.getAdNetworkRitId());
                AcbLog.d(TAG, "TtmdPlamentId :" + ttInteractionAd.getAdNetworkRitId()+",PreEcpm"+ttInteractionAd.getPreEcpm());
                // The SDK's pre-eCPM string is divided by 100, so "1250" becomes 12.5 on both the
                // shared config and this ad.
                config.setEcpm(Float.parseFloat(ttInteractionAd.getPreEcpm())/100);
                setEcpm(Float.parseFloat(ttInteractionAd.getPreEcpm())/100);
            }catch (Throwable e){

            }


            onAdDisplayed();
        }

        @Override
        public void onInterstitialAdClick() {
            AcbLog.d(TAG, "onInterstitialAdClick");
            onAdClicked();
        }

        @Override
        public void onInterstitialClosed() {
            AcbLog.d(TAG, "onInterstitialClosed");
            onAdClosed();
        }

        // Opened and left-application events are only logged; display is reported from
        // onInterstitialShow.
        @Override
        public void onAdOpened() {
            AcbLog.d(TAG, "onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            AcbLog.d(TAG, "onAdLeftApplication");
        }
    };

    private TTFullVideoAdListener mTTFullVideoAdListener = new TTFullVideoAdListener() {
        @Override
        public void onFullVideoAdShow() {
            AcbLog.d(TAG, "onFullVideoAdShow");
            // Here the placement id is stored before the try block, so only the logging and eCPM
            // steps are guarded.
            config.setTtmdPlamentId(mTTFullVideoAd.getAdNetworkRitId());
            try{
                AcbLog.d(TAG, "TtmdPlamentId :" + mTTFullVideoAd.getAdNetworkRitId()+",PreEcpm"+mTTFullVideoAd.getPreEcpm());
                config.setEcpm(Float.parseFloat(mTTFullVideoAd.getPreEcpm())/100);
                setEcpm(Float.parseFloat(mTTFullVideoAd.getPreEcpm())/100);
            }catch (Throwable e){

            }
            onAdDisplayed();
        }

        @Override
        public void onFullVideoAdClick() {
            AcbLog.d(TAG, "onFullVideoAdClick");
            onAdClicked();
        }

        @Override
        public void onFullVideoAdClosed() {
            AcbLog.d(TAG, "onFullVideoAdClosed");
            onAdClosed();
        }

        // Completion, error and skip are only logged; the ad lifecycle ends through
        // onFullVideoAdClosed.
        @Override
        public void onVideoComplete() {
            AcbLog.d(TAG, "onVideoComplete");
        }

        @Override
        public void onVideoError() {
            AcbLog.d(TAG, "onVideoError");
        }

        @Override
        public void onSkippedVideo() {
            AcbLog.d(TAG, "onSkippedVideo");
        }
    };


    @Override
    public void onShow(Activity activity){
        this.activity = activity;
        if(activity == null){
            onAdDisplayFailed(AcbAdError.create3rdSDKError(TAG, "Host activity should not be null"));
            return;
        }

        // This fails only when both SDK objects are missing; which one is used is decided by the
        // config below.
        if(ttInteractionAd==null && mTTFullVideoAd == null){
            onAdDisplayFailed(AcbAdError.create3rdSDKError(TAG,"Ad is null"));
            return;
        }

        String videoAdType = AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "interstitial", "videoAdType");
        if(videoAdType.equals("interstitial")||videoAdType.equals("interstitial1x1")||videoAdType.equals("interstitial2x3")||videoAdType.equals("interstitial3x2")) {
            ttInteractionAd.setTTAdInterstitialListener(
                    interstitialListener);
            ttInteractionAd.showAd(this.activity);
        }else{
            mTTFullVideoAd.showFullAd(this.activity,mTTFullVideoAdListener);
        }



    }

    /**
     * SDK destroy calls and clearing the activity are posted to the main handler rather than run
     * on the calling thread.
     */
    @Override
    protected void doRelease() {
        super.doRelease();
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(ttInteractionAd != null) {
                    ttInteractionAd.destroy();
                }
                if(mTTFullVideoAd != null) {
                    mTTFullVideoAd.destroy();
                }
                activity = null;
            }
        });
    }





}
