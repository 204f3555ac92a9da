/*
 * Requests a per-placement ad strategy from an ad server and turns the answer into a pool config
 * and, at times, a loaded ad for the caller. startRequest builds a JSON request from the cached
 * strategy info and config values and posts it asynchronously. The response's ad, if any, becomes
 * a vendor config, and the strategy flag picks server bidding, keeping the cached strategy, or
 * taking a new one, which may need a second waterfall request. Status, bid, latestStrategyInfo,
 * serverStrategyPoolConfig and requestPoolChanged are shared across these callbacks, and each path
 * of a run ends in finishUpdate, which sets status back to IDLE and notifies the strategy
 * listener.
 */
package net.vallara.ads.loadcontroller.adserver;

import android.content.Context;

import com.ad.adcaffe.Model.AdRequest;
import com.ad.adcaffe.Model.AdResponse;
import com.ad.adcaffe.Model.AdServerStrategyResponse;
import com.ad.adcaffe.Model.ResponseImp;
import com.ad.adcaffe.Model.StrategyWaterfall;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallara.ads.adserver.AdServerConstant;
import net.vallara.ads.adserver.AdServerRequestManager;
import net.vallara.ads.adserver.AdServerRequestParams;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdBidListener;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.strategy.AcbAdStrategy;
import net.vallara.goldeneye.config.ConfigUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance drives one run at a time; the RUNNING status keeps a second startRequest from
 * overlapping a run that has not finished.
 */
public class AcbAdServerStrategy {

    private static final String TAG = "AdServerStrategy";
    /**
     * Static, so setServerUrl changes the endpoint for every later request of every instance.
     */
    private static String serverUrl = AdServerConstant.AD_SERVER_URL;
    protected Context context;
    private AcbAdStrategy.StrategyStatus status;
    protected AcbAdPlacementConfig placementConfig;
    private AcbAdServerStrategy.AdServerStrategyListener strategyListener;
    private WaterFallRequestListener waterFallRequestListener;
    private AcbHttpConnection strategyConnection;
    private JSONObject requestJson; // request body serialized by Gson
    private String bid; //request id

    private AcbAdPlacementConfig requestedPlacementConfig; // to make sure that the placementConfig is the same as the one used in handling possible server bidding if set placementConfig dynamically
    private WaterfallConfigRequest waterfallConfigRequest;

    private AcbAdAdapter adcaffeAdapter;

    private AcbVendorConfig receivedAdVendorConfig; //have values in case there is a bid returned from server
    private AdServerStrategyInfo latestStrategyInfo; // have values in case there is a strategy info cached next time you open the app
    private AcbAdPlacementConfig.AcbAdPoolConfig serverStrategyPoolConfig; //store waterfall data updated from server
    /**
     * Reset to false by startRequest and set true when an existing pool is rebuilt, when server
     * bidding clears the waterfall, or when a server ad vendor is added to or removed from the
     * pool.
     */
    private boolean requestPoolChanged; //denote if there is data changed compared with the latest request
    /**
     * Used as both connect and read timeout and as the total time budget for a follow-up waterfall
     * request; 0 makes startRequest end the run without contacting the server.
     */
    private int adServerTimeout = DefaultTimeOUT;

    /**
     * Holds the flag of the last parsed response and keeps it across runs, since finishUpdate
     * reads it to decide whether the returned ad goes into the pool.
     */
    private int flag = FLAG_USE_RETURNED_AD;
    /**
     * Recorded right after the connection starts; follow-up waterfall requests only get whatever
     * is left of adServerTimeout measured from here.
     */
    private long startMilliseconds;
    /**
     * True when adServerTimeout came from the placement config, so that a later config without a
     * valid timeout restores the default instead of keeping a stale config value.
     */
    private boolean timeoutSetByConfig;
    /**
     * Cached strategy id, where 0 means not yet resolved; finishUpdate overwrites it at the end of
     * each run.
     */
    private int strategyid = 0;

