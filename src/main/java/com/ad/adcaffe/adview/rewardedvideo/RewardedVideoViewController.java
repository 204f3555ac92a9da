/*
 * Renders the view's stored ad into its WebView when the ad has inline markup (isadm == 1): it
 * hides the image, tracks the display and reports onShow. Any other ad, or no ad, hides the view
 * and reports onNoAdAvailable. The ad and listener are read from the RewardedVideoView at call
 * time.
 */
package com.ad.adcaffe.adview.rewardedvideo;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.utils.WebViewUtils;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.Constant;

/**
 * Rewarded video view controller
 */
public class RewardedVideoViewController {

    private Context mContext;

    private RewardedVideoView mRewardedVideoView;

    private RewardedVideoView.RewardedvideoAdListener mRewardedvideoAdListener;


    // ad loader
    private AdLoader mLoader;

    // ads
    private Ad mAd;

    public RewardedVideoViewController(Context context, RewardedVideoView rewardedvideoView) {
        this.mContext = context;
        this.mRewardedVideoView = rewardedvideoView;
        // Captured once at construction; showAd reports through the view's current listener
        // instead.
        this.mRewardedvideoAdListener=rewardedvideoView.getRewardedvideoAdListener();
        mLoader = new AdLoader(mContext);
    }

    /**
     * Show preloaded ad
     * need call preload() before show
     * @param showReqID
     * @param placementID
     */
    public void showPreloadedAd(String showReqID,String placementID) {

        showAd(mRewardedVideoView,showReqID,placementID);
    }

    /**
     * Show Ad
     * @param view RewardedVideoView
     * @param placementID
     * @param showReqID
     */
    public void showAd(RewardedVideoView view,String showReqID,String placementID) {

        // Stays as the last ad this controller tried to show, which getmAd returns.
        mAd = view.getAdDisplayed();

        if (mAd != null) {
            if(mAd.isadm ==1)
            {
                view.setVisibility(View.VISIBLE);
                view.getImageView().setVisibility(View.GONE);
                view.getImageWebView().setVisibility(View.VISIBLE);
                // The ad's adm markup goes to WebViewUtils.loadBase64Content unchanged, and
                // tracking and onShow follow only after the load call.
                WebViewUtils.loadBase64Content(view.getImageWebView(), mAd.adm);
                view.getTracker().trackDisplay(mAd,showReqID,placementID);
                view.getRewardedvideoAdListener().onShow(view);
            } else {
                view.setVisibility(View.GONE);
                Log.i(Constant.LOG_TAG, "rewardedvideoViewController showAd: unsupported ad");
                view.getRewardedvideoAdListener().onNoAdAvailable(view);
            }

        } else {
            view.setVisibility(View.GONE);
            Log.i(Constant.LOG_TAG, "rewardedvideoViewController showAd");
            view.getRewardedvideoAdListener().onNoAdAvailable(view);
        }


    }


    public Ad getmAd() {
        return mAd;
    }

    public AdLoader getLoader() {
        return mLoader;
    }


}
