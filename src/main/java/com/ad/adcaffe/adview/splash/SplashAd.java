package com.ad.adcaffe.adview.splash;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.AdcaffeWebViewBridge;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.customtabs.WebviewActivity;
import com.ad.adcaffe.adview.utils.AdCaffeView;
import com.ad.adcaffe.adview.utils.AdViewType;
import com.ad.adcaffe.network.AdCaffeManager;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.AdPoolNew;
import com.ad.adcaffe.network.AdTracker;
import com.ad.adcaffe.network.Constant;
import com.ad.adcaffe.network.PoolItem;
import com.ad.adcaffe.network.StringURLBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.vallara.ads.R;

/**
 * Splash Ad
 */

public class SplashAd extends AdCaffeView implements AdCaffeAd,AdcaffeWebViewBridge{

    private Gson mGson;
    private AdTracker mTracker;
    private SplashAd mSplashAd = this;
    private BidRequestListener mBidRequestListener;
    private SplashAdController mSplashAdController;
    private Ad adDisplayed;
    private ImageView imageView;
    private WebView imageWebView;
    private Button close_button;
    private ImageView ad_icon;
    private int clickCount = 0;
    private String showReqID = "";
    private String mPlacementID = "";
    private String requestID = "";
    private SplashAdListener mSplashAdListener;
    private AdLoader mLoader;
    private CountDownTimer timer;
    private int web_click_count = 0;
    private boolean isAdLoaded = false;
    private double price;
    private int buyerType;
    private boolean videoPlayEnd;
    private boolean trackBreaked;
    @Override
    @JavascriptInterface
    public void showClose() {

    }

    @Override
    @JavascriptInterface
    public void onPlayEnd(){
        videoPlayEnd = true;
        getTracker().trackVideoEnd(getAdDisplayed());
    }

    public interface SplashAdListener {

        void onFail(Exception e);

        void onLoaded(SplashAd ad);

        void onShow(SplashAd ad);

        void onClick(SplashAd ad);

        void onDismiss(SplashAd ad);

        void onTimerFinish(SplashAd ad);

        void onNoAdAvailable(SplashAd ad);

    }

    public SplashAd(Context context) {
        this(context, null);
    }

