/*
 * Holds the one current IAcbConfig in a static field and exposes static typed lookups that forward
 * to it. While no config is set they return neutral defaults (false, 0, an empty string, null, or
 * an empty list or map) or the caller's default. setConfig swaps the current config, moves its own
 * change listener to the new one, and fans every change out to a static listener list after
 * refreshing the cached segment id. Separate static maps for vendor types, splash data and SDK
 * versions are filled through setters that ignore null, so each map starts empty and never becomes
 * null.
 */
package net.vallara.ads.base.config;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbVersionControlUtils;
import net.vallara.goldeneye.config.AcbConfigChangeListener;
import net.vallara.goldeneye.config.ConfigUtils;
import net.vallara.goldeneye.config.IAcbConfig;
import net.vallara.goldeneye.config.LastModifyInfo;

public class AdConfig {
    public static final String CONFIG_PLACEMENTS = "CONFIG_PLACEMENTS";
    /**
     * Each accessor reads this once into a local, so a concurrent setConfig cannot turn the config
     * null between the null check and the call.
     */
    private static volatile IAcbConfig adConfig;
    /**
     * The listener this class registered on adConfig, kept so it can be removed when the config is
     * replaced.
     */
    private static volatile AcbConfigChangeListener configChangeListener;

    /**
     * Outside listeners, guarded by the list's own monitor; a listener equal to one already
     * present is not added again.
     */
    private final static ArrayList<AcbConfigChangeListener> listenerList = new ArrayList<>();

    private static Map<String, ?> vendorTypeMap = new HashMap<>();
    private static Map<String, ?> splashMap = new HashMap<>();
    private static Map<String, ?> sdkVersionMap = new HashMap<>();
    /**
     * Cached from the config's "segmentId" key on each change; 0 until a config is first set.
     */
    private static int segmentId = 0;

    /**
     * Passing null clears the config without notifying anyone. A non-null config notifies
     * listeners once right away, then again on every change that config reports while it is current.
     */
    public static void setConfig(IAcbConfig config) {
        // Unhooking from the outgoing config first means its later changes no longer reach this
        // class's listeners.
        if (adConfig != null && configChangeListener != null) {
            adConfig.removeAcbAdConfigChangeListener(configChangeListener);
        }
        adConfig = config;
        configChangeListener = null;
        if (config != null) {
            // This runs after adConfig is assigned because notifyChange reads that field. It runs
            // before the listener is registered, so listeners see the new config at once even if
            // it never reports a change.
            notifyChange();
            configChangeListener = new AcbConfigChangeListener() {
                @Override
                public void onChanged() {
                    notifyChange();
                }
            };
            config.addAcbAdConfigChangeListener(configChangeListener);
        }
    }

    private static void notifyChange() {
        IAcbConfig config = adConfig;
        if (config == null) {
            return;
        }
        // A config without a "segmentId" key yields 9999, not 0.
        int newSegmentId = config.optInteger(9999, "segmentId");
        if (segmentId != newSegmentId) {
            segmentId = newSegmentId;
        }
        // Copy the listeners so callbacks run outside the lock
        List<AcbConfigChangeListener> listeners;
        synchronized (listenerList) {
            listeners = new ArrayList<>(listenerList);
        }
        for (AcbConfigChangeListener l : listeners) {
            l.onChanged();
        }
    }

    public static boolean exists(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return false;
        }
        return config.exists(keys);
    }

    public static int getInteger(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return 0;
        }
        return config.getInteger(keys);
    }

    public static float getFloat(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return 0f;
        }
        return config.getFloat(keys);
    }

    public static boolean getBoolean(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return false;
        }
        return config.getBoolean(keys);
    }

    public static String getString(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return "";
        }
        // Trimmed, so a stored "  abc " comes back as "abc".
        return config.getString(keys).trim();
    }

    public static Date getDate(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return null;
        }
        return config.getDate(keys);
    }

    public static List<?> getList(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return new ArrayList<>();
        }
        return config.getList(keys);
    }

    public static Map<String, ?> getMap(String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return new HashMap<>();
        }
        return config.getMap(keys);
    }

    /**
     * The opt variants hand the caller's default to the config, and return it directly while no
     * config is set.
     */
    public static int optInteger(int defaultValue, String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return defaultValue;
        }
        return config.optInteger(defaultValue, keys);
    }

    public static float optFloat(float defaultValue, String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return defaultValue;
        }
        return config.optFloat(defaultValue, keys);
    }

    public static boolean optBoolean(boolean defaultValue, String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return defaultValue;
        }
        return config.optBoolean(defaultValue, keys);
    }

    public static String optString(String defaultValue, String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return defaultValue;
        }
        return config.optString(defaultValue, keys).trim();
    }

    public static Date optDate(Date defaultValue, String... keys) {
        IAcbConfig config = adConfig;
        if (config == null) {
            return defaultValue;
        }
        return config.optDate(defaultValue, keys);
    }

    public static void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        synchronized (listenerList) {
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    public static void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    public static void putExtraData(String key, Object value) {
        IAcbConfig config = adConfig;
        if (config != null) {
            config.putExtraData(key, value);
        }
    }

    public static void requestAdConfig(boolean force) {
        IAcbConfig config = adConfig;
        if (config != null) {
            config.requestAdConfig(force);
        }
    }

    public static Object getExtraData(String key) {
        IAcbConfig config = adConfig;
        if (config != null) {
            return config.getExtraData(key);
        }
        return null;
    }

    public static Map<String, ?> getVendorTypeMap() {
        return vendorTypeMap;
    }

    public static void setVendorTypeMap(Map<String, ?> map) {
        if (map != null) {
            vendorTypeMap = map;
        }
    }

    public static void initSplashConfig() {
        LastModifyInfo info = LastModifyInfo.readFromDisk(AcbApplicationHelper.getContext(), "splash");
        // Loads the "splash" data bundled as R.raw.splash via ConfigUtils, passing the app version
        // code and the last-modify info read from disk for the same name; a null result leaves the
        // previous splash map in place.
        setSplashMap(ConfigUtils.loadLocalConfigData(AcbApplicationHelper.getContext(), "splash", R.raw.splash , AcbVersionControlUtils.getAppVersionCode(), info));
    }

    public static void setSplashMap(Map<String, ?> map) {
        if (map != null) {
            splashMap = map;
        }
    }

    public static Map<String, ?> getSplashMap() {
        return splashMap;
    }

    public static void setSdkVersionMap(Map<String, ?> map) {
        if (map != null) {
            sdkVersionMap = map;
        }
    }

    /**
     * A value under productId that is not a String makes the cast throw, and that returns an empty
     * string; an absent key in the default map gives null from the lookup.
     */
    public static String getLibVersion(String productId) {
        try {
            return (String) sdkVersionMap.get(productId);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAcbAdsVersion() {
        return getLibVersion("acbads");
    }

    /**
     * Only updated inside notifyChange, so it reflects the config as of its last reported change.
     */
    public static int getSegmentId() {
        return segmentId;
    }

    public static Bundle getUserInfo() {
        IAcbConfig config = adConfig;
        // An empty Bundle while no config is set.
        return null == config ? new Bundle() : config.getUserInfo();
    }
}
