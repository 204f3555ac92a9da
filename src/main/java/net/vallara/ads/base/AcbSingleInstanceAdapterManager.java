/*
 * Coordinates a vendor ad SDK that can hold only one ad per placement at a time. It initializes
 * the SDK once, runs each placement's load, show and release through abstract vendor hooks, and
 * forwards the vendor's display, click, reward and close events to the ad currently shown. Each
 * entry point posts its work to the main handler, so after construction the maps and flags change
 * only on the main thread. A placement is locked in freezeMap from the start of a load until the
 * load fails or is cancelled, or its ad is closed, fails to display or is released. Loads arriving
 * while a placement is locked are refused or, when waiting is enabled, held as one hung-up adapter
 * that is loaded after the shown ad closes.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.TraceCompat;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAds;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

/**
 * A subclass supplies the vendor calls in the do* hooks and reports outcomes back through the
 * protected success, failure and onAd* methods.
 */
public abstract class AcbSingleInstanceAdapterManager {

    private static final String TAG = "AcbSingleInstanceAdapterManager";

    /**
     * Set only by initSDKSuccess and reset by initSDKfailed, so a failed init lets the next
     * initSDK call try again.
     */
    private boolean isSDKAlreadyInit = false;
    /**
     * True from the moment initSDK schedules doInitSDK until success or failure is reported; while
     * it is true, other initSDK callers are queued instead of starting a second init.
     */
    private boolean isSDKIniting = false;
    /**
     * Placement to the adapter whose load is in flight; the entry is removed when the load
     * succeeds, fails or is cancelled, so late reports for that placement are ignored.
     */
    private Map<String, IAcbSingleInstanceAdapter> adapterMap;
    /**
     * Placement to an ad that has loaded but not yet been shown; showAd acts only when an entry
     * exists here.
     */
    private Map<String, IAcbSingleInstanceAd> loadedAdMap;
    /**
     * Placement to the ad being shown, which receives every forwarded vendor event until releaseAd
     * removes it.
     */
    private Map<String, IAcbSingleInstanceAd> showingAdMap;
    /**
     * Placement lock mapping a placement to the object that owns it, first the loading adapter and
     * then its ad. Only that same object can unlock it, so a stale unfreeze from an old adapter or
     * ad leaves a newer owner's lock in place.
     */
    private Map<String, Object> freezeMap;
    /**
     * At most one adapter waits here for a locked placement; any load call for a different adapter
     * fails the waiting one with ADAPTER_ALREADY_LOADED.
     */
    private IAcbSingleInstanceAdapter hangUpAdapter;
    /**
     * Placement the hung-up adapter asked for, reused when onAdClosed starts its load; it may
     * differ from the placement whose ad closed.
     */
    private String hangUpPlacementId;
    /**
     * Finish handlers and runnables of the callers that arrived while init was in progress; posted
     * when it ends.
     */
    private List<Pair<Handler, Runnable>> waitingInitFinishes;

    /**
     * Vendor adapter that turns a finished load into an ad object; loadAdapterSuccess casts the
     * result to AcbAd, and the adapter itself is cast to AcbAdAdapter throughout.
     */
    public interface IAcbSingleInstanceAdapter {
        IAcbSingleInstanceAd createAcbAd(AcbVendorConfig vendorConfig);
    }

    /**
     * Receiver of one ad's events; the manager calls these on the main thread as the vendor
     * reports events for its placement.
     */
    public interface IAcbSingleInstanceAd {
        void onSingleInstanceAdDisplayed();

        void onSingleInstanceAdClicked();

        void onSingleInstanceAdRewarded();

        void onSingleInstanceAdClosed();

        void onSingleInstanceAdDisplayFailed(AcbError error);
    }

    /**
     * Implementations must end by calling initSDKSuccess or initSDKfailed; otherwise isSDKIniting
     * stays true and no later initSDK caller hears back.
     */
    protected abstract void doInitSDK(Application application, Handler finishHandler, Runnable finishRunnable);

    /**
     * Example: two calls arrive together and both post to main; the first sets isSDKIniting and
     * schedules doInitSDK, the second finds the flag set and queues its finish pair, which is
     * posted once the outcome is reported. A call after success posts its finish runnable at once
     * without touching the SDK.
     */
    public void initSDK(final Application application, final Handler initHandler, final Handler initFinishHandler,
                        final Runnable initFinishRunnable) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The flags are read on the main thread, so concurrent calls cannot both start
                // init. A caller arriving while init is in progress gets its finish runnable
                // posted when init ends.
                if (isSDKIniting || isSDKAlreadyInit()) {
                    if (initFinishHandler != null && initFinishRunnable != null) {
                        if (isSDKIniting) {
                            waitingInitFinishes.add(new Pair<>(initFinishHandler, initFinishRunnable));
                        } else {
                            initFinishHandler.post(initFinishRunnable);
                        }
                    }
                    return;
                }

