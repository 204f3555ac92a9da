package net.vallara.ads.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Calls a content provider's call method.
 */
public class AcbContentProviderUtils {

    /**
     * Uses the context held by AcbApplicationHelper.
     */
    public static Bundle call(Uri uri, String method, String arg, Bundle extras) {
        return call(AcbApplicationHelper.getContext(), uri, method, arg, extras);
    }

    /**
     * Returns the provider's reply, or null when there is no such provider or the call throws.
     */
    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras) {
        try {
            return context.getContentResolver().call(uri, method, arg, extras);
        } catch (Exception e) {
            AcbLog.e("AcbContentProviderUtils", "call " + method + " on " + uri + " failed: " + e);
            return null;
        }
    }
}
