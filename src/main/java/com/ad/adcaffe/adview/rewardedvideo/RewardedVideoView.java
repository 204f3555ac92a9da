/*
 * Implements a rewarded-video ad view that takes a bid from a shared pool, marks it loaded, and
 * then hands itself to a full-screen activity where a JavaScript-enabled WebView renders the
 * creative. The expected call order is requestBid, then preload, then showAd. requestBid stores
 * the bid listener and fetches the pool item, and showAd records a show, puts this view in
 * RewardedVideoActivity's static field and starts that activity. showPreloadedAd passes rendering
 * to RewardedVideoViewController, and page scripts call back through the methods exposed as
 * "adcaffejava", which forward to the attached activity. Taps on the image and page navigations go
 * to DownloadClickHelper and are reported to the ad listener, and release resets the per-ad state.
 */
package com.ad.adcaffe.adview.rewardedvideo;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.AdcaffeRewardedVideoWebViewBridge;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.utils.AdCaffeView;
import com.ad.adcaffe.adview.utils.AdViewType;
import com.ad.adcaffe.download.DownloadClickHelper;
import com.ad.adcaffe.network.AdCaffeManager;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.AdPoolNew;
import com.ad.adcaffe.network.AdTracker;
import com.ad.adcaffe.network.Constant;
import com.ad.adcaffe.network.PoolItem;
import com.ad.adcaffe.network.ReDirectHelper;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.UUID;

import net.vallara.ads.R;

public class RewardedVideoView extends AdCaffeView implements AdCaffeAd,AdcaffeRewardedVideoWebViewBridge {



    /**
     * Lets the anonymous listeners below pass the view itself to callbacks, where `this` would
     * mean the anonymous class.
     */
    private RewardedVideoView mRewardedVideoView=this;

    /**
     * Counts taps on the image; the click handler returns early once this is above zero, so only
     * the first tap is handled until release or setClickCount resets it.
     */
    private int clickCount=0;
    /**
     * Counts URL navigations in the WebView: the first reports onClick, and from the second on
     * dealWebViewClick receives false as its last argument.
     */
    private int webClickCount=0;


    private ImageView imageView;
    private WebView imageWebView;


    /**
     * A fresh UUID from each showAd call, passed to trackShow and later to the controller's
     * trackDisplay, so both events carry the same id.
     */
    private String showReqID="";
    private String mPlacementID="";


    /**
     * The bid's ad, set by fetchServerBid, the loader listener or setAdDisplayed. release sets it
     * to null, after which preload fails and both click handlers return without acting.
     */
    private Ad adDisplayed;
    private boolean isAdChoiceClicked=false;
    /**
     * Set only by preload for buyer types 1 to 3; showAd reports onNoAdAvailable while this is
     * false.
     */
    private boolean isAdLoaded=false;


    private Gson mGson;
    private AdTracker mTracker;
    private DownloadClickHelper mDownloadClickHelper;
    private BidRequestListener mBidRequestListener;
    private ReDirectHelper mHelper;


    private RewardedvideoAdListener mRewardedvideoAdListener;

    private RewardedVideoViewController mRewardedVideoViewController;

    private AdLoader mLoader;

    private double price;
    /**
     * Copied from the ad when the bid arrives and set again by preload; showAd branches on this
     * field rather than on the ad.
     */
    private int buyerType;
    private String requestID="";

    private RelativeLayout progressBarContainer;
    private ImageView progressBarImage;
    private TextView info;



    public boolean isAdClicked =false;//页面是否已经点击
    public boolean isRewarded=false;//是否达成打开时长

    private ImageButton close_button;

    private Button timer_image;

    /**
     * Set by setActivity; while it is null the JavaScript callbacks only log.
     */
    private RewardedVideoActivity activity;