    private static final int DefaultTimeOUT = 10000;
    private static final int FLAG_USE_RETURNED_AD = 0; // do server bidding
    private static final int FLAG_USE_CACHED_STRATEGY = 1; // keep the cached strategy
    private static final int FLAG_USE_NEW_STRATEGY = 2; // strategy data changed

    public static void setServerUrl(String serverUrl) {
        AcbAdServerStrategy.serverUrl = serverUrl;
    }

    /**
     * The placement config must be non-null here, because prepareParams reads its placement name
     * to load the persisted strategy for that placement.
     */
    public AcbAdServerStrategy(Context context, AcbAdPlacementConfig placementConfig) {
        this.context = context;
        this.status = AcbAdStrategy.StrategyStatus.IDLE;
        strategyConnection = null;
        setPlacementConfig(placementConfig);
        prepareParams();
    }

    public String getBid() {
        return bid;
    }

    /**
     * Lazily parses the config's strategy id string, so "12" gives 12; if the parsed value is 0
     * the string is parsed again on the next call.
     */
    public int getStrategyId() {
        if (strategyid == 0) {
            strategyid = Integer.parseInt(placementConfig.getStrategyId());
        }
        return strategyid;
    }

    /**
     * Reports false until some strategy info is loaded or received.
     */
    public boolean isServerBidding() {
        if (latestStrategyInfo == null) {
            return false;
        }
        return latestStrategyInfo.isServerBidding();
    }

    /**
     * A config timeout of 0 or more always wins: 3000 sets adServerTimeout to 3000 and marks it as
     * config-owned; a later config with -1 then restores 10000, while -1 on a value set by
     * setTimeout leaves that value in place.
     */
    public void setPlacementConfig(AcbAdPlacementConfig placementConfig) {
        this.placementConfig = placementConfig;
        if (placementConfig == null) {
            return;
        }
        int timeOut = placementConfig.getAdServerTimeoutInMillisecond();
        if (timeOut >= 0) {
            adServerTimeout = timeOut;
            timeoutSetByConfig = true;
        } else if (timeoutSetByConfig) {
            // timeout is invalid and previously set by config
            adServerTimeout = DefaultTimeOUT;
        }
    }

    /**
     * Builds the pool once on first use; later rebuilds happen as strategy data arrives.
     */
    public AcbAdPlacementConfig.AcbAdPoolConfig getServerStrategyPoolConfig() {
        if (serverStrategyPoolConfig == null) {
            createServerStrategyPoolConfig();
        }
        return serverStrategyPoolConfig;
    }

    private void createServerStrategyPoolConfig() {
        // Counts as a change only when a pool already existed, so the first build on a fresh
        // instance leaves requestPoolChanged false.
        requestPoolChanged = serverStrategyPoolConfig != null;
        serverStrategyPoolConfig = AcbAdServerStrategyUtils.createServerStrategyPoolConfig(context, placementConfig, latestStrategyInfo);
    }

    /**
     * Unlike getServerStrategyPoolConfig, this always rebuilds from the current placement config
     * and strategy info.
     */
    public AcbAdPlacementConfig.AcbAdPoolConfig getCreateServerStrategyPoolConfig() {
        createServerStrategyPoolConfig();
        return serverStrategyPoolConfig;
    }

    /**
     * Loads the persisted strategy only when none is held in memory, so a strategy received during
     * this instance's life is not replaced by the stored copy.
     */
    private void prepareParams() {
        if (latestStrategyInfo == null) {
            latestStrategyInfo = AcbAdServerStrategyUtils.readStrategy(context, placementConfig.getPlacementName());
        }
    }

    /**
     * Ignored when the config supplies a timeout of 0 or more or the argument is negative; with
     * config -1, setTimeout(5000) sets 5000 and clears timeoutSetByConfig so a later config
     * without a timeout keeps 5000.
     */
    public void setTimeout(int timeoutMilliseconds) {
        if (placementConfig.getAdServerTimeoutInMillisecond() >= 0 || timeoutMilliseconds < 0) {
            // if timeout is set in config, leave the control to config
            return;
        }
        adServerTimeout = timeoutMilliseconds;
        timeoutSetByConfig = false;
    }

