/*
 * Turns a bid taken from a shared ad pool into an interstitial that the host app can load and
 * show. The usual order is requestBid (stores the bid listener and placement, then pulls a pool
 * item), setInterstitialAdListener, preload (marks buyer types 1 to 3 as loaded), showAd (logs a
 * show and launches InterstitialActivity), and release (clears the per-ad state). adDisplayed,
 * buyerType, isAdLoaded and the two click counters are the state these steps share. The embedded
 * WebView exposes this object to page script. Through it the ad can drive the activity's close
 * button and countdown, and the view can pause or resume the page's video.
 */
package com.ad.adcaffe.adview.interstitial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.ad.adcaffe.adview.AdcaffeWebViewBridge;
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

import java.util.Objects;
import java.util.UUID;

import net.vallara.ads.R;

public class InterstitialView extends AdCaffeView implements AdCaffeAd,AdcaffeWebViewBridge{

    private DownloadClickHelper mDownloadClickHelper;

    private ImageView imageView;
    private WebView imageWebView;
    private ImageButton close_button;
    private Button timer_image;

    /**
     * The bid being shown. It is set by fetchServerBid, loaderListener or setAdDisplayed and
     * cleared by release. While it is null, preload fails and taps and link clicks are ignored.
     */
    private Ad adDisplayed;

    private BidRequestListener mBidRequestListener;
    private InterstitialAdListener mInterstitialAdListener;

    private AdTracker mTracker;
    private AdLoader mLoader;
    private Gson mGson;
    private InterstitialViewController mInterstitialViewController;

    /**
     * price and buyerType are copied from the ad when the bid arrives. buyerType picks the branch
     * in showAd.
     */
    private double price;
    private int buyerType;
    /**
     * Set through setActivity. Until then the JavaScript bridge methods log and do nothing.
     */
    private InterstitialActivity activity;

    private ReDirectHelper mHelper;

    /**
     * Lets the anonymous listeners below pass the view itself, where `this` would mean the
     * listener.
     */
    private InterstitialView mInterstitialView = this;
    /**
     * clickCount lets only the first image tap through, moving it from 0 to 1. setClickCount(0) or
     * release allows another tap.
     */
    private int clickCount = 0;
    private int webClickCount = 0;
    /**
     * A fresh UUID on each showAd. showPreloadedAd passes it on, so trackShow and the controller's
     * trackDisplay carry the same id.
     */
    private String showReqID = "";
    private String mPlacementID = "";
    private boolean isAdChoiceClicked = false;

    private RelativeLayout progressBarContainer;
    private ImageView progressBarImage;
    private TextView info;

    /**
     * Only preload sets this, and only for buyer types 1, 2 or 3. showAd refuses to show while it
     * is false.
     */
    private boolean isAdLoaded = false;
    private String requestID = "";

    public InterstitialView(Context context) {
        this(context,null);
    }

