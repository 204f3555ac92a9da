/*
 * Bridges the goldeneye config code to a content provider and to SharedPreferences, and loads the
 * bundled local config file. Each provider operation builds a Bundle, starting from getBundle's
 * config file name, and passes it through forceCall to the URI from
 * AcbAdConfigProvider.createRemoteConfigContentUri with a method name such as METHOD_INIT or
 * METHOD_FETCH_REMOTE. Per-file preference helpers read and write the file named configFileName
 * plus "_preferences", where LastModifyInfo keeps its state. loadLocalConfigData copies a raw
 * resource into the app files directory when it is missing or the SDK version changed, then parses
 * it into a map.
 */
package net.vallara.goldeneye.config;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbContentProviderUtils;
import net.vallara.ads.common.utils.AcbConvertor;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.FileUtils;
import net.vallara.ads.loadcontroller.AcbAdType;

import org.json.JSONObject;

public class ConfigUtils {

    private static final int FORCE_CALL_MAX_COUNT = 3;

    /**
     * Every provider-backed method here goes through this one wrapper, so the content provider
     * call is made in one place.
     */
    private static Bundle forceCall(Context context, Uri uri, String method, String arg, Bundle extras) {
        return AcbContentProviderUtils.call(context, uri, method, arg, extras);
    }

