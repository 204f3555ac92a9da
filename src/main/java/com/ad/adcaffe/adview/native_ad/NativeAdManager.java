/*
 * Stores a listener and an adapter for native ads and passes them to each AdCaffeNativeAd that
 * fetchAd builds.
 */
package com.ad.adcaffe.adview.native_ad;

import android.content.Context;

import com.ad.adcaffe.network.AdLoader;

public class NativeAdManager {
  private Context mContext;
  private NativeAdAdapter mAdapter;
  private AdLoader mloader;

  /**
   * Callbacks that AdCaffeNativeAd makes while it loads, shows and is clicked.
   */
  public interface NativeAdListener {
    void onNoAdAvailable();

    void onAdLoaded(AdCaffeNativeAd ad);

    void onFail(Exception e);

    void onAdClick();

    void onShow();
  }


  private NativeAdListener mListener;

  public NativeAdManager(Context context) {

    mContext = context;
    mloader = new AdLoader(mContext);
  }

  /**
   * The new ad takes the listener and adapter as they are now; later setters on the manager don't
   * reach it.
   */
  public void fetchAd() {
    AdCaffeNativeAd nativeAd = new AdCaffeNativeAd(mContext);
    nativeAd.setListener(mListener);
    nativeAd.setAdapter(mAdapter);
  }

  public NativeAdListener getListener() {
    return mListener;
  }

  public void setListener(NativeAdListener mListener) {
    this.mListener = mListener;
  }

  public NativeAdAdapter getAdapter() {
    return mAdapter;
  }

  public void setAdapter(NativeAdAdapter mAdapter) {
    this.mAdapter = mAdapter;
  }
}
