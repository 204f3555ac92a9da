package net.vallara.ads.base;

import android.app.Activity;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.common.Task.AcbTaskTimer;

/**
 * Base of every ad: its vendor config and price, the live time after which it expires (with the
 * listeners told then), and release, which hands over to each subclass's doRelease once.
 */
public abstract class AcbAd {

    public interface AcbAdListener {
        void onAdExpired(AcbAd ad);

        void onAdWillExpired(AcbAd ad);
    }

    public interface AcbCacheExpireListener {
        void onAdCacheExpired(AcbAd ad);
    }

    protected AcbVendorConfig config;
    protected String adChance;
    protected String uiTag;
    protected String showInScreenName;
    protected long showTime;
    protected long clickTime;
    protected String waterfallId;
    protected int strategyId;
    protected boolean isMuted = true;

    private final long expiredTime;
    private AcbTaskTimer expireTimer;
    private AcbAdListener adExpireListener;
    private AcbCacheExpireListener adCacheExpireListener;
    private AcbAdAdapter adapter;
    private boolean released;
    private Throwable releaseLocation;

    public AcbAd(AcbVendorConfig vendorConfig) {
        this.config = vendorConfig;
        // The vendor's live time is in seconds and counts from the moment the ad is created; a
        // vendor without one (fake ads) gives ads that never expire.
        int liveTime = vendorConfig.getLiveTime();
        this.expiredTime = liveTime > 0 ? System.currentTimeMillis() + liveTime * 1000L : Long.MAX_VALUE;
    }

    public AcbVendorConfig getVendorConfig() {
        return config;
    }

    public AdapterConfig getVendor() {
        return config.getVendor();
    }

    public float getCpmInfo() {
        return config.getCpmInfo();
    }

    public float getEcpm() {
        return config.getEcpm();
    }

    public void setEcpm(float ecpm) {
        config.setEcpm(ecpm);
    }

    public void setRealtimeBiddingPrice(float price) {
        config.setRealtimeBiddingPrice(price);
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiredTime;
    }

    /**
     * Setting a listener arms the expiry timer for the time left; null disarms it.
     */
    public synchronized void setAdExpireListener(AcbAdListener listener) {
        adExpireListener = listener;
        if (expireTimer != null) {
            expireTimer.cancel();
            expireTimer = null;
        }
        if (listener == null || expiredTime == Long.MAX_VALUE) {
            return;
        }
        expireTimer = new AcbTaskTimer();
        expireTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                AcbAdListener l = adExpireListener;
                if (l != null) {
                    l.onAdWillExpired(AcbAd.this);
                    l.onAdExpired(AcbAd.this);
                }
            }
        }, Math.max(0, expiredTime - System.currentTimeMillis()));
    }

    public void setAdCacheExpireListener(AcbCacheExpireListener listener) {
        adCacheExpireListener = listener;
    }

    /**
     * For vendors whose cached ad becomes unusable before its live time ends.
     */
    protected void notifyAdCacheExpired() {
        AcbCacheExpireListener l = adCacheExpireListener;
        if (l != null) {
            l.onAdCacheExpired(this);
        }
    }

    public void setAdapter(AcbAdAdapter adapter) {
        this.adapter = adapter;
    }

    public void setWaterfallId(String waterfallId) {
        this.waterfallId = waterfallId;
    }

    public void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    public void setUITag(String uiTag) {
        this.uiTag = uiTag;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    /**
     * The activity the ad is bound to, for vendors that load with one; ads of other vendors follow
     * no activity.
     */
    public Activity getLoadActivity() {
        return null;
    }

    public String getPackageName() {
        return "";
    }

    public void preLoadIcon() {
    }

    public void preLoadImage() {
    }

    public boolean equalsAd(Object o) {
        return this == o;
    }

    public String getAdinfo() {
        return "vendor = " + getVendor() + ", cpm = " + getCpmInfo() + ", ecpm = " + getEcpm()
                + ", expireTime = " + expiredTime;
    }

    public String getAdMetaInfo() {
        return getAdinfo();
    }

    /**
     * Where the ad was released, so a later use of the released ad can point there.
     */
    public Throwable getLoactionThrowable() {
        return releaseLocation;
    }

    /**
     * Only the first call releases; later calls do nothing.
     */
    public void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            releaseLocation = new Throwable("ad released here");
            adExpireListener = null;
            adCacheExpireListener = null;
            if (expireTimer != null) {
                expireTimer.cancel();
                expireTimer = null;
            }
        }
        UnreleasedAdWatcher.getInstance().removeWatchedAd(this);
        doRelease();
        adapter = null;
    }

    protected void doRelease() {
    }
}
