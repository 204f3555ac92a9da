/*
 * Draws whatever ad the owning BannerView holds at call time. It shows either the image or the
 * markup child, loads the content, records a display and notifies the listener. The success paths
 * read the listener from the view on each call. The failure paths use the listener captured in the
 * constructor.
 */
package com.ad.adcaffe.adview.banner;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.utils.WebViewUtils;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.Constant;
import com.bumptech.glide.Glide;

public class BannerViewController {
    private Context mContext;
    private BannerView mBannerView;
    private BannerView.BannerAdListener mBannerAdListener;
    private Ad mAd;
    private AdLoader mLoader;
    public Ad getmAd() {
        return mAd;
    }

    /**
     * The listener is read once here. If the view gets a new listener later, the no-ad and failure
     * callbacks still go to this one.
     */
    public BannerViewController(Context context, BannerView bannerView) {
        mContext = context;
        mBannerView = bannerView;
        mBannerAdListener = bannerView.getBannerAdListener();
        mLoader = new AdLoader(mContext);

    }

    public void loadAd(String sid, String placementID){

    }

    /**
     * It detaches the banner from any current parent before adding it to rootView, since a view
     * can have only one parent. Only the first image URL is loaded, and child visibilities are
     * left unchanged. An exception such as an empty URL list hides the view and reports onFail.
     */
    public void showAd(String sid, String placementID, ViewGroup rootView) {
        try {
            mAd = mBannerView.getAdDisplayed();
            if (mAd != null) {
                mBannerView.setVisibility(View.VISIBLE);
                ViewGroup parent = (ViewGroup) mBannerView.getParent();
                if(parent != null){
                    parent.removeView(mBannerView);
                }
                 rootView.addView(mBannerView);
                Glide.with(mContext).load(mAd.ad.urls.get(0)).into(mBannerView.getImageView());
                this.mBannerView.getTracker().trackDisplay(mAd, sid, placementID);
                mBannerView.getBannerAdListener().onShow(mBannerView);
            } else {
                mBannerView.setVisibility(View.GONE);
                Log.i(Constant.LOG_TAG, "BannerViewController showAd fail");
                mBannerAdListener.onNoAdAvailable(mBannerView);
            }
        } catch (Exception e) {
            mBannerView.setVisibility(View.GONE);
            e.printStackTrace();
            Log.e(Constant.LOG_TAG, "display ad failed");
            mBannerAdListener.onFail(e);
        }
    }

    public void showAd(String sid, String placementID) {
        try {
            mAd = mBannerView.getAdDisplayed();
            if (mAd != null) {
                    // When isadm is 1, the markup is base64 content shown in the WebView and the
                    // image is hidden. Otherwise the first image URL is loaded through Glide.
                    if (mAd.isadm == 1) {
                        mBannerView.setVisibility(View.VISIBLE);
                        mBannerView.getImageView().setVisibility(View.GONE);
                        mBannerView.getWebView().setVisibility(View.VISIBLE);
                        WebViewUtils.loadBase64Content(mBannerView.getWebView(), mAd.adm);
                        this.mBannerView.getTracker().trackDisplay(mAd, sid, placementID);
                        mBannerView.getBannerAdListener().onShow(mBannerView);
                    } else {
                        mBannerView.setVisibility(View.VISIBLE);
                        mBannerView.getImageView().setVisibility(View.VISIBLE);
                        mBannerView.getWebView().setVisibility(View.GONE);
                        Glide.with(mContext).load(mAd.ad.urls.get(0)).into(mBannerView.getImageView());
                        this.mBannerView.getTracker().trackDisplay(mAd, sid, placementID);
                        mBannerView.getBannerAdListener().onShow(mBannerView);
                    }
            } else {
                mBannerView.setVisibility(View.GONE);
                Log.i(Constant.LOG_TAG, "BannerViewController showAd fail");
                mBannerAdListener.onNoAdAvailable(mBannerView);
            }
        } catch (Exception e) {
            mBannerView.setVisibility(View.GONE);
            e.printStackTrace();
            Log.e(Constant.LOG_TAG, "display ad failed");
            mBannerAdListener.onFail(e);
        }
    }


    /**
     * AdLoader is given the view itself, so it can fill the banner from the pool under this
     * session id.
     */
    public void showPreloadedAd(String sid, String placementID) {
        mLoader.loadBannerAdFromPool(mBannerView, sid, placementID);
    }
}