    /**
     * Handles a tap on the image: it skips when there is no ad or a tap was already counted, then
     * hands the ad to DownloadClickHelper. The helper's buyer-type-3 callback shows the progress
     * container with an empty hint and the spinner. The listener's onClick runs only after the
     * helper returns, and any exception goes to onFail instead.
     */
    View.OnClickListener mOnclickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if(adDisplayed==null)
                {
                    return;
                }
                if(clickCount>0)
                {
                    return;
                }
                clickCount++;
                mDownloadClickHelper.dealImageViewDownLoadClick(adDisplayed,new DownloadClickHelper.IvClickListener(){

                    @Override
                    public void onBuyerTypeThreeClick() {
                        progressBarContainer.setVisibility(View.VISIBLE);
                        info.setText("");
                        showProgressSpinner();
                    }
                });
                mRewardedvideoAdListener.onClick(mRewardedVideoView);

            }catch (Exception e)
            {
                e.printStackTrace();
                mRewardedvideoAdListener.onFail(e);
            }

        }
    };

    /**
     * Stores the ad, price and buyer type the way fetchServerBid does, but leaves requestID
     * unchanged, then reports to the bid listener. A failure while storing becomes onFail.
     */
    private AdLoader.AdLoaderListener loaderListener=new AdLoader.AdLoaderListener() {
        @Override
        public void onSuccess(Ad ad) {
            try {


                adDisplayed = ad;
                price=ad.price;
                buyerType=ad.buyertype;
                mBidRequestListener.onResponse(mRewardedVideoView);

            }catch (Exception e)
            {
                e.printStackTrace();
                mBidRequestListener.onFail(e);
            }

        }

        @Override
        public void onFailed(Exception exception) {
            mBidRequestListener.onFail(exception);
        }
    };



    /**
     * Passes null attributes on, so every constructor ends in init with the type set to
     * REWARDEDVIDEO.
     */
    public RewardedVideoView(Context context) {
        this(context,null);
    }

    public RewardedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        type=AdViewType.REWARDEDVIDEO;
        init(context,attrs);
    }

    public RewardedVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        type=AdViewType.REWARDEDVIDEO;
        init(context, attrs);
    }





    @JavascriptInterface
    public void showClose()
    {
        Log.i("adcaffe","showClose");



        if(activity!=null)
        {
            activity.showCloseBtn();




        }

    }

    @JavascriptInterface
    public void onPlayEnd() {
        Log.i("adcaffe","onPlayEnd");
        // The end of the video is tracked before the activity check, so it is recorded even when
        // no activity is attached.
        getTracker().trackVideoEnd(getAdDisplayed());
        if(activity!=null)
        {
            activity.onPlayEnd();
        }
    }
    /**
     * countDown is passed to the activity unchanged, and its unit is decided there.
     */
    @JavascriptInterface
    public void startCountDownCloseButton(final long countDown)
    {
        Log.i("adcaffe","startCountDownCloseButton");

        if(activity!=null)
        {
            activity.startCountDownCloseButton(countDown);
        }
    }
    @JavascriptInterface
    public  void onReward()
    {
        Log.i("adcaffe","onReward");
        Log.i("12222","on onReward");
        if(activity!=null)
        {
            activity.onReward();
        }
    }






    /**
     * init method
     * @param context context
     * @param attrs AttributeSet
     */
    private void init(Context context,AttributeSet attrs){

        // A null context stops construction at once, because the application context taken from it
        // backs the tracker, loader and download helper.
        if (context == null) {
            throw new NullPointerException("Context cannot be null when Initialize a BannerView");
        }


        mContext=context.getApplicationContext();
        mTracker=new AdTracker(mContext);

        mGson=new Gson();



        // Set Attribute
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);


        // remove the view by default
        this.setVisibility(GONE);

        mLoader=new AdLoader(mContext);
        mDownloadClickHelper=new DownloadClickHelper(mContext,mTracker);


        // Any exception during inflation or WebView setup leaves isInitSuccess false, which
        // requestBid, preload and showAd check first.
        try {


            View v=this.inflate(context, R.layout.rewardedvideo_layout,this);
            imageView=v.findViewById(R.id.rewardedvideo_View);
            imageView.setOnClickListener(mOnclickListener);

            imageWebView=(WebView)v.findViewById(R.id.rewardedvideo_webview);
            imageWebView.getSettings().setJavaScriptEnabled(true);
            // The app cache limit is 1024*1024*100 = 104,857,600 bytes, kept in the application's
            // cache directory.
            imageWebView.getSettings().setAppCacheMaxSize(1024*1024*100);
            imageWebView.getSettings().setAppCachePath(mContext.getApplicationContext().getCacheDir().getAbsolutePath());
            imageWebView.getSettings().setAllowFileAccess(true);
            imageWebView.getSettings().setAppCacheEnabled(true);
            imageWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            imageWebView.getSettings().setDomStorageEnabled(true);
            imageWebView.setWebViewClient(webViewClient);
            imageWebView.setVerticalScrollBarEnabled(false);
            // setMediaPlaybackRequiresUserGesture exists from API 17 on; turning it off lets the
            // creative start its video without a tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                imageWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            // Makes this view's @JavascriptInterface methods callable from page script as
            // window.adcaffejava, for example adcaffejava.onReward().
            imageWebView.addJavascriptInterface(this,"adcaffejava");



            close_button=v.findViewById(R.id.rewardedvideo_close_button);

            timer_image=v.findViewById(R.id.rewardedvideo_timer_image);

            progressBarImage = (ImageView) v.findViewById(R.id.progress_image);
            info = (TextView) v.findViewById(R.id.progress_info);
            progressBarContainer = (RelativeLayout) v.findViewById(R.id.progress_bar_container);
            // A failed spinner image load is caught on its own, so it does not mark init as
            // failed.
            try {
                Glide.with(mContext).load(R.drawable.loading).into(progressBarImage);
            }catch (Exception e)
            {
                e.printStackTrace();
            }




            isInitSuccess=true;
        }catch (Exception e)
        {

            e.printStackTrace();
            isInitSuccess=false;
        }


    }


    public ReDirectHelper getHelper() {
        return mHelper;
    }


    /**
     * request a bid for the given placement from the ad pool
     */
    public void requestBid(String placementID,BidRequestListener bidRequestListener) {


        // The failure goes to the listener passed in, because the field is not assigned yet. The
        // field must be assigned before fetchServerBid, which reports only through it.
        if(!isInitSuccess){
            Log.e(Constant.LOG_TAG,"rewardedvideo View init failed.");
            bidRequestListener.onFail(new Exception("Rewardedvideo view init failed"));
            return ;
        }

        this.mBidRequestListener=bidRequestListener;
        mPlacementID=placementID;

        fetchServerBid();

    }



    public void fetchServerBid()
    {
        try {


            // A null pool item means no bid for this placement and is reported as a failure;
            // otherwise the ad, price, buyer type and request id are copied from it.
            PoolItem poolItem= AdPoolNew.getInstance().fetchRewardVideoItem(mPlacementID);
            if(poolItem==null)
            {
                mBidRequestListener.onFail(new Exception("No reward video ad bid"));
                return;
            }

            Ad ad=poolItem.getAd();
            adDisplayed=ad;
            price=ad.price;
            buyerType=ad.buyertype;
            requestID=poolItem.getRequestID();

            mBidRequestListener.onResponse(mRewardedVideoView);
        }catch (Exception e) {

            e.printStackTrace();
            mBidRequestListener.onFail(e);
        }
    }




    /**
     * Every path reports through the ad listener, so setRewardedvideoAdListener must come first.
     * Buyer types 1, 2 and 3 mark the ad loaded, and only type 2 also records a win. Any other
     * type reaches onFail, unless isAdLoaded is still true from an earlier preload.
     */
    public void preload()
    {
        if(!isInitSuccess)
        {
            Log.e(Constant.LOG_TAG,"Rewardedvideo View init failed.");
            mRewardedvideoAdListener.onFail(new Exception("rewardedvideo view init failed"));
            return;
        }


        if(adDisplayed==null)
        {
            Log.e(Constant.LOG_TAG,"Bid not attached. Call requestBid() before preload.");
            mRewardedvideoAdListener.onFail(new Exception("Bid not attached"));
            return ;
        }

        if(adDisplayed.buyertype == 1)
        {
            buyerType=1;
            isAdLoaded=true;
            mRewardedvideoAdListener.onLoaded(mRewardedVideoView);
        }
        else if(adDisplayed.buyertype == 2)
        {
            buyerType=2;
            isAdLoaded=true;
            mTracker.trackWin(adDisplayed);
            mRewardedvideoAdListener.onLoaded(mRewardedVideoView);
        }
        else if(adDisplayed.buyertype==3)
        {
            buyerType=3;
            isAdLoaded=true;
            mRewardedvideoAdListener.onLoaded(mRewardedVideoView);
        }


        if(!isAdLoaded)
        {
            mRewardedvideoAdListener.onFail(new Exception("Load rewardedvideo ad fail"));
        }
    }

    /**
     * used to release all resources of the view
     */
    public void release(){


        // Keeps the inflated views and the controller and resets only the per-ad state. A new ad
        // listener must be set before preload or showAd is called again.
        mRewardedVideoView.hideProgressSpinner();
        adDisplayed=null;
        price=0.0;
        isAdLoaded=false;
        clickCount=0;
        webClickCount=0;
        requestID="";

        info.setText("");


        mRewardedvideoAdListener=null;
        mBidRequestListener=null;

    }


    public void setActivity(RewardedVideoActivity activity)
    {
        this.activity=activity;
    }


    /**
     * used to show the cached Ad
     */
    public void showAd(){



        // Checked before the UUID is made, so no show is tracked for an unloaded ad.
        if(!isAdLoaded)
        {
            Log.e(Constant.LOG_TAG,"No Ad Loaded. Please load Ad before invoke show method.");
            mRewardedvideoAdListener.onNoAdAvailable(mRewardedVideoView);
            return;
        }

        showReqID=UUID.randomUUID().toString();

        try {

            int scrHeight=AdCaffeManager.getInstance(mContext).getScreenHeight();
            int scrWidth=AdCaffeManager.getInstance(mContext).getScreenWidth();
            // The show is tracked with the first argument 0, the screen size from AdCaffeManager,
            // the new show id and the placement.
            mTracker.trackShow(0,scrWidth,scrHeight,showReqID, mPlacementID);

            if(!isInitSuccess){
                Log.e(Constant.LOG_TAG,"Rewardedvideo View init failed.");
                mRewardedvideoAdListener.onNoAdAvailable(mRewardedVideoView);
                return ;
            }



            if(!isAdLoaded)
            {
                Log.e("AdCaffe2","No Ad Loaded. Please load Ad before invoke show method.");

                mRewardedvideoAdListener.onNoAdAvailable(mRewardedVideoView);

                return;
            }
            // Created once and reused by showPreloadedAd.
            if(mRewardedVideoViewController==null)
            {
                mRewardedVideoViewController=new RewardedVideoViewController(mContext,this);
            }
            Log.e(Constant.LOG_TAG,"buyertype"+adDisplayed.buyertype);


            // The three known buyer types take the same path. The activity gets this view from the
            // static field, not from the intent.
            if(buyerType == 1)
            {

                RewardedVideoActivity.rewardedVideoView=mRewardedVideoView;
                Intent intent=new Intent(mContext, RewardedVideoActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application context,
                // not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            }
            else if(buyerType == 2)
            {


                RewardedVideoActivity.rewardedVideoView=mRewardedVideoView;
                Intent intent=new Intent(mContext, RewardedVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

            }
            else if(buyerType==3)

            {

                RewardedVideoActivity.rewardedVideoView=mRewardedVideoView;
                Intent intent=new Intent(mContext, RewardedVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);


            }
            else
            {
                // An unrecognised buyer type logs its value and reports onNoAdAvailable without
                // starting the activity.
                Log.e(Constant.LOG_TAG,"buyertype:"+adDisplayed.buyertype+",");
                mRewardedvideoAdListener.onNoAdAvailable(mRewardedVideoView);

            }



        }catch (Exception e)
        {
            e.printStackTrace();

            Log.e(Constant.LOG_TAG,"Internal error when showing rewardedvideo ad");

            mRewardedvideoAdListener.onFail(e);
        }


    }




    public void loadAd(String responseHTML){

    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public ImageButton getCloseButton()
    {
        return close_button;
    }

    public Button getTimer_image() {
        return timer_image;
    }

    public void setAdDisplayed(Ad ad)
    {
        adDisplayed=ad;
    }



    public AdTracker getTracker() {
        return mTracker;
    }

    protected Ad getAdDisplayed() {
        return adDisplayed;
    }


    /**
     * Passes the show id from the latest showAd, so the display is tracked under the same id as
     * the show when this follows showAd.
     */
    public void showPreloadedAd(String placementID)
    {

        if(mRewardedVideoViewController==null)
        {
            mRewardedVideoViewController=new RewardedVideoViewController(mContext,this);
        }


        mRewardedVideoViewController.showPreloadedAd(showReqID,placementID);
    }

    public RewardedvideoAdListener getRewardedvideoAdListener() {
        return mRewardedvideoAdListener;
    }

    public void setRewardedvideoAdListener(RewardedvideoAdListener rewardedvideoAdListener) {
        mRewardedvideoAdListener = rewardedvideoAdListener;
    }

    /**
     * Changes only the spinner image; the progress container shown by a buyer-type-3 tap keeps its
     * own visibility.
     */
    public void showProgressSpinner() {
        progressBarImage.setVisibility(VISIBLE);
    }

    public void hideProgressSpinner() {
        progressBarImage.setVisibility(GONE);
    }



    public void setRedirectHint(String hint) {
       info.setText(hint);
    }

    public interface RewardedvideoAdListener{
        void onLoaded(RewardedVideoView view);
        void onNoAdAvailable(RewardedVideoView view);
        void onFail(Exception e);
        void onShow(RewardedVideoView view);
        void onReward(RewardedVideoView view);
        void onClick(RewardedVideoView view);
        void onDismiss(RewardedVideoView view);

    }

    /**
     * Lets callers re-arm the image tap handler, for example with setClickCount(0).
     */
    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public String getmPlacementID() {
        return mPlacementID;
    }

    /**
     * This and cancelHandlerCallback do nothing while no ReDirectHelper is held.
     */
    public void stopRedirectLoading()
    {
       if(mHelper!=null)
       {
           mHelper.stopLoading();
       }
    }

    public void cancelHandlerCallback()
    {
        if(mHelper!=null)
        {
            mHelper.cancelHandlerCallback();
        }
    }

    public double getPrice()
    {
        return price;
    }
    public boolean isAdLoaded()
    {
        return isAdLoaded;
    }



    public WebView getImageWebView()
    {
        return imageWebView;
    }

    /**
     * Runs the page's pauseVideo() function by loading a javascript: URL into the WebView.
     */
    @JavascriptInterface
    public void pasueVideo()
    {
        try {

            imageWebView.loadUrl("javascript:pauseVideo()");

            Log.i("12222","pause web view video");

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void resumeVideo()
    {
        try {
            // Runs the page's resumeVideoPlay() function in the same way; exceptions are only
            // printed.
            imageWebView.loadUrl("javascript:resumeVideoPlay()");
            Log.i("12222","resume web view video");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }




    /**
     * Set on the WebView in init and decides how each navigation in the creative is handled.
     */
    public  WebViewClient webViewClient=new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {

                if(adDisplayed==null)
                {
                    return false;
                }

                // Only the first navigation reports onClick and sets isAdClicked, and only if a
                // listener is set. The counter still goes up without a listener, so a missed first
                // click is not reported later. For example, the first navigation makes the count 1
                // and passes true, and the second makes it 2 and passes false.
                if(webClickCount<1)
                {
                    if(mRewardedvideoAdListener!=null)
                    {
                        mRewardedvideoAdListener.onClick(mRewardedVideoView);
                        isAdClicked=true;
                    }
                }

                webClickCount++;

                // The helper's result is returned as is; true tells the WebView the URL was
                // handled and not to load it.
                return mDownloadClickHelper.dealWebViewClick(adDisplayed,url ,webClickCount>=2?false:true);

            }catch (Exception e)
            {
                e.printStackTrace();
            }


            // After an exception the method returns false, so the WebView loads the URL itself.
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.i("AdCaffe2","ssl error");
            // Every SSL error cancels the load rather than going on.
            handler.cancel();
        }
    };


}
