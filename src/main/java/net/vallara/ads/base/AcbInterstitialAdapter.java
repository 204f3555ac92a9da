package net.vallara.ads.base;

import android.content.Context;

/**
 * Base of the vendor adapters that load interstitial ads (and AdCaffe's native and banner bids);
 * loading, bidding and reporting are AcbAdAdapter's.
 */
public abstract class AcbInterstitialAdapter extends AcbAdAdapter {
    protected AcbInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