    public SplashAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        type = AdViewType.SPLASH;
        init(context, attrs);

    }

    public SplashAd(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        type = AdViewType.SPLASH;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Objects.requireNonNull(context, "Context cannot be null when Initialize a BannerView");
        mContext = context.getApplicationContext();
        mTracker = new AdTracker(mContext);
        mGson = new Gson();

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setVisibility(GONE);
        mLoader = new AdLoader(mContext);

        // Build the layout
        View v = inflate(context, R.layout.splash_layout,this);
        imageView = (ImageView) v.findViewById(R.id.splash_image_view);
        imageView.setOnClickListener(mOnclickListener);

        imageWebView = (WebView) v.findViewById(R.id.webView);
        imageWebView.getSettings().setJavaScriptEnabled(true);
        imageWebView.getSettings().setAppCacheMaxSize(100 * 1024 * 1024);
        imageWebView.getSettings().setAppCachePath(mContext.getApplicationContext().getCacheDir().getAbsolutePath());
        imageWebView.getSettings().setAllowFileAccess(true);
        imageWebView.getSettings().setAppCacheEnabled(true);
        imageWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        imageWebView.getSettings().setDomStorageEnabled(true);

        imageWebView.setWebViewClient(webViewClient);
        imageWebView.addJavascriptInterface(this,"adcaffejava");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            imageWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        ad_icon = (ImageView) v.findViewById(R.id.splash_ad_icon);
        ad_icon.setVisibility(INVISIBLE);

        close_button = (Button) v.findViewById(R.id.splash_close_button);
        close_button.setOnClickListener(onCloseButtonClickListener);
        close_button.setVisibility(INVISIBLE);


        FrameLayout splashParent = (FrameLayout) v.findViewById(R.id.splash_parent);
        if(AdCaffeManager.screenWidthPx != 0 && AdCaffeManager.screenHeightPx != 0){
            splashParent.setLayoutParams(new FrameLayout.LayoutParams(AdCaffeManager.screenWidthPx, AdCaffeManager.screenHeightPx));
        }else {
            try {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(dm);
                splashParent.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    public void requestBid(String placementID, BidRequestListener bidRequestListener){
        mBidRequestListener = bidRequestListener;
        mPlacementID = placementID;
        fetchServerBid();

    }

    public void notifyLoss(String biddingPrice, String auctionPrice, double price, String reason){
    }

    public void fetchServerBid(){
        try {
            PoolItem item = AdPoolNew.getInstance().fetchSplashItem(mPlacementID);

            if(item == null) {
                mBidRequestListener.onFail(new Exception("No splash ad bid"));
            }else {
                adDisplayed = item.getAd();
                price = adDisplayed.price;
                buyerType = adDisplayed.buyertype;
                requestID = item.getRequestID();
                mBidRequestListener.onResponse(mSplashAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mBidRequestListener.onFail(e);
        }
    }

    public void preload() {
        if(adDisplayed == null){
            Log.e(Constant.LOG_TAG,"Bid not attached. Call requestBid() before preload.");
            mSplashAdListener.onFail(new Exception("Bid not attached"));
            return;
        }

        if(adDisplayed.buyertype == 1){
            buyerType = 1;
            isAdLoaded = true;
            price = adDisplayed.price;
            mSplashAdListener.onLoaded(mSplashAd);
        }else if(adDisplayed.buyertype == 2) {
            buyerType = 2;
            isAdLoaded = true;
            price = adDisplayed.price;
            mTracker.trackWin(adDisplayed);
            mSplashAdListener.onLoaded(mSplashAd);
        }else if(adDisplayed.buyertype == 3){
            buyerType = 3;
            isAdLoaded = true;
            price = adDisplayed.price;
            mSplashAdListener.onLoaded(mSplashAd);
        }

        // Buytype 不是1、2、3
        if(!isAdLoaded){
            mSplashAdListener.onFail(new Exception("Load splash ad fail"));
        }

    }

    public void showAd(ViewGroup viewGroup) {
        if (!isAdLoaded) {
            Log.e(Constant.LOG_TAG, "No Ad Loaded. Please load Ad before invoke show method.");
            mSplashAdListener.onNoAdAvailable(mSplashAd);
            return;
        }

        showReqID = UUID.randomUUID().toString();
        try {
            int height = AdCaffeManager.getInstance(mContext).getScreenHeight();
            int width = AdCaffeManager.getInstance(mContext).getScreenWidth();
            mTracker.trackShow(0,width, height,showReqID,mPlacementID);
            if(mSplashAdController == null)
                mSplashAdController = new SplashAdController(mContext,this);

            Log.e(Constant.LOG_TAG,"buyertype"+adDisplayed.buyertype);

            if (buyerType == 1) {
                mSplashAdController.showAd(mSplashAd, showReqID, mPlacementID,viewGroup);
            } else if (buyerType == 2) {
                mSplashAdController.showAd(mSplashAd, showReqID, mPlacementID,viewGroup);
            } else if (buyerType == 3) {
                mSplashAdController.showAd(mSplashAd, showReqID, mPlacementID,viewGroup);
            }else {
                Log.e(Constant.LOG_TAG,"buyertype"+":"+adDisplayed.buyertype+",");
                mSplashAdListener.onNoAdAvailable(mSplashAd);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(Constant.LOG_TAG, "Internal error when showing interstitial ad");
            mSplashAdListener.onFail(e);
        }
    }

    public void release(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        adDisplayed = null;
        price = 0.0;
        isAdLoaded = false;
        videoPlayEnd = false;
        trackBreaked = false;
        clickCount = 0;
        web_click_count = 0;
        mPlacementID = "";
    }

    public void startTimer() {
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSplashAd.getCloseButton().setText(millisUntilFinished / 1000 + "秒|跳过");
            }

            @Override
            public void onFinish() {
                mSplashAdListener.onTimerFinish(mSplashAd);
            }
        }.start();
    }
    public SplashAdListener getSplashAdListener(){
        return mSplashAdListener;
    }

    public WebViewClient webViewClient = new WebViewClient(){
        public boolean shouldOverrideUrlLoading(WebView view,String url){
            if(adDisplayed.ad.deeplink!=null&&adDisplayed.ad.deeplink.length()>1){
                landByDeepLink(url);
            }else {
                landWebUrl(url);
            }
            if(!videoPlayEnd && !trackBreaked){
                trackBreaked = true;
                mTracker.trackVideoBreak(adDisplayed);
            }
            mSplashAdListener.onClick(mSplashAd);
            return true;
        }
        public void onReceivedSslError (WebView view,
                                               SslErrorHandler handler,
                                               SslError error){
            Log.i("AdCaffe2","ssl error");
            handler.cancel();
        }
    };

    private void landWebUrl(String url){
        Log.i("adcaffe","Redirect to"+url);
        if(web_click_count== 0){
            ArrayList<String> clickUrls = StringURLBuilder.generateClickID(adDisplayed);
            for(String clickUrl:clickUrls){
                mTracker.trackClick(clickUrl,adDisplayed.redirect);
            }
            web_click_count+=1;
        }
        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebviewActivity.EXTRA_URL,url);
        mContext.startActivity(intent);
    }

    OnClickListener mOnclickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if(adDisplayed!=null){
                    if(clickCount == 0) {
                        if (adDisplayed.buyertype == 3&&adDisplayed.buyerid == 1) {
                            if(adDisplayed.ad.ctaurl!=null&&adDisplayed.ad.ctaurl.length()>0){
                                ArrayList<String> clickUrls = StringURLBuilder.generateClickID(adDisplayed);
                                Intent intent = new Intent(mContext, WebviewActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                String url = Uri.parse(adDisplayed.ad.ctaurl).toString();
                                intent.putExtra(WebviewActivity.EXTRA_URL,url);
                                mContext.startActivity(intent);
                                for (String clickUrl : clickUrls) {
                                    mTracker.trackClick(clickUrl, adDisplayed.redirect);
                                }
                            }
                        }else if (adDisplayed.buyertype == 3){
                            if(adDisplayed.ad.ctaurl!=null&&(URLUtil.isHttpUrl(adDisplayed.ad.ctaurl)||URLUtil.isHttpsUrl(adDisplayed.ad.ctaurl))){
                                ArrayList<String> clickUrls = StringURLBuilder.generateClickID(adDisplayed);
                                Intent intent = new Intent(mContext, WebviewActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                String url = Uri.parse(adDisplayed.ad.ctaurl).toString();
                                intent.putExtra(WebviewActivity.EXTRA_URL,url);
                                mContext.startActivity(intent);
                                for (String clickUrl : clickUrls) {
                                    mTracker.trackClick(clickUrl, adDisplayed.redirect);
                                }
                            }
                        }
                        else if (adDisplayed.buyertype == 1) {
                            if(adDisplayed.ad.deeplink!=null&&adDisplayed.ad.deeplink.length()>1){
                                landByDeepLink();
                            }else {
                                landByUrl();
                            }

                        } else if (adDisplayed.buyertype == 2) {

                            if(adDisplayed.ad.deeplink!=null&&adDisplayed.ad.deeplink.length()>1){
                                landByDeepLink();
                            }else {
                                landByUrl();
                            }
                        }
                        mSplashAdListener.onClick(mSplashAd);
                        clickCount++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mSplashAdListener.onFail(e);
            }
        }
    };

    private AdLoader.AdLoaderListener loaderListener = new AdLoader.AdLoaderListener() {
        @Override
        public void onSuccess(Ad ad) {
            try {
                adDisplayed = ad;
                price = adDisplayed.price;
                buyerType = adDisplayed.buyertype;
                mBidRequestListener.onResponse(mSplashAd);
            } catch (Exception e) {
                e.printStackTrace();
                mBidRequestListener.onFail(e);
            }
        }

        @Override
        public void onFailed(Exception e) {
            mBidRequestListener.onFail(e);
        }
    };

    private void landByDeepLink(){
        landByDeepLink("");
    }
    private void landByDeepLink(String fallbackUrl){
        Uri uri;
        try {
            ArrayList<String> clickUrls = StringURLBuilder.generateClickID(adDisplayed);
            uri = Uri.parse(adDisplayed.ad.deeplink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            for(String clickUrl:clickUrls){
                mTracker.trackClick(clickUrl,adDisplayed.redirect);
            }
            mTracker.trackDeepLinkSuccess(adDisplayed);
        }catch (Exception e){
            mTracker.trackDeepLinkFailed(adDisplayed);
            Log.e(Constant.LOG_TAG,"No app can handle deep link.");
            e.printStackTrace();
            // 跳转deep link，App可能没有所需要的应用(Intent)。 跳转ctaurl Web应用
            if(TextUtils.isEmpty(fallbackUrl)) {
                landByUrl();
            }
            else
                landWebUrl(fallbackUrl);
        }
    }

    protected Ad getAdDisplayed(){
        return adDisplayed;
    }

    private void landByUrl(){
        ArrayList<String> clickUrls = StringURLBuilder.generateClickID(adDisplayed);

        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = Uri.parse(adDisplayed.ad.ctaurl).toString();

        intent.putExtra(WebviewActivity.EXTRA_URL,url);
        mContext.startActivity(intent);

        for(String clickUrl:clickUrls){
            mTracker.trackClick(clickUrl,adDisplayed.redirect);
        }
    }

    private OnClickListener onCloseButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!videoPlayEnd && !trackBreaked){
                trackBreaked = true;
                mTracker.trackVideoBreak(adDisplayed);
            }
            mSplashAdListener.onDismiss(mSplashAd);
            timer.cancel();
        }
    };

    public ImageView getImageView(){
        return imageView;
    }
    public WebView getImageWebView(){
        return imageWebView;
    }
    public Button getCloseButton(){
        return close_button;
    }
    public ImageView getAdIcon(){
        return ad_icon;
    }
    public AdTracker getTracker() {
        return mTracker;
    }
    public SplashAdController getSplashAdController(){
        return mSplashAdController;
    }

    public String getShowReqID(){
        return showReqID;
    }

    public String getPlacementID() {
        return mPlacementID;
    }

    public void setSplashAdListener(SplashAdListener listener){
        mSplashAdListener = listener;
    }

    public double getPrice(){
        return price;
    }

}