    public InterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        type = AdViewType.INTERSTITIAL;
        init(context, attrs);
    }
    public InterstitialView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        type = AdViewType.INTERSTITIAL;
        init(context, attrs);
    }

    /**
     * Called from page script through the interface registered in init, and forwarded to the
     * attached activity.
     */
    @Override
    @JavascriptInterface
    public void showClose() {
        Log.i("adcaffe","showClose");
        if (activity!=null){
            activity.showCloseBtn();
        }
    }

    /**
     * The delay is passed to the activity unchanged. Its unit is whatever the activity expects.
     */
    @JavascriptInterface
    public void startCountDownCloseButton(final long closeDelayTime) {
        Log.i("adcaffe","startCountDownCloseButton");
        if (activity!=null){
            activity.startCountDownCloseButton(closeDelayTime);
        }
    }

    @Override
    @JavascriptInterface
    public void onPlayEnd() {
        Log.i("adcaffe","onPlayEnd");
        if (activity!=null){
            activity.onPlayEnd();
        }
    }

    /**
     * Keeps the application context in mContext, creates the tracker, loader and download helper,
     * and inflates the layout into this view. Any exception while inflating or looking up views
     * leaves isInitSuccess false. requestBid, preload and showAd all check that flag.
     */
    private void init(Context context, AttributeSet attrs){
        Objects.requireNonNull(context, "Context cannot be null when Initialize a BannerView");
        mContext = context.getApplicationContext();
        mTracker = new AdTracker(mContext);
        mGson = new Gson();

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Starts hidden. The controller makes the view visible when it renders an ad.
        setVisibility(GONE);

        mLoader = new AdLoader(mContext);
        mDownloadClickHelper = new DownloadClickHelper(mContext, mTracker);

        try{
            View view = inflate(context, R.layout.interstitial_layout, this);
            imageView = (ImageView)view.findViewById(R.id.interstitial_View);
            imageView.setOnClickListener(mOnclickListener);

            imageWebView = (WebView)view.findViewById(R.id.interstitial_webview);
            imageWebView.getSettings().setJavaScriptEnabled(true);
            // 100*1024*1024 = 104,857,600 bytes of app cache, stored in the app's cache directory.
            imageWebView.getSettings().setAppCacheMaxSize(100*1024*1024);
            imageWebView.getSettings().setAppCachePath(mContext.getApplicationContext().getCacheDir().getAbsolutePath());
            imageWebView.getSettings().setAllowFileAccess(true);
            imageWebView.getSettings().setAppCacheEnabled(true);
            imageWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            imageWebView.getSettings().setDomStorageEnabled(true);
            imageWebView.setWebViewClient(webViewClient);
            imageWebView.setVerticalScrollBarEnabled(false);
            // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the check.
            // Passing false lets ad video start without a tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                imageWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            // Page script reaches this object under the given name. Only methods marked
            // @JavascriptInterface are callable from it.
            imageWebView.addJavascriptInterface(this,"adcaffejava");

            close_button = (ImageButton) view.findViewById(R.id.interstitial_close_button);
            timer_image = (Button)  view.findViewById(R.id.interstitial_timer_image);
            progressBarImage = (ImageView) view.findViewById(R.id.progress_image);
            info = (TextView) view.findViewById(R.id.progress_info);
            progressBarContainer = (RelativeLayout) view.findViewById(R.id.progress_bar_container);
            // A failure to start the loading animation is caught here, so it does not mark init as
            // failed.
            try {
                Glide.with(mContext).load(R.drawable.loading).into(progressBarImage);
            }catch (Exception e1){
                e1.printStackTrace();
            }
            isInitSuccess = true;
        }catch (Exception e){
            e.printStackTrace();
            isInitSuccess = false;
        }
    }


    public ReDirectHelper getHelper() {
        return mHelper;
    }

    /**
     * If init failed, the listener gets onFail at once and is not stored. Otherwise the listener
     * and placement are saved before fetchServerBid runs synchronously.
     */
    public void requestBid(final String placementId, final BidRequestListener listener){

        if(!isInitSuccess){
            Log.e(Constant.LOG_TAG, "Interstitial View init failed.");
            listener.onFail(new Exception("interstitial view init failed"));
            return;
        }

        mBidRequestListener = listener;
        mPlacementID = placementId;

        fetchServerBid();
    }

    /**
     * Depends on requestBid having set mPlacementID and mBidRequestListener. An empty pool for the
     * placement reports "No interstitial ad bid". Any exception thrown while reading the item also
     * goes to onFail.
     */
    public void fetchServerBid(){

        try {
            PoolItem poolItem =  AdPoolNew.getInstance().fetchInterstitialItem(mPlacementID);
            if(poolItem == null){
                mBidRequestListener.onFail(new Exception("No interstitial ad bid"));
                return;
            }

            Ad ad = poolItem.getAd();
            adDisplayed = ad;
            price = ad.price;
            buyerType = ad.buyertype;
            requestID = poolItem.getRequestID();

            mBidRequestListener.onResponse(mInterstitialView);

        }catch (Exception e){
            e.printStackTrace();
            mBidRequestListener.onFail(e);
        }
    }


    /**
     * Calls mInterstitialAdListener directly on every path, so setInterstitialAdListener must come
     * first. With buyertype 2 it records a win and then calls onLoaded. With buyertype 0 no branch
     * matches and the check below reports onFail.
     */
    public void preload(){
        if(!isInitSuccess){
            Log.e(Constant.LOG_TAG, "Interstitial View init failed.");
            mInterstitialAdListener.onFail(new Exception("interstitial view init failed"));
            return;
        }

        if (adDisplayed == null) {
            Log.e(Constant.LOG_TAG, "Bid not attached. Call requestBid() before preload.");
            mInterstitialAdListener.onFail(new Exception("Bid not attached"));
            return;
        }

        if(adDisplayed.buyertype==1) {
            buyerType=1;
            isAdLoaded = true;
            mInterstitialAdListener.onLoaded(mInterstitialView);
        }else if(adDisplayed.buyertype==2){
            buyerType=2;
            isAdLoaded = true;
            // Of the three buyer types, only type 2 records a win at preload time.
            mTracker.trackWin(adDisplayed);
            mInterstitialAdListener.onLoaded(mInterstitialView);
        }else if(adDisplayed.buyertype==3) {
            buyerType=3;
            isAdLoaded = true;
            mInterstitialAdListener.onLoaded(mInterstitialView);
        }

        // Reached with isAdLoaded false when no branch matched, unless an earlier preload already
        // set it.
        if (!isAdLoaded) {
            mInterstitialAdListener.onFail(new Exception("Load interstitial ad fail"));
        }
    }


    /**
     * Returns the view to its pre-bid state so it can take another bid. The listeners are nulled,
     * so they must be set again before the next preload or show. buyerType, mPlacementID and
     * showReqID are kept.
     */
    public void release() {
        mInterstitialView.hideProgressSpinner();
        adDisplayed = null;
        price=0;
        isAdLoaded = false;
        clickCount = 0;
        webClickCount = 0;
        requestID = "";

        info.setText("");

        mInterstitialAdListener = null;
        mBidRequestListener = null;
    }

    public void setActivity(InterstitialActivity activity) {
        this.activity = activity;
    }

    /**
     * Logs the show with the screen size under a new showReqID, then hands this view to
     * InterstitialActivity through a static field and starts it. An unrecognised buyer type
     * reports onNoAdAvailable, and any exception reports onFail.
     */
    public void showAd(){

        if (!isAdLoaded) {
            Log.e(Constant.LOG_TAG, "No Ad Loaded. Please load Ad before invoke show method.");
            mInterstitialAdListener.onNoAdAvailable(mInterstitialView);
            return;
        }

        showReqID = UUID.randomUUID().toString();
        try {
            int showType = 0;

            int height = AdCaffeManager.getInstance(mContext).getScreenHeight();
            int width = AdCaffeManager.getInstance(mContext).getScreenWidth();
            mTracker.trackShow(showType, width, height, showReqID, mPlacementID);

            if(!isInitSuccess){
                Log.e(Constant.LOG_TAG, "Interstitial View init failed.");
                mInterstitialAdListener.onNoAdAvailable(mInterstitialView);
                return;
            }

            if(!isAdLoaded){
                Log.e("AdCaffe2", "No Ad Loaded. Please load Ad before invoke show method.");
                mInterstitialAdListener.onNoAdAvailable(mInterstitialView);
                return;
            }

            // Created once and reused. Its constructor reads the current listener, so create it
            // after setInterstitialAdListener.
            if(mInterstitialViewController==null) {
                mInterstitialViewController = new InterstitialViewController(mContext, this);
            }
            Log.e(Constant.LOG_TAG, "buyertype"+adDisplayed.buyertype);
            if(buyerType==1){
                // The activity finds the view through this static field, not through the intent.
                InterstitialActivity.interstitialView = this;
                Intent intent = new Intent(mContext, InterstitialActivity.class);
                // mContext is the application context, and starting an activity from a
                // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }else if(buyerType==2){
                InterstitialActivity.interstitialView = this;
                Intent intent = new Intent(mContext, InterstitialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }else if(buyerType==3) {
                InterstitialActivity.interstitialView = this;
                Intent intent = new Intent(mContext, InterstitialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }else{
                Log.e(Constant.LOG_TAG, "buyertype:"+adDisplayed.buyertype+",");
                mInterstitialAdListener.onNoAdAvailable(mInterstitialView);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(Constant.LOG_TAG, "Internal error when showing interstitial ad");
            mInterstitialAdListener.onFail(e);
        }
    }

    public WebView getImageWebView(){

        return imageWebView;
    }

    public void loadAd(String adm) {

    }

    /**
     * Handles only the first tap, raising clickCount from 0 to 1. The helper opens the ad target,
     * and its callback clears the hint and shows the progress container and spinner. The host's
     * onClick is then called. Later taps do nothing until clickCount is reset.
     */
    View.OnClickListener mOnclickListener= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try{
                if(adDisplayed==null) {
                    return;
                }
                if (clickCount == 0) {
                    clickCount++;
                    mDownloadClickHelper.dealImageViewDownLoadClick(adDisplayed, new DownloadClickHelper.IvClickListener() {
                        @Override
                        public void onBuyerTypeThreeClick() {
                            mInterstitialView.progressBarContainer.setVisibility(VISIBLE);
                            info.setText("");
                            mInterstitialView.showProgressSpinner();
                        }
                    });
                    mInterstitialAdListener.onClick(mInterstitialView);
                }
            }catch (Exception e){
                e.printStackTrace();
                mInterstitialAdListener.onFail(e);
            }

        }
    };

    /**
     * Does the same field copying as fetchServerBid for an ad returned by AdLoader, then answers
     * through the bid listener. requestID is not set on this path.
     */
    private AdLoader.AdLoaderListener loaderListener = new AdLoader.AdLoaderListener() {
        @Override
        public void onSuccess(Ad ad) {
            try {
                adDisplayed = ad;
                price = ad.price;
                buyerType =ad.buyertype;
                mBidRequestListener.onResponse(mInterstitialView);
            }catch (Exception e){
                e.printStackTrace();
                mBidRequestListener.onFail(e);
            }
        }

        @Override
        public void onFailed(Exception e) {
            mBidRequestListener.onFail(e);
        }
    };

    /**
     * webClickCount counts link navigations for the shown ad; release resets it. onClick is reported
     * only for the first navigation.
     */
    public WebViewClient webViewClient =new WebViewClient() {
        // Returning false lets the WebView load the URL itself. That happens when no ad is
        // attached or the helper throws. Otherwise the helper's return value decides.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            try {
                if(adDisplayed==null) {
                    return false;
                }
                if (webClickCount < 1) {
                    if (mInterstitialAdListener != null) {
                        mInterstitialAdListener.onClick(mInterstitialView);
                    }
                }
                webClickCount++;
                // webClickCount has already been incremented, so the last argument is true only on
                // the first navigation.
                return mDownloadClickHelper.dealWebViewClick(adDisplayed,
                        url, webClickCount < 2);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Cancelling aborts any page with a certificate error instead of loading it.
        @Override
        public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
            Log.i("AdCaffe2", "ssl error");
            handler.cancel();
        }

        // The WebView stays hidden behind the spinner while a page loads, and onPageFinished
        // reverses this. Ad markup loaded by the controller goes through the same path.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.setVisibility(View.GONE);
            showProgressSpinner();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgressSpinner();
            view.setVisibility(View.VISIBLE);
        }
    };

    public ImageView getImageView(){
        return imageView;
    }

    public ImageButton getCloseButton(){
        return close_button;
    }

    public Button getTimer_image(){
        return timer_image;
    }

    public void setAdDisplayed(Ad ad){
        adDisplayed = ad;
    }
    public AdTracker getTracker(){
        return mTracker;
    }

    protected Ad getAdDisplayed(){ return adDisplayed;}

    /**
     * Reuses the showReqID from the last showAd, so the display event matches the show event. pid
     * is the placement id.
     */
    public void showPreloadedAd(String pid) {

        if (mInterstitialViewController == null) {
            mInterstitialViewController = new InterstitialViewController(mContext, this);
        }

        mInterstitialViewController.showPreloadedAd(showReqID, pid);
    }


    public InterstitialAdListener getInterstitialAdListener(){
        return mInterstitialAdListener;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener){
        mInterstitialAdListener = listener;
    }

    /**
     * Toggles only the spinner image. progressBarContainer visibility is handled separately.
     */
    public void showProgressSpinner() {
        progressBarImage.setVisibility(VISIBLE);
    }

    public void hideProgressSpinner() {
        progressBarImage.setVisibility(GONE);
    }

    /**
     * The hint goes into the progress text, which release clears.
     */
    public void setRedirectHint(String hint) {
        info.setText(hint);
    }

    public void setClickCount(int count) {
        this.clickCount = count;
    }

    public String getmPlacementID() {
        return mPlacementID;
    }

    /**
     * Both helper methods do nothing while mHelper is null.
     */
    public void stopRedirectLoading() {
        if (mHelper != null) {
            mHelper.stopLoading();
        }
    }

    public void cancelHandlerCallback() {
        if (mHelper != null) {
            mHelper.cancelHandlerCallback();
        }
    }

    public double getPrice() {
        return price;
    }

    public boolean isAdLoaded() {
        return isAdLoaded;
    }
    /**
     * onLoaded comes from preload and onShow from the controller. onClick comes from the first
     * image tap or the first page link. onNoAdAvailable comes from showAd or the controller, and
     * onFail from errors.
     */
    public interface InterstitialAdListener {

        void onClick(InterstitialView adInterstitialView);

        void onLoaded(InterstitialView adInterstitialView);

        void onNoAdAvailable(InterstitialView adInterstitialView);

        void onShow(InterstitialView adInterstitialView);

        void onDismiss(InterstitialView adInterstitialView);

        void onFail(Exception e);
    }

    /**
     * Posts to the WebView's UI thread, because WebView calls must run there and bridge calls can
     * arrive on another thread. It then runs the page's pauseVideo function.
     */
    @JavascriptInterface
    public void pauseVideo() {
        try {
            imageWebView.post(new Runnable() {
                @Override
                public void run() {
                    imageWebView.loadUrl("javascript:pauseVideo()");
                }
            });
            Log.i(Constant.LOG_TAG, "pause web view video");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Posts to the UI thread like pauseVideo, and runs the page's resumeVideoPlay function.
     */
    @JavascriptInterface
    public void resumeVideo() {
        try {
            imageWebView.post(new Runnable() {
                @Override
                public void run() {
                    imageWebView.loadUrl("javascript:resumeVideoPlay()");
                }
            });
            Log.i(Constant.LOG_TAG, "resume web view video");
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
