/*
 * Base class for a per-ad-type manager that fronts one AcbAdControllerDispatcher. Callers use it
 * to activate placements, preload, query counts and prices, and fetch ready ads by placement name.
 * On each ad config change, it posts refreshPlacementConfig to the default work handler.
 * Activation, deactivation and preload run on the main thread, and fetch checks that it is called
 * there. fetch combines the placement controller's ads with standby and test-mode fake ads, then
 * hands the list to the subclass's convertAcbAd.
 */
package net.vallara.ads.loadcontroller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public abstract class AcbAdManager {

    protected AcbAdControllerDispatcher dispatcher;
    protected AcbAdType acbAdType;

    protected AcbAdManager(AcbAdType acbAdType) {
        this.acbAdType = acbAdType;
        dispatcher = new AcbAdControllerDispatcher(acbAdType);
        // Each config change posts exactly one refresh of the dispatcher's cached placement
        // configs.
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {

                AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dispatcher.refreshPlacementConfig();
                    }
                });
            }
        });
    }

    /**
     * Returns 0 for an inactive placement or one without a buildable config, because
     * dispatchController then returns null.
     */
    public int getAdSize(Context context, String placement) {

        if (dispatcher == null) {
            return 0;
        }
        AcbAdPlacementController controller = dispatcher.dispatchController(context, placement);
        if (controller == null) {
            return 0;
        }
        return controller.getAdsSize();
    }


    public AcbAdControllerDispatcher getDispatcher() {
        return dispatcher;
    }

    public abstract <T extends AcbAdLoader> T createLoaderWithPlacement(String placementName);

    public String[] getActivePlacements() {
        return dispatcher.getActivePlacements();
    }

    public void cleanActivityAds(Activity activity) {
        dispatcher.cleanActivityAds(activity);
    }

    public AcbAdPlacementController dispatchController(Context context, String placement) {
        return dispatcher.dispatchController(context, placement);
    }

    /**
     * Null or empty input is ignored; deactivation is moved to the main thread.
     */
    public void deactivePlacementInProcess(final String... placement) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (placement != null && placement.length > 0) {
                    dispatcher.deactivePlacement(placement);
                }
            }
        });
    }

    public void activePlacementInProcess(final String... placement) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (placement != null && placement.length > 0) {
                    dispatcher.activePlacement(placement);
                    // After activating, the placement names are stored in AdConfig extra data
                    // under CONFIG_PLACEMENTS.
                    AdConfig.putExtraData("CONFIG_PLACEMENTS", placement);
                }
            }
        });

    }

    public void logAdChance(String placementName) {
        AcbAdsAnalyticsUtils.logAdChance(placementName, acbAdType.getPlcType());
    }

    public void logAdChanceStart(String placementName) {
        AcbAdsAnalyticsUtils.logAdChanceStart(placementName, acbAdType.getPlcType());
    }

    public void logAdChanceEnd(String placementName) {
        AcbAdsAnalyticsUtils.logAdChanceEnd(placementName);
    }

    /**
     * Returns 0 when no controller is available, while getHighestEcpmInPlacement returns -1 in
     * that case.
     */
    public float getHighestCpmInfoInPlacement(final String placement) {
        AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
        if (null == controller) {
            return 0;
        }
        return controller.getHighestCpmInfo();
    }

    /**
     * 获取placement下最高的价格
     */
    public float getHighestEcpmInPlacement(String placement) {
        AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
        if (null == controller) {
            return -1;
        }
        return controller.getHighestEcpm();
    }

    public int getAdsCountInPlacement(String placement) {
        AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
        if (null == controller) {
            return 0;
        } else {
            return controller.getAdsSize();
        }
    }

    /*
     * fetch 接口
     */
    public <T extends AcbAd> List<T> fetchByEcpm(String placement, int count) {
        // byPriority false passes a non-priority order flag to the controller's fetchAd.
        return fetch(placement, count, false);
    }

    public <T extends AcbAd> List<T> fetch(String placement, int count) {
        return fetch(placement, count, true);
    }

    /**
     * all_fake mode returns count fake ads without touching any controller, and all_no_fill
     * returns an empty list. Otherwise, the controller's ads come first, any shortfall is filled
     * from standby, and fake_when_no_fill pads the converted result up to count.
     */
    public <T extends AcbAd> List<T> fetch(String placement, int count, boolean byPriority) {

        AcbHandlerManager.getInstance().checkMainThread("fetch 方法只能在主线程中调用");

        List result = new ArrayList<>();

        int fakeCount = 0;

        if (AcbAds.getInstance().isTestMode("all_fake")) {
            fakeCount = count;
        } else {
            if (!AcbAds.getInstance().isTestMode("all_no_fill")) {

                AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
                if (null != controller) {
                    List<AcbAd> adList = controller.fetchAd(count, null, placement, byPriority);
                    int oweAdCount = count - adList.size();

                    // Standby is asked only for the shortfall; for example, with count 3 and 1 ad
                    // from the controller, 2 are requested.
                    if (oweAdCount > 0 && controller.getAdPlacementConfig().getStandbyConfig().isEnabled() && AcbNativeAdManager.getInstance().dispatchStandbyController() != null) {
                        List<AcbAd> standbyAdList = AcbNativeAdManager.getInstance().dispatchStandbyController().fetchAd(oweAdCount, null, placement, byPriority);

                        // Standby ads that duplicate one already in the list go back to the
                        // standby source instead of to the caller.
                        if (controller.getAdPlacementConfig().isLoaderDeDuplicate()) { // loader级别去重
                            List<AcbAd> invalidAds = new ArrayList<>();
                            for (AcbAd each : standbyAdList) {
                                if (!AcbAdUtils.containDuplicateAd(adList, each)) {
                                    adList.add(each);
                                } else {
                                    invalidAds.add(each);
                                }
                            }
                            AcbNativeAdManager.getInstance().dispatchStandbyController().addAd2Source(invalidAds);
                        } else {
                            adList.addAll(standbyAdList);
                        }
                    }

                    // 从此处开始监听广告的生命周期
                    UnreleasedAdWatcher.getInstance().addWatchedAd(placement, adList);

                    // convertAcbAd maps the combined list to the subclass's ad type, and fakeCount
                    // is then taken from the converted size.
                    result.addAll(convertAcbAd(adList));
                }

                if (AcbAds.getInstance().isTestMode("fake_when_no_fill")) {
                    fakeCount = count - result.size();
                } else {
                    fakeCount = 0;
                }
            } else {
                /// if no fill, return empty array
                fakeCount = 0;
            }
        }

        if (fakeCount > 0) {
            for (int i = 0; i < fakeCount; ++i) {
                result.add(createFakeAd(placement));
            }
        }
        return result;
    }

    /**
     * Runs only for a positive count and a non-empty name; it may be deferred until
     * initialization, and it stops when the placement is inactive.
     */
    public void preload(final int count, final String placementName) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (count > 0 && !TextUtils.isEmpty(placementName)) {
                    if (!AcbAds.getInstance().deferIfNotInitializedForPreload(acbAdType, count, placementName)) {
                        return;
                    }
                    AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placementName);
                    if (controller == null) {
                        return;
                    }
                    controller.startInitiativePreload(AcbApplicationHelper.getContext(), count);
                } else {
                    AcbLog.d("Parameter is not legal");
                }
            }
        });
    }

    /**
     * Subclasses map the generic ads to the typed list that fetch returns.
     */
    protected abstract <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> source);

    protected abstract AcbAd createFakeAd(String adPlacement);

}
