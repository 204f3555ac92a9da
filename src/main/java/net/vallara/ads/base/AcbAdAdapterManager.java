package net.vallara.ads.base;

import android.app.Application;

import net.vallara.ads.adadapter.AcbServerAdapter;
import net.vallara.ads.adadapter.AdcolonyAdCommon;
import net.vallara.ads.adadapter.AdcolonyInterstitialAdapter.AdcolonyInterstitialAdapter;
import net.vallara.ads.adadapter.AdcolonyRewardedVideoAdapter.AdcolonyRewardedVideoAdapter;
import net.vallara.ads.adadapter.AdmobBannerAdapter.AdmobBannerAdapter;
import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAdapter;
import net.vallara.ads.adadapter.AdmobNativeAdapter.AdmobNativeAdapter;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.adadapter.AdmobpandaBannerAdapter.AdmobpandaBannerAdapter;
import net.vallara.ads.adadapter.AdmobpandaInterstitialAdapter.AdmobpandaInterstitialAdapter;
import net.vallara.ads.adadapter.AdmobpandaNativeAdapter.AdmobpandaNativeAdapter;
import net.vallara.ads.adadapter.AdmobpandaRewardedVideoAdapter.AdmobpandaRewardedVideoAdapter;
import net.vallara.ads.adadapter.AmazonBannerAdapter.AmazonBannerAdapter;
import net.vallara.ads.adadapter.AmazonInterstitialAdapter.AmazonInterstitialAdapter;
import net.vallara.ads.adadapter.AmazondtbBannerAdapter.AmazondtbBannerAdapter;
import net.vallara.ads.adadapter.AmazondtbInterstitialAdapter.AmazondtbInterstitialAdapter;
import net.vallara.ads.adadapter.ApplovinAdCommon;
import net.vallara.ads.adadapter.ApplovinBannerAdapter.ApplovinBannerAdapter;
import net.vallara.ads.adadapter.ApplovinInterstitialAdapter.ApplovinInterstitialAdapter;
import net.vallara.ads.adadapter.ApplovinNativeAdapter.ApplovinNativeAdapter;
import net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter.ApplovinRewardedVideoAdapter;
import net.vallara.ads.adadapter.BaiduInterstitialAdapter.BaiduInterstitialAdapter;
import net.vallara.ads.adadapter.BaiduNativeAdapter.BaiduNativeAdapter;
import net.vallara.ads.adadapter.BaiducnBannerAdapter.BaiducnBannerAdapter;
import net.vallara.ads.adadapter.BaiducnInterstitialAdapter.BaiducnInterstitialAdapter;
import net.vallara.ads.adadapter.BaiducnNativeAdapter.BaiducnNativeAdapter;
import net.vallara.ads.adadapter.ChartboostInterstitialAdapter.AcbChartboostInterstitialManager;
import net.vallara.ads.adadapter.ChartboostInterstitialAdapter.ChartboostInterstitialAdapter;
import net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter.AcbChartboostRewardedVideoManager;
import net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter.ChartboostRewardedVideoAdapter;
import net.vallara.ads.adadapter.CriteoBannerAdapter.CriteoBannerAdapter;
import net.vallara.ads.adadapter.DisplayioInterstitialAdapter.DisplayioInterstitialAdapter;
import net.vallara.ads.adadapter.GdtBannerAdapter.GdtBannerAdapter;
import net.vallara.ads.adadapter.GdtInterstitialAdapter.GdtInterstitialAdapter;
import net.vallara.ads.adadapter.GdtNativeAdapter.GdtNativeAdapter;
import net.vallara.ads.adadapter.GdtRewardedVideoAdapter.GdtRewardedVideoAdapter;
import net.vallara.ads.adadapter.IflycnNativeAdapter.IflycnNativeAdapter;
import net.vallara.ads.adadapter.InmobiAdCommon;
import net.vallara.ads.adadapter.InmobiBannerAdapter.InmobiBannerAdapter;
import net.vallara.ads.adadapter.InmobiInterstitialAdapter.InmobiInterstitialAdapter;
import net.vallara.ads.adadapter.InmobiNativeAdapter.InmobiNativeAdapter;
import net.vallara.ads.adadapter.InmobicnBannerAdapter.InmobicnBannerAdapter;
import net.vallara.ads.adadapter.InmobicnNativeAdapter.InmobicnNativeAdapter;
import net.vallara.ads.adadapter.InneractiveAdCommon;
import net.vallara.ads.adadapter.InneractiveBannerAdapter.InneractiveBannerAdapter;
import net.vallara.ads.adadapter.InneractiveInterstitialAdapter.InneractiveInterstitialAdapter;
import net.vallara.ads.adadapter.IronsourceBannerAdapter.IronsourceBannerAdapter;
import net.vallara.ads.adadapter.IronsourceInterstitialAdapter.IronsourceInterstitialAdapter;
import net.vallara.ads.adadapter.IronsourceRewardedVideoAdapter.IronsourceRewardedVideoAdapter;
import net.vallara.ads.adadapter.KuaishouInterstitialAdapter.KuaishouInterstitialAdapter;
import net.vallara.ads.adadapter.KuaishouNativeAdapter.KuaishouNativeAdapter;
import net.vallara.ads.adadapter.KuaishouRewardedVideoAdapter.KuaishouRewardedVideoAdapter;
import net.vallara.ads.adadapter.MopubAdCommon;
import net.vallara.ads.adadapter.MopubBannerAdapter.MopubBannerAdapter;
import net.vallara.ads.adadapter.MopubInterstitialAdapter.MopubInterstitialAdapter;
import net.vallara.ads.adadapter.MopubNativeAdapter.MopubNativeAdapter;
import net.vallara.ads.adadapter.MytargetAdCommon;
import net.vallara.ads.adadapter.OppoBannerAdapter.OppoBannerAdapter;
import net.vallara.ads.adadapter.OppoInterstitialAdapter.OppoInterstitialAdapter;
import net.vallara.ads.adadapter.OppoNativeAdapter.OppoNativeAdapter;
import net.vallara.ads.adadapter.OppoRewardedVideoAdapter.OppoRewardedVideoAdapter;
import net.vallara.ads.adadapter.SmaatoInterstitialAdapter.SmaatoInterstitialAdapter;
import net.vallara.ads.adadapter.SmaatovideoInterstitialAdapter.SmaatovideoInterstitialAdapter;
import net.vallara.ads.adadapter.StartappAdCommon;
import net.vallara.ads.adadapter.StartappBannerAdapter.StartappBannerAdapter;
import net.vallara.ads.adadapter.StartappInterstitialAdapter.StartappInterstitialAdapter;
import net.vallara.ads.adadapter.TapjoyInterstitialAdapter.TapjoyInterstitialAdapter;
import net.vallara.ads.adadapter.TapjoyRewardedVideoAdapter.TapjoyRewardedVideoAdapter;
import net.vallara.ads.adadapter.TiktokInterstitialAdapter.TiktokInterstitialAdapter;
import net.vallara.ads.adadapter.TiktokRewardedVideoAdapter.TiktokRewardedVideoAdapter;
import net.vallara.ads.adadapter.ToutiaoBannerAdapter.ToutiaoBannerAdapter;
import net.vallara.ads.adadapter.ToutiaoInterstitialAdapter.ToutiaoInterstitialAdapter;
import net.vallara.ads.adadapter.ToutiaoNativeAdapter.ToutiaoNativeAdapter;
import net.vallara.ads.adadapter.ToutiaomdBannerAdapter.ToutiaomdBannerAdapter;
import net.vallara.ads.adadapter.ToutiaomdInterstitialAdapter.ToutiaomdInterstitialAdapter;
import net.vallara.ads.adadapter.ToutiaomdNativeAdapter.ToutiaomdNativeAdapter;
import net.vallara.ads.adadapter.ToutiaomdRewardedVideoAdapter.ToutiaomdRewardedVideoAdapter;
import net.vallara.ads.adadapter.UnityAdCommon;
import net.vallara.ads.adadapter.UnityBannerAdapter.UnityBannerAdapter;
import net.vallara.ads.adadapter.UnityInterstitialAdapter.UnityInterstitialAdapter;
import net.vallara.ads.adadapter.UnityRewardedVideoAdapter.UnityRewardedVideoAdapter;
import net.vallara.ads.adadapter.VungleAdCommon;
import net.vallara.ads.adadapter.VungleBannerAdapter.VungleBannerAdapter;
import net.vallara.ads.adadapter.VungleInterstitialAdapter.VungleInterstitialAdapter;
import net.vallara.ads.adadapter.VungleRewardedVideoAdapter.VungleRewardedVideoAdapter;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

