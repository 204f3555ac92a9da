/*
 * Shows one banner ad that was picked by a bid and reports its lifecycle to a BannerAdListener, to
 * a BidRequestListener and to an AdTracker. Rendering is left to BannerViewController, which draws
 * into this view's ImageView or WebView. The usual call order is setBannerAdListener, then
 * requestBid, preload, showAd and finally release. requestBid takes an item from AdPoolNew and
 * stores the ad, price and buyer type. preload marks the view loaded for buyer types 1 to 3.
 * showAd records a show and hands off to the controller. release records a video break if play
 * never ended, clears the per-ad state and destroys the WebView.
 */
package com.ad.adcaffe.adview.banner;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.AdcaffeWebViewBridge;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.utils.AdCaffeView;
import com.ad.adcaffe.adview.utils.AdViewType;
import com.ad.adcaffe.adview.utils.WebViewUtils;
import com.ad.adcaffe.download.DownloadClickHelper;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.AdPoolNew;
import com.ad.adcaffe.network.AdTracker;
import com.ad.adcaffe.network.Constant;
import com.ad.adcaffe.network.PoolItem;
import com.ad.adcaffe.network.ReDirectHelper;

import java.util.UUID;

import net.vallara.ads.R;

/**
 * The view also registers itself as the JavaScript bridge of its own WebView, so the page can call
 * showClose and onPlayEnd.
 */
public class BannerView extends AdCaffeView implements AdCaffeAd, AdcaffeWebViewBridge {
    private ReDirectHelper mHelper;
    private WebView imageWebView;
    private boolean isLarge;
    private Ad adDisplayed;
    /**
     * Lets the anonymous listeners below pass the outer view to callbacks without writing
     * BannerView.this.
     */
    private BannerView mBannerView = this;
    private BannerAdListener mBannerAdListener;
    private AdTracker mTracker;
    /**
     * Visibility as it stood at construction, read in init before init sets the view to GONE.
     */
    private int mScreenVisibility;
    private DownloadClickHelper mDownloadClickHelper;
    private String mPlacementID = "";
    /**
     * showAd sets this to a new UUID on every call, so each display gets its own tracking id.
     */
    private String showReqID = "";
    /**
     * Taken from the pool item in fetchServerBid.
     */
    private String requestID = "";

    /**
     * Only preload sets this to true, and only for buyer types 1, 2 or 3. showAd refuses to render
     * while it is false, and release sets it back to false.
     */
    private boolean isAdLoaded = false;
    private boolean videoPlayEnd; //视频是否播放完毕
    private boolean trackBreaked; //当展示时中断记录videobreak一次
    /**
     * Zero until the first image tap, so only that tap is handled. release resets it to zero.
     */
    private int clickCount;
    private int web_click_count = 0;
    private BannerViewController mBannerViewController;
    /**
     * Copied from the ad. showAd renders only for 1, 2 or 3 and reports any other value as no ad
     * available.
     */
    private int buyerType;
    private double price;
    private AdLoader mLoader;
    private BidRequestListener mBidRequestListener;

    /**
     * A bridge hook callable from page script that does nothing in this view.
     */
    @Override
    @JavascriptInterface
    public void showClose() {
    }

    /**
     * Called by page script through the bridge name registered in init. Setting videoPlayEnd stops
     * release from also recording a video break for this ad.
     */
    @Override
    @JavascriptInterface
    public void onPlayEnd() {
        videoPlayEnd = true;
        this.getTracker().trackVideoEnd(this.getAdDisplayed());
    }

    public interface BannerAdListener {

        void onLoaded(BannerView banner);

        void onFail(Exception e);

        void onShow(BannerView banner);

        void onNoAdAvailable(BannerView banner);

        void onClick(BannerView banner);
    }

