/*
 * Keeps an ad configuration map loaded from a local config file and refreshes it when the config
 * provider reports a change. The constructor registers a content observer on the remote config
 * URI, builds the config through ConfigUtils, loads the map and posts a first change notification.
 * When the provider signals a change, the observer reloads the map on the default work handler,
 * updates the splash map and notifies listeners on the main handler. Typed getters read the
 * current map. Writes such as placement flags, expiry minutes, user info and remote fetches are
 * posted to the work handler.
 */
package net.vallara.goldeneye.config;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AcbAdConfig implements IAcbConfig {
    private Map<String, Object> extraConfigs = new HashMap<>();
    private Context context;
    private String localConfigFileName;
    private ConfigObserver configObserver;
    private ArrayList<AcbConfigChangeListener> listenerList;
    /**
     * Replaced as a whole by the observer or setData on other threads; volatile lets getters see
     * the newest map reference without locking.
     */
    private volatile Map<String,?> data;
    /**
     * Never null after construction; setPlacementProcess edits its nested objects in place before
     * writing it back.
     */
    private JSONObject placements;

    public AcbAdConfig(Context context, String localConfigFileName, int adConfigResId, String configUrl, String sigKey, String sigVersion, int goldeneyeId, int capacityId, String sdkVersion, JSONObject placements) {

        this.context = context;
        this.localConfigFileName = localConfigFileName;
        listenerList = new ArrayList<>();

        // Observer callbacks run on the default work handler, so reloading the file stays off the
        // main thread.
        configObserver = new ConfigObserver(AcbHandlerManager.getInstance().getDefaultWorkHandler());
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = AcbAdConfigProvider.createRemoteConfigContentUri(context);
        // Passing true also delivers changes to descendant URIs of the config URI.
        contentResolver.registerContentObserver(uri, true, configObserver);

        // A null argument becomes an empty object so buildConfig and setPlacementProcess can call
        // has() without a null check.
        if (placements == null) {
            this.placements = new JSONObject();
        } else {
            this.placements = placements;
        }
        ConfigUtils.buildConfig(context, localConfigFileName, adConfigResId, configUrl, sigKey, sigVersion, goldeneyeId, capacityId, sdkVersion, this.placements);

        // The map is read only after buildConfig has run for the same file name.
        data = ConfigUtils.loadConfigMap(context, this.localConfigFileName);

        // The notification is posted to the main handler, so a listener the caller adds before
        // that task runs still gets this first onChanged.
        notifyListener();
    }
    /**
     * For each name in placementPath that exists at the top level of placements, sets
     * support_child_process to true when running outside the main process and false inside it;
     * absent names are skipped. Example: in a child process with paths {"a","b"} and only "a"
     * present, only "a" gets true. The whole placements object is then serialized and stored.
     */
    public void setPlacementProcess(final String[] placementPath) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                JSONObject root = null;
                try {
                    root = placements;
                    boolean isMainProcess = Utils.isMainProcess(context);
                    for (int i = 0; i < placementPath.length; i++) {
                        if (root.has(placementPath[i])) {
                            JSONObject placement = (JSONObject) root.get(placementPath[i]);
                            placement.put("support_child_process", !isMainProcess);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // root is set to placements before any JSON call, so even after a JSONException
                // the edits made so far are still written.
                if (root != null) {
                    String placementsStr = root.toString();
                    ConfigUtils.updatePlacements(context, localConfigFileName, placementsStr);
                }
            }
        });
    }
    /**
     * Synchronized with the listener methods and the snapshot in notifyListener, so a pending
     * notification sees either the full list or null.
     */
    public synchronized void release(){
        if(null != configObserver){
            context.getContentResolver().unregisterContentObserver(configObserver);
            configObserver = null;
        }
        if(null != listenerList){
            listenerList.clear();
            listenerList = null;
        }
    }

    @Override
    public synchronized void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {

        // Duplicates are ignored so each listener is called once per change.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    @Override
    public synchronized void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {

        listenerList.remove(listener);
    }

    /**
     * Copies the list under the lock and calls listeners outside it, so a listener may add or
     * remove listeners during onChanged without disturbing the loop.
     */
    void notifyListener() {

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                List<AcbConfigChangeListener> listeners;
                synchronized (AcbAdConfig.this) {
                    // The list is null after release, so notifications queued before it end
                    // silently.
                    if (listenerList == null) {
                        return;
                    }
                    listeners = new ArrayList<>(listenerList);
                }
                for (AcbConfigChangeListener listener : listeners) {
                    listener.onChanged();
                }
            }
        });
    }
    public Map<String,?>getConfigMap(){
        return data;
    }

    @Override
    public void requestAdConfig(final boolean forceRequest) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                ConfigUtils.fetchRemote(context, localConfigFileName, forceRequest);
            }
        });

    }
    /**
     * Swaps the map reference only; no listeners are notified and the splash map is not updated.
     */
    void setData(Map<String,?>data){
        this.data = data;
    }
    public void setExpiredMinutes(final int interval) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                ConfigUtils.setExpiredMinutes(context, localConfigFileName, interval);
            }
        });
    }

    public int getExpiredMinutes() {
        return ConfigUtils.getExpiredMinutes(context, localConfigFileName);
    }

    @Override
    public boolean exists(String... key) {
        return AcbMapUtils.exists(data, key);
    }

    @Override
    public int getInteger(String... key) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getInteger(data, key);
        }
        return AcbMapUtils.optInteger(data,0,key);
    }

    @Override
    public float getFloat(String... key) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getFloat(data, key);
        }
        return AcbMapUtils.optFloat(data, 0f, key);
    }

    @Override
    public boolean getBoolean(String... key) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getBoolean(data, key);
        }
        return AcbMapUtils.optBoolean(data, false, key);
    }

    @Override
    public String getString(String... key) {
        String result = null;
        try {
            result = AcbMapUtils.getString(data,key);
        } catch (Exception e) {
            e.printStackTrace();
            if(AcbLog.isDebugging()){
                throw  new RuntimeException("config value not exist");
            }
        }
        return result == null ? "" : result;
    }

    @Override
    public Date getDate(String... key) {
        Date result = null;
        try {
            result = AcbMapUtils.getDate(data, key);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        return result == null ? new Date() : result;
    }

    @Override
    public List<?> getList(String... key) {
        List<?> result = null;
        try {
            result = AcbMapUtils.getList(data, key);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        return result == null ? new ArrayList<>() : result;
    }

    @Override
    public Map<String, ?> getMap(String... key) {
        Map<String,?> result = null;
        try {
            result = AcbMapUtils.getMap(data, key);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        return result == null ? new HashMap<>() : result;
    }

    @Override
    public int optInteger(int default_value, String... key) {
        return AcbMapUtils.optInteger(data,default_value,key);
    }

    @Override
    public float optFloat(float default_value, String... key) {
        return AcbMapUtils.optFloat(data,default_value,key);
    }

    @Override
    public boolean optBoolean(boolean default_value, String... key) {
        return AcbMapUtils.optBoolean(data,default_value,key);
    }

    @Override
    public String optString(String default_value, String... key) {
        return AcbMapUtils.optString(data,default_value,key);
    }

    @Override
    public Date optDate(Date default_value, String... key) {
        return AcbMapUtils.optDate(data, default_value, key);
    }

    @Override
    public void putExtraData(String key, Object value) {
        extraConfigs.put(key, value);
        if (TextUtils.equals(key, "CONFIG_PLACEMENTS")) {
            String[] placementPaths = (String[]) value;
            setPlacementProcess(placementPaths);
        }
    }

    @Override
    public Object getExtraData(String key) {
        return extraConfigs.get(key);
    }

    public void setUserInfo(final String media, final String channel, final String store, final String agency, final String customId, final String campaignId, final String adSetId){
        // Posted to the work handler, so it runs in order with the other writes posted there.
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                ConfigUtils.setChannelInfo(context, localConfigFileName, media, channel, store, agency, customId, campaignId, adSetId);
            }
        });
    }

    @Override
    public Bundle getUserInfo() {
        return ConfigUtils.getUserInfo(context, localConfigFileName);
    }
    private class ConfigObserver extends ContentObserver {

        public ConfigObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            data = ConfigUtils.loadConfigMap(context, localConfigFileName);
            AdConfig.setSplashMap(ConfigUtils.getSplashConfig(context, data));
            notifyListener();
        }
    }
}
