package com.ad.adcaffe.adview.splash;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.utils.WebViewUtils;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.Constant;
import com.bumptech.glide.Glide;

public class SplashAdController {

    /** Application context */
    private Context mContext;
    private SplashAd.SplashAdListener mSplashAdListener;
    private Ad mAd;
    private AdLoader mLoader;
    private SplashAd mSplashAd;

    public SplashAdController(Context context, SplashAd splashAd) {
        mContext = context.getApplicationContext();
        mSplashAd = splashAd;
        mSplashAdListener = splashAd.getSplashAdListener();
        mLoader = new AdLoader(mContext);
    }

    public void showAd(SplashAd splashAd,String showReqID, String placementID, ViewGroup viewGroup)  {

        try {
            mAd = splashAd.getAdDisplayed();

            if(mAd != null){
                splashAd.setVisibility(View.VISIBLE);
                if (splashAd.getParent() != null)
                    ((ViewGroup) splashAd.getParent()).removeView(splashAd);

                if (viewGroup.getVisibility() != View.VISIBLE) {
                    mSplashAdListener.onFail(new Exception("View Group NOT Visible"));
                    return;
                }

                viewGroup.addView(splashAd);
                if(mAd.isadm == 1){
                    splashAd.getImageView().setVisibility(View.GONE);
                    splashAd.getImageWebView().setVisibility(View.VISIBLE);
                    WebViewUtils.loadBase64Content(splashAd.getImageWebView(),mAd.adm);
                }else {
                    splashAd.getImageView().setVisibility(View.VISIBLE);
                    splashAd.getImageWebView().setVisibility(View.GONE);
                    Glide.with(mContext).load(mAd.ad.urls.get(0)).into(splashAd.getImageView());
                }
                splashAd.getCloseButton().setVisibility(View.VISIBLE);
                splashAd.getAdIcon().setVisibility(View.VISIBLE);
                splashAd.startTimer();
                splashAd.getTracker().trackDisplay(mAd,showReqID,placementID);
                splashAd.getSplashAdListener().onShow(splashAd);
            }else {

                splashAd.setVisibility(View.GONE);
                Log.i(Constant.LOG_TAG,"SplashAdController showAd fail");
                mSplashAdListener.onNoAdAvailable(splashAd);
            }

        }catch (Exception e){
            e.printStackTrace();
            Log.e(Constant.LOG_TAG,"display ad failed");
            splashAd.setVisibility(View.GONE);
            mSplashAdListener.onFail(e);
        }
    }

}
