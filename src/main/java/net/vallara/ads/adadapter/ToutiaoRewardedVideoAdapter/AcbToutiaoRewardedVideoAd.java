/*
 * Wraps a loaded Toutiao reward video so the shared reward-ad base class can show it and receive
 * its events. The two-argument constructor attaches one interaction listener and one download
 * listener to the SDK ad. The SDK then calls these listeners while the video plays, and each
 * relevant callback is passed to an inherited notifier such as onAdDisplay, onRewarded or
 * onAdClosed. onShow only asks the SDK ad to present itself on the given activity, so the wrapper
 * must have been built with the SDK object first.
 */
package net.vallara.ads.adadapter.ToutiaoRewardedVideoAdapter;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbToutiaoRewardedVideoAd extends AcbRewardAd {
    private static final String TAG = "AcbToutiaoRewardedVideoAd";
    /**
     * Null when the one-argument constructor was used, and onShow then does nothing.
     */
    TTRewardVideoAd ttRewardVideoAd;
    private TTRewardVideoAd.RewardAdInteractionListener rewardAdInteractionListener=new TTRewardVideoAd.RewardAdInteractionListener() {
        // Per-ad guard: onVideoComplete and onRewardVerify can both fire for one viewing.
        // Whichever comes first sets this flag, so onRewarded is reported once.
        private boolean rewarded = false;
        @Override
        public void onAdShow() {
            AcbLog.i(TAG, "onAdShow");
            onAdDisplay();
        }

        @Override
        public void onAdVideoBarClick() {
            AcbLog.i(TAG, "onAdVideoBarClick");
            onAdClicked();
        }

        @Override
        public void onAdClose() {
            AcbLog.i(TAG, "onAdClose");
            onAdClosed();
        }

        @Override
        public void onVideoComplete() {
            AcbLog.i(TAG, "onVideoComplete");
            if (!rewarded) {
                rewarded = true;
                onRewarded();
            }
        }
        // A playback error becomes a display failure carrying a fixed third-party error, not the
        // SDK's own details.
        @Override
        public void onVideoError() {
            AcbLog.i(TAG, "onVideoError");
            onAdDisplayFailed(AcbAdError.create3rdSDKError("Toutiao rewardedvideo", "Video Display Failed"));
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,int errorCode, String msg) {
            AcbLog.i(TAG, "onRewardVerify"+rewardVerify+"is"+errorCode+msg);
            if (!rewarded) {
                rewarded = true;
                onRewarded();
            }
        }

        @Override
        public void onSkippedVideo() {

        }
    };
    /**
     * Only active, finished and installed download events reach the base class; idle, paused and
     * failed events are logged and go no further.
     */
    private TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
        @Override
        public void onIdle() {
            AcbLog.d(TAG,"绑定下载监听回调");
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            AcbLog.d(TAG,"下载中回调");
            onAppDownloadActive(fileName,appName);
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            AcbLog.d(TAG,"下载暂停回调");
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            AcbLog.d(TAG,"下载失败回调");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            AcbLog.d(TAG,"下载完成回调");
            onDownloadAppFinished(fileName,appName);
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            AcbLog.d(TAG,"安装完成回调");
            onAppInstalled(fileName,appName);
        }
    };
    public AcbToutiaoRewardedVideoAd(AcbVendorConfig config) {
        super(config);
    }
    /**
     * Both listeners are registered and the download bar is enabled here, before any show, so
     * events from the first showRewardVideoAd call already have a receiver.
     */
    public AcbToutiaoRewardedVideoAd(AcbVendorConfig config, TTRewardVideoAd ttRewardVideoAd) {
        super(config);
        this.ttRewardVideoAd = ttRewardVideoAd;
        ttRewardVideoAd.setRewardAdInteractionListener(rewardAdInteractionListener);
        ttRewardVideoAd.setShowDownLoadBar(true);
        ttRewardVideoAd.setDownloadListener(downloadListener);
    }

    @Override
    public void onShow(Activity activity) {
        if( ttRewardVideoAd != null) {
            ttRewardVideoAd.showRewardVideoAd(activity);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();

    }
}
