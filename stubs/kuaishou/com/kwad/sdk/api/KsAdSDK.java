// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the SDK's entry point.
package com.kwad.sdk.api;

import android.content.Context;
import android.text.TextUtils;

public final class KsAdSDK {
    private static KsLoadManager loadManager;

    private KsAdSDK() {
    }

    /** Needs a context and an app id; the load manager is there only after a successful init. */
    public static synchronized boolean init(Context context, SdkConfig config) {
        if (context == null || config == null || TextUtils.isEmpty(config.appId)) {
            return false;
        }
        if (loadManager == null) {
            loadManager = new KsLoadManager();
        }
        return true;
    }

    public static synchronized KsLoadManager getLoadManager() {
        return loadManager;
    }
}
