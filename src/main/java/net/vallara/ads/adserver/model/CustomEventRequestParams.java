/*
 * Builds the body of a custom event. The Builder's setters fill the fields the caller supplies,
 * and build() stamps the app version, OS release, SDK version and current time. Field names are
 * written as the JSON keys. The Builder holds one instance and build() returns that same object,
 * so a later setter call or a second build() changes the object already returned.
 */
package net.vallara.ads.adserver.model;

import android.content.Context;
import android.os.Build;

import java.util.Map;

import net.vallara.ads.BuildConfig;
import net.vallara.ads.common.utils.AcbVersionControlUtils;

/**
 * Body of a custom-event POST to the event service, serialised with Gson.
 */
public class CustomEventRequestParams {
    private String source;
    private int roas_id;
    private String roas_name;
    private Map<String, Object> event_meta;
    private String bundle_id;
    private String app_version;
    private String os_version;
    private final String platform = "Android";
    private String sdk_version;
    private long ts;

    public static class Builder {
        private final CustomEventRequestParams params = new CustomEventRequestParams();

        public Builder context(Context context) {
            // Only the package name is taken from the context; bundle_id stays null if this is
            // never called.
            params.bundle_id = context.getPackageName();
            return this;
        }

        public Builder source(String source) {
            params.source = source;
            return this;
        }

        public Builder roasId(int roasId) {
            // An unset roas id stays 0.
            params.roas_id = roasId;
            return this;
        }

        public Builder roasName(String roasName) {
            params.roas_name = roasName;
            return this;
        }

        public Builder eventMeta(Map<String, Object> eventMeta) {
            params.event_meta = eventMeta;
            return this;
        }

        public CustomEventRequestParams build() {
            params.app_version = AcbVersionControlUtils.getAppVersionName();
            params.os_version = Build.VERSION.RELEASE;
            params.sdk_version = BuildConfig.ACBADS_VERSION;
            // ts is the time build() runs, not when the event happened.
            params.ts = System.currentTimeMillis();
            return params;
        }
    }
}