    /**
     * Sends every init parameter in a single METHOD_INIT bundle; adPlacement is sent as its JSON
     * text, and a null adPlacement throws NullPointerException before any call is made.
     */
    static void buildConfig(Context context, String configFileName, int adConfig, String goldeneyeUrl,
                            String sigKey, String sigVer, int goldeneyeId, int capacityId, String sdkVersion, JSONObject adPlacement) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_AD_PLACEMENT", adPlacement.toString());
        bundle.putString("EXTRA_CONFIG_FILE_NAME", configFileName);
        bundle.putInt("EXTRA_GOLDENEYE_ID", goldeneyeId);
        bundle.putInt("EXTRA_CAPACITY_ID", capacityId);
        bundle.putString("EXTRA_SDK_VERSION", sdkVersion);
        bundle.putInt("EXTRA_AD_CONFIG", adConfig);
        bundle.putString("EXTRA_BASE_URL", goldeneyeUrl);
        bundle.putString("EXTRA_SIG_KEY", sigKey);
        bundle.putString("EXTRA_SIG_VER", sigVer);
        forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "METHOD_INIT", null, bundle);
    }

    static Map<String, ?> loadConfigMap(Context context, String configFileName) {
        Bundle resultBundle = forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "METHOD_GET_CONFIG_MAP", null, getBundle(configFileName));
        // A null reply yields an empty map, but a reply without EXTRA_VALUE_RESULT yields null
        // from getSerializable, so callers can still get null; the cast is unchecked.
        return resultBundle == null ? new HashMap<String, Object>() : (Map<String, ?>) resultBundle.getSerializable("EXTRA_VALUE_RESULT");
    }

    static void fetchRemote(Context context, String configFileName, boolean forceRequest) {
        Bundle bundle = getBundle(configFileName);
        bundle.putBoolean("EXTRA_FORCE_REQUEST", forceRequest);
        forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "METHOD_FETCH_REMOTE", null, bundle);
    }

    static void updatePlacements(Context context, String configFileName, String placementsString) {
        Bundle bundle = getBundle(configFileName);
        bundle.putString("EXTRA_PLACEMENT", placementsString);
        forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "METHOD_UPDATE_PLACEMENT", null, bundle);
    }

    static void setExpiredMinutes(Context context, String configFileName, int expiredMinutes) {
        Bundle bundle = getBundle(configFileName);
        bundle.putInt("EXTRA_EXPIRED_MINUTES", expiredMinutes);
        forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "METHOD_SET_EXPIRED_MINUTES", null, bundle);
    }

    static int getExpiredMinutes(Context context, String configFileName) {
        Bundle resultBundle = forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "METHOD_GET_EXPIRED_MINUTES", null, getBundle(configFileName));
        // Returns 0 both when the provider gives no reply and when the reply lacks
        // EXTRA_EXPIRED_MINUTES.
        return resultBundle == null ? 0 : resultBundle.getInt("EXTRA_EXPIRED_MINUTES", 0);
    }

    /**
     * Seeds a bundle with EXTRA_CONFIG_FILE_NAME, the same key buildConfig sets, so each call
     * names the config file it applies to.
     */
    static Bundle getBundle(String configFileName) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_CONFIG_FILE_NAME", configFileName);
        return bundle;
    }

    /**
     * Preferences live in a file named from the config file, e.g. "adconfig" maps to
     * "adconfig_preferences"; apply() commits the edit asynchronously.
     */
    static void putString(Context context, String configFileName, String item, String value) {
        context.getSharedPreferences(configFileName + "_preferences", Context.MODE_PRIVATE).edit().putString(item, value).apply();
    }

    static String getString(Context context, String configFileName, String item, String defaultValue) {
        return context.getSharedPreferences(configFileName + "_preferences", Context.MODE_PRIVATE).getString(item, defaultValue);
    }

    static void putInt(Context context, String configFileName, String item, int value) {
        context.getSharedPreferences(configFileName + "_preferences", Context.MODE_PRIVATE).edit().putInt(item, value).apply();
    }

    static int getInt(Context context, String configFileName, String item, int defaultValue) {
        return context.getSharedPreferences(configFileName + "_preferences", Context.MODE_PRIVATE).getInt(item, defaultValue);
    }

    static void putLong(Context context, String configFileName, String item, long value) {
        context.getSharedPreferences(configFileName + "_preferences", Context.MODE_PRIVATE).edit().putLong(item, value).apply();
    }

    static long getLong(Context context, String configFileName, String item, long defaultValue) {
        return context.getSharedPreferences(configFileName + "_preferences", Context.MODE_PRIVATE).getLong(item, defaultValue);
    }

    static void remove(Context context, String configFileName, String item) {
        context.getSharedPreferences(configFileName + "_preferences", Context.MODE_PRIVATE).edit().remove(item).apply();
    }

    /**
     * Copies the raw resource over the files-directory copy when needed, records the SDK version
     * only if the copy succeeded, then reads the files-directory copy and falls back to parsing
     * the raw resource directly; the result is null only if both reads fail.
     */
    public static Map<String, ?> loadLocalConfigData(Context ctx, String fileName, int rawResId, String staticSdkVersion, LastModifyInfo localFileLastModifyInfo) {
        if (shouldOverrideLocalConfigData(ctx, fileName, localFileLastModifyInfo, staticSdkVersion)) {
            boolean copyConfigResult = copyConfigToDesFile(ctx, fileName, rawResId);
            if (copyConfigResult) {
                localFileLastModifyInfo.desFileSdkVersion = staticSdkVersion;
                // After a failed copy the stored version is left alone, so the version check (or
                // the missing file) makes the next call try the copy again.
                localFileLastModifyInfo.writeToDisk(ctx, fileName);
            }
        }

        Map<String, ?> result = readLocalConfigData(ctx, fileName);
        if (result == null) {
            // The local copy was unreadable or absent, so the bundled raw resource is parsed
            // instead; the files-directory copy is not repaired here.
            AcbLog.i("GEConfig", "warning!! read file from data folder failed! read from raw folder");
            result = readSourceConfigData(ctx, fileName, rawResId);
        }
        return result;
    }

    /**
     * 判断本地配置缓存是否需要更新
     *
     * @param ctx                       context
     * @param fileName                  文件名
     * @param fileLastModifyInfo        本地配置文件更新信息
     * @param staticCopiedFileVersion   当前的 SDK 版本号
     * @return 是否需要更新
     */
    private static boolean shouldOverrideLocalConfigData(Context ctx, String fileName, LastModifyInfo fileLastModifyInfo, String staticCopiedFileVersion) {
        // Same location that copyConfigToDesFile writes to and FileUtils.readFile reads from.
        File fileToBeCopied = new File(ctx.getFilesDir(), fileName);
        boolean isFileExist = fileToBeCopied.exists();
        AcbLog.i("GEConfig", "SD卡 "+ fileName + " is exist ？  " + isFileExist);

        boolean sdkVersionChanged;
        // A fresh LastModifyInfo has a null desFileSdkVersion, which never equals the current
        // version, so the copy happens; e.g. stored "1.2" versus current "1.3" gives true; a null
        // current version throws NullPointerException.
        sdkVersionChanged = !staticCopiedFileVersion.equals(fileLastModifyInfo.desFileSdkVersion);
        AcbLog.i("GEConfig", "SdkVersion is changed ？ " + sdkVersionChanged);
        // Either a missing file or a changed version is enough to force the copy.
        return !isFileExist || sdkVersionChanged;

    }

    private static boolean copyConfigToDesFile(Context ctx, String desFileName, int sourceRawId) {
        File desDataFile = new File(ctx.getFilesDir().getPath(), desFileName);        // 从raw复制到data
        boolean copyConfigResult = FileUtils.copy(ctx.getResources().openRawResource(sourceRawId), desDataFile.getAbsolutePath());

        AcbLog.i("GEConfig", "copy res/raw/" + desFileName + " to SD卡 － result : " + copyConfigResult);
        return copyConfigResult;
    }

    private static Map<String, ?> readLocalConfigData(Context ctx, String localFileName) {
        byte[] localData = FileUtils.readFile(ctx, localFileName, true);
        // Bytes are decoded with the platform default charset before conversion; unreadable data
        // gives a null map.
        Map<String, ?> result = localData != null ? AcbConvertor.convertToMap(new String(localData)) : null;
        // The guard keeps the second String conversion and the large log write off the path when
        // logging is disabled.
        if (AcbLog.isEnabled()) {
            AcbLog.logLargeConfig("read local " + localFileName + " - result : ", localData == null ? "null" : new String(localData));
        }
        return result;
    }

    private static Map<String, ?> readSourceConfigData(Context ctx, String desFileName, int sourceRawId) {
        byte[] sourceData = FileUtils.readRawFile(ctx, sourceRawId, true);
        Map<String, ?> result = sourceData != null ? AcbConvertor.convertToMap(new String(sourceData)) : null;
        if (AcbLog.isEnabled()) {
            AcbLog.logLargeConfig("read res/raw/" + desFileName + " - result : ", sourceData == null ? "null" : new String(sourceData));
        }
        return result;
    }

    /**
     * Builds a map holding only the splash placement and the adAdapter section; with no splash
     * placement the map is empty, and adAdapter may be stored as null since HashMap accepts null
     * values.
     */
    public static Map<String, ?> getSplashConfig(Context ctx, Map<String, ?> rawConfigMap) {
        Map<String, ?> splashPlacement = AcbMapUtils.getMap(rawConfigMap, AcbAdType.SPLASH.getConfigPath());
        Map<String, ?> adAdapters = AcbMapUtils.getMap(rawConfigMap, "adAdapter");

        Map<String, Object> splashConfig = new HashMap<>();
        if (splashPlacement != null) {
            splashConfig.put(AcbAdType.SPLASH.getConfigPath(), splashPlacement);
            splashConfig.put("adAdapter", adAdapters);
        }
        return splashConfig;
    }

    public static void setChannelInfo(Context context, String fileName, String media, String channel
            , String store, String agency, String customId, String campaignId, String adSetId) {
        // The keys below, including the spelling "channel_compaign_id", are the ones the getters
        // in this class read from the "channel_sp_file_name" preferences.
        Bundle bundle = getBundle(fileName);
        bundle.putString("channel_media", media);
        bundle.putString("channel_sub_channel", channel);
        bundle.putString("channel_store", store);
        bundle.putString("channel_agency", agency);
        bundle.putString("channel_customId", customId);
        bundle.putString("channel_compaign_id", campaignId);
        bundle.putString("channel_ad_set_id", adSetId);
        forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "method_set_channel", null, bundle);
    }

    public static String getMedia() {
        try {
            // Returns "" when the key was never written and null when any exception is thrown
            // while getting the context or preferences.
            return AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_PRIVATE)
                    .getString("channel_media", "");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getChannel() {
        try {
            return AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_PRIVATE)
                    .getString("channel_sub_channel", "");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getStore() {
        try {
            return AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_PRIVATE)
                    .getString("channel_store", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the key spelled "channel_compaign_id", matching what setChannelInfo sends.
     */
    public static String getCompaignId() {
        try {
            return AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_PRIVATE)
                    .getString("channel_compaign_id", "");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAdSetId() {
        try {
            return AcbApplicationHelper.getContext().getSharedPreferences("channel_sp_file_name", Context.MODE_PRIVATE)
                    .getString("channel_ad_set_id", "");
        } catch (Exception e) {
            return null;
        }
    }

    public static long getConfigLastRefreshTime(Context context) {
        // Read from "adconfig_preferences"; 0 means no sync time has been stored.
        return getLong(context, "adconfig", "goldeneye.config_last_sync_time", 0);
    }

    public static int getTestPercentage(Context context) {
        // Defaults to 0 when no percentage has been stored.
        return getInt(context, "adconfig", "goldeneye.test_percentage", 0);
    }

    static Bundle getUserInfo(Context context, String configFileName) {
        Bundle bundle = getBundle(configFileName);
        // Returns the provider's reply bundle as is, which may be null.
        return forceCall(context, AcbAdConfigProvider.createRemoteConfigContentUri(context), "method_get_channel", null, bundle);
    }

}
