/*
 * Starts the Adcaffepanda ad SDK and runs its initialization on the shared main-thread handler
 * from AcbHandlerManager. The GDPR consent update has an empty body.
 */
package net.vallara.ads.adadapter;

import android.app.Application;

import net.vallara.ads.common.utils.AcbHandlerManager;

public class AcbServerAdapter {

    /**
     * @param application Application
     * @param callback 回调
     */
    public static void initializeSDK(Application application, Runnable callback) {
        AdcaffepandaAdCommon.initializeSDK(application, callback, AcbHandlerManager.getInstance().getMainHandler());
    }

    public static void updateGdprConsentGranted(boolean granted) {
    }

}
