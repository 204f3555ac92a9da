/*
 * Implements IAcbConfig over a map parsed from a JSON asset, using the asset's "Data" entry as the
 * root for every lookup through AcbMapUtils. setConfigFile loads that map on the default work
 * handler and then notifies registered listeners, so reads made before the posted task runs see
 * the previous map, which is null at first. The get methods are strict in debug builds and fall
 * back to neutral defaults otherwise, while the opt methods always pass the caller's default
 * through. Extra data is a plain in-memory map, and requestAdConfig does nothing.
 */
package net.vallara.ads.base.config;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.FileUtils;
import net.vallara.goldeneye.config.AcbConfigChangeListener;
import net.vallara.goldeneye.config.IAcbConfig;

public class ConfigMapWrapper implements IAcbConfig {
    private Map<String, ?> configMap;
    private Map<String, Object> extraConfigs = new HashMap<>();

    /**
     * Guarded by this object's monitor: add and remove are synchronized methods, and notifyChange
     * copies the list under the same lock.
     */
    private final List<AcbConfigChangeListener> changeListenerList = new ArrayList<>();

    public void setConfigFile(final String file) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole map in one assignment, then notifies after the load so
                // listeners read the new values.
                configMap = AcbMapUtils.getMap(FileUtils.loadJsonFromAsset(AcbApplicationHelper.getContext(), file), "Data");
                notifyChange();
            }
        });
    }

    @Override
    public boolean exists(String... keys) {
        return AcbMapUtils.exists(configMap, keys);
    }

    @Override
    public int getInteger(String... keys) {
        // Debug builds use the strict lookup with no catch here, so its failures reach the caller;
        // other builds use the opt lookup with 0 as default.
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getInteger(configMap, keys);
        } else {
            return AcbMapUtils.optInteger(configMap, 0, keys);
        }
    }

    @Override
    public float getFloat(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getFloat(configMap, keys);
        } else {
            return AcbMapUtils.optFloat(configMap, 0, keys);
        }
    }

    @Override
    public boolean getBoolean(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getBoolean(configMap, keys);
        } else {
            return AcbMapUtils.optBoolean(configMap, false, keys);
        }
    }

    @Override
    public String getString(String... keys) {
        String value = null;
        try {
            value = AcbMapUtils.getString(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                // Debug builds turn any lookup exception into a RuntimeException; other builds
                // only print the stack trace and fall through to the empty string.
                throw new RuntimeException("config value not exist");
            }
        }
        if (value == null) {
            value = "";
        }

        return value;
    }

    @Override
    public Date getDate(String... keys) {
        Date date = null;
        try {
            date = AcbMapUtils.getDate(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        if(date == null){
            // A missing or failed date becomes the current time, not null.
            date = new Date();
        }
        return date;
    }

    @Override
    public List<?> getList(String... keys) {
        List<?> value = null;
        try {
            value = AcbMapUtils.getList(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }

    @Override
    public Map<String, ?> getMap(String... keys) {
        Map<String, ?> value = null;
        try {
            value = AcbMapUtils.getMap(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        if (value == null) {
            value = new HashMap<>();
        }
        return value;
    }

    @Override
    public int optInteger(int defaultValue, String... keys) {
        // Unlike getInteger, this never switches on the debug flag.
        return AcbMapUtils.optInteger(configMap, defaultValue, keys);
    }

    @Override
    public float optFloat(float defaultValue, String... keys) {
        return AcbMapUtils.optFloat(configMap, defaultValue, keys);
    }

    @Override
    public boolean optBoolean(boolean defaultValue, String... keys) {
        return AcbMapUtils.optBoolean(configMap, defaultValue, keys);
    }

    @Override
    public String optString(String defaultValue, String... keys) {
        return AcbMapUtils.optString(configMap, defaultValue, keys);
    }

    @Override
    public Date optDate(Date defaultValue, String... keys) {
        return AcbMapUtils.optDate(configMap, defaultValue, keys);
    }

    @Override
    public void putExtraData(String key, Object value) {
        extraConfigs.put(key, value);
    }

    @Override
    public Object getExtraData(String key) {
        return extraConfigs.get(key);
    }

    /**
     * Empty: a request, forced or not, changes nothing here.
     */
    @Override
    public void requestAdConfig(boolean b) {

    }

    private void notifyChange() {
        List<AcbConfigChangeListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(changeListenerList);
        }
        for (AcbConfigChangeListener listener : listeners) {
            // Null entries, which add does not reject, are skipped.
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    @Override
    public synchronized void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice per change.
        changeListenerList.add(listener);
    }

    @Override
    public synchronized void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        changeListenerList.remove(listener);
    }
    
    @Override
    public Bundle getUserInfo() {
        // A new empty Bundle on every call.
        return new Bundle();
    }
}
