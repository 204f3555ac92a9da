/*
 * Keeps a process-wide singleton of four in-memory queues of ads, one each for native, banner,
 * large banner and interstitial formats. Callers add ads either singly or as every ad of every
 * impression in an AdResponse, and fetch from the head in arrival order. A fetch that leaves fewer
 * than two ads, or finds the queue empty, calls the matching pool-loading method on the AdLoader
 * the pool owns. Every add, fetch and size check locks the pool instance. The pool exists only in
 * the app's main process, so callers must handle a null instance.
 */
package com.ad.adcaffe.network;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.Model.AdResponse;
import com.ad.adcaffe.Model.ResponseImp;
import com.ad.adcaffe.adview.utils.AdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdPool {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed pool to
     * other threads.
     */
    private static volatile AdPool mInstance;

    // Context of the application.
    private Context mContext;

    private ContentResolver mResolver;

    private AdLoader mLoader;

    /**
     * Per-format queues, oldest ad first: index 0 is always the next ad handed out, and new ads
     * are appended at the end.
     */
    private List<Ad> nativeAdList;

    private List<Ad> bannerAdList;

    private List<Ad> largeBannerAdList;

    private List<Ad> interstitialAdList;

    /**
     * The loader is built from AdCaffeManager's context rather than the caller's, so
     * AdCaffeManager must be obtainable before the pool is created.
     */
    private AdPool(Context context) {
        mContext = context.getApplicationContext();
        mLoader = new AdLoader(AdCaffeManager.getInstance(mContext).getContext());

        bannerAdList = Collections.synchronizedList(new ArrayList<Ad>());
        interstitialAdList = Collections.synchronizedList(new ArrayList<Ad>());
        largeBannerAdList = Collections.synchronizedList(new ArrayList<Ad>());
        nativeAdList = Collections.synchronizedList(new ArrayList<Ad>());

        mResolver = mContext.getContentResolver();
    }

    public static AdPool getInstance(Context context) {
        // The main process name equals the package name by default. Any other process, such as a
        // component running in its own process, gets null and no pool.
        if (!AdUtils.getProcessName().equals(context.getPackageName())) {
            Log.i(Constant.LOG_TAG, "not main process. wont create ad pool");
            return null;
        }

        // If construction throws, the error is printed, mInstance stays null and null is returned,
        // so the next call tries again.
        try {
            if (mInstance == null) {
                synchronized (AdPool.class) {
                    if (mInstance == null) {
                        mInstance = new AdPool(context);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mInstance;
    }

    public void addNativeAd(Ad ad) {
        try {
            synchronized (this) {
                if (nativeAdList != null) {
                    nativeAdList.add(ad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Appends the ads of every impression in response order. A null response, imp list or ads list
     * throws and is caught, and ads appended before the failure stay in the pool.
     */
    public void addNativeAds(AdResponse response) {
        try {
            synchronized (this) {
                if (nativeAdList != null) {
                    for (ResponseImp resImp : response.imp) {
                        nativeAdList.addAll(resImp.ads);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addBannerAd(Ad ad) {
        try {
            synchronized (this) {
                if (bannerAdList != null) {
                    bannerAdList.add(ad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void addLargeBannerAd(Ad ad) {
        try {
            synchronized (this) {
                if (largeBannerAdList != null) {
                    largeBannerAdList.add(ad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bulk add for the standard banner queue; it has the same ordering and partial-failure
     * behavior as addNativeAds.
     */
    public void addBannerAds(AdResponse response) {
        try {
            synchronized (this) {
                if (bannerAdList != null) {
                    for (ResponseImp resImp : response.imp) {
                        bannerAdList.addAll(resImp.ads);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bulk add for the large banner queue only; 300x250 ads kept separately never mix with
     * standard banners.
     */
    public void addLargeBannerAds(AdResponse response) {
        try {
            synchronized (this) {
                if (largeBannerAdList != null) {
                    for (ResponseImp resImp : response.imp) {
                        largeBannerAdList.addAll(resImp.ads);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes and returns the oldest native ad, or null when the pool is empty or an exception
     * occurs. Refill example: with 3 ads a fetch leaves 2 and calls nothing; with 2 it leaves 1
     * and calls loadNativeAdToPool; with 0 it calls it and returns null.
     */
    public Ad fetchNativeAd() {
        try {
            synchronized (this) {
                if (nativeAdList != null) {
                    if (nativeAdList.size() > 0) {
                        Ad obj = nativeAdList.get(0);
                        nativeAdList.remove(0);
                        if (nativeAdList.size() < 2) {
                            mLoader.loadNativeAdToPool();
                        }
                        return obj;
                    }

                    mLoader.loadNativeAdToPool();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same head removal and fewer-than-two refill rule as fetchNativeAd, applied to the standard
     * banner queue.
     */
    public Ad fetchBannerAd() {
        try {
            synchronized (this) {
                if (bannerAdList != null) {
                    if (bannerAdList.size() > 0) {
                        Ad obj = bannerAdList.get(0);
                        bannerAdList.remove(0);
                        if (bannerAdList.size() < 2) {
                            mLoader.loadBannerAdToPool();
                        }
                        return obj;
                    }

                    mLoader.loadBannerAdToPool();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 both for an empty queue and for a failed read, so a zero result does not tell the
     * two apart.
     */
    public int getInterstitialPoolSize() {
        int size = 0;
        try {
            synchronized (this) {
                if (interstitialAdList != null) {
                    size = interstitialAdList.size();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Same head removal and refill rule, applied to the large banner queue and its own loader
     * method.
     */
    public Ad fetchLargeBannerAd() {
        try {
            synchronized (this) {
                if (largeBannerAdList != null) {
                    if (largeBannerAdList.size() > 0) {
                        Ad obj = largeBannerAdList.get(0);
                        largeBannerAdList.remove(0);
                        if (largeBannerAdList.size() < 2) {
                            mLoader.loadLargeBannerAdToPool();
                        }
                        return obj;
                    }

                    mLoader.loadLargeBannerAdToPool();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void addInterstitialAd(Ad ad) {
        try {
            synchronized (this) {
                if (interstitialAdList != null) {
                    interstitialAdList.add(ad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bulk add for the interstitial queue; it has the same ordering and partial-failure behavior
     * as the other bulk adds.
     */
    public void addInterstitialAds(AdResponse response) {
        try {
            synchronized (this) {
                if (interstitialAdList != null) {
                    for (ResponseImp resImp : response.imp) {
                        interstitialAdList.addAll(resImp.ads);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same head removal and refill rule for interstitials; only this fetch also writes a log line
     * when it finds the queue empty.
     */
    public Ad fetchInterstitialAd() {
        try {
            synchronized (this) {
                if (interstitialAdList != null) {
                    if (interstitialAdList.size() > 0) {
                        Ad obj = interstitialAdList.get(0);
                        interstitialAdList.remove(0);
                        if (interstitialAdList.size() < 2) {
                            mLoader.loadInterstitialAdToPool();
                        }
                        return obj;
                    }

                    mLoader.loadInterstitialAdToPool();
                    Log.i(Constant.LOG_TAG, "fetchInterstitial");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
