/*
 * Base class for ad-network adapters that runs one load or bid request and reports its outcome.
 * loadAd checks the adapter state, the click and show limits and the network, arms a timeout,
 * initializes the vendor SDK by reflection when needed, and then calls the subclass's onLoad.
 * Subclasses report through adsLoadFinished or adsLoadFailed, which post to the Handler made on
 * the loading thread and then to a task timer that sets status, logs analytics, trims the ads,
 * calls the completion listener and finally cancel(). bid() follows a parallel path that reports
 * through bidListener. Timestamps and result strings gathered along the way feed getETLVendor, and
 * createAdapter builds concrete subclasses by reflection.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.os.TraceCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLModel;
import net.vallara.ads.common.utils.Utils;
import net.vallara.ads.loadcontroller.AcbAdUtils;
import net.vallara.canary.Canary;

public abstract class AcbAdAdapter {
    private static final String TAG = "AcbAd";
    /**
     * Default load and bid timeout: 6 * 1000 = 6000 ms, used when the config gives no per-vendor
     * value.
     */
    private static final long DEFAULT_LOAD_TIMEOUT_MILLIS = 6 * 1000;
    protected static final int LOAD_TIMEOUT = (int) DEFAULT_LOAD_TIMEOUT_MILLIS;

    /**
     * Context handed to ad SDKs that defers any activity launch made while the lock screen is up
     * until the user unlocks the device.
     */
    public class AcbContext extends ContextWrapper {
        private Intent clickedIntent;
        private boolean receiverRegistered;

        public AcbContext(Context base) {
            super(base);
        }

        @Override
        public void startActivity(Intent intent) {
            try {
                KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                    // Only the latest intent is kept, so if several clicks arrive while the device
                    // is locked, only the last one is started after unlock.
                    clickedIntent = intent;
                    // At most one unlock receiver is registered at a time; later locked clicks
                    // only replace the stored intent.
                    if (receiverRegistered) {
                        return;
                    }
                    // Replay the click once the device is unlocked
                    registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (clickedIntent != null) {
                                AcbContext.super.startActivity(clickedIntent);
                            }
                            // The receiver removes itself after the first unlock broadcast, so
                            // each registration replays at most one intent.
                            unregisterReceiver(this);
                            receiverRegistered = false;
                        }
                    }, new IntentFilter(Intent.ACTION_USER_PRESENT));
                    receiverRegistered = true;
                    return;
                }

                super.startActivity(intent);
            } catch (Throwable ignored) {
            }
        }
    }

    public interface AcbAdOnCompletionListener {
        void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error);
    }

    /**
     * Placement settings for this adapter; it is final and is read by nearly every method, so it
     * must be non-null at construction.
     */
    protected final AcbVendorConfig vendorConfig;
    protected final Context context;
    /**
     * Timer shared by the load and bid paths; arming either one cancels any earlier timer first,
     * so only one timeout is pending at a time.
     */
    protected AcbTaskTimer loadTimeoutTimer;
    private AcbAdOnCompletionListener listener;
    /**
     * Lifecycle state. Only INIT lets loadAd proceed, so each adapter instance serves a single
     * load.
     */
    private AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;
    private Handler listenerHandler;
    /**
     * Timer that carries the final report of a load; each new report cancels the previous one, so
     * the latest result wins.
     */
    private AcbTaskTimer listenerReport;
    protected AcbVendorConfig winVendorConfig;
    protected String waterfallId;
    protected int strategyId;


    //etl
    protected String auctionResult = "loss";
    protected float bidPrice;
    protected String bidResult;
    protected long bidStart;
    protected long bidEnd;

    /**
     * Load window for ETL: start is set by logRequestForTrident, and end and loadResult are set by
     * whichever of success, failure or cancel closes the window first.
     */
    protected long start;
    protected long end;
    protected String loadResult;


    /**
     * A null or empty id is ignored and the previous value is kept; the constructor starts it as
     * an empty string.
     */
    public void setWaterfallId(String waterfallId) {
        if (!TextUtils.isEmpty(waterfallId)) {
            this.waterfallId = waterfallId;
        }
    }

    public void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    public int getStrategyId() {
        return strategyId;
    }

    public String getWaterfallId() {
        return waterfallId;
    }


    /**
     * Returns null when neither a bid nor a tracked load was ever started. Bid fields are added
     * only for bidding configs whose bid window has both ends, and load fields only when both
     * start and end are set. For example, a cancelled load gets start, the cancel time and
     * "cancel".
     */
    public ETLModel.Vendor getETLVendor() {
        if (bidStart == 0 && start == 0) {
            return null;
        }
        ETLModel.Vendor.Builder builder = ETLModel.Vendor.newBuilder();

        // The vendor name is split into vendor and ad-format parts that fill the first two builder
        // fields.
        Pair<String, String> vendorPair = AcbClassLoader.getVendorPair(vendorConfig.name());
        builder.setVendor(vendorPair.first)
                .setAdFormat(vendorPair.second)
                .setId(vendorConfig.getAllPlamentId())
                .setEcpm(vendorConfig.getEcpm());

        if (vendorConfig.isBidding()) {
            if (bidStart != 0 && bidEnd != 0) {
                builder.setBidStart(bidStart);
                builder.setBidEnd(bidEnd);
                builder.setBidResult(bidResult);
                builder.setBidPrice(bidPrice);
                builder.setAuctionResult(auctionResult);
            }

        }
        if (start != 0 && end != 0) {
            builder.setStart(start);
            builder.setEnd(end);
            builder.setLoadResult(loadResult);
        }
        return builder.build();

    }


    /**
     * A subclass that returns true from needActivityContext keeps the given context, so it can be
     * an Activity; every other adapter holds the application context.
     */
    protected AcbAdAdapter(Context context, AcbVendorConfig vendorConfig) {
        this.vendorConfig = vendorConfig;
        this.context = (needActivityContext()) ? (context) : (context.getApplicationContext());
        waterfallId = "";
        // updateVender runs inside the base constructor, before the subclass's own field
        // initializers, so it can only use state that the base class has already set.
        updateVender();
    }

    private long startTime;

    public void loadAd() {
        // startTime is the reference point for the elapsed_time values logged on load success and
        // bid success.
        startTime = System.currentTimeMillis();
        // The request is logged before the state check, so a repeated call is still counted as a
        // request before it fails with ADAPTER_ALREADY_LOADED.
        logRequest();
        if (status != AcbTaskOperationStatus.INIT) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.ADAPTER_ALREADY_LOADED));
            return;
        }
        if (listenerHandler == null) {
            listenerHandler = new Handler();
        }
        // Status becomes RUNNING before the limit and network checks, so a failure on any of them
        // moves it to FAILED in doAdsLoadFailed.
        status = AcbTaskOperationStatus.RUNNING;
        if (AcbAdsProvider.reachMaxClick()) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_MAX_CLICK));
            return;
        }
        if (AcbAdsProvider.reachMaxShow()) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.REACH_MAX_SHOW));
            return;
        }

        NetworkInfo currentNetwork = AcbAdUtils.getNetworkInfo();
        if (!AcbAdUtils.isNetworkConnected(currentNetwork)) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.NETWORK_NOT_REACHABLE));
            return;
        }
        // Requires a known network type that the vendor config allows. A null network info fails
        // here even if the connectivity check above passed.
        if (currentNetwork == null || !vendorConfig.isNetworkAllowed(currentNetwork.getType())) {
            adsLoadFailed(AcbAdError.createError(AcbAdError.NETWORK_TYPE_FORBIDDEN));
            return;
        }
        if (AcbLog.isDebugging()) {
            AcbLog.d(TAG, "Start to load ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()));
        }

        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
        }
        // If the vendor does not report in time, the timer reports ADAPTER_REQUEST_TIMEOUT. A
        // later real result posts a new report that cancels the pending one.
        loadTimeoutTimer = new AcbTaskTimer();
        loadTimeoutTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                adsLoadFailed(AcbAdError.createError(AcbAdError.ADAPTER_REQUEST_TIMEOUT));
            }
        }, getLoadTimeout());


        if (isAlreadyInit()) {
            onLoadSafely();
        } else {
            // Callback passed to the vendor's SDK initializer. It does nothing after a cancel, and
            // it fails the load if the SDK still reports itself as not initialized.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (status == AcbTaskOperationStatus.CANCELED) {
                        return;
                    }
                    if (isAlreadyInit()) {
                        onLoadSafely();
                    } else {
                        adsLoadFailed(AcbAdError.createInitializeFailed(vendorConfig.name()));
                    }
                }
            };
            //init sdk
            Class cls = AcbClassLoader.classForVendorType(vendorConfig.name());
            // When no vendor class is found, no init is started, and the load can then end only
            // through the timeout timer.
            if (cls != null) {
                try {
                    // Looks up a static initializeSDK(Application, Runnable) on the vendor class.
                    // A reflective error or an exception thrown during init becomes an
                    // UNEXPECTED_EXCEPTION failure with the stack trace.
                    Method method = cls.getDeclaredMethod("initializeSDK", new Class[]{Application.class, Runnable.class});
                    method.invoke(null, AcbApplicationHelper.getApplication(), runnable);
                } catch (Exception e) {
                    e.printStackTrace();
                    adsLoadFailed(AcbAdError.createCustomMsgError(
                            AcbAdError.UNEXPECTED_EXCEPTION,
                            "Unexpected exception " + Log.getStackTraceString(e))
                    );
                }
            }

        }

    }

    private void onLoadSafely() {
        try {
            // The trace section is named after the concrete subclass, and the finally block closes
            // it even when onLoad throws.
            TraceCompat.beginSection("Trace#1" + getClass().getSimpleName());
            // Exceptions from onLoad and from the trace calls both report error 9.
            try {
                onLoad();
            } finally {
                TraceCompat.endSection();
            }
        } catch (Exception e) {
            adsLoadFailed(AcbAdError.createCustomMsgError(
                    AcbAdError.UNEXPECTED_EXCEPTION,
                    "Unexpected exception " + Log.getStackTraceString(e))
            );
        }
    }

    /**
     * Reads the timeout from the config path adAdapter, the lowercased vendor name, loadTimeOut,
     * and falls back to 6000 ms. For a vendor enum named ABC the key is "abc".
     */
    protected int getLoadTimeout() {
        return AdConfig.optInteger(LOAD_TIMEOUT, "adAdapter", vendorConfig.getVendor().name().toLowerCase(Locale.ENGLISH), "loadTimeOut");
    }

    public AcbTaskOperationStatus getStatus() {
        return status;
    }

    public Context getContext() {
        return context;
    }

    public AcbVendorConfig getVendorConfig() {
        return vendorConfig;
    }

    public void setWinVendorConfig(AcbVendorConfig winVendorConfig) {
        this.winVendorConfig = winVendorConfig;
    }

    /**
     * Called after every reported outcome and by owners that give up on a load. It stops both
     * timers, and only a RUNNING adapter logs a cancel and becomes CANCELED, so a FAILED or
     * SUCCESS result is not overwritten.
     */
    public void cancel() {

        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
            loadTimeoutTimer = null;
        }
        if (listenerReport != null) {
            listenerReport.cancel();
        }
        if (status == AcbTaskOperationStatus.RUNNING) {
            logCancel();
            status = AcbTaskOperationStatus.CANCELED;
            if (AcbLog.isDebugging()) {
                AcbLog.d(TAG, "Cancel loading ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()));
            }
        }

        // Clearing the listener means any report still queued finds no listener, and on the load
        // path it releases its ads.
        listener = null;
        // An adapter that never handed ads to a listener is handed to the leak watcher.
        if (!success) {
            watchLeak();
        }
    }


    private void logRequest() {
        Map<String, String> vendorInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        AcbAdsAnalyticsUtils.logEvent("adapter_request", vendorInfo, vendorConfig.getCountPerLoad());
    }

    /**
     * Opens the ETL load window. A bidding config that reaches this point is recorded as the
     * auction winner.
     */
    public void logRequestForTrident() {
        requesting = true;
        if (vendorConfig.isBidding()) {
            auctionResult = "win";
        }
        AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        start = System.currentTimeMillis();
    }

    /**
     * Closes any open load or bid ETL window with the result "cancel" and clears the flag, so a
     * later success or failure cannot overwrite it.
     */
    private void logCancel() {
        Map<String, String> vendorInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        AcbAdsAnalyticsUtils.logEvent("adapter_cancel", vendorInfo, vendorConfig.getCountPerLoad());
        if (requesting) {
            end = System.currentTimeMillis();
            loadResult = "cancel";
            requesting = false;
        }

        if (bidding) {
            bidEnd = System.currentTimeMillis();
            bidResult = "cancel";
            bidding = false;
        }

    }


    /**
     * True while the ETL load window is open; the first success, failure or cancel clears it, so
     * only the first outcome is recorded.
     */
    private boolean requesting = false;

    protected void logRequestFail(AcbError error, int leftCount) {
        Map<String, String> vendorInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        // A null error means an under-filled success, and the reason is then a synthetic
        // third-party "failed_not_enough" error for this vendor.
        vendorInfo.put("reason", (error == null) ? (AcbAdError.getReasonString(AcbAdError.create3rdSDKError(vendorConfig.getVendor().name(), "failed_not_enough"))) : (AcbAdError.getReasonString(error)));
        AcbAdsAnalyticsUtils.logEvent("adapter_failed", vendorInfo, leftCount);
        if (requesting) {
            requesting = false;

            // The window is closed without end time or result when the error is null. On the
            // success path logRequestSuccess has already closed it, so this case does not come up
            // there.
            if (error != null) {
                end = System.currentTimeMillis();
                loadResult = buildEtlFailResult(error);
            }

        }
    }

    /**
     * Builds "code#message" and cuts it to 50 characters. For example, code 9 with a 60-character
     * message gives "9#" plus the first 48 characters of the message.
     */
    private String buildEtlFailResult(AcbError error) {
        String ret = error.getCode() + "#" + error.getMessage();
        int MAX_LENGTH = 50;
        if (ret.length() > MAX_LENGTH) {
            ret = ret.substring(0, MAX_LENGTH);
        }
        return ret;
    }


    /**
     * Bid ETL fields are set only when bid() actually started the bid. Failures raised by bid()'s
     * own precondition checks happen before bidding is set, so they log an event but leave bidEnd
     * at zero.
     */
    protected void logBidFail(AcbError error) {
        Map<String, String> vendorInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        vendorInfo.put("reason", (error == null) ? ("errornull") : (AcbAdError.getReasonString(error)));
        AcbAdsAnalyticsUtils.logEvent("bid_failed", vendorInfo, 1);
        if (bidding) {
            bidding = false;
            bidResult = buildEtlFailResult(error);
            bidEnd = System.currentTimeMillis();
        }
    }

    protected void logBidSuccess(double price) {
        Map<String, String> vendorInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        vendorInfo.put("bid_price", String.valueOf(price));
        // Elapsed time is measured from startTime, which loadAd sets, not from bidStart.
        vendorInfo.put("elapsed_time", AcbAdsAnalyticsUtils.getRequestTimeString(System.currentTimeMillis() - startTime));
        AcbAdsAnalyticsUtils.logEvent("bid_success", vendorInfo, 1);
        if (bidding) {
            bidding = false;
            bidResult = "success";
            bidEnd = System.currentTimeMillis();
        }
    }


    protected void logBid() {
        Map<String, String> vendorInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        AcbAdsAnalyticsUtils.logEvent("bid", vendorInfo, 1);

    }


    private void logRequestSuccess(int fillCount, List<AcbAd> ads) {
        Map<String, String> vendorInfo = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
        vendorInfo.put("elapsed_time", AcbAdsAnalyticsUtils.getAdapterTimeString(System.currentTimeMillis() - startTime));
        AcbAdsAnalyticsUtils.logEvent("adapter_success", vendorInfo, fillCount);
        if (requesting) {
            requesting = false;
            end = System.currentTimeMillis();
            loadResult = "match";
        }

    }


    /**
     * Results are posted to the Handler made by loadAd or bid. Before either call there is no
     * handler and the result is dropped.
     */
    protected void adsLoadFailed(final AcbError error) {
        if (listenerHandler != null) {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    doAdsLoadFailed(error);
                }
            });
        }
    }

    private void doAdsLoadFailed(final AcbError error) {
        if (listenerReport != null) {
            listenerReport.cancel();
        }
        if (AcbLog.isDebugging()) {
            AcbLog.d(TAG, "onLoadFaild ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()) + ": " + error);
        }
        listenerReport = new AcbTaskTimer();
        // The status change, the logging and the listener call all run inside the report timer's
        // task. A second report cancels this one if it has not run yet.
        listenerReport.runAsync(new Runnable() {
            @Override
            public void run() {
                // Only a RUNNING load turns FAILED, so a failure that arrives after a cancel
                // leaves CANCELED in place.
                if (status == AcbTaskOperationStatus.RUNNING) {
                    status = AcbTaskOperationStatus.FAILED;
                }
                // Without a listener, for example after a cancel, nothing is logged and only the
                // cleanup in cancel() runs.
                if (listener != null) {
                    logRequestFail(error, vendorConfig.getCountPerLoad());
                    listener.adOnCompletion(AcbAdAdapter.this, null, error);
                }
                cancel();

            }
        });
    }

    /**
     * Subclasses call this with the ads they got from the vendor, and the list may be null.
     * Delivery is asynchronous, in the same way as for adsLoadFailed.
     */
    protected void adsLoadFinished(final List<AcbAd> ads) {
        if (listenerHandler != null) {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    doAdsLoadFinished(ads);
                }
            });
        }

    }

    private void doAdsLoadFinished(final List<AcbAd> ads) {
        if (listenerReport != null) {
            listenerReport.cancel();
        }

        if (AcbLog.isDebugging()) {
            AcbLog.d(TAG, "onLoadFinished ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlamentId()));
        }
        listenerReport = new AcbTaskTimer();
        listenerReport.runAsync(new Runnable() {
            @Override
            public void run() {
                if (status == AcbTaskOperationStatus.RUNNING) {
                    status = AcbTaskOperationStatus.SUCCESS;
                }
                if (listener != null) {
                    List<AcbAd> subAds = null;
                    // Ads beyond countPerLoad are released and cut off. With countPerLoad 2 and 3
                    // ads, the first two are delivered, the third is released, ret is 2 and
                    // leftCount is 0.
                    if (ads != null && ads.size() > vendorConfig.getCountPerLoad()) {
                        // subList returns a view backed by the vendor's list, so the delivered
                        // list shares storage with it.
                        subAds = ads.subList(0, vendorConfig.getCountPerLoad());
                        for (int i = vendorConfig.getCountPerLoad(); i < ads.size(); i++) {
                            if (ads.get(i) != null) {
                                ads.get(i).release();
                            }
                        }
                    } else {
                        subAds = ads;
                    }
                    int ret = (subAds != null) ? (subAds.size()) : 0;
                    // A shortfall is logged as a failure for the missing slots. With countPerLoad
                    // 3 and one ad, ret is 1, leftCount is 2, and adapter_failed is logged with
                    // count 2.
                    int leftCount = vendorConfig.getCountPerLoad() - ((subAds != null) ? (subAds.size()) : 0);
                    logRequestSuccess(ret, subAds);
                    if (leftCount > 0) {
                        logRequestFail(null, leftCount);
                    }
                    // The listener gets the ads before their adapter, waterfall id and strategy id
                    // are set on them below.
                    listener.adOnCompletion(AcbAdAdapter.this, subAds, null);
                    if (subAds != null) {
                        for (AcbAd ad : subAds) {
                            ad.setAdapter(AcbAdAdapter.this);
                            ad.setWaterfallId(waterfallId);
                            ad.setStrategyId(strategyId);
                        }

                        // success is set only when a non-null list was delivered. It stops
                        // cancel() from watching this adapter for leaks, because the delivered ads
                        // now refer to it.
                        success = true;
                    }
                    cancel();
                } else {
                    // With no listener to take them, every ad is released so the vendor resources
                    // are freed.
                    if (ads != null) {
                        for (AcbAd ad : ads) {
                            if (ad != null) {
                                ad.release();
                            }
                        }
                    }
                    cancel();
                }
            }
        });
    }

    private JsonObject getMeta(String metaType) {
        return getMeta(metaType, 0, null);
    }

    /**
     * Builds a JSON object with the type, plus waterfall_id, ad_count and the non-empty ad meta
     * strings when they are present.
     */
    private JsonObject getMeta(String metaType, int adCount, List<AcbAd> ads) {
        JsonObject meta = new JsonObject();
        meta.addProperty("type", metaType);
        if (!TextUtils.isEmpty(waterfallId)) {
            meta.addProperty("waterfall_id", waterfallId);
        }


        if (adCount > 0) {
            meta.addProperty("ad_count", adCount);
        }
        if (ads != null && !ads.isEmpty()) {
            JsonArray infos = new JsonArray();
            for (AcbAd ad : ads) {
                String adInfo = ad.getAdMetaInfo();
                if (!TextUtils.isEmpty(adInfo)) {
                    infos.add(adInfo);
                }
            }
            if (infos.size() > 0) {
                meta.add("infos", infos);
            }
        }
        if (meta.size() > 0) {
            return meta;
        }
        return null;
    }

    /**
     * Registers this adapter with the Canary reference watcher. Utils.tryRun runs the watch under
     * the tag "Canary".
     */
    protected void watchLeak() {
        Utils.tryRun(new Runnable() {
            @Override
            public void run() {
                Canary.refWatcher.watch(AcbAdAdapter.this);
            }
        }, "Canary");
    }

    /**
     * Becomes true once ads are delivered to a listener, and then cancel() skips the leak watch.
     */
    private boolean success = false;

    public void setAdsOnCompletion(AcbAdOnCompletionListener listener) {
        this.listener = listener;
    }


    private boolean bidding = false;

    /**
     * Builds an adapter by reflection. The vendor class must have a static initSDK(Context) that
     * returns true and a public (Context, AcbVendorConfig) constructor. A null config, a missing
     * class, a false initSDK or any reflective failure gives null.
     */
    public static AcbAdAdapter createAdapter(Context context, AcbVendorConfig vendorConfig) {

        AcbAdAdapter adapter = null;
        if (vendorConfig == null) {
            return null;
        }
        Class cls = AcbClassLoader.classForVendorType(vendorConfig.name());
        try {
            Method method = cls.getDeclaredMethod("initSDK", new Class[]{Context.class});
            boolean init = (boolean) method.invoke(null, new Object[]{context});
            if (init) {
                cls.getDeclaredConstructors();
                Constructor constructor = cls.getConstructor(new Class[]{Context.class, AcbVendorConfig.class});
                adapter = (AcbAdAdapter) constructor.newInstance(context, vendorConfig);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {

        }
        return adapter;


    }

    public abstract void updateVender();

    public abstract void onLoad();

    /**
     * Starts a bid. The Handler is created first because both failure paths below post through it.
     * The outcome goes only to the listener set with setBidListener.
     */
    public void bid() {

        if (listenerHandler == null) {
            listenerHandler = new Handler();
        }
        logBid();

        if (!isAlreadyInit()) {
            notifyBidFailed(AcbAdError.createInitializeFailed(vendorConfig.name()));
            return;
        }

        if (vendorConfig.getPlamentId().length <= 0) {
            notifyBidFailed(AcbAdError.createError(AcbAdError.ID_SETTING_INCORRECT));
            return;
        }


        // The bid reuses the load timeout timer, so starting a bid cancels any pending load
        // timeout on this adapter.
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
        }
        loadTimeoutTimer = new AcbTaskTimer();
        loadTimeoutTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                notifyBidFailed(AcbAdError.createError(AcbAdError.ADAPTER_REQUEST_TIMEOUT));
            }
        }, getLoadTimeout());
        // These fields are set only after the checks pass, and they open the bid ETL window that
        // logBidSuccess, logBidFail or logCancel closes.
        bidding = true;
        bidStart = System.currentTimeMillis();

        bidInternal();
    }


    /**
     * Hook for subclasses that support bidding. It must end in notifyBidSuccessed or
     * notifyBidFailed, or else the timeout reports the failure.
     */
    protected void bidInternal() {
    }

    /**
     * Needs listenerHandler, which bid() creates. The listener is cleared after the first call, so
     * a later timeout or failure for the same bid is not reported.
     */
    protected void notifyBidSuccessed(final double bidprice) {
        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadTimeoutTimer != null) {
                        loadTimeoutTimer.cancel();
                        loadTimeoutTimer = null;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // The price is stored as a float for ETL and for getBidPrice, so a double with
                // more than about seven significant digits loses precision.
                bidPrice = (float) bidprice;
                if (bidListener != null) {
                    bidListener.onBidSucceeded(bidprice);
                    logBidSuccess(bidprice);
                    bidListener = null;
                }
            }
        });
    }

    /**
     * Posted on the same handler as success, and its first outcome clears the listener. Whichever
     * of success, failure or timeout runs first is the only one the listener sees.
     */
    protected void notifyBidFailed(final AcbError acbError) {
        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadTimeoutTimer != null) {
                    loadTimeoutTimer.cancel();
                    loadTimeoutTimer = null;
                }

                if (bidListener != null) {
                    bidListener.onBidFailed(acbError);
                    logBidFail(acbError);
                    bidListener = null;
                }
            }
        });
    }

    public void setBidListener(AcbAdBidListener bidListener) {
        this.bidListener = bidListener;
    }

    private AcbAdBidListener bidListener;

    public double getBidPrice() {
        return bidPrice;
    }

    /**
     * Defaults to true, which skips SDK initialization in loadAd and makes the init check in bid()
     * pass. Adapters whose SDK needs setup override it.
     */
    protected boolean isAlreadyInit() {
        return true;
    }

    /**
     * Returning true makes the constructor keep the caller's context, for example an Activity,
     * instead of the application context.
     */
    protected boolean needActivityContext() {
        return false;
    }

}
