/*
 * Wraps a loaded Baidu interstitial so the shared ad base class can show and release it. The
 * constructor takes the SDK object and keeps the activity. It then installs a listener that
 * forwards display, click and dismiss callbacks to the base class's onAdDisplayed, onAdClicked and
 * onAdClosed. onShow relies on the SDK reporting the ad ready, and doRelease destroys the SDK
 * object.
 */
package net.vallara.ads.adadapter.BaiducnInterstitialAdapter;

import android.app.Activity;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbBaiducnInterstitialAd extends AcbInterstitialAd {

    private Activity activity;

    public AcbBaiducnInterstitialAd(Activity activity,AcbVendorConfig vendorConfig, InterstitialAd interstitialAd) {
        super(vendorConfig);
        ad=interstitialAd;
        this.activity=activity;
        // Ready and failure callbacks only log, because loading has already finished by the time
        // the adapter builds this wrapper.
        ad.setListener(new InterstitialAdListener() {
            @Override
            public void onAdReady() {
                // 广告已经下载完成
                AcbLog.i("InterstitialAd", "onAdReady");
            }

            @Override
            public void onAdPresent() {
                // 广告展示成功
                AcbLog.i("InterstitialAd", "onAdPresent");
                AcbBaiducnInterstitialAd.super.onAdDisplayed();
            }

            @Override
            public void onAdClick(InterstitialAd clickedAd) {
                // 广告被点击
            	AcbLog.i("InterstitialAd", "onAdClick");
                AcbBaiducnInterstitialAd.super.onAdClicked();
            }

            @Override
            public void onAdDismissed() {
                // 广告被关闭
            	AcbLog.i("InterstitialAd", "onAdDismissed");
                AcbBaiducnInterstitialAd.super.onAdClosed();
            }

            @Override
            public void onAdFailed(String reason) {
                // 广告请求失败
            	AcbLog.i("InterstitialAd", "onAdFailed");
            }
        });
    }

    protected InterstitialAd ad;
    @Override
    public void onShow(Activity activity) {
        // If the SDK reports the ad as not ready, nothing is shown and error 9 is reported.
        if(ad.isAdReady()){
            ad.showAd(activity);
        } else {
            onAdDisplayFailed(AcbAdError.createError(AcbAdError.UNEXPECTED_EXCEPTION));
        }
    }

    @Override
    protected void doRelease() {
        // The base release runs first. Nulling ad afterwards makes a second doRelease a no-op
        // instead of destroying the SDK object twice.
        super.doRelease();
        if(ad!=null){
            ad.destroy();
            ad=null;
        }
    }


}
