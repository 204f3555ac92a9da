/*
 * Asks the FrequencyCapProvider content provider whether an ad may load, by calling its
 * "canLoadAdAndRecordLoadingAd" method with the AdapterConfig serialized into a Bundle.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.ads.common.utils.AcbContentProviderUtils;

public class FrequencyCapUtils {
    public static boolean canLoadAdAndRecordLoadingAd(Context context, AdapterConfig adapterConfig) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("adapterconfig", adapterConfig);
        Uri uri = FrequencyCapProvider.getContentUri(context);
        Bundle result = AcbContentProviderUtils.call(context, uri, "canLoadAdAndRecordLoadingAd", null, bundle);

        // A null result, or a result without a true "CanLoadAd", counts as not allowed.
        return (result != null) && result.getBoolean("CanLoadAd");
    }
}
