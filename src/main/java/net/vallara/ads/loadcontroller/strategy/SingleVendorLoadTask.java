/*
 * Wraps a SingleVendorLoadExecutor in an AcbTask and adds price lookup and adapter handoff. One
 * constructor takes a config and lets the executor create the adapter, and the other takes an
 * existing adapter. Only the second one fills the task's own adapter field. The price getters and
 * setWinVendorConfig depend on that field.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.Task.AcbTask;

public class SingleVendorLoadTask extends AcbTask {
    private AcbVendorConfig vendorConfig;
    private AcbAdAdapter adAdapter;

    protected SingleVendorLoadTask(Context context, AcbVendorConfig vendorConfig, String waterfallId, int strategyId) {
        super(new SingleVendorLoadExecutor(context, vendorConfig, waterfallId, strategyId));
        this.vendorConfig = vendorConfig;
    }

    protected SingleVendorLoadTask(AcbAdAdapter adAdapter) {
        super(new SingleVendorLoadExecutor(adAdapter));
        this.vendorConfig = adAdapter.getVendorConfig();
        this.adAdapter = adAdapter;
    }

    /**
     * Reads the executor's current adapter rather than the task field, so it returns null after
     * cancel or releaseAdAdapter.
     */
    public AcbAdAdapter getAdAdapter() {
        return ((SingleVendorLoadExecutor) getExecutor()).getAdAdapter();
    }

    /**
     * Clears only the executor's reference, so a later cancel no longer cancels this adapter; the
     * task's own field is kept.
     */
    public void releaseAdAdapter() {
        ((SingleVendorLoadExecutor) getExecutor()).setAdAdapter(null);
    }

    public List<AcbAd> getLoadedAds() {
        return ((SingleVendorLoadExecutor) getExecutor()).getLoadedAds();
    }

    public AcbVendorConfig getVendorConfig() {
        return vendorConfig;
    }

    /**
     * The adapter's bid price is used only when the task was built from an adapter and the config
     * is bidding; otherwise the configured eCPM is returned.
     */
    public float getECPM() {
        if (adAdapter != null && vendorConfig.isBidding()) {
            return (float) adAdapter.getBidPrice();
        }

        return vendorConfig.getEcpm();
    }

    /**
     * Follows the same rule as getECPM but falls back to the config's CPM info.
     */
    public float getCPM() {
        if (adAdapter != null && vendorConfig.isBidding()) {
            return (float) adAdapter.getBidPrice();
        }

        return vendorConfig.getCpmInfo();
    }

    public void setRealtimeBiddingPrice(float realtimeBiddingPrice) {
        vendorConfig.setRealtimeBiddingPrice(realtimeBiddingPrice);
    }

    /**
     * Does nothing for a task built from a config, because its adapter field is null.
     */
    public void setWinVendorConfig(AcbVendorConfig winVendorConfig) {
        if (adAdapter != null) {
            adAdapter.setWinVendorConfig(winVendorConfig);
        }

    }
}
