/*
 * Starts every ad network adapter's SDK once per process and restarts them when ad config changes.
 * init calls initInternal first, then registers a config change listener that reruns initInternal
 * on each change, and only then sets the done flag. initInternal passes the application and a null
 * second argument to each adapter's initializeSDK. updateGdprConsentGranted only forwards the
 * consent value to the server adapter.
 */
package net.vallara.ads.base;

import android.app.Application;

import net.vallara.ads.adadapter.AcbServerAdapter;
import net.vallara.ads.adadapter.KuaishouInterstitialAdapter.KuaishouInterstitialAdapter;
import net.vallara.ads.adadapter.KuaishouNativeAdapter.KuaishouNativeAdapter;
import net.vallara.ads.adadapter.KuaishouRewardedVideoAdapter.KuaishouRewardedVideoAdapter;
import net.vallara.ads.adadapter.ToutiaoBannerAdapter.ToutiaoBannerAdapter;
import net.vallara.ads.adadapter.ToutiaoInterstitialAdapter.ToutiaoInterstitialAdapter;
import net.vallara.ads.adadapter.ToutiaoNativeAdapter.ToutiaoNativeAdapter;
import net.vallara.ads.adadapter.ToutiaomdBannerAdapter.ToutiaomdBannerAdapter;
import net.vallara.ads.adadapter.ToutiaomdInterstitialAdapter.ToutiaomdInterstitialAdapter;
import net.vallara.ads.adadapter.ToutiaomdNativeAdapter.ToutiaomdNativeAdapter;
import net.vallara.ads.adadapter.ToutiaomdRewardedVideoAdapter.ToutiaomdRewardedVideoAdapter;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public class AcbAdAdapterManager {

    /**
     * Written only inside the synchronized init, so it is read and set under the class lock.
     */
    private static boolean alreadyInit = false;

    public static synchronized void updateGdprConsentGranted(boolean consentState) {
        // Catching Throwable rather than Exception also swallows Errors such as
        // NoClassDefFoundError, so this call never throws to the caller.
        try {
            AcbServerAdapter.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }
    }

    public static synchronized void init(final Application application) {
        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  init");
        // Repeat calls return here, so the listener is registered at most once; the log line above
        // still runs every time.
        if (alreadyInit) {
            return;
        }

        initInternal(application);

        // Each config change restarts all adapters, not only the ones whose settings changed.
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                initInternal(application);
            }
        });

        alreadyInit = true;

        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  init end");
    }

    public static void initInternalAfterFirstActivity(final Application application) {
    }

    /**
     * Public and not guarded by alreadyInit, so each direct call restarts every adapter again.
     */
    public static void initInternal(final Application application) {
        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  initInternal");
        // Each adapter gets its own try block, so a failure in one still lets every later adapter
        // start; they start in the order written.
        try {
            ToutiaomdRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ToutiaomdNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ToutiaomdInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ToutiaomdBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            KuaishouInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            KuaishouNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            KuaishouRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AcbServerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ToutiaoInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ToutiaoBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ToutiaoNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  initInternal end");
    }
}
