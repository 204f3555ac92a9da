/*
 * Wraps one native ad bid taken from the shared AdPoolNew pool, unpacks its text and image fields,
 * and binds them to host views with show, display, win and click tracking. Calls must follow a set
 * order: setListener and setAdapter, then requestBid, which fills mAd and answers the bid listener
 * at once, then preload, which copies the fields and sets isAdLoaded, then showAd or
 * registerViewForInteraction. View clicks go through clickListener and WebView navigations through
 * webViewClient, and both hand the bid to the shared DownloadClickHelper. release resets the
 * object for reuse and reports a video break once if no play end arrived.
 */
package com.ad.adcaffe.adview.native_ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.AdcaffeWebViewBridge;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.download.DownloadClickHelper;
import com.ad.adcaffe.network.AdLoader;
import com.ad.adcaffe.network.AdPoolNew;
import com.ad.adcaffe.network.AdTracker;
import com.ad.adcaffe.network.Constant;
import com.ad.adcaffe.network.PoolItem;
import com.ad.adcaffe.network.ReDirectHelper;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdCaffeNativeAd implements AdCaffeAd, AdcaffeWebViewBridge {
  private NativeAdAdapter mAdapter;
  private Context mContext;
  private NativeAdManager.NativeAdListener mListener;
  private BidRequestListener mBidRequestListener;
  private String mPlacementID = "";
  private String requestID = "";
  private Ad mAd;
  private double price;
  private DownloadClickHelper mDownloadClickHelper;


  private ReDirectHelper mHelper;
  private boolean isAdLoaded = false;
  private AdTracker mTracker;
  /**
   * Lets only the first click, across every view that shares clickListener, trigger download
   * handling and onAdClick; release sets it back to 0.
   */
  private int clickCount;
  // Counts navigations in the ad's WebView. Only the first one reaches onAdClick.
  private int webClickCount;

  private Gson gson;
  private AdLoader mLoader;
  /**
   * Self reference so the anonymous listeners can hand this object to callbacks.
   */
  private AdCaffeNativeAd mNativeAd;
  /**
   * Keeps trackVideoBreak to a single report, even when release is called repeatedly.
   */
  private boolean trackBreaked;
  /**
   * Stored by registerViewForInteraction; the page callbacks in webViewClient use it without a
   * null check, so it must be non-null before the WebView loads a page.
   */
  private ImageView mProgressBar;

  public AdCaffeNativeAd(Context context) {
    mContext = context;
    mTracker = new AdTracker(mContext);
    clickCount = 0;
    gson = new Gson();
    mLoader = new AdLoader(mContext);
    mNativeAd = this;
    mDownloadClickHelper = new DownloadClickHelper(mContext, mTracker);
  }

  public Ad getAd() {
    return mAd;
  }

  /**
   * The outcome arrives through the listener before this method returns, because fetchServerBid is
   * synchronous.
   */
  public void requestBid(String placementID, BidRequestListener listener) {
    mPlacementID = placementID;
    mBidRequestListener = listener;

    fetchServerBid();
  }


  /**
   * A null pool item reports failure and leaves mAd as it was; otherwise the bid, its price and
   * its request ID are cached. Any exception in the try block, including one thrown by the
   * listener's onResponse, goes to onFail.
   */
  public void fetchServerBid() {
    try {
      PoolItem item = AdPoolNew.getInstance().fetchNativeItem(mPlacementID);
      if (item == null) {
        mBidRequestListener.onFail(new Exception("No native ad bid"));
        return;
      }
      mAd = item.getAd();
      price = mAd.price;
      requestID = item.getRequestID();
      mBidRequestListener.onResponse(mNativeAd);
    } catch (Exception e) {
      e.printStackTrace();
      mBidRequestListener.onFail(e);
    }

  }


  /**
   * Both outcomes call mListener, so setListener must come first.
   */
  public void preload() {

    if (mAd == null) {
      Log.d(Constant.LOG_TAG, "No bid attached. Please call requestBid() before invoke preload.");
      mListener.onFail(new Exception("No bid attached"));
      return;
    }

    try {

      // Null strings become "", and each URL list keeps only its first entry.
      title = parseNullableString(mAd.ad.title);
      desc = parseNullableString(mAd.ad.content);
      media_url = parseNullableList(mAd.ad.urls);
      icon_url = parseNullableList(mAd.ad.iconurls);
      call_to_action = parseNullableString(mAd.ad.ctaname);

      // Set before trackWin and the callback, so if either throws, the ad stays marked loaded
      // while onFail is reported.
      isAdLoaded = true;

      // A win is tracked here only for buyer type 2.
      if (mAd.buyertype == 2) {
        mTracker.trackWin(mAd);
      }
      mListener.onAdLoaded(mNativeAd);
    } catch (Exception e) {
      e.printStackTrace();
      mListener.onFail(new Exception("Load native ad failed"));
    }
  }

  /**
   * For example, null or an empty list gives "", and ["a", "b"] gives "a".
   */
  public String parseNullableList(List<String> list) {

    if (list == null || list.size() == 0) {
      return "";
    }

    return list.get(0);
  }

  /**
   * 返回的是当前返回的采买的返回ad
   */
  public Ad getCurrentAd() {
    return mAd;
  }

  /**
   * Renders the ad into host views; any view may be null and is then skipped. mAdapter must be
   * set, because its material size is read first, and one showID links trackShow and trackDisplay
   * for this display.
   */
  public void showAd(TextView tvTitle, TextView tvDesc,
                     ImageView ivMedia, ImageView ivIcon, Button btnCTA) {

    try {
      String showID = UUID.randomUUID().toString();
      // Runs before the loaded check, so a show is recorded even when the call then fails.
      mTracker.trackShow(1, mAdapter.getMaterialWidth(),
          mAdapter.getMaterialHeight(), showID, mPlacementID);

      if (!isAdLoaded) {
        Log.e(Constant.LOG_TAG, "No ad loaded. Call preload() method before invoke showAd()");
        mListener.onFail(new Exception("No ad loaded"));
        return;
      }

      if (tvTitle != null) {
        tvTitle.setText(title);
      }

      if (tvDesc != null) {
        tvDesc.setText(desc);
      }

      if (ivMedia != null) {
        if (mContext != null) {
          // Glide loads the URL asynchronously; the click listener is attached without waiting for
          // the image.
          Glide.with(mContext).load(media_url).into(ivMedia);
          ivMedia.setOnClickListener(clickListener);
        } else {
          Log.i(Constant.LOG_TAG, "No Context when rendering media view.");
        }
      }

      if (ivIcon != null) {
        if (mContext != null) {
          Glide.with(mContext).load(icon_url).into(ivIcon);
          ivIcon.setOnClickListener(clickListener);
        } else {
          Log.i(Constant.LOG_TAG, "No Context when rendering icon view.");
        }
      }

      if (btnCTA != null) {
        btnCTA.setText(call_to_action);
        btnCTA.setOnClickListener(clickListener);
      }

      mTracker.trackDisplay(mAd, showID, mPlacementID);
      mListener.onShow();
    } catch (Exception e) {
      e.printStackTrace();
      mListener.onFail(new Exception("Load native ad failed"));
    }
  }


  /**
   * Like the getters below, returns "" until preload succeeds and again after release, even though
   * the field still holds the old text.
   */
  public String getAdTitle() {
    try {
      if (!isAdLoaded) {
        return "";
      }
      return title;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public String getImageUrl() {
    try {
      if (!isAdLoaded) {
        return "";
      }
      return media_url;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public String getIconUrl() {
    try {
      if (!isAdLoaded) {
        return "";
      }
      return icon_url;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public String getDesc() {
    try {
      if (!isAdLoaded) {
        return "";
      }
      return desc;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public String getCall_to_action() {
    try {
      if (!isAdLoaded) {
        return "";
      }
      return call_to_action;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }

  }


  /**
   * Used when the host renders the content itself: only click handling and tracking are wired
   * here, and no text or image is set. For an ad with isadm == 1, webView must be non-null and
   * receives webViewClient, and the media view gets no click listener.
   */
  public void registerViewForInteraction(View rootView, ImageView ivMedia, ImageView ivIcon,
                                         WebView webView, ImageView progressBar, ArrayList<View> clickViews) {

    String showID = UUID.randomUUID().toString();
    mTracker.trackShow(1, mAdapter.getMaterialWidth(),
        mAdapter.getMaterialHeight(), showID, mPlacementID);
    mProgressBar = progressBar;

    if (!isAdLoaded) {
      Log.e(Constant.LOG_TAG, "No ad loaded. Call preload() method before invoke showAd()");
      mListener.onFail(new Exception("No ad loaded"));
      return;
    }
    try {


      if (mAd.isadm == 1) {
        webView.setWebViewClient(webViewClient);
      } else {
        if (ivMedia != null) {
          if (mContext != null) {
            ivMedia.setOnClickListener(clickListener);
          } else {
            Log.i(Constant.LOG_TAG, "No Context when rendering media view.");
          }
        }

      }

      if (ivIcon != null) {
        if (mContext != null) {
          ivIcon.setOnClickListener(clickListener);
        } else {
          Log.i(Constant.LOG_TAG, "No Context when rendering icon view.");
        }
      }

      // rootView must be non-null; every extra view in clickViews shares the same listener and
      // therefore the same one-time click count.
      rootView.setOnClickListener(clickListener);
      if (clickViews != null) {
        for (View v : clickViews) {
          v.setOnClickListener(clickListener);
        }
      }

      mTracker.trackDisplay(mAd, showID, mPlacementID);
      mListener.onShow();
    } catch (Exception e) {
      e.printStackTrace();
      e.printStackTrace();
      mListener.onFail(new Exception("Load native ad failed"));
    }
  }

  public WebViewClient webViewClient = new WebViewClient() {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      try {


        // Returning false lets the WebView load the URL itself.
        if (mAd == null) {
          return false;
        }

        // Only the first click is reported to the listener
        if (webClickCount < 1) {
          if (mListener != null) {
            mListener.onAdClick();
          }


        }

        webClickCount++;

        // webClickCount has already been incremented, so the last argument is true only on the first
        // navigation (1 < 2).
        return mDownloadClickHelper.dealWebViewClick(mAd, url, webClickCount < 2);

      } catch (Exception e) {
        e.printStackTrace();
      }

      return false;

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // An SSL error cancels the load instead of proceeding.
      Log.i("AdCaffe2", "ssl error");
      handler.cancel();
    }

    // The WebView stays hidden behind the progress bar while a page loads, and onPageFinished
    // swaps them back.
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      mProgressBar.setVisibility(View.VISIBLE);
      view.setVisibility(View.GONE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      mProgressBar.setVisibility(View.GONE);
      view.setVisibility(View.VISIBLE);
    }
  };

  /**
   * After the first click, later clicks only log. The helper's callback shows the progress bar for
   * its buyer type three path.
   */
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      Log.i(Constant.LOG_TAG, "Native AD click");


      try {
        if (mAd == null) {
          return;
        }

        if (clickCount == 0) {
          clickCount++;

          Log.d("DownloadTest", "direct ctatype:" + mAd.ctatype);

          mDownloadClickHelper.dealImageViewDownLoadClick(mAd, new DownloadClickHelper.IvClickListener() {
            @Override
            public void onBuyerTypeThreeClick() {
              if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
              }
            }
          });
          mListener.onAdClick();

        }
      } catch (Exception e) {
        e.printStackTrace();
        mListener.onFail(e);
      }
    }
  };

  /**
   * Fills mAd and price from an AdLoader result and answers the bid listener like fetchServerBid,
   * but sets no request ID; a failure is only logged, and the bid listener is not told.
   */
  private AdLoader.AdLoaderListener loaderListener = new AdLoader.AdLoaderListener() {
    @Override
    public void onSuccess(Ad ad) {
      mAd = ad;
      price = mAd.price;
      mBidRequestListener.onResponse(mNativeAd);
    }

    @Override
    public void onFailed(Exception e) {
      Log.d(Constant.LOG_TAG, "Request bid for native ad failed");
      e.printStackTrace();
    }
  };


  public NativeAdManager.NativeAdListener getmListener() {
    return mListener;
  }

  public void setListener(NativeAdManager.NativeAdListener mListener) {
    this.mListener = mListener;
  }

  public NativeAdAdapter getAdapter() {
    return mAdapter;
  }

  public void setAdapter(NativeAdAdapter mAdapter) {
    this.mAdapter = mAdapter;
  }

  public double getPrice() {
    return price;
  }

  public boolean isAdLoaded() {
    return isAdLoaded;
  }

  /**
   * Clears the bid, counters, placement and both listeners so the object can be reused through
   * requestBid; the adapter and cached text fields are kept.
   */
  public void release() {
    mAd = null;
    price = 0;
    isAdLoaded = false;
    clickCount = 0;
    webClickCount = 0;
    mPlacementID = "";
    mListener = null;
    mBidRequestListener = null;

    if (!videoPlayEnd&&!trackBreaked) {
      trackBreaked = true;
      mTracker.trackVideoBreak(null);
    }
  }


  public void unRegisterView() {

  }

  /**
   * Invoked from the ad page's JavaScript through the bridge, on a WebView background thread;
   * setting videoPlayEnd stops release from reporting a video break.
   */
  @Override
  @JavascriptInterface
  public void onPlayEnd() {
    videoPlayEnd = true;
    mTracker.trackVideoEnd(mAd);
  }


  private boolean videoPlayEnd;

  @Override
  @JavascriptInterface
  public void showClose() {

  }

  /**
   * Filled by preload and defaulting to "", so showAd and the getters never pass null text.
   */
  private String title = "";
  private String desc = "";
  private String media_url = "";
  private String icon_url = "";
  private String call_to_action = "";


  public String parseNullableString(String originalString) {
    return originalString == null ? "" : originalString;
  }
}
