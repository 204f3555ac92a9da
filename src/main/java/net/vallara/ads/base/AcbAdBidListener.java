/*
 * Callback that receives either a winning bid value or an error.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.utils.AcbError;

public interface AcbAdBidListener {
    void onBidSucceeded(double bid);
    void onBidFailed(AcbError error);
}
