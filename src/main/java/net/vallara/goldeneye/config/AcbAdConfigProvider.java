/*
 * Every call names its config file in the EXTRA_CONFIG_FILE_NAME extra, which selects a Config in
 * the configs map. METHOD_INIT must come first for that file; any other method sent before it
 * returns null and does nothing. call is synchronized, so calls arriving on several binder threads
 * reach configs and each Config one at a time. Each Config built here gets a callback that
 * notifies observers of the content URI from createRemoteConfigContentUri, which is how other
 * processes learn that the remote config changed.
 */
package net.vallara.goldeneye.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * Hosts one Config per config file name, so every process reads the config through this provider.
 * It answers the call methods of ConfigUtils; a method for a config file that METHOD_INIT has not
 * built returns null. When a Config gets a new remote config, observers of the content URI are
 * notified.
 */
public class AcbAdConfigProvider extends ContentProvider {

    /**
     * Keyed by config file name, and holds at most one Config per name for the life of the
     * provider.
     */
    private final Map<String, Config> configs = new HashMap<>();

    public static Uri createRemoteConfigContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".acb_ad_config");
    }

    @Override
    public boolean onCreate() {
        // Providers start before the Application's onCreate; Config reads the context from here.
        AcbApplicationHelper.init(getContext());
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        String fileName = extras.getString("EXTRA_CONFIG_FILE_NAME");
        Config config = configs.get(fileName);
        if ("METHOD_INIT".equals(method)) {
            // A repeated METHOD_INIT for a known file is ignored even when its extras differ, so
            // the settings from the first init stay.
            if (config == null) {
                configs.put(fileName, createConfig(fileName, extras));
            }
            return null;
        }
        if (config == null) {
            return null;
        }
        Bundle result = new Bundle();
        switch (method) {
            case "METHOD_GET_CONFIG_MAP":
                // Copied into a new HashMap, which is Serializable, so the Bundle can carry it.
                result.putSerializable("EXTRA_VALUE_RESULT", new HashMap<String, Object>(config.getConfigMap()));
                return result;
            case "METHOD_FETCH_REMOTE":
                config.fetchRemoteConfig(extras.getBoolean("EXTRA_FORCE_REQUEST"));
                return null;
            case "METHOD_UPDATE_PLACEMENT":
                config.updatePlacementsProcess(extras.getString("EXTRA_PLACEMENT"));
                return null;
            case "METHOD_SET_EXPIRED_MINUTES":
                // Minutes become milliseconds: 30 gives 1,800,000 ms.
                config.setRefreshInterval(extras.getInt("EXTRA_EXPIRED_MINUTES") * 60 * 1000L);
                return null;
            case "METHOD_GET_EXPIRED_MINUTES":
                // Integer division truncates, so an interval of 90,000 ms reads back as 1 minute.
                result.putInt("EXTRA_EXPIRED_MINUTES", (int) (config.getRefreshInterval() / (60 * 1000)));
                return result;
            case "method_set_channel":
                config.setChannelInfo(extras.getString("channel_media"), extras.getString("channel_sub_channel"),
                        extras.getString("channel_store"), extras.getString("channel_agency"), extras.getString("channel_customId"),
                        extras.getString("channel_compaign_id"), extras.getString("channel_ad_set_id"));
                return null;
            case "method_get_channel":
                // Hands the empty result Bundle to the Config, and whatever the Config returns
                // goes back to the caller.
                return config.getUserInfo(result);
            default:
                return null;
        }
    }

    private Config createConfig(String fileName, Bundle extras) {
        final Context context = getContext();
        Config config = new Config(context, extras.getInt("EXTRA_AD_CONFIG"), fileName, extras.getString("EXTRA_BASE_URL"),
                extras.getInt("EXTRA_GOLDENEYE_ID"), extras.getInt("EXTRA_CAPACITY_ID"), extras.getString("EXTRA_SDK_VERSION"),
                extras.getString("EXTRA_AD_PLACEMENT"));
        config.setOnRemoteConfigChanged(new Config.OnRemoteConfigChanged() {
            @Override
            public void onConfigChanged() {
                context.getContentResolver().notifyChange(createRemoteConfigContentUri(context), null);
            }
        });
        return config;
    }

    /**
     * The provider serves only call; these CRUD methods store nothing and return nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
