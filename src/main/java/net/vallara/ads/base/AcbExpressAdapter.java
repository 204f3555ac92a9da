package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of the vendor adapters that load express (banner) ads; loading, bidding and reporting
 * are AcbAdAdapter's.
 */
public abstract class AcbExpressAdapter extends AcbAdAdapter {
    protected AcbExpressAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
