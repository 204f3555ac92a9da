/*
 * Wraps a SingleVendorBidPriceExecutor in an AcbTask and keeps the vendor config for callers.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.Task.AcbTask;

public class SingleVendorBidPriceTask extends AcbTask {
    private AcbVendorConfig vendorConfig;

    protected SingleVendorBidPriceTask(Context context, AcbVendorConfig vendorConfig, String waterfallId, int strategyId) {
        super(new SingleVendorBidPriceExecutor(context, vendorConfig, waterfallId, strategyId));
        this.vendorConfig = vendorConfig;
    }

    public AcbVendorConfig getVendorConfig() {
        return vendorConfig;
    }

    public AcbAdAdapter getAdAdapter() {
        // The cast holds because the constructor always builds this executor type; the result is
        // null before start or if adapter creation failed.
        return ((SingleVendorBidPriceExecutor) getExecutor()).getAdAdapter();
    }
}
