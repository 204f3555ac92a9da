/*
 * Keeps at most one ready ad per placement for each of five ad formats, so an ad loaded earlier
 * can be handed out later. A caller stores a PoolItem with a hold method and takes it back with
 * the matching fetch method, which also removes it, so each stored item is handed out once. Each
 * format has its own map guarded by its own lock, so work on banners never waits on interstitials
 * and the like. All access goes through the process-wide instance from getInstance.
 */
package com.ad.adcaffe.network;

import java.util.HashMap;
import java.util.Map;

public class AdPoolNew {

    /**
     * volatile ensures the instance is fully built before other threads see it through the
     * unlocked first check in getInstance.
     */
    private static volatile AdPoolNew mInstance;

    private Map<String,PoolItem> bannerMap = new HashMap<>();
    private Map<String,PoolItem> interstitialMap = new HashMap<>();
    private Map<String,PoolItem> nativeMap = new HashMap<>();
    private Map<String,PoolItem> splashMap = new HashMap<>();
    private Map<String, PoolItem> rewardVideoMap = new HashMap<>();

    /**
     * Each lock guards only the map of the same format; the maps are plain HashMaps and are
     * touched only while holding their lock.
     */
    private final Object bannerLock = new Object();
    private final Object interstitialLock = new Object();
    private final Object nativeLock = new Object();
    private final Object splashLock = new Object();
    private final Object rewardVideoLock = new Object();


    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static AdPoolNew getInstance() {
        try {
            if (mInstance == null) {
                synchronized (AdPoolNew.class) {
                    if (mInstance == null) {
                        mInstance = new AdPoolNew();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mInstance;
    }

    //banner
    public PoolItem fetchBannerItem(String placementID) {
        synchronized (bannerLock) {
            // Get and remove run under one lock, so two callers can never both receive the same
            // item; a placement with nothing stored gives null.
            PoolItem temp = bannerMap.get(placementID);
            bannerMap.remove(placementID);
            return temp;
        }
    }

    public Boolean isBannerHaveItem(String placementID) {
        synchronized (bannerLock) {
            PoolItem temp = bannerMap.get(placementID);
            return temp != null;
        }
    }

    public void holdBannerItem(String placementID, PoolItem item) {
        synchronized (bannerLock) {
            // A second hold for the same placement replaces the earlier item, which is then no
            // longer reachable through the pool.
            bannerMap.put(placementID, item);
        }
    }



    //interstitial
    public PoolItem fetchInterstitialItem(String placementID) {
        synchronized (interstitialLock) {
            PoolItem temp = interstitialMap.get(placementID);
            interstitialMap.remove(placementID);
            return temp;
        }
    }

    public void holdInterstitialItem(String placementID, PoolItem item) {
        synchronized (interstitialLock) {
            interstitialMap.put(placementID, item);
        }
    }


    //reward_video
    public PoolItem fetchRewardVideoItem(String placementID) {
        synchronized (rewardVideoLock) {
            PoolItem temp = rewardVideoMap.get(placementID);
            rewardVideoMap.remove(placementID);
            return temp;
        }
    }

    public void holdRewardVideoItem(String placementID, PoolItem item) {
        synchronized (rewardVideoLock) {
            rewardVideoMap.put(placementID, item);
        }
    }

    //native
    public PoolItem fetchNativeItem(String placementID) {
        synchronized (nativeLock) {
            PoolItem temp = nativeMap.get(placementID);
            nativeMap.remove(placementID);
            return temp;
        }
    }

    public Boolean isNativeHaveItem(String placementID) {
        synchronized (nativeLock) {
            PoolItem temp = nativeMap.get(placementID);
            return temp != null;
        }
    }

    public void holdNativeItem(String placementID, PoolItem item) {
        synchronized (nativeLock) {
            nativeMap.put(placementID, item);
        }
    }

    //splash
    public PoolItem fetchSplashItem(String placementID) {
        synchronized (splashLock) {
            PoolItem temp = splashMap.get(placementID);
            splashMap.remove(placementID);
            return temp;
        }
    }

    public void holdSplashItem(String placementID, PoolItem item) {
        synchronized (splashLock) {
            splashMap.put(placementID, item);
        }
    }

}