/**
 * Static entry point that starts every bundled ad network adapter and pushes the user's consent
 * state to each network; it holds no per-instance state.
 */
public class AcbAdAdapterManager {

    /**
     * Read and written only inside the synchronized init, so at most one caller can see false,
     * which keeps the config listener registered exactly once.
     */
    private static boolean alreadyInit = false;

    /**
     * Each network gets its own try block catching Throwable, which also covers Errors such as
     * NoClassDefFoundError, so one failing network never stops the others. Failures are swallowed
     * without logging, so the caller cannot tell which networks received the new state.
     */
    public static synchronized void updateGdprConsentGranted(boolean consentState) {
        try {
            AdcolonyAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            // Chartboost consent goes through two singleton managers, one for interstitial and one
            // for rewarded video, so both must be updated.
            AcbChartboostInterstitialManager.getInstance().updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            ApplovinAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            AcbChartboostRewardedVideoManager.getInstance().updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            InmobiAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            StartappAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            InneractiveAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            MopubAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            // Tapjoy has no common class here; its consent is set through both of its adapters
            // directly.
            TapjoyRewardedVideoAdapter.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            TapjoyInterstitialAdapter.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            UnityAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            VungleAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            MytargetAdCommon.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }

        try {
            // The server adapter also takes the consent state, alongside the third-party networks.
            AcbServerAdapter.updateGdprConsentGranted(consentState);
        } catch (Throwable e) {
        }
    }