                isSDKIniting = true;
                // doInitSDK runs on initHandler's thread; an exception counts as a failed init, so
                // the caller and any queued callers are still released.
                initHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TraceCompat.beginSection("Trace#02" + this.getClass().getSimpleName());
                        try {
                            doInitSDK(application, initFinishHandler, initFinishRunnable);
                        } catch (Exception e) {
                            initSDKfailed(initFinishHandler, initFinishRunnable);
                        } finally {
                            TraceCompat.endSection();
                        }
                    }
                });
            }
        });

    }

    /**
     * The caller's own finish runnable is posted before the queued ones, and all of them only
     * after the flags change, so each one sees isSDKAlreadyInit as true.
     */
    protected void initSDKSuccess(final Handler finishHandler, final Runnable finishRunnable) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, getClass().getSimpleName() + " initialize success");
                isSDKIniting = false;
                isSDKAlreadyInit = true;
                if (finishHandler != null && finishRunnable != null) {
                    finishHandler.post(finishRunnable);
                }
                postWaitingInitFinishes();
            }
        });
    }

    /**
     * Clears both flags so the next initSDK starts a fresh attempt, then releases the first caller
     * and every queued caller just as success does.
     */
    protected void initSDKfailed(final Handler finishHandler, final Runnable finishRunnable) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, getClass().getSimpleName() + " initialize failed");
                isSDKIniting = false;
                isSDKAlreadyInit = false;
                if (finishHandler != null && finishRunnable != null) {
                    finishHandler.post(finishRunnable);
                }
                postWaitingInitFinishes();
            }
        });
    }

    /**
     * Posts each queued finish runnable on the handler it arrived with, then empties the queue so
     * none is posted twice.
     */
    private void postWaitingInitFinishes() {
        for (Pair<Handler, Runnable> waiting : waitingInitFinishes) {
            waiting.first.post(waiting.second);
        }
        waitingInitFinishes.clear();
    }

    public boolean isSDKAlreadyInit() {
        return isSDKAlreadyInit;
    }

    /**
     * Reads the vendor config from the in-flight adapter; returns null when the placement has no
     * load in progress.
     */
    private AcbVendorConfig getVendorConfig(String placementId) {
        AcbLog.isDebugging();
        if (!adapterMap.containsKey(placementId)) {
            return null;
        } else {
            return ((AcbAdAdapter) adapterMap.get(placementId)).vendorConfig;
        }
    }

    protected abstract void doLoadAdapter(String placementId, IAcbSingleInstanceAdapter loadAdapter);

    /**
     * The Handler is built on the calling thread's Looper, so that thread must have one, and
     * doLoadAdapter later runs there.
     */
    public void loadAdapter(final String placementId, final IAcbSingleInstanceAdapter adapter) {

        final Handler loadHandler = new Handler();
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, "first adapter ========== > " + adapter.toString());
                // Loading before init succeeds fails the adapter at once without locking the
                // placement.
                if (!isSDKAlreadyInit()) {
                    AcbLog.e(adapter.getClass().getSimpleName() + " has not initialized");
                    AcbError acbAdError = AcbAdError.createCustomMsgError(AcbAdError.UNKNOWN_ERROR, adapter
                            .getClass().getSimpleName() + " has not initialized");
                    ((AcbAdAdapter) adapter).adsLoadFailed(acbAdError);
                    return;
                }

                // Cleared on every load, so a hung-up adapter is dropped with a load failure once
                // any other load starts.
                if (hangUpAdapter != null && hangUpAdapter != adapter) {
                    ((AcbAdAdapter) hangUpAdapter).adsLoadFailed(AcbAdError.createError(AcbAdError.ADAPTER_ALREADY_LOADED));
                }
                hangUpAdapter = null;
                // A lock means a load or an unreleased ad already holds the placement. Example:
                // placement P has a shown ad and adapter B asks for P; B waits as hangUpAdapter
                // when waiting is enabled and is loaded after onAdClosed, otherwise it fails with
                // ADAPTER_ALREADY_LOADED.
                if (freezeMap.containsKey(placementId)) {
                    if (AcbAds.getInstance().getWaitLoadRewardedEnable()) {
                        AcbLog.d(TAG, "second adapter ========== > " + adapter.toString());

                        hangUpAdapter = adapter;
                        hangUpPlacementId = placementId;
                    } else {
                        ((AcbAdAdapter) adapter).adsLoadFailed(AcbAdError.createError(AcbAdError.ADAPTER_ALREADY_LOADED));
                    }
                    return;
                }


                // An exception from doLoadAdapter becomes a load failure through
                // loadAdapterFailed, which acts only while the placement still has an adapter
                // entry.
                loadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TraceCompat.beginSection("Trace#10" + this.getClass().getSimpleName());
                        try {
                            doLoadAdapter(placementId, adapter);
                        } catch (Exception e) {
                            loadAdapterFailed(placementId, AcbAdError.createCustomMsgError(AcbAdError.UNKNOWN_ERROR, adapter
                                    .getClass().getSimpleName() + " load failed"));
                        } finally {
                            TraceCompat.endSection();
                        }
                    }
                });

                // The adapter is registered and the placement locked in the same main-thread task
                // that passed the lock check, so a second load for the placement queued behind it
                // sees the lock.
                adapterMap.put(placementId, adapter);
                freezeLoad(placementId, adapter);
            }
        });

    }

    /**
     * Ignored when the placement's load was cancelled or has already been reported.
     */
    protected void loadAdapterSuccess(final String placementId) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adapterMap.containsKey(placementId)) {
                    // Builds the ad from the adapter and the adapter's vendor config, then reports
                    // it as a one-element list.
                    IAcbSingleInstanceAd acbAd = adapterMap.get(placementId).createAcbAd(getVendorConfig(placementId));
                    List<AcbAd> adList = new ArrayList<AcbAd>();
                    adList.add((AcbAd) acbAd);
                    ((AcbAdAdapter) adapterMap.get(placementId)).adsLoadFinished(adList);
                    // Lock ownership moves from adapter to ad. The unlock must come first because
                    // freezeLoad never replaces an existing owner, and both run synchronously here
                    // because this task is on the main thread.
                    unfreezeLoad(placementId, adapterMap.get(placementId));
                    adapterMap.remove(placementId);
                    freezeLoad(placementId, acbAd);
                    loadedAdMap.put(placementId, acbAd);
                }
            }
        });

    }

    /**
     * Reports the error and unlocks the placement so a new load can start; a failure for a
     * placement with no in-flight load is dropped.
     */
    protected void loadAdapterFailed(final String placementId, final AcbError error) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adapterMap.containsKey(placementId)) {
                    AcbLog.e(TAG, adapterMap.get(placementId).getClass().getSimpleName() + " load failed: " + error
                            .getMessage());
                    ((AcbAdAdapter) adapterMap.get(placementId)).adsLoadFailed(error);
                    unfreezeLoad(placementId, adapterMap.get(placementId));
                    adapterMap.remove(placementId);
                }
            }
        });
    }

    protected abstract void doCancelAdapter(String placementId, IAcbSingleInstanceAdapter adapter);

    public void cancelAdapter(final String placementId, final IAcbSingleInstanceAdapter adapter) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, adapter.getClass().getSimpleName() + " cancelled");
                // A cancel stops a load only if this instance is still the active loader, and drops
                // it if it is waiting. A stale cancel for a replaced adapter is otherwise ignored.
                if (adapterMap.containsKey(placementId) && adapterMap.get(placementId) == adapter) {
                    doCancelAdapter(placementId, adapter);
                    unfreezeLoad(placementId, adapter);
                    adapterMap.remove(placementId);
                }
                // With the waiting adapter cleared, onAdClosed no longer starts a load for it.
                if (hangUpAdapter == adapter) {
                    hangUpAdapter = null;
                }
            }
        });
    }

    protected abstract void doShowAd(String placementId, IAcbSingleInstanceAd acbSingleInstanceAd);

    /**
     * Acts whenever some ad is loaded for the placement; the passed ad is not compared with the
     * stored one.
     */
    public void showAd(final String placementId, final IAcbSingleInstanceAd acbSingleInstanceAd) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loadedAdMap.containsKey(placementId)) {
                    AcbError showError = null;
                    TraceCompat.beginSection("Trace#4" + this.getClass().getSimpleName());
                    try {
                        // doShowAd runs on the main thread, and an exception it throws is turned
                        // into a display failure for the ad.
                        doShowAd(placementId, acbSingleInstanceAd);
                    } catch (Exception e) {
                        showError = AcbAdError.createCustomMsgError(AcbAdError.UNKNOWN_ERROR, "show failed: " + e.getMessage());
                    } finally {
                        TraceCompat.endSection();
                    }

                    // The ad moves to showingAdMap even when the show threw, so later vendor
                    // events and releaseAd still find it; on failure only the lock is dropped,
                    // letting the next load proceed.
                    loadedAdMap.remove(placementId);
                    showingAdMap.put(placementId, acbSingleInstanceAd);
                    if (showError != null) {
                        acbSingleInstanceAd.onSingleInstanceAdDisplayFailed(showError);
                        unfreezeLoad(placementId, acbSingleInstanceAd);
                    }
                }
            }
        });
    }

    protected abstract void doReleaseAd(String placementId, IAcbSingleInstanceAd acbSingleInstanceAd);

    /**
     * Removes the ad from whichever map holds that same instance and unlocks the placement in
     * every case.
     */
    public void releaseAd(final String placementId, final IAcbSingleInstanceAd acbSingleInstanceAd) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loadedAdMap.containsKey(placementId) && loadedAdMap.get(placementId) == acbSingleInstanceAd) {
                    loadedAdMap.remove(placementId);
                }
                if (showingAdMap.containsKey(placementId) && showingAdMap.get(placementId) == acbSingleInstanceAd) {
                    showingAdMap.remove(placementId);
                }
                // The vendor release runs only when no ad of either kind remains for the
                // placement. Example: if ad A is released while a different ad B is still in
                // loadedAdMap for P, doReleaseAd is skipped; exceptions from it are discarded.
                if (!loadedAdMap.containsKey(placementId) && !showingAdMap.containsKey(placementId)) {
                    TraceCompat.beginSection("Trace#5" + this.getClass().getSimpleName());
                    try {
                        doReleaseAd(placementId, acbSingleInstanceAd);
                    } catch (Exception e) {
                    } finally {
                        TraceCompat.endSection();
                    }
                }
                unfreezeLoad(placementId, acbSingleInstanceAd);
            }
        });
    }

    /**
     * Locks the placement for the object unless an owner already holds it; this runs inline on the
     * main thread and is posted there otherwise, so freezeMap is touched only on the main thread.
     */
    private void freezeLoad(final String placementId, final Object object) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (!freezeMap.containsKey(placementId)) {
                    freezeMap.put(placementId, object);
                }
            }
        };

        if (isMainThread()) {
            run.run();
        } else {
            AcbHandlerManager.getInstance().getMainHandler().post(run);
        }
    }

    /**
     * Unlocks only if the object is the current owner by identity; called from another thread, the
     * removal is posted and happens later.
     */
    public void unfreezeLoad(final String placementId, final Object object) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (freezeMap.containsKey(placementId) && freezeMap.get(placementId) == object) {
                    freezeMap.remove(placementId);
                }
            }
        };

        if (isMainThread()) {
            run.run();
        } else {
            AcbHandlerManager.getInstance().getMainHandler().post(run);
        }

    }

    /**
     * Vendor events are forwarded only while an ad is in showingAdMap for the placement; events
     * for a placement with no showing ad are dropped.
     */
    protected void onAdDisplayed(final String placementId) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (showingAdMap.containsKey(placementId)) {
                    showingAdMap.get(placementId).onSingleInstanceAdDisplayed();
                }
            }
        });

    }

    /**
     * Unlocks with the showing ad but leaves it in showingAdMap until it is released.
     */
    protected void onAdDisplayFailed(final String placementId, final AcbError acbError) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (showingAdMap.containsKey(placementId)) {
                    showingAdMap.get(placementId).onSingleInstanceAdDisplayFailed(acbError);
                    unfreezeLoad(placementId, showingAdMap.get(placementId));
                }
            }
        });
    }

    protected void onAdClicked(final String placementId) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (showingAdMap.containsKey(placementId)) {
                    showingAdMap.get(placementId).onSingleInstanceAdClicked();
                }
            }
        });
    }

    /**
     * After notifying and unlocking, a waiting adapter is started. releaseAd and loadAdapter each
     * post a new main task, so the release runs before the load, and loadAdapter clears
     * hangUpAdapter without failing it because it is the same adapter.
     */
    protected void onAdClosed(final String placementId) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (showingAdMap.containsKey(placementId)) {
                    showingAdMap.get(placementId).onSingleInstanceAdClosed();
                    unfreezeLoad(placementId, showingAdMap.get(placementId));

                    if (hangUpAdapter != null && AcbAds.getInstance().getWaitLoadRewardedEnable()) {
                        releaseAd(placementId, showingAdMap.get(placementId));
                        // This loadAdapter call runs on the main thread, so its Handler and the
                        // later doLoadAdapter are on the main looper.
                        loadAdapter(hangUpPlacementId, hangUpAdapter);
                    }
                }
            }
        });
    }

    protected void onAdRewarded(final String placementId) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (showingAdMap.containsKey(placementId)) {
                    showingAdMap.get(placementId).onSingleInstanceAdRewarded();
                }
            }
        });
    }

    /**
     * Compares loopers, so a thread without a Looper counts as not main.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }


    /**
     * The maps are plain HashMaps with no locking; every later access to them is routed to the
     * main thread.
     */
    public AcbSingleInstanceAdapterManager() {
        isSDKAlreadyInit = false;
        isSDKIniting = false;
        adapterMap = new HashMap<String, IAcbSingleInstanceAdapter>();
        loadedAdMap = new HashMap<String, IAcbSingleInstanceAd>();
        showingAdMap = new HashMap<String, IAcbSingleInstanceAd>();
        freezeMap = new HashMap<String, Object>();
        waitingInitFinishes = new ArrayList<Pair<Handler, Runnable>>();
    }
}
