/*
 * Holds per-config-file metadata: the SDK version of the copied local file, plus lastModified and
 * eTag strings. It is persisted as one JSON string in that file's ConfigUtils preferences under a
 * single key. The private constructor means instances come only from readFromDisk.
 * loadLocalConfigData compares desFileSdkVersion with the current SDK version and calls
 * writeToDisk after a successful copy.
 */
package net.vallara.goldeneye.config;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.utils.AcbLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LastModifyInfo {

    /**
     * Null on a fresh instance, and "" after a read whose JSON lacked the key; either way it
     * mismatches a real version.
     */
    String desFileSdkVersion;
    String lastModified;
    String eTag;
    private LastModifyInfo() {

    }

    void writeToDisk(Context ctx, String fileName){
        String jsonStr = toJson();
        // When serialization fails nothing is written, so the previously stored JSON stays in
        // place.
        if (jsonStr != null) {
            ConfigUtils.putString(ctx, fileName, PREF_REMOTE_FILE_LAST_MODIFY_INFO, jsonStr);
        }
    }

    String toJson(){
        JSONObject obj = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // JSON and read back later as "".
            obj.put(LAST_MODIFIED, lastModified);
            obj.put(ETAG, eTag);
            obj.put(DES_FILE_SDK_VERSION, desFileSdkVersion);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static final String LAST_MODIFIED = "lastModified";
    private static final String ETAG = "eTag";
    private static final String DES_FILE_SDK_VERSION = "desFileSdkVersion";
    private static final String PREF_REMOTE_FILE_LAST_MODIFY_INFO = "goldeneye.remote_file_last_modify_info";

    public static LastModifyInfo readFromDisk(Context ctx, String fileName){
        LastModifyInfo info = new LastModifyInfo();
        String jsonStr = ConfigUtils.getString(ctx, fileName, PREF_REMOTE_FILE_LAST_MODIFY_INFO, "");
        // No stored JSON yields an instance with all fields null.
        if (TextUtils.isEmpty(jsonStr)) {
            return info;
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);
            // optString returns "" for missing keys, so absent fields become empty strings, not
            // null.
            info.lastModified = obj.optString(LAST_MODIFIED);
            info.eTag = obj.optString(ETAG);
            info.desFileSdkVersion = obj.optString(DES_FILE_SDK_VERSION);
            AcbLog.i("GEConfig", "readFromDisk  " + LAST_MODIFIED + "  " + info.lastModified + "  "
                    + ETAG + "  " + info.eTag + "  " + DES_FILE_SDK_VERSION + "  " + info.desFileSdkVersion);
        } catch (JSONException e) {
            // On malformed JSON the exception is printed and the instance is still returned, with
            // whatever fields were set before the failure.
            e.printStackTrace();
        }
        return info;
    }
}
