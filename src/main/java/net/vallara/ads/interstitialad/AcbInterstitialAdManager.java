/*
 * Singleton manager for interstitial ads. It creates loaders per placement, turns loaded ads of
 * the supported kinds into AcbInterstitialAd objects, and keeps registries of custom layouts and
 * placement activity classes. Layouts live in two parallel two-level maps keyed by lower-cased
 * placement and then by lower-cased card name. Lookups fall back from a missing card to the
 * placement's default entry, and from an unknown placement to the global default entry.
 */
package net.vallara.ads.interstitialad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ActivityHolder;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.fake.AcbFakeInterstitialAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.interstitialad.ExpressInterstitial.AcbExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.AcbNativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;

public class AcbInterstitialAdManager extends AcbAdManager {
    private static final String TAG = "AcbInterstitialAdManager";
    private static AcbInterstitialAdManager instance = null;

    /**
     * Serves as both the placement key and the card key for fallback entries, so setCustomLayout
     * without a placement stores under default/default.
     */
    private static final String CUSTOM_LAYOUT_DEFAULT = "default";

    /**
     * Static, so one list is shared process-wide; it stays null until setPlacementActivities is
     * called, and each call replaces it whole.
     */
    private static Class[] placementActivityClasses;

    /**
     * Maps placement, then card name, to a layout, with both keys lower-cased; contentLayoutMap
     * has the same shape.
     */
    private Map<String, Map<String, AcbInterstitialLayout>> interstitialLayoutMap;
    private Map<String, Map<String, AcbContentLayout>> contentLayoutMap;


    private AcbInterstitialAdManager() {
        super(AcbAdType.INTERSTITIAL);
        interstitialLayoutMap = new HashMap<>();
        contentLayoutMap = new HashMap<>();
    }

    public static synchronized AcbInterstitialAdManager getInstance() {
        if (AcbInterstitialAdManager.instance == null) {
            AcbInterstitialAdManager.instance = new AcbInterstitialAdManager();
        }
        return AcbInterstitialAdManager.instance;
    }

    @Override
    public AcbInterstitialAdLoader createLoaderWithPlacement(String placement) {
        return new AcbInterstitialAdLoader(placement);
    }

    @Override
    protected AcbAd createFakeAd(String placement) {
        return new AcbFakeInterstitialAd(AcbFakeVendorConfig.createVendorConfig(placement));
    }

    @Override
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> ads) {
        // A raw list lets the result be returned as List<T> for whatever T the caller expects.
        List target = new ArrayList();
        for (AcbAd ad : ads) {
            // Ads that are already interstitial pass through, native and express ads are wrapped
            // with their own vendor config, and any other kind is dropped.
            if (ad instanceof AcbInterstitialAd) {
                target.add((AcbInterstitialAd) ad);
            } else if (ad instanceof AcbNativeAd) {
                target.add(new AcbNativeInterstitialAd(ad.getVendorConfig(), (AcbNativeAd) ad));
            } else if (ad instanceof AcbExpressAd) {
                target.add(new AcbExpressInterstitialAd(ad.getVendorConfig(), (AcbExpressAd) ad));
            }
        }
        return target;
    }

    public void setPlacementActivities(Class... classes) {
        AcbInterstitialAdManager.placementActivityClasses = classes;
    }

    /**
     * Matches on fully qualified names from Class.getName, so a simple class name never matches;
     * returns false before any classes are set.
     */
    public boolean containsPlacementActivity(String className) {
        if (AcbInterstitialAdManager.placementActivityClasses == null) {
            return false;
        }
        List<String> classNames = new ArrayList<>();
        for (Class cls : AcbInterstitialAdManager.placementActivityClasses) {
            classNames.add(cls.getName());
        }
        return classNames.contains(className);
    }

    public void setCustomLayout(AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        setCustomLayout(CUSTOM_LAYOUT_DEFAULT, interstitialLayout, contentLayout);
    }

    public void setCustomLayout(String placement, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        setCustomLayout(placement, CUSTOM_LAYOUT_DEFAULT, interstitialLayout, contentLayout);
    }

    public void setCustomLayout(String placement, String placementCardName, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        // Locale.ENGLISH keeps keys stable whatever the device locale is. placement must be
        // non-null. Calling again for the same placement and card replaces both layouts, and a
        // null layout is stored as null, which the getters treat as missing.
        Map<String, AcbInterstitialLayout> resultMap = interstitialLayoutMap.get(placement.toLowerCase(Locale.ENGLISH));
        if (resultMap == null) {
            resultMap = new HashMap<>();
            interstitialLayoutMap.put(placement.toLowerCase(Locale.ENGLISH), resultMap);
        }
        resultMap.put(placementCardName.toLowerCase(Locale.ENGLISH), interstitialLayout);

        Map<String, AcbContentLayout> contentMap = contentLayoutMap.get(placement.toLowerCase(Locale.ENGLISH));
        if (contentMap == null) {
            contentMap = new HashMap<>();
            contentLayoutMap.put(placement.toLowerCase(Locale.ENGLISH), contentMap);
        }
        contentMap.put(placementCardName.toLowerCase(Locale.ENGLISH), contentLayout);
    }

    /**
     * Trace: after only setCustomLayout(layoutA, contentA), a lookup of placement "Home" and card
     * "card1" finds no home map and returns layoutA from default/default. After
     * setCustomLayout("home", layoutB, contentB), the same call finds no card1 entry and returns
     * layoutB. A placement with a map but no default card returns null, without falling back to
     * the global default.
     */
    public AcbInterstitialLayout getInterstitialLayout(String placement, String placementCardName) {
        Map<String, AcbInterstitialLayout> resultMap = interstitialLayoutMap.get(placement.toLowerCase(Locale.ENGLISH));
        if (resultMap == null) {
            if (interstitialLayoutMap.get(CUSTOM_LAYOUT_DEFAULT) == null) {
                return null;
            } else {
                return interstitialLayoutMap.get(CUSTOM_LAYOUT_DEFAULT).get(CUSTOM_LAYOUT_DEFAULT);
            }
        } else {
            if (resultMap.get(placementCardName.toLowerCase(Locale.ENGLISH)) == null) {
                return resultMap.get(CUSTOM_LAYOUT_DEFAULT);
            } else {
                return resultMap.get(placementCardName.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * Uses the same lookup and fallback as getInterstitialLayout, over contentLayoutMap.
     */
    public AcbContentLayout getContentLayout(String placement, String placementCardName) {
        Map<String, AcbContentLayout> resultMap = contentLayoutMap.get(placement.toLowerCase(Locale.ENGLISH));
        if (resultMap == null) {
            if (contentLayoutMap.get(CUSTOM_LAYOUT_DEFAULT) == null) {
                return null;
            } else {
                return contentLayoutMap.get(CUSTOM_LAYOUT_DEFAULT).get(CUSTOM_LAYOUT_DEFAULT);
            }
        } else {
            if (resultMap.get(placementCardName.toLowerCase(Locale.ENGLISH)) == null) {
                return resultMap.get(CUSTOM_LAYOUT_DEFAULT);
            } else {
                return resultMap.get(placementCardName.toLowerCase(Locale.ENGLISH));
            }
        }
    }


    /**
     * 已废弃
     */
    @Deprecated
    public Activity getForegroundActivity() {
        // Only delegates to ActivityHolder; this manager keeps no activity state of its own.
        return ActivityHolder.getForegroundActivity();
    }

    @Deprecated
    public void setForegroundActivity(Activity activity) {
        ActivityHolder.addForegroundActivity(activity);
    }
}