    /**
     * Idempotent: later calls log and return. Shares the class lock with updateGdprConsentGranted,
     * so a consent update cannot interleave with the first initialization. Re-runs triggered by
     * config changes call initInternal outside this lock.
     */
    public static synchronized void init(final Application application) {
        // Logged before the guard, so every call is logged, including the ones that return early.
        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  init");
        if (alreadyInit) {
            return;
        }

        initInternal(application);

        // Registered once. Each config change re-runs the full initInternal list, so every
        // adapter's initializeSDK is called again on each change. The listener keeps the
        // application reference for as long as it stays registered.
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                initInternal(application);
            }
        });

        // Set only after the listener is added. Because the method is synchronized, no second call
        // can get past the guard in between and register a duplicate listener.
        alreadyInit = true;

        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  init end");
    }

    /**
     * Not called from init or the config listener, so these adapters start only when a caller
     * invokes this method, and config changes never re-run them. It has no guard and no lock, so
     * each call initializes the whole list again, and concurrent calls can overlap. These networks
     * are not in initInternal.
     */
    public static void initInternalAfterFirstActivity(final Application application) {
        try {
            // Each adapter sits in its own Throwable catch, so a failure skips only that adapter
            // and the rest of the list still runs.
            AdcolonyRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdcolonyInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ChartboostRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ChartboostInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            IronsourceRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            IronsourceInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            IronsourceBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            UnityRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            UnityInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            UnityBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            StartappBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            StartappInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }
    }

    /**
     * Runs once from init and again on every config change. Unlike init it is public and
     * unsynchronized, so callers may run it directly and repeatedly. Each initializeSDK call is
     * isolated in its own Throwable catch, so a failure or a missing class skips only that
     * adapter.
     */
    public static void initInternal(final Application application) {
        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  initInternal");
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
            BaiducnNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            BaiducnInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            BaiducnBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            OppoInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            IflycnNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            OppoBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            OppoNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            OppoRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            GdtBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            GdtRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            GdtInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            GdtNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            TiktokInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            TiktokRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AcbServerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobpandaNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobpandaBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobpandaInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobpandaRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AdmobRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ApplovinInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ApplovinRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ApplovinBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            ApplovinNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AmazondtbBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AmazondtbInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AmazonBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            AmazonInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            BaiduInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            BaiduNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            CriteoBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            DisplayioInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            InmobiBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            InmobiInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            InmobicnBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            InmobicnNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            InmobiNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            InneractiveBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            InneractiveInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            MopubNativeAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            MopubInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            MopubBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            SmaatoInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            SmaatovideoInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            // Tapjoy is started here on every run, while its consent is set separately in
            // updateGdprConsentGranted.
            TapjoyRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            TapjoyInterstitialAdapter.initializeSDK(application, null);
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

        try {
            VungleBannerAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            VungleRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }

        try {
            VungleInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable t) {
        }
        // Reached even when every adapter failed, because all errors are swallowed above, so this
        // line does not signal success.
        AcbLog.i("AcbAdsInit", "AcbAdAdapterManager  initInternal end");
    }
}
