/*
 * Keeps an ad configuration map in memory and refreshes it from a remote server on a main-looper
 * timer. The constructor reads persisted state from preferences named by desFileName, loads the
 * local map through ConfigUtils, and posts an immediate refresh. Each refresh goes through
 * fetchRemoteConfig, which sends a conditional GET built from app, OS, SDK and channel values. A
 * new body is written encoded to disk, its splash part is saved separately, and the map is
 * replaced before the listener is told. Every finished or failed request reschedules the timer,
 * and setChannelInfo forces a fetch when a stored channel value changes.
 */
package net.vallara.goldeneye.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbConvertor;
import net.vallara.ads.common.utils.AcbEncrypt;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.ads.common.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Config {

    /**
     * Called from onDataChanged only after the data field already points at the new map, so
     * getConfigMap returns the fresh values inside the callback.
     */
    interface OnRemoteConfigChanged {
        void onConfigChanged();
    }

    private final static String TAG = "GEConfig";

    static final String EXTRA_PLACEMENT_PROCESS = "support_child_process";

    /**
     * Epoch milliseconds of the last 200 response with a non-empty body or 304 response; 0 or
     * absent means never, which makes remoteConfigUpdateTimeExpired return true.
     */
    public final static String PREF_CONFIG_LAST_SYNC_TIME = "goldeneye.config_last_sync_time";
    private final static String PREF_LAST_SDK_VERSION = "goldeneye.last_sdk_version";
    public final static String PREF_TEST_PERCENTAGE = "goldeneye.test_percentage";
    /**
     * Removed together with the last sync time when the stored SDK version differs from the
     * current one.
     */
    private final static String PREF_REMOTE_FILE_LAST_MODIFY_INFO = "goldeneye.remote_file_last_modify_info";
    private final static String PREF_REFRESH_INTERVAL = "goldeneye.refresh_interval";

    /**
     * Connect timeout of 10 s and read timeout of 30 s, applied to every remote fetch.
     */
    private final static int REMOTE_FETCHING_CONNECT_TIMEOUT = 10 * 1000;
    private final static int REMOTE_FETCHING_READ_TIMEOUT = 30 * 1000;

    /**
     * Holds the Last-Modified and ETag values that fetchRemoteConfig sends back as
     * If-Modified-Since and If-None-Match; it is updated from response headers and persisted.
     */
    private LastModifyInfo lastModifyInfo;
    /**
     * The current or most recent request; a forced fetch cancels it, and a normal fetch is skipped
     * while it is still Running.
     */
    private AcbHttpConnection fileConnection;

    /**
     * The -1 defaults make isRequestParamsCorrect fail unless the constructor is given
     * non-negative ids.
     */
    private int capacityId = -1;
    private int goldeneyeId = -1;
    /**
     * When generated here it is a multiple of 5 from 0 to 95; it is persisted and sent as
     * test_percentage.
     */
    private int testPercentage = 0;

    private String serverUrl = "http://ge-strategy-debug.example/adsconfig/v1/default";

    //data
    private Map<String, ?> data;

    //android system
    private Context context;
    private String desFileName;
    private String bundleId;

    private int sourceConfigFileId;

    /**
     * Stays null if the constructor could not parse its placements argument outside debugging;
     * updatePlacementsProcess then does nothing.
     */
    private JSONObject placements;

    private String GEVersion;

    private String appVersion;
    private String osVersion;

    private static final String PLATFORM = "Android";

    private static final int REMOTE_HANDLER_MESSAEG_REFRESH_REMOTECONFIG = 101;
    /**
     * Handles one message type, which drives the periodic refresh; it calls
     * fetchRemoteConfig(false), so the expiry check still decides whether a request is made.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REMOTE_HANDLER_MESSAEG_REFRESH_REMOTECONFIG:
                    AcbLog.d(TAG, "timer handler refresh config!");
                    fetchRemoteConfig(false);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Steps run in order: fields, placements, test percentage, version check, validators, local
     * data, then the first refresh; each later step relies on values set by the earlier ones.
     */
    Config(Context context, int sourceConfigFileId, String desFileName,
           String serverUrl, int GEId, int capacityId, String version, String placements) {
        this.context = context;
        this.desFileName = desFileName;
        this.bundleId = context.getPackageName();
        this.sourceConfigFileId = sourceConfigFileId;

        this.appVersion = AcbVersionControlUtils.getAppVersionName();
        this.osVersion = Build.VERSION.RELEASE;

        this.goldeneyeId = GEId;
        this.capacityId = capacityId;
        this.GEVersion = version;

        try {
            this.placements = new JSONObject(placements);
        } catch (Exception e) {
            // In debugging a malformed placements string stops construction with a
            // RuntimeException; otherwise it is only logged.
            if (AcbLog.isDebugging()) {
                throw new RuntimeException(e.getMessage());
            } else {
                AcbLog.i(TAG, "Config placements is error ");
            }
        }


        this.serverUrl = serverUrl;

        // A default of -1 means no value was ever stored, which is the only case where a new
        // percentage is drawn.
        testPercentage = ConfigUtils.getInt(context, this.desFileName, PREF_TEST_PERCENTAGE, -1);
        if (testPercentage < 0) {
            // Math.random() is in [0,1), so randNum is 0 to 19; for example 0.37 gives 7, and the
            // stored percentage becomes 35.
            int randNum = (int)(Math.random() * 20);
            int defaultTestPercentage = randNum * 5;
            setTestPercentage(defaultTestPercentage);
        }

        AcbLog.i(TAG, "testPercentage  " + testPercentage);

        String lastSdkVersion = ConfigUtils.getString(context, this.desFileName, PREF_LAST_SDK_VERSION, "");
        AcbLog.i(TAG, "lastSdkVersion  " + lastSdkVersion + "  sdkVersion  " + version);
        // A changed SDK version clears the sync time and validators, so the next fetch counts as
        // expired and is sent without conditional headers; TextUtils.equals also treats two nulls
        // as equal.
        if (!TextUtils.equals(lastSdkVersion, version)) {
            cleanRemoteConfigSP();
            ConfigUtils.putString(context, this.desFileName, PREF_LAST_SDK_VERSION, version);
        }

        // fetchRemoteConfig reads fields of this object, so it is loaded before the first refresh
        // is scheduled.
        this.lastModifyInfo = LastModifyInfo.readFromDisk(context, this.desFileName);

        initConfigData();
        // Posts a zero-delay message, so the first fetch runs on the main looper after the
        // constructor returns.
        startRefreshTime(true);
    }

    /**
     * Keeps at most one pending refresh message; with one already queued the call does nothing,
     * which is why resetRefreshTime removes it first.
     */
    private void startRefreshTime(boolean immediately) {
        if (mHandler.hasMessages(REMOTE_HANDLER_MESSAEG_REFRESH_REMOTECONFIG)){
            return;
        }

        if(immediately){
            Message msg = mHandler.obtainMessage(REMOTE_HANDLER_MESSAEG_REFRESH_REMOTECONFIG);
            mHandler.sendMessageDelayed(msg, 0);
            AcbLog.i(TAG, "init fired refresh config");
        } else {
            long now = System.currentTimeMillis();
            long sinceLastRefreshMillis = now - getLastRefreshTime();
            AcbLog.i(TAG, "sinceLastRefreshMillis = " + sinceLastRefreshMillis);
            Message msg = mHandler.obtainMessage(REMOTE_HANDLER_MESSAEG_REFRESH_REMOTECONFIG);

            // Within the interval the delay is the time left, e.g. a 2 h interval with the last
            // sync 90 min ago gives 30 min; past it the delay is the smaller of 30 min and the
            // interval.
            boolean isWithinRefreshInterval = sinceLastRefreshMillis <= getRefreshInterval();

            AcbLog.i(TAG, "isWithinRefreshInterval = " + isWithinRefreshInterval);

            long refreshInterval;

            if (isWithinRefreshInterval) {
                refreshInterval = getRefreshInterval() - sinceLastRefreshMillis;
            } else {
                refreshInterval = 30 * 60 * 1000;
                if (refreshInterval > getRefreshInterval()) {
                    refreshInterval = getRefreshInterval();
                }
            }

            mHandler.sendMessageDelayed(msg, refreshInterval);
            AcbLog.i(TAG, "will fired refresh config:" + refreshInterval);
        }
    }

    /**
     * Drops any pending timer and computes a new delay from the latest sync time, so a fresh sync
     * always pushes the next refresh out.
     */
    private void resetRefreshTime() {
        mHandler.removeMessages(REMOTE_HANDLER_MESSAEG_REFRESH_REMOTECONFIG);
        startRefreshTime(false);
    }

    /**
     * Read from preferences on each call; the default is 2 hours, 7,200,000 ms.
     */
    long getRefreshInterval() {
        return ConfigUtils.getLong(context, desFileName, PREF_REFRESH_INTERVAL, 2 * 60 * 60 * 1000);
    }

    void setRefreshInterval(long refreshInterval) {
        ConfigUtils.putLong(context, desFileName, PREF_REFRESH_INTERVAL, refreshInterval);
    }

    long getLastRefreshTime() {
        return ConfigUtils.getLong(context, desFileName, PREF_CONFIG_LAST_SYNC_TIME, 0);
    }

    /**
     * Leaves test percentage, interval and SDK version in place; only the sync state tied to
     * remote content is removed.
     */
    void cleanRemoteConfigSP() {
        ConfigUtils.remove(context, desFileName, PREF_CONFIG_LAST_SYNC_TIME);
        ConfigUtils.remove(context, desFileName, PREF_REMOTE_FILE_LAST_MODIFY_INFO);
    }

    /**
     * Called on a 304 or a non-empty 200, so a failed request or empty body does not delay the
     * next fetch.
     */
    void updateRemoteConfigUpdateTime() {
        ConfigUtils.putLong(context, desFileName, PREF_CONFIG_LAST_SYNC_TIME, System.currentTimeMillis());

        if (AcbLog.isEnabled()) {
            AcbLog.i(TAG, "update last refresh time：" + getLastRefreshTime());
        }
    }

    private boolean remoteConfigUpdateTimeExpired() {
        long currentTimeMillis = System.currentTimeMillis();
        long diff = currentTimeMillis - getLastRefreshTime();
        // Not expired only when the last sync is nonzero and 0 < diff < interval; e.g. last sync 1
        // h ago with a 2 h interval returns false, while a clock set before the last sync gives
        // diff <= 0 and returns true.
        if (diff > 0 && diff < getRefreshInterval() && getLastRefreshTime() != 0) {
            if (AcbLog.isEnabled()) {
                AcbLog.i(TAG, "Time is not expired, diff=" + diff + " refreshInterval=" + getRefreshInterval());
            }
            return false;
        } else {
            if (AcbLog.isEnabled()) {
                AcbLog.i(TAG, "Time is expired：lastRefreshTime=" + getLastRefreshTime() + " refreshInterval=" + getRefreshInterval() + " diff=" + diff);
            }
            return true;
        }
    }

    /**
     * Copies each top-level key of the given JSON into placements, overwriting existing keys;
     * invalid JSON changes nothing, and an error mid-loop keeps the keys already copied.
     */
    void updatePlacementsProcess(String placementDataWithProgress) {
        // 如果placements是空，直接返回;
        if(placements == null) {
            return;
        }

        JSONObject placementsByProcess = null;
        try {
            placementsByProcess = new JSONObject(placementDataWithProgress);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(placementsByProcess != null) {
            Iterator placementsKeys = placementsByProcess.keys();
            try {
                while (placementsKeys.hasNext()) {
                    String key = (String) placementsKeys.next();
                    Object placementObject = placementsByProcess.get(key);

                    placements.put(key, placementObject);
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null result from the local loader becomes an empty map, so getConfigMap never returns null
     * after construction.
     */
    private void initConfigData() {

        Map configData = ConfigUtils.loadLocalConfigData(context, desFileName, sourceConfigFileId, GEVersion, lastModifyInfo);
        if (configData != null) {
            this.data = configData;
        } else {
            this.data = new HashMap<>();
        }
    }

    private OnRemoteConfigChanged onRemoteConfigChanged;

    void setOnRemoteConfigChanged(OnRemoteConfigChanged onRemoteConfigChanged) {
        this.onRemoteConfigChanged = onRemoteConfigChanged;
    }

    Map<String, ?> getConfigMap() {
        return data;
    }

    /**
     * Synchronized like fetchRemoteConfig, so replacing the map and notifying the listener happen
     * as one step with respect to other synchronized calls.
     */
    private synchronized void onDataChanged(Map<String, Object> data) {
        this.data = data;
        if (onRemoteConfigChanged != null) {
            AcbLog.i(TAG, "notify config changed!");
            onRemoteConfigChanged.onConfigChanged();
        }
    }

    /**
     * No range check; whatever is set is stored and sent as test_percentage in the next request.
     */
    void setTestPercentage(int per) {
        testPercentage = per;
        ConfigUtils.putInt(context, desFileName, PREF_TEST_PERCENTAGE, per);
    }

    int getTestPercentage() {
        return testPercentage;
    }

    /**
     * Every early return schedules another attempt through startRefreshTime, so a skipped fetch
     * still leaves a timer pending.
     */
    synchronized void fetchRemoteConfig(boolean force) {
        if (AcbLog.isEnabled()) {
            AcbLog.i(TAG, "fetch remote config - forceFetch : " + force + " timer=" + mHandler.hasMessages(REMOTE_HANDLER_MESSAEG_REFRESH_REMOTECONFIG));
        }

        if (!isRequestParamsCorrect()) {
            AcbLog.i(TAG, "fetch remote config - params error");
            startRefreshTime(false);
            return;
        }

        // Forcing cancels and drops the old connection so the Running check below cannot block the
        // new request; without force an unexpired sync ends the call.
        if (force) {
            if (null != fileConnection) {
                fileConnection.cancel();
                fileConnection = null;
            }
        } else {
            if (!remoteConfigUpdateTimeExpired()) {
                startRefreshTime(false);
                return;
            }
        }

        // While a request is running its own listener will reset the timer, so this path only
        // makes sure one is pending.
        if (fileConnection != null && fileConnection.getStatus() == AcbHttpConnection.HSConnectionStatus.Running) {
            AcbLog.i(TAG, "fetch remote config - request is running");
            startRefreshTime(false);
            return;
        } else {
            AcbLog.i(TAG, "fetch remote config - start new request: " + serverUrl);
            fileConnection = new AcbHttpConnection(serverUrl, HttpRequest.Method.GET);
            fileConnection.setRequestParams(buildRequestParams());

            Map<String, String> headers = new HashMap<>();
            // Conditional headers are added only for non-empty stored validators; a first fetch
            // therefore always requests the full body.
            if (!TextUtils.isEmpty(lastModifyInfo.lastModified)) {
                headers.put("If-Modified-Since", lastModifyInfo.lastModified);
            }
            if (!TextUtils.isEmpty(lastModifyInfo.eTag)) {
                headers.put("If-None-Match", lastModifyInfo.eTag);
            }
            if (!headers.isEmpty()) {
                fileConnection.setHeaders(headers);
            }

            fileConnection.setConnectTimeout(REMOTE_FETCHING_CONNECT_TIMEOUT).setReadTimeout(REMOTE_FETCHING_READ_TIMEOUT);
            fileConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onConnectionFinished(AcbHttpConnection connection) {
                    if (connection.isSucceeded()) {
                        AcbLog.i(TAG, "fetch remote config - succeeded: " + connection.getResponseCode());
                        // A 304 means the stored copy is current: the sync time is bumped and the
                        // timer reset, but the data map and files are left as they are.
                        if (connection.getResponseCode() == 304) {
                            updateRemoteConfigUpdateTime();
                            resetRefreshTime();
                            return;
                        }
                        String json = connection.getBodyString();
                        AcbLog.i(TAG, "fetch remote config - remoteJson string: " + json);

                        // An empty or null body skips the sync time update, so the rescheduled
                        // fetch still counts as expired.
                        if (json != null && json.length() > 0) {
                            updateRemoteConfigUpdateTime();

                            File fileDst = new File(context.getFilesDir(),
                                    desFileName);
                            File fileCache = new File(context.getFilesDir(),
                                    "cache_" + desFileName);
                            // The body is written encoded to a cache_ file first, and the
                            // destination is replaced by rename only after writeToFile reports
                            // success; validators are saved only in that case.
                            if (FileUtils.writeToFile(fileCache, AcbEncrypt.encode(json))) {
                                Map<String, String> headerFields = connection.getFlatHeaderFields();
                                if (headerFields != null && !headerFields.isEmpty()) {
                                    for (Map.Entry<String, String> field : headerFields.entrySet()) {
                                        String key = field.getKey();
                                        // Header names are compared case-insensitively, since
                                        // servers may send any casing.
                                        if ("Last-Modified".equalsIgnoreCase(key)) {
                                            lastModifyInfo.lastModified = field.getValue();
                                        }
                                        if ("ETag".equalsIgnoreCase(key)) {
                                            lastModifyInfo.eTag = field.getValue();
                                        }
                                    }
                                    lastModifyInfo.writeToDisk(context, desFileName);
                                }

                                fileCache.renameTo(fileDst);
                                fileCache.delete();
                            } else {
                                AcbLog.i(TAG, "Save remote config to SD failed - fileName : " + desFileName);
                            }

                            if (AcbLog.isEnabled()) {
                                AcbLog.logLargeConfig("new remote config - result : ", json);
                            }

                            // The in-memory map is replaced even if saving to disk failed above.
                            Map<String, Object> updated = AcbConvertor.convertToMap(json);

                            // 将remote config中splash的配置单独保存到文件中
                            Map<String, ?> splashConfig = ConfigUtils.getSplashConfig(context, updated);
                            // The splash subset goes to its own file with the same
                            // write-to-cache-then-rename steps, and no file is written when it is
                            // empty.
                            if(!splashConfig.isEmpty()) {
                                String splashSavedInfo = new Gson().toJson(splashConfig);
                                File splashDst = new File(context.getFilesDir(),
                                        "splash");
                                File splashCache = new File(context.getFilesDir(),
                                        "cache_splash");
                                if (FileUtils.writeToFile(splashCache, AcbEncrypt.encode(splashSavedInfo))) {
                                    splashCache.renameTo(splashDst);
                                    splashCache.delete();
                                } else {
                                    AcbLog.i(TAG, "Save remote config to SD failed - fileName : splash");
                                }
                            }
                            onDataChanged(updated);
                        } else {
                            AcbLog.i(TAG, "decode splash ads config - result : is empty");
                        }
                    }

                    // Reached after success with a body, after an empty body and after an
                    // unsuccessful finish, so each of these paths reschedules.
                    resetRefreshTime();
                }

                @Override
                public void onConnectionFailed(AcbHttpConnection connection, AcbError error) {
                    // The sync time is left unchanged on failure, so the next timer run fetches
                    // again instead of waiting a full interval.
                    AcbLog.i(TAG, "fetch remote config error : " + error.getMessage());
                    resetRefreshTime();
                }
            });
            // The listener is registered before the start, so completion cannot be missed.
            fileConnection.startAsync(AcbHandlerManager.getInstance().getMainHandler());
        }
    }


    /**
     * Appends a two-element [name, value] array to params, e.g. ("a", 1) adds ["a",1].
     */
    private void addRequestParam(JSONArray params, String param, Object value) {
        JSONArray pairs = new JSONArray();
        pairs.put(param);
        pairs.put(value);

        params.put(pairs);
    }

    /**
     * A null argument returns a new empty Bundle with no channel values; otherwise all seven
     * channel keys are written into the given bundle, missing ones as empty strings, and that same
     * bundle is returned.
     */
    public Bundle getUserInfo(Bundle extraInfo) {
        if (extraInfo == null) {
            return new Bundle();
        }

        SharedPreferences prefs = AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_PRIVATE);

        extraInfo.putString("channel_media", prefs.getString("channel_media", ""));
        extraInfo.putString("channel_sub_channel", prefs.getString("channel_sub_channel", ""));
        extraInfo.putString("channel_store", prefs.getString("channel_store", ""));
        extraInfo.putString("channel_agency", prefs.getString("channel_agency", ""));
        extraInfo.putString("channel_customId", prefs.getString("channel_customId", ""));
        extraInfo.putString("channel_compaign_id", prefs.getString("channel_compaign_id", ""));
        extraInfo.putString("channel_ad_set_id", prefs.getString("channel_ad_set_id", ""));
        return extraInfo;
    }

    /**
     * The ids are sent as decimal strings; channel, media and store are added only when their
     * stored values are non-empty.
     */
    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        SharedPreferences prefs = AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_PRIVATE);

        params.put("app_version", appVersion);
        params.put("bundleid", bundleId);
        params.put("capacity_id", capacityId + "");

        String media = prefs.getString("channel_media", "");
        String subChannel = prefs.getString("channel_sub_channel", "");
        String store = prefs.getString("channel_store", "");

        if (!TextUtils.isEmpty(subChannel))
            params.put("channel", subChannel);

        params.put("goldeneyeid", goldeneyeId + "");

        if (!TextUtils.isEmpty(media))
            params.put("media", media);

        params.put("os_version", osVersion);
        params.put("platform", PLATFORM);

        params.put("sdkversion", GEVersion);
        if (!TextUtils.isEmpty(store))
            params.put("store", store);

        params.put("test_percentage", testPercentage + "");

        AcbLog.i(TAG, "fetch remote config - params : " + params.toString());
        return params;
    }

    /**
     * Any negative id or empty app, bundle, OS or SDK version blocks the fetch, and
     * fetchRemoteConfig only reschedules.
     */
    private boolean isRequestParamsCorrect() {
        if (capacityId < 0 || goldeneyeId < 0) {
            return false;
        }
        if (TextUtils.isEmpty(bundleId)) {
            return false;
        }
        if (TextUtils.isEmpty(appVersion)) {
            return false;
        }
        if (TextUtils.isEmpty(osVersion)) {
            return false;
        }
        if (TextUtils.isEmpty(GEVersion)) {
            return false;
        }
        return true;
    }

    private String getFirebasePerformanceValue(AcbHttpConnection connection) {
        String str = "code = " + connection.getResponseCode() + " msg = " + connection.getResponseMessage();
        // Strings longer than 64 characters are cut to their first 63; a string of exactly 64 is
        // kept whole.
        return str.length() > 64 ? str.substring(0, 63) : str;
    }

    /**
     * Empty or null arguments leave the stored value untouched; a non-empty value that differs
     * from the stored one marks the channel as changed.
     */
    public void setChannelInfo(String media, String subChannel, String store, String agency,
                               String customeId, String compaignId, String adSetId) {
        SharedPreferences prefs = AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        Map<String, String> chanelMap = new HashMap<>();

        boolean isChannelChanged = false;
        if (!TextUtils.isEmpty(media)) {
            isChannelChanged = !media.equals((prefs.getString("channel_media", "")));
            editor.putString("channel_media", media);
            chanelMap.put("channel_media", media);
        }

        if (!TextUtils.isEmpty(subChannel)) {
            if (!subChannel.equals(prefs.getString("channel_sub_channel", ""))) {
                isChannelChanged = true;
            }

            editor.putString("channel_sub_channel", subChannel);
            chanelMap.put("channel_sub_channel", subChannel);
        }

        if (!TextUtils.isEmpty(store)) {
            if (!store.equals(prefs.getString("channel_store", ""))) {
                isChannelChanged = true;
            }
            editor.putString("channel_store", store);
            chanelMap.put("channel_store", store);
        }

        if (!TextUtils.isEmpty(agency)) {
            if (!agency.equals(prefs.getString("channel_agency", ""))) {
                isChannelChanged = true;
            }
            editor.putString("channel_agency", agency);
            chanelMap.put("channel_agency", agency);
        }

        if (!TextUtils.isEmpty(customeId)) {
            if (!customeId.equals(prefs.getString("channel_customId", ""))) {
                isChannelChanged = true;
            }
            editor.putString("channel_customId", customeId);
            chanelMap.put("channel_customId", customeId);
        }

        if (!TextUtils.isEmpty(compaignId)) {
            if (!compaignId.equals(prefs.getString("channel_compaign_id", ""))) {
                isChannelChanged = true;
            }
            editor.putString("channel_compaign_id", compaignId);
            chanelMap.put("channel_compaign_id", compaignId);
        }


        if (!TextUtils.isEmpty(adSetId)) {
            if (!adSetId.equals(prefs.getString("channel_ad_set_id", ""))) {
                isChannelChanged = true;
            }
            editor.putString("channel_ad_set_id", adSetId);
            chanelMap.put("channel_ad_set_id", adSetId);
        }

        // apply updates the in-memory preferences at once, so the forced fetch below builds its
        // parameters from the new channel values.
        editor.apply();

        // A forced fetch ignores the sync time and cancels any running request, so new channel
        // values are sent right away.
        if (isChannelChanged) {
            fetchRemoteConfig(true);
        }
    }
}