    /**
     * stop adserver request
     */
    public void stopRequest() {
        // Cancels the HTTP call, the ad adapter and the waterfall request, then sets IDLE
        // directly; any callback that still fires finds status not RUNNING, so finishUpdate
        // returns early and the listener hears nothing for this run.
        if (strategyConnection != null) {
            strategyConnection.cancel();
            strategyConnection = null;
        }

        if (adcaffeAdapter != null) {
            adcaffeAdapter.cancel();
            adcaffeAdapter = null;
        }

        if (waterfallConfigRequest != null) {
            waterfallConfigRequest.cancel();
            waterfallConfigRequest = null;
        }

        status = AcbAdStrategy.StrategyStatus.IDLE;
    }

    public boolean isRunning() {
        return status == AcbAdStrategy.StrategyStatus.RUNNING;
    }

    public void setListener(AcbAdServerStrategy.AdServerStrategyListener listener) {
        this.strategyListener = listener;
    }

    public void setWaterFallRequestListener(WaterFallRequestListener listener) {
        this.waterFallRequestListener = listener;
    }

    /**
     * start to request strategy from ad server
     */
    public void startRequest() {
        // Guards against a second concurrent run; calls made while a run is in progress are simply
        // dropped.
        if (status == AcbAdStrategy.StrategyStatus.RUNNING) {
            return;
        }

        // Per-run state is reset first; bid is cleared so finishUpdate can tell whether a request
        // id was ever produced and generate one if not.
        requestPoolChanged = false;
        bid = null;
        // Status must be RUNNING before the early exits below, because finishUpdate ignores calls
        // made in any other state and would not notify the listener.
        status = AcbAdStrategy.StrategyStatus.RUNNING;

        //double check the placementConfig
        if (placementConfig == null || placementConfig.getTagid() == null || placementConfig.getTagid().length() == 0) {
            // Without a tag id no request is made and the listener is told the run finished with
            // no pool change.
            finishUpdate();
            return;
        }

        if (strategyConnection != null) {
            strategyConnection.cancel();
            strategyConnection = null;
        }

        // A timeout of 0 means server requests are disabled for this placement.
        if (adServerTimeout == 0) {
            finishUpdate();
            return;
        }

        try {
            requestedPlacementConfig = placementConfig; // store the placementConfig in case it is changed while waiting for strategy update
            // When nothing is cached the waterfall timestamp, strategy id and strategy timestamp
            // are sent as 0, and config strings that are null are sent as empty strings.
            AdServerRequestParams params = new AdServerRequestParams(
                    context,
                    latestStrategyInfo != null ? latestStrategyInfo.getDetailedWaterfallts() : 0,
                    latestStrategyInfo != null ? latestStrategyInfo.getStrategyId() : 0,
                    latestStrategyInfo != null ? latestStrategyInfo.getStrategyts() : 0,
                    ConfigUtils.getTestPercentage(context),
                    ConfigUtils.getMedia() != null ? ConfigUtils.getMedia() : "",
                    ConfigUtils.getChannel() != null ? ConfigUtils.getChannel() : "",
                    ConfigUtils.getStore() != null ? ConfigUtils.getStore() : "",
                    ConfigUtils.getCompaignId() != null ? ConfigUtils.getCompaignId() : "",
                    ConfigUtils.getAdSetId() != null ? ConfigUtils.getAdSetId() : "",
                    requestedPlacementConfig);
            AdRequest adRequest = AdServerRequestManager.getAdServerRequest(context, params);
            // The request id comes from the built request, so getBid returns the id the server
            // saw.
            bid = adRequest.bid;
            Gson gson = new Gson();
            // Gson serializes the request and the JSON text is wrapped in a JSONObject; any
            // failure while building is caught and left to isParamsReady below.
            requestJson = new JSONObject(gson.toJson(adRequest, AdRequest.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a request body nothing is sent and the run ends at once.
        if (!isParamsReady()) {
            finishUpdate();
            return;
        }

        strategyConnection = new AcbHttpConnection(serverUrl, HttpRequest.Method.POST);
        String requestString = this.requestJson.toString();

        this.strategyConnection.setRequestBody(requestString);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (!headers.isEmpty()) {
            this.strategyConnection.setHeaders(headers);
        }

        // The same value limits connecting and reading separately.
        this.strategyConnection.setConnectTimeout(adServerTimeout).setReadTimeout(adServerTimeout);
        this.strategyConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                AdServerStrategyResponse strategyResponse;
                if (connection.isSucceeded()) {
                    // Not modified means the cached strategy is still current, so nothing is
                    // updated and the pool stays as it is.
                    if (strategyConnection.getResponseCode() == 304) { // Not modified.
                        finishUpdate();
                        return;
                    }
                    Gson gson = new Gson();
                    try {
                        // A body Gson cannot parse ends the run without touching cached data.
                        strategyResponse = gson.fromJson(connection.getBodyString(), AdServerStrategyResponse.class);
                    } catch (Exception e) {
                        finishUpdate();
                        return;
                    }
                    if (strategyResponse == null || strategyResponse.getStrategy() == null) {
                        finishUpdate();
                        return;
                    }

                    // refresh params
                    handlePossibleServerAd(strategyResponse);
                    handleStrategyUpdateFlag(strategyResponse);
                } else {
                    finishUpdate();
                    AcbLog.logGEAd("ge-strategy cube connection failed");
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError error) {
                AcbLog.i(TAG, "fetch remote config error : " + error.getMessage());
                finishUpdate();
                AcbLog.logGEAd("ge-strategy cube connection failed");
            }
        });

        // Starts the call with the main handler; the listener above then completes the run.
        this.strategyConnection.startAsync(AcbHandlerManager.getInstance().getMainHandler());
        // Taken after starting the call, so the remaining-time checks for follow-up requests are
        // measured from this point.
        startMilliseconds = System.currentTimeMillis();
    }

    /**
     * Dispatches on the response flag: 0 goes to server bidding with the returned ad, 1 keeps the
     * cached strategy and 2 adopts the strategy in the response.
     */
    private void handleStrategyUpdateFlag(AdServerStrategyResponse response) {
        AdServerStrategyResponse.StrategyBean strategyBean = response.getStrategy();
        if (strategyBean == null) {
            finishUpdate();
            return;
        }
        // Kept in the field because finishUpdate later uses it to decide whether the returned ad
        // is added to the pool.
        flag = strategyBean.getFlag();
        int strategyId = strategyBean.getStrategy_id();
        long strategyTs = strategyBean.getStrategy_ts();
        String conciseWaterfallStr = strategyBean.getWaterfall();
        long waterfallTs = response.getWaterfall_ts();
        int refreshConfig = response.getRefresh_config();
        switch (flag) {
            case FLAG_USE_RETURNED_AD:
                handleStrategyFlagZero(strategyId, strategyTs, waterfallTs);
                break;
            case FLAG_USE_CACHED_STRATEGY:
                handleStrategyFlagOne(response, waterfallTs);
                break;
            case FLAG_USE_NEW_STRATEGY:
                handleStrategyFlagTwo(conciseWaterfallStr, strategyId, strategyTs, waterfallTs, refreshConfig);
                break;
            default:
                break;
        }
    }

    /**
     * A fresh bidding strategy is created and persisted only when nothing is cached; otherwise the
     * cached info is reused and handleServerBidding marks it as bidding.
     */
    private void handleStrategyFlagZero(int strategyId, long strategyTs, long waterfallTs) {
        if (latestStrategyInfo == null) {
            // Bidding strategies carry no concise or detailed waterfall, only the id and the two
            // timestamps.
            AdServerStrategyInfo strategyInfo = new AdServerStrategyInfo(strategyId, strategyTs, null, waterfallTs, null, null);
            strategyInfo.setServerBidding();
            latestStrategyInfo = strategyInfo;
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), strategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), strategyInfo);
            createServerStrategyPoolConfig();
        }
        handleServerBidding();
    }

    /**
     * Returns true when the string does not parse, parses to nothing, or every entry has an empty
     * vendor id list; two entries with empty lists give true, while one entry with a vendor gives
     * false.
     */
    private boolean isConciseWaterfallEmpty(String conciseWaterfallStr) {
        StrategyWaterfall[] conciseArray = parseConciseWaterfall(conciseWaterfallStr);
        if (conciseArray != null && conciseArray.length > 0) {
            for (StrategyWaterfall data : conciseArray) {
                if (!data.getVendorIds().isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Three outcomes: an empty concise waterfall switches to server bidding, refreshConfig 1 with
     * a nonzero id fetches the detailed waterfall first, and anything else only updates the cached
     * strategy's id and concise waterfall.
     */
    private void handleStrategyFlagTwo(final String conciseWaterfallStr, final int strategyId, final long strategyTs, final long waterfallTs, int refreshConfig) {
        // Kept as a JSONArray for storage in the strategy info; it is null when the string is not
        // valid JSON.
        final JSONArray conciseWaterfall = parseConciseWaterfallToArray(conciseWaterfallStr);
        if (isConciseWaterfallEmpty(conciseWaterfallStr)) {
            // The detailed waterfall timestamp is stored as 0 because a bidding strategy has no
            // detailed waterfall.
            AdServerStrategyInfo strategyInfo = new AdServerStrategyInfo(strategyId, strategyTs, conciseWaterfall, 0, null, null);
            strategyInfo.setServerBidding();
            latestStrategyInfo = strategyInfo;
            strategyInfo.setServerBidding();
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), strategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), strategyInfo);
            createServerStrategyPoolConfig();
            handleServerBidding();
        } else if (refreshConfig == 1 && strategyId != 0) {
            waterfallConfigRequest = new WaterfallConfigRequest(requestedPlacementConfig.getPlacementName(), strategyId,
                    new WaterfallConfigRequest.OnRequestFinishedListener() {
                        @Override
                        public void onRequestFinished(AcbError error, JSONArray detailedWaterfall, String waterfallData) {
                            // Placement settings in the reply are applied even when the detailed
                            // waterfall failed.
                            if (waterfallData != null) {
                                handlePlacementSetting(waterfallData);
                            }
                            if (error == null && detailedWaterfall != null) {
                                // A strategy timestamp of 0 means the new strategy is not stored
                                // and the previous one stays in use.
                                if (strategyTs != 0) {
                                    createServerStrategy(detailedWaterfall, strategyId, strategyTs, conciseWaterfall, waterfallTs);
                                }
                            }
                            // Called on every reply so the run always ends after the follow-up
                            // request.
                            finishUpdate();
                        }
                    });

            // The follow-up only gets the time left; with a timeout of 10000 and 3500 ms already
            // spent it is started with 6500, and once 10000 or more has passed the run ends
            // without it.
            long waitTime = -1;
            if (adServerTimeout > 0) {
                long passedTime = System.currentTimeMillis() - startMilliseconds;
                waitTime = adServerTimeout - passedTime;
                if (waitTime <= 0) {
                    finishUpdate();
                    AcbLog.logGEAd("ge-strategy-service time out");
                    return;
                }
            }
            waterfallConfigRequest.start((int) waitTime);
        } else {
            // The cached strategy becomes a waterfall strategy again; when nothing is cached,
            // updateConciseWaterfall changes nothing and the pool is not rebuilt.
            if (latestStrategyInfo != null) {
                latestStrategyInfo.setNoneServerBidding();
            }
            updateConciseWaterfall(strategyId, conciseWaterfall);
            finishUpdate();
        }
    }

    /**
     * The new info replaces the cached one, is persisted and rebuilds the pool only when
     * isInfoEnough accepts it; otherwise the previous strategy stays.
     */
    private void createServerStrategy(JSONArray detailedWaterfall, int strategyId, long strategyTs, JSONArray conciseWaterfall, long waterfallTs) {
        AdServerStrategyInfo strategyInfo = new AdServerStrategyInfo(strategyId, strategyTs, conciseWaterfall, waterfallTs,
                detailedWaterfall, null);
        if (strategyInfo.isInfoEnough()) {
            latestStrategyInfo = strategyInfo;
            latestStrategyInfo.setNoneServerBidding();
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), strategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), strategyInfo);
            createServerStrategyPoolConfig();
        }
    }

    /**
     * Only the id and concise waterfall of the cached strategy change; its detailed waterfall and
     * timestamps are kept.
     */
    private void updateConciseWaterfall(int strategyId, JSONArray conciseWaterfall) {
        if (latestStrategyInfo != null) {
            latestStrategyInfo.setStrategyId(strategyId);
            latestStrategyInfo.setConciseWaterfall(conciseWaterfall);
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            createServerStrategyPoolConfig();
        }
    }

    /**
     * With no cached strategy there is nothing to keep, so the run just ends; a cached bidding
     * strategy goes to server bidding, and a waterfall strategy may first refresh its detailed
     * waterfall.
     */
    private void handleStrategyFlagOne(AdServerStrategyResponse response, final long waterfall_ts) {
        if (latestStrategyInfo == null) {
            finishUpdate();
            return;
        }
        if (!latestStrategyInfo.isStrategyServerBidding()) {
            latestStrategyInfo.setNoneServerBidding();
            // The refresh reuses the cached strategy id since the response carries no new
            // strategy.
            if (response.getRefresh_config() == 1) {
                waterfallConfigRequest = new WaterfallConfigRequest(requestedPlacementConfig.getPlacementName(), latestStrategyInfo.getStrategyId(),
                        new WaterfallConfigRequest.OnRequestFinishedListener() {
                            @Override
                            public void onRequestFinished(AcbError error, JSONArray detailedWaterfall, String waterfallData) {
                                if (waterfallData != null) {
                                    handlePlacementSetting(waterfallData);
                                }
                                if (error == null && detailedWaterfall != null) {
                                    updateDetailWaterfallInfo(waterfall_ts, detailedWaterfall);
                                }
                                finishUpdate();
                            }
                        });
                long waitTime = -1;
                if (adServerTimeout > 0) {
                    long passedTime = System.currentTimeMillis() - startMilliseconds;
                    waitTime = adServerTimeout - passedTime;
                    if (waitTime <= 0) {
                        // On timeout a pool is still built if there is none or it has no waterfall
                        // items, so the caller gets something to load from.
                        if (serverStrategyPoolConfig == null || serverStrategyPoolConfig.getWaterfallItemList().isEmpty()) {
                            createServerStrategyPoolConfig();
                        }
                        finishUpdate();
                        AcbLog.logGEAd("ge-strategy-service time out");
                        return;
                    }
                }
                waterfallConfigRequest.start((int) waitTime);
            } else {
                // Without a refresh the cached data is enough; the pool is built only if it is
                // missing or empty.
                if (serverStrategyPoolConfig == null || serverStrategyPoolConfig.getWaterfallItemList().isEmpty()) {
                    createServerStrategyPoolConfig();
                }
                finishUpdate();
            }
        } else {
            handleServerBidding();
        }
    }


    /**
     * Derives a new config from the waterfall data and the current config, applies it through
     * setPlacementConfig (which may change the timeout), passes it to the waterfall listener, then
     * caches and persists the data under the placement name captured when the request started.
     */
    private void handlePlacementSetting(String waterfallData) {
        AcbAdPlacementConfig placementConfig = AcbAdServerConfigUtils.refreshPlacementConfigFormWaterfall(waterfallData, this.placementConfig);
        setPlacementConfig(placementConfig);
        waterFallRequestListener.onWaterFallRequestFinished(placementConfig);
        AcbAdServerConfigUtils.addDataToCache(requestedPlacementConfig.getPlacementName(), waterfallData);
        AcbAdServerConfigUtils.writeLatestWaterFallData(context, requestedPlacementConfig.getPlacementName(), waterfallData);
    }

    /**
     * Returns null when the string cannot be parsed into the array type.
     */
    private StrategyWaterfall[] parseConciseWaterfall(String conciseWaterfallStr) {
        Gson gson = new Gson();
        StrategyWaterfall[] concise = null;
        try {
            concise = gson.fromJson(conciseWaterfallStr, StrategyWaterfall[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return concise;
    }

    /**
     * Returns null when the string is not a valid JSON array.
     */
    private JSONArray parseConciseWaterfallToArray(String conciseWaterfallStr) {
        JSONArray concise = null;
        try {
            concise = new JSONArray(conciseWaterfallStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return concise;
    }

    /**
     * Server bidding uses the returned ad instead of a waterfall, so the pool's waterfall is
     * emptied first; then the returned ad, if any, is loaded through an adapter, with a bid step
     * first when its vendor config asks for bidding.
     */
    private void handleServerBidding() {
        latestStrategyInfo.setServerBidding();

        // Clearing the waterfall always counts as a pool change for the listener.
        requestPoolChanged = true;

        // server bidding uses no waterfall
        if (serverStrategyPoolConfig == null) {
            serverStrategyPoolConfig = new AcbAdPlacementConfig.AcbAdPoolConfig(null,
                    placementConfig.getPlacementName(), placementConfig.getVendorCommonConfig());
            serverStrategyPoolConfig.clearWaterfallList();
        } else {
            serverStrategyPoolConfig.clearWaterfallList();
        }

        // The listener then receives an empty pool and no ads.
        if (receivedAdVendorConfig == null) { // no ad returned
            finishUpdate();
            return;
        }

        // The previous adapter is cancelled before a new one is made, so only the current adapter
        // can complete this run.
        if (adcaffeAdapter != null) {
            adcaffeAdapter.cancel();
            adcaffeAdapter = null;
        }
        adcaffeAdapter = AcbAdAdapter.createAdapter(context, receivedAdVendorConfig);
        if (adcaffeAdapter == null) {
            finishUpdate();
            return;
        }

        // Completion ends the run with the adapter's ads or error; finishUpdate ignores it if the
        // run already ended, for example after stopRequest.
        adcaffeAdapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            @Override
            public void adOnCompletion(AcbAdAdapter adAdapter, List<AcbAd> acbAds, AcbError error) {
                AcbAdServerStrategy.this.finishUpdate(error, acbAds);
            }
        });
        // For bidding vendors the ad is loaded only after a successful bid; a failed bid ends the
        // run with that error and no ads.
        if (adcaffeAdapter.getVendorConfig().isBidding()) {
            adcaffeAdapter.setBidListener(new AcbAdBidListener() {
                @Override
                public void onBidSucceeded(double bid) {
                    adcaffeAdapter.loadAd();
                }

                @Override
                public void onBidFailed(AcbError error) {
                    AcbAdServerStrategy.this.finishUpdate(error, null);
                }
            });
            adcaffeAdapter.bid();
        } else {
            adcaffeAdapter.loadAd();
        }
    }

    /**
     * Stores the newly fetched detailed waterfall and its timestamp on the cached strategy,
     * persists it and rebuilds the pool; with no cached strategy it does nothing.
     */
    private void updateDetailWaterfallInfo(long waterfallTs, JSONArray detailedWaterfall) {
        if (latestStrategyInfo != null) {
            latestStrategyInfo.setDetailedWaterfallts(waterfallTs);
            latestStrategyInfo.setDetailedWaterfall(detailedWaterfall);
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            createServerStrategyPoolConfig();
        }
    }

    /**
     * The request body is the only precondition checked before sending.
     */
    private boolean isParamsReady() {
        return requestJson != null;
    }

    /**
     * Cleared on every response so an ad from an earlier run is never reused; only the first ad of
     * the first impression is taken, so two impressions with three ads each still give one vendor
     * config.
     */
    private void handlePossibleServerAd(AdServerStrategyResponse response) {
        receivedAdVendorConfig = null;
        AdResponse adResponse = response.getAdResp();
        if (adResponse != null && adResponse.getImp() != null && !adResponse.getImp().isEmpty()
                && adResponse.getImp().get(0).getAds() != null && !adResponse.getImp().get(0).getAds().isEmpty()) {
            ResponseImp imp = adResponse.getImp().get(0);
            AdServerRequestManager.receiveAd(imp.getPlacementid(), imp.getAds().get(0), adResponse.getId());
            // The ad type and vendor settings come from the config captured at request time, not
            // from one set later.
            String adType = AdServerRequestManager.getAdType(requestedPlacementConfig.getVendorCommonConfig().getPlacementType());
            receivedAdVendorConfig = AcbVendorConfig.createAdcaffeVendorConfig(
                    adType, requestedPlacementConfig.getPlacementName(), (float) (imp.getAds().get(0).getPrice()),
                    requestedPlacementConfig.getVendorCommonConfig(),
                    imp.getPlacementid());
        }
    }

    public AcbVendorConfig getReceiveAdCaffeVendorConfig() {
        return receivedAdVendorConfig;
    }

    /**
     * Ends a run with no error and no ads.
     */
    private void finishUpdate() {
        finishUpdate(null, null);
    }

    /**
     * Notifies the listener at most once per run, because the first call sets status to IDLE and
     * every later call returns at the status check.
     */
    private void finishUpdate(AcbError error, List<AcbAd> ads) {
        boolean notified = false;
        try {
            if (status != AcbAdStrategy.StrategyStatus.RUNNING) {
                return;
            }
            status = AcbAdStrategy.StrategyStatus.IDLE;
            // Every finished run reports a request id, even when no request was built.
            if (bid == null) {
                bid = UUID.randomUUID().toString();
            }
            // With flag 0 the ad is delivered through the adapter, and with no ad there is nothing
            // to add, so any server ad vendor is removed from the pool and counts as a change only
            // if one was there; otherwise the returned ad is added, building the pool if needed.
            if (receivedAdVendorConfig == null || flag == FLAG_USE_RETURNED_AD) {
                if (serverStrategyPoolConfig != null && serverStrategyPoolConfig.removeServerAdVendorConfig()) {
                    requestPoolChanged = true;
                }
            } else {
                getServerStrategyPoolConfig().addServerAdVendorConfig(receivedAdVendorConfig);
                requestPoolChanged = true;
            }
            // The server's strategy id is used only when it is nonzero and the pool comes from the
            // strategy or server bidding is on; cached id 42 with a strategy-built pool gives 42,
            // otherwise the config's id string is parsed.
            if (latestStrategyInfo != null && latestStrategyInfo.getStrategyId() != 0
                    && ((serverStrategyPoolConfig != null && serverStrategyPoolConfig.isDataFromStrategy) || isServerBidding())) {
                strategyid = latestStrategyInfo.getStrategyId();
            } else {
                strategyid = Integer.parseInt(placementConfig.getStrategyId());
            }

            // Set before the call so that an exception thrown by the listener does not cause a
            // second notification from the catch block.
            notified = true;
            strategyListener.onAdServerRequestFinished(requestPoolChanged, error, ads);
        } catch (Throwable e) {
            e.printStackTrace();
            // Covers failures before the listener was reached, so the caller still learns that the
            // run ended.
            if (!notified && strategyListener != null) {
                strategyListener.onAdServerRequestFinished(requestPoolChanged, error, ads);
            }
        }
    }

    /**
     * destroy adserver stratgy
     */
    public void destroy() {
        // Stops pending work first so no callback reaches the listeners after they are cleared.
        stopRequest();
        strategyListener = null;
        waterFallRequestListener = null;
        // Any later finishUpdate returns early because status is no longer RUNNING.
        status = AcbAdStrategy.StrategyStatus.DESTROYED;
    }

    /**
     * ad server listener
     */
    public interface AdServerStrategyListener {

        /**
         * callback when adserver -> cube -> optional vendor finished
         *
         * @param requestStrategyUpdated whether the request pool changed
         * @param error                  any error
         * @param ads                    ad from waterfall
         */
        void onAdServerRequestFinished(boolean requestStrategyUpdated, AcbError error, List<AcbAd> ads);
    }

    /**
     * Receives the placement config rebuilt from waterfall data; handlePlacementSetting calls it
     * directly, so it must be set whenever a response can trigger a waterfall refresh.
     */
    public interface WaterFallRequestListener {
        void onWaterFallRequestFinished(AcbAdPlacementConfig placementConfig);
    }
}
