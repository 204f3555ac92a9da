/*
 * Tracks the ads that have been handed out but not yet released, grouped by placement name. It
 * acts only while AcbLog is in debug mode and setEnabled(true) has been called. addWatchedAd
 * appends fetched ads and raises an AssertionError once a placement already holds the limit, and
 * removeWatchedAd takes an ad off its placement's list. The single instance is created lazily
 * through the holder-class idiom.
 */
package net.vallara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.utils.AcbLog;

public class UnreleasedAdWatcher {
    private static final String TAG = "UnreleasedAdWatcher";


    private static class Holder {
        private static final UnreleasedAdWatcher INSTANCE = new UnreleasedAdWatcher();
    }

    private boolean isEnabled = false;
    private int maxUnreleasedCount = DEFAULT_MAX_UNRELEASED_AD_COUNT;
    private Map<String, List<AcbAd>> acbAdMap = new HashMap<>();
    private static final int DEFAULT_MAX_UNRELEASED_AD_COUNT = 2;

    public static UnreleasedAdWatcher getInstance() {
        return Holder.INSTANCE;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setMaxSize(int maxSize) {
        this.maxUnreleasedCount = maxSize;
    }

    /**
     * The limit is checked before adding, not after. With the default of 2, a placement holding 1
     * ad accepts a batch of 3 and reaches 4, and only the next call, which sees 4 ≥ 2, throws. A
     * new placement accepts a batch of any size.
     */
    public void addWatchedAd(String placementName, List<AcbAd> ads) {
        if (AcbLog.isDebugging() && isEnabled) {
            if (!acbAdMap.containsKey(placementName)) {
                List<AcbAd> list = new ArrayList<>();
                list.addAll(ads);
                acbAdMap.put(placementName, list);
            } else if (acbAdMap.get(placementName).size() < maxUnreleasedCount) {
                acbAdMap.get(placementName).addAll(ads);
            } else {
                throw new AssertionError("investigation needed, too many ads fetched by application not released yet:\n" +
                        "placement : " + placementName);
            }
        }
    }

    /**
     * A placement's key is removed only when a call finds its list already empty. The entry
     * therefore remains after its last ad is removed, until one more removal arrives for that
     * placement.
     */
    public void removeWatchedAd(AcbAd ad) {
        if (AcbLog.isDebugging() && isEnabled) {
            if (acbAdMap.isEmpty()) {
                return;
            }
            if (acbAdMap.containsKey(ad.getVendorConfig().getPlacementName())) {
                if (!acbAdMap.get(ad.getVendorConfig().getPlacementName()).isEmpty()) {
                    acbAdMap.get(ad.getVendorConfig().getPlacementName()).remove(ad);
                } else {
                    acbAdMap.remove(ad.getVendorConfig().getPlacementName());
                }
            }
        }
    }

}