    /**
     * Every navigation inside the ad WebView counts as a click and is passed to
     * DownloadClickHelper.
     */
    public WebViewClient webViewClient = new WebViewClient() {
        // Counts navigations for the whole life of this client object. release resets
        // web_click_count, which is a separate field.
        public int webClickCount = 0;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // With no ad held, returning false lets the WebView load the URL itself.
                if (adDisplayed == null) {
                    return false;
                }
                // Only the first navigation fires the listener's onClick.
                if(webClickCount < 1){
                    if (mBannerAdListener != null) {
                        mBannerAdListener.onClick(mBannerView);
                    }
                }
                webClickCount++;
                // The last argument is true only on the first navigation: the counter becomes 1
                // and 1 < 2. On the second it becomes 2 and the argument is false. A true return
                // stops the WebView from loading the URL.
                return mDownloadClickHelper.dealWebViewClick(adDisplayed, url, webClickCount < 2);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception lets the WebView load the URL normally.
                return false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.i("AdCaffe2", "ssl error");
            // Cancelling aborts the load on any SSL error, so no page with a bad certificate is
            // shown.
            handler.cancel();
        }
    };

    /**
     * Image tap handler: it passes the ad to DownloadClickHelper and notifies the listener.
     */
    OnClickListener mOnclickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(Constant.LOG_TAG, "Banner AD click");
            try {
                if (adDisplayed != null) {
                    // A second tap does nothing until release sets clickCount back to zero.
                    if (clickCount == 0) {
                        clickCount++;
                        Log.d("DownloadTest", "direct ctatype:" +adDisplayed.ctatype);
                        // The buyer-type-3 callback is left empty, so that case needs no extra
                        // handling here.
                        mDownloadClickHelper.dealImageViewDownLoadClick(adDisplayed, new DownloadClickHelper.IvClickListener() {
                            @Override
                            public void onBuyerTypeThreeClick() {
                            }
                        });
                        if (mBannerAdListener != null) {
                            mBannerAdListener.onClick(mBannerView);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An error in click handling reaches the app through onFail, if a listener is set.
                if (mBannerAdListener != null) {
                    mBannerAdListener.onFail(e);
                }
            }

        }
    };

    /**
     * Delegates with null attributes, so init still runs.
     */
    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        type = AdViewType.BANNER;
        init(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        type = AdViewType.BANNER;
        init(context, attrs);
    }

    /**
     * Throws NullPointerException on a null context. It creates one AdTracker and shares it with
     * DownloadClickHelper so that clicks and shows are recorded together. The view stays GONE
     * until the controller makes it visible.
     */
    private void init(Context context, AttributeSet attrs) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null when Initialize a BannerView");
        }
        mContext = context;
        mScreenVisibility = getVisibility();
        mTracker = new AdTracker(mContext);
        mDownloadClickHelper = new DownloadClickHelper(mContext, mTracker);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        clickCount = 0;
        setVisibility(GONE);
        mLoader = new AdLoader(mContext);
        // Inflating attaches the layout to this view. setLarge at the end of init depends on it,
        // because it writes to the child views' layout params.
        View rootView = inflate(context, R.layout.banner_layout, this);

        imageView = (ImageView) rootView.findViewById(R.id.image_view);
        imageView.setOnClickListener(mOnclickListener);


        imageWebView = (WebView) rootView.findViewById(R.id.webView);
        imageWebView.getSettings().setJavaScriptEnabled(true);
        // 1024 * 1024 * 100 = 104,857,600 bytes, a 100 MB app cache kept in the app's cache
        // directory.
        imageWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 100);
        imageWebView.getSettings().setAppCachePath(mContext.getApplicationContext().getCacheDir().getAbsolutePath());
        imageWebView.getSettings().setAllowFileAccess(true);
        imageWebView.getSettings().setAppCacheEnabled(true);
        imageWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        imageWebView.getSettings().setDomStorageEnabled(true);
        imageWebView.setWebViewClient(webViewClient);
        // With @JavascriptInterface, page script can reach only the annotated methods (showClose
        // and onPlayEnd) through this name.
        imageWebView.addJavascriptInterface(this, "adcaffejava");
        // setMediaPlaybackRequiresUserGesture exists from API 17 on. Setting it to false lets ad
        // video start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            imageWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        setLarge(true);
    }

    /**
     * The pool lookup runs at once on the caller's thread, so the listener has its answer before
     * this method returns.
     */
    public void requestBid(String placement_id, BidRequestListener listener){
        mBidRequestListener = listener;
        mPlacementID = placement_id;
        fetchServerBid();

    }

    /**
     * mBidRequestListener must already be set, because it is called with no null check. A missing
     * pool item or any exception ends in onFail. On success the ad, price, buyer type and request
     * id are stored before onResponse fires.
     */
    public void fetchServerBid(){
        try{
            PoolItem item = AdPoolNew.getInstance().fetchBannerItem(mPlacementID);
            if(item == null){
                mBidRequestListener.onFail(new Exception("No banner ad bid"));
                return;
            }
            adDisplayed = item.getAd();
            this.price = this.adDisplayed.price;
            buyerType = adDisplayed.buyertype;
            requestID = item.getRequestID();
            mBidRequestListener.onResponse(mBannerView);

        }catch (Exception e){
            e.printStackTrace();
            mBidRequestListener.onFail(e);
        }

    }

    public WebView getWebView(){
        return this.imageWebView;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public boolean isLarge() {
        return isLarge;
    }

    /**
     * Both children are sized in dp and converted to pixels: 300x169 when large, 320x50 when not.
     * At density 2.0 the large size is 600x338 px. At density 1.5 the height 169 * 1.5 = 253.5 is
     * truncated to 253 by the int cast.
     */
    public void setLarge(boolean large) {
        isLarge = large;
        if (isLarge) {
            this.imageView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
            this.imageView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 169, getResources().getDisplayMetrics());

            this.imageWebView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
            this.imageWebView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 169, getResources().getDisplayMetrics());
        } else {
            this.imageView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            this.imageView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

            this.imageWebView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            this.imageWebView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        }
    }

    public BannerAdListener getBannerAdListener() {
        return this.mBannerAdListener;
    }

    public void setBannerAdListener(BannerAdListener adListener) {
        this.mBannerAdListener = adListener;
    }

    /**
     * Records a show under a new session id: format 3 with 300x169 when large, format 2 with
     * 320x50 when not. It then passes control to the controller only when the network is
     * connected. Otherwise it reports onFail, if a listener is set.
     */
    public void loadAd(String placement_id) {
        this.mPlacementID = placement_id;
        String sid = UUID.randomUUID().toString();
        if (isLarge()) {
            this.mTracker.trackShow(3, 300, 169, sid, this.mPlacementID);
        } else {
            this.mTracker.trackShow(2, 320, 50, sid, this.mPlacementID);
        }
        // The controller is built once and keeps the listener that is set at that moment for its
        // failure callbacks, so call setBannerAdListener before the first load or show.
        if(mBannerViewController == null) {
            mBannerViewController = new BannerViewController(mContext, this);
        }
        if(WebViewUtils.isInternetConnected(mContext.getApplicationContext()))
            mBannerViewController.loadAd(sid, this.mPlacementID);
        else if (mBannerAdListener != null) {
            mBannerAdListener.onFail(new Exception("No Internet Connection"));
        }
    }

    /**
     * Records a show the same way as loadAd, then the controller asks AdLoader to fill this view
     * from the ad pool. No connectivity check is made here.
     */
    public void showPreloadedAd(String placement_id) {
        this.mPlacementID = placement_id;
        String sid = UUID.randomUUID().toString();
        if (isLarge()) {
            this.mTracker.trackShow(3, 300, 169, sid, this.mPlacementID);
        } else {
            this.mTracker.trackShow(2, 320, 50, sid, this.mPlacementID);
        }
        if(mBannerViewController == null) {
            mBannerViewController = new BannerViewController(mContext, this);
        }
        mBannerViewController.showPreloadedAd(sid, this.mPlacementID);
    }

    public Ad getAdDisplayed() {
        return this.adDisplayed;
    }

    public void setAdDisplayed(Ad ad) {
        this.adDisplayed = ad;
    }

    public AdTracker getTracker(){
        return this.mTracker;
    }

    /**
     * Without a listener it only logs and returns, with no callback. Without a prior requestBid it
     * reports onFail. Buyer type 2 also records a win before onLoaded.
     */
    public void preload() {
        if(mBannerAdListener == null){
            Log.e(Constant.LOG_TAG, "Please set a valid ad listener");
            return;
        }
        if (adDisplayed == null) {
            Log.e(Constant.LOG_TAG, "Bid not attached. Call requestBid() before preload.");
            mBannerAdListener.onFail(new Exception("Bid not attached"));
            return;
        }
        if (adDisplayed.buyertype == 1) {
            buyerType = 1;
            isAdLoaded = true;
            mBannerAdListener.onLoaded(mBannerView);
        }
        else if (adDisplayed.buyertype == 2) {
            buyerType = 2;
            isAdLoaded = true;
            mTracker.trackWin(adDisplayed);
            mBannerAdListener.onLoaded(mBannerView);
        } else if (adDisplayed.buyertype == 3) {
            buyerType = 3;
            isAdLoaded = true;
            mBannerAdListener.onLoaded(mBannerView);
        }
        // onFail fires when no buyer type matched and the view was not already marked loaded.
        if(!isAdLoaded){
            mBannerAdListener.onFail(new Exception("Load splash ad fail"));
        }
    }

    /**
     * The video break is recorded at most once, and only if onPlayEnd never fired. The WebView is
     * destroyed here, so call this only when the view is finished with.
     */
    public void release() {
        if(!this.videoPlayEnd && !this.trackBreaked){
            this.trackBreaked = true;
            this.mTracker.trackVideoBreak(this.adDisplayed);
        }
        adDisplayed = null;
        price = 0.0;
        isAdLoaded = false;
        clickCount = 0;
        web_click_count = 0;
        if(imageWebView != null)
            imageWebView.destroy();
    }

    public double getPrice() {
        return this.price;
    }

    /**
     * Needs a listener, since it is dereferenced with no check, and a prior successful preload.
     * All three buyer types take the same path: the controller moves this view into rootView and
     * draws the image.
     */
    public void showAd(ViewGroup  rootView){
        if(!isAdLoaded){
            Log.e(Constant.LOG_TAG, "No Ad Loaded. Please load Ad before invoke show method.");
            mBannerAdListener.onNoAdAvailable(mBannerView);
            return;
        }
        showReqID = UUID.randomUUID().toString();
        try {
            if (isLarge()) {
                this.mTracker.trackShow(3, 300, 169, showReqID, this.mPlacementID);
            } else {
                this.mTracker.trackShow(2, 320, 50, showReqID, this.mPlacementID);
            }
            if(mBannerViewController == null) {
                mBannerViewController = new BannerViewController(mContext, this);
            }
            Log.e(Constant.LOG_TAG,"buyertype"+adDisplayed.buyertype);
            if(buyerType == 1) {
                mBannerViewController.showAd(showReqID, this.mPlacementID,rootView);
            }
            else if(buyerType == 2){
                mBannerViewController.showAd(showReqID, this.mPlacementID,rootView);
            }
            else if(buyerType == 3){
                mBannerViewController.showAd(showReqID, this.mPlacementID,rootView);
            }
            else{
                Log.e(Constant.LOG_TAG,"buyertype:" + adDisplayed.buyertype + ",");
                mBannerAdListener.onNoAdAvailable(mBannerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Constant.LOG_TAG, "Internal error when showing banner ad");
            mBannerAdListener.onFail(e);
        }
    }

    /**
     * Same checks and tracking as the overload above, but the view stays in its current parent.
     * The controller chooses the WebView for markup ads and the ImageView otherwise.
     */
    public void showAd(){
        if(!isAdLoaded){
            Log.e(Constant.LOG_TAG, "No Ad Loaded. Please load Ad before invoke show method.");
            mBannerAdListener.onNoAdAvailable(mBannerView);
            return;
        }
        showReqID = UUID.randomUUID().toString();
        try {
            if (isLarge()) {
                this.mTracker.trackShow(3, 300, 169, showReqID, this.mPlacementID);
            } else {
                this.mTracker.trackShow(2, 320, 50, showReqID, this.mPlacementID);
            }
            if(mBannerViewController == null) {
                mBannerViewController = new BannerViewController(mContext, this);
            }
            Log.e(Constant.LOG_TAG,"buyertype"+adDisplayed.buyertype);
            if(buyerType == 1) {
                mBannerViewController.showAd(showReqID, this.mPlacementID);
            }
            else if(buyerType == 2){
                mBannerViewController.showAd(showReqID, this.mPlacementID);
            }
            else if(buyerType == 3){
                mBannerViewController.showAd(showReqID, this.mPlacementID);
            }
            else{
                Log.e(Constant.LOG_TAG,"buyertype:" + adDisplayed.buyertype + ",");
                mBannerAdListener.onNoAdAvailable(mBannerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Constant.LOG_TAG, "Internal error when showing banner ad");
            mBannerAdListener.onFail(e);
        }
    }

    /**
     * Fills the ad, price and buyer type from an AdLoader result and reports through the bid
     * listener. Any failure, including an exception while copying fields, ends in onFail.
     */
    private AdLoader.AdLoaderListener loaderListener = new AdLoader.AdLoaderListener() {
        @Override
        public void onSuccess(Ad ad) {
            try{
                adDisplayed = ad;
                price = adDisplayed.price;
                buyerType = ad.buyertype;
                mBidRequestListener.onResponse(mBannerView);
            }catch (Exception e){
                mBidRequestListener.onFail(e);
            }
        }

        @Override
        public void onFailed(Exception e) {
               mBidRequestListener.onFail(e);
        }
    };
}
