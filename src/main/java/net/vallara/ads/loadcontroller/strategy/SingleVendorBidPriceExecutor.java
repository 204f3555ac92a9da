/*
 * Asks one vendor's ad adapter for a real-time bid price as a single task step, and writes the
 * result into the vendor config. onStart may delay in debug mode and then calls doOnStart.
 * doOnStart creates the adapter, attaches a bid listener and calls bid(). The listener ends the
 * task through onSuccess or onFailed. If the adapter cannot be created, the failure is reported
 * later through a timer. cancel stops the adapter only while its bid is still pending, and always
 * drops any pending timer.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdBidListener;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class SingleVendorBidPriceExecutor extends AcbTaskExecutor {
    private final Context context;
    private final AcbVendorConfig vendorConfig;
    private AcbAdAdapter adAdapter;
    private String waterfallId;
    private int strategyId;
    private AcbTaskTimer timer;
    /**
     * Holds the price from the last successful bid; it stays 0.0 when the bid fails or never
     * finishes.
     */
    private double bidPrice;
    /**
     * Set by both listener callbacks, so cancel can skip cancelling an adapter that has already
     * answered.
     */
    private boolean bidFinished;

    public SingleVendorBidPriceExecutor(Context context, AcbVendorConfig vendorConfig, String waterfallId, int strategyId) {
        this.vendorConfig = vendorConfig;
        this.context = context;
        this.waterfallId = waterfallId;
        this.strategyId = strategyId;
    }

    /**
     * Static, so every instance shares it; the delay applies only when debugging and the value is
     * positive, so at -1 onStart calls doOnStart at once.
     */
    private static int loadStretchInMs = -1;


    @Override
    protected void onStart() {
        AcbLog.logGEAd("[SingleBidTask:onStart]  " + vendorConfig.toShortString());
        if (AcbLog.isDebugging() && loadStretchInMs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The task may be cancelled during the delay, and this check keeps a cancelled
                    // task from creating an adapter and bidding.
                    if (SingleVendorBidPriceExecutor.this.getStatus() != AcbTaskOperationStatus.CANCELED) {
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

    protected void doOnStart() {
        // A new adapter is created on each start, and a null result means the vendor could not be
        // instantiated.
        adAdapter = AcbAdAdapter.createAdapter(context, vendorConfig);
        if (adAdapter == null) {
            // While a failure report is already scheduled, the null check stops a second one;
            // cancel clears the field, so a later start can schedule again.
            if (timer == null) {
                timer = new AcbTaskTimer();
                // runAsync makes onFailed run after doOnStart has returned, not inside the start
                // call.
                timer.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // -1 marks the vendor as having no bid price, the same value onBidFailed
                        // writes.
                        vendorConfig.setRealtimeBiddingPrice(-1);
                        Map map = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
                        map.put("reason", "create_adapter_failed");
                        AcbAdsAnalyticsUtils.logEvent("adapter_failed", map, vendorConfig.getCountPerLoad());

                        AcbError acbError = AcbAdError.createError(AcbAdError.CREATE_ADAPTER_FAILED);
                        AcbLog.logGEAd("[SingleBidTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + acbError);
                        onFailed(acbError);
                    }
                });
            }
            return;
        }
        // The ids go to the adapter before bid() so that the bid runs with them already set.
        adAdapter.setWaterfallId(waterfallId);
        adAdapter.setStrategyId(strategyId);
        adAdapter.setBidListener(new AcbAdBidListener() {
            @Override
            public void onBidSucceeded(double _bidPrice) {
                bidFinished = true;
                bidPrice = _bidPrice;
                // The config stores a float, so the double is narrowed; for example 1.23456789012
                // is stored as about 1.2345679.
                vendorConfig.setRealtimeBiddingPrice((float) bidPrice);
                AcbLog.logGEAd("[SingleBidTask:onStop]  " + vendorConfig.toShortString() + ", bidPrice = " + bidPrice);

                onSuccess();

            }

            @Override
            public void onBidFailed(AcbError acbError) {
                bidFinished = true;
                vendorConfig.setRealtimeBiddingPrice(-1);
                AcbLog.logGEAd("[SingleBidTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + acbError);

                onFailed(acbError);
            }
        });
        // bid() is called last, after the listener is set, so even a synchronous answer reaches
        // the listener.
        adAdapter.bid();
    }

    @Override
    public void cancel() {
        super.cancel();
        // An adapter whose bid has finished is left alone; a pending one is cancelled so it cannot
        // call back into a cancelled task.
        if (!bidFinished && adAdapter != null) {
            adAdapter.cancel();
        }
        // A pending failure report is cancelled and cleared so that it does not fire after
        // cancellation.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
