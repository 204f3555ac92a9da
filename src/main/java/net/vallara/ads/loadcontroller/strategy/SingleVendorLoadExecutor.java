/*
 * Loads ads from one vendor's adapter as a single task step and keeps the loaded list for callers.
 * The adapter can be passed in, for example one that has already bid. Otherwise doOnStart creates
 * it from the vendor config. A completion listener turns an error into onFailed and an ad list
 * into onSuccess. A failed adapter creation or an exception from loadAd is reported later through
 * a timer. cancel cancels and drops both the adapter and the timer.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;
import android.os.Handler;
import android.support.v4.os.TraceCompat;

import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class SingleVendorLoadExecutor extends AcbTaskExecutor {
    private final Context context;
    private final AcbVendorConfig vendorConfig;
    /**
     * Set only when the completion listener reports no error; it stays null after a failure or
     * before completion.
     */
    protected List<AcbAd> loadedAds;
    private AcbAdAdapter adAdapter;
    private String waterfallId;
    private int strategyId;
    private AcbTaskTimer timer;

    /**
     * Takes the config, context and ids from the given adapter, so doOnStart reuses that adapter
     * and does not create a new one.
     */
    public SingleVendorLoadExecutor(AcbAdAdapter adAdapter) {
        this.adAdapter = adAdapter;
        vendorConfig = adAdapter.getVendorConfig();
        context = adAdapter.getContext();
        waterfallId = adAdapter.getWaterfallId();
        strategyId = adAdapter.getStrategyId();
    }

    public SingleVendorLoadExecutor(Context context, AcbVendorConfig vendorConfig, String waterfallId, int strategyId) {
        this.vendorConfig = vendorConfig;
        this.context = context;
        this.waterfallId = waterfallId;
        this.strategyId = strategyId;
    }

    public List<AcbAd> getLoadedAds() {
        return loadedAds;
    }

    /**
     * Static and shared by every instance; the delay happens only when debugging and the value is
     * positive, so -1 means an immediate start.
     */
    private static int loadStretchInMs = -1;

    @Override
    protected void onStart() {
        AcbLog.logGEAd("[SingleLoadTask:onStart]  " + vendorConfig.toShortString());

        if (AcbLog.isDebugging() && loadStretchInMs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips loading when the task was cancelled during the debug delay.
                    if (SingleVendorLoadExecutor.this.getStatus() != AcbTaskOperationStatus.CANCELED) {
                        doOnStart();
                    }
                }
            }, loadStretchInMs);
        } else {
            doOnStart();
        }
    }

    public AcbAdAdapter getAdAdapter() {
        return adAdapter;
    }

    protected void setAdAdapter(AcbAdAdapter adAdapter) {
        this.adAdapter = adAdapter;
    }

    protected void doOnStart() {
        // An adapter is created only when none was given through the constructor or setAdAdapter.
        if (adAdapter == null) {
            this.adAdapter = AcbAdAdapter.createAdapter(context, vendorConfig);
        }

        if (adAdapter == null) {
            // While a failure report is pending, a second one is not scheduled.
            if (timer == null) {
                timer = new AcbTaskTimer();
                timer.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        Map map = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
                        map.put("reason", "create_adapter_failed");
                        AcbAdsAnalyticsUtils.logEvent("adapter_failed", map, vendorConfig.getCountPerLoad());

                        AcbError acbError = AcbAdError.createError(AcbAdError.CREATE_ADAPTER_FAILED);
                        AcbLog.logGEAd("[SingleLoadTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + acbError);
                        onFailed(AcbAdError.createError(AcbAdError.CREATE_ADAPTER_FAILED));
                    }
                });
            }
            return;
        }
        // For an adapter passed to the constructor, these ids equal the adapter's own values, so
        // setting them again changes nothing.
        adAdapter.setWaterfallId(waterfallId);
        adAdapter.setStrategyId(strategyId);
        adAdapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            @Override
            public void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError acbError) {
                // Logging looks only at the list, while the outcome depends on the error; an empty
                // list with no error is logged as failed but reported as success.
                if (ads != null && ads.size() > 0) {
                    AcbLog.logGEAd("[SingleLoadTask:onStop]  " + vendorConfig.toShortString() + ") loaded " + ads.size() + " ads");
                } else {
                    AcbLog.logGEAd("[SingleLoadTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + acbError);
                }
                if (acbError != null) {
                    onFailed(acbError);
                } else {
                    loadedAds = ads;
                    onSuccess();
                }
            }
        });
        // The trace section wraps loadAd, and the finally block ends it even when loadAd throws,
        // so begin and end stay paired.
        TraceCompat.beginSection("Trace#2" + this.getClass().getSimpleName());
        try {
            adAdapter.loadAd();
        } catch (Exception e) {
            timer = new AcbTaskTimer();
            timer.runAsync(new Runnable() {
                @Override
                public void run() {
                    AcbLog.logGEAd("[SingleLoadTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + e);
                    onFailed(AcbAdError.createError(AcbAdError.CREATE_ADAPTER_FAILED));
                }
            });
        } finally {
            TraceCompat.endSection();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Clearing the reference after cancelling means a later doOnStart builds a new adapter
        // from the config.
        if (adAdapter != null) {
            adAdapter.cancel();
            adAdapter = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
