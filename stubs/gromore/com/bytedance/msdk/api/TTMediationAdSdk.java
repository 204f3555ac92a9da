// Stand-in for the GroMore mediation SDK's config state (com.bytedance.msdk).
package com.bytedance.msdk.api;

import com.bytedance.msdk.adapter.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class TTMediationAdSdk {
    private static boolean configLoaded;
    private static final List<TTSettingConfigCallback> waiting = new ArrayList<>();

    public static boolean configLoadSuccess() {
        return configLoaded;
    }

    /** The callback hears once the config is there (on the main looper), at once if it already is. */
    public static void registerConfigCallback(final TTSettingConfigCallback callback) {
        if (configLoaded) {
            UIUtils.post(new Runnable() {
                @Override
                public void run() {
                    callback.configLoad();
                }
            });
        } else {
            waiting.add(callback);
        }
    }

    public static void unregisterConfigCallback(TTSettingConfigCallback callback) {
        waiting.remove(callback);
    }

    static void loadConfig() {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                configLoaded = true;
                List<TTSettingConfigCallback> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (TTSettingConfigCallback callback : callbacks) {
                    callback.configLoad();
                }
            }
        });
    }
}
