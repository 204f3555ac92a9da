/*
 * Renders the ad attached to an InterstitialView. Ad markup goes into its WebView and an image
 * ad's first URL goes into its ImageView through Glide. Each path then records a display under the
 * given show id and calls the listener's onShow. With no ad attached it hides the view and reports
 * onNoAdAvailable.
 */
package com.ad.adcaffe.adview.interstitial;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.utils.WebViewUtils;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.Constant;
import com.bumptech.glide.Glide;

public class InterstitialViewController {
    private Context mContext;
    private InterstitialView mInterstitialView;
    private Ad mAd;
    private AdLoader mLoader;

    /**
     * Read once in the constructor. showAd ignores this copy and asks the view for its current
     * listener each time.
     */
    private InterstitialView.InterstitialAdListener mInterstitialAdListener;



    public InterstitialViewController(Context context, InterstitialView view) {
        mContext = context;
        mInterstitialView = view;
        mInterstitialAdListener = mInterstitialView.getInterstitialAdListener();
        mLoader = new AdLoader(mContext);
    }

    /**
     * Shows the view given to the constructor.
     */
    public void showPreloadedAd(String showReqId, String mPlacementID) {
        showAd(mInterstitialView, showReqId, mPlacementID);
    }

    public void showAd(final InterstitialView interstitialView, String showReqId, String mPlacementID) {

        // Kept so getmAd returns the last ad this controller rendered.
        mAd = interstitialView.getAdDisplayed();
        if(mAd != null) {
        	// isadm 1 means adm holds markup, which is passed to WebViewUtils.loadBase64Content.
        	// Any other value takes the image path.
        	if(mAd.isadm == 1){
                // load adm
                interstitialView.setVisibility(View.VISIBLE);
                interstitialView.getImageView().setVisibility(View.GONE);
                interstitialView.getImageWebView().setVisibility(View.VISIBLE);
                WebViewUtils.loadBase64Content(interstitialView.getImageWebView(), mAd.adm);
                // trackDisplay runs before onShow, under the same showReqId that showAd sent with
                // trackShow.
                interstitialView.getTracker().trackDisplay(mAd, showReqId, mPlacementID);
                interstitialView.getInterstitialAdListener().onShow(interstitialView);
            }else{
                // load image
                interstitialView.setVisibility(View.VISIBLE);
                interstitialView.getImageView().setVisibility(View.VISIBLE);
                interstitialView.getImageWebView().setVisibility(View.GONE);
                // urls needs at least one entry. Only index 0 is shown.
                Glide.with(mContext).load(mAd.ad.urls.get(0)).into(interstitialView.getImageView());
                interstitialView.getTracker().trackDisplay(mAd, showReqId, mPlacementID);
                interstitialView.getInterstitialAdListener().onShow(interstitialView);
            }
        }else{
            interstitialView.setVisibility(View.GONE);
            Log.i(Constant.LOG_TAG,"interstitialViewController showAd");
            interstitialView.getInterstitialAdListener().onNoAdAvailable(interstitialView);
        }
    }

    public Ad getmAd() {
        return mAd;
    }

    public AdLoader getLoader() {
        return mLoader;
    }
}
