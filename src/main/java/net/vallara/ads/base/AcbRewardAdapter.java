package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of the vendor adapters that load rewarded video ads; loading, bidding and reporting
 * are AcbAdAdapter's.
 */
public abstract class AcbRewardAdapter extends AcbAdAdapter {
    protected AcbRewardAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
