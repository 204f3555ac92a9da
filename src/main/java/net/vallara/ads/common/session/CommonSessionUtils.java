/*
 * Passes activity start/stop and ad-click updates to a content provider in the same package, using
 * string method names and extras keys that the provider must match. Every call is posted to the
 * default work handler, so the caller's thread never waits on the provider. After the stop call,
 * it also asks BasilEventRequestManager to upload cached events.
 */
package net.vallara.ads.common.session;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbContentProviderUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.event.BasilEventRequestManager;

public class CommonSessionUtils {
    public static void onActivityStart(final Activity activity) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.i("CommonSessionUtils",
                        "--------- onActivityStart() start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
                // No arguments or extras are needed, because a start call carries no data beyond
                // its method name.
                AcbContentProviderUtils.call(createSessionContentUri(AcbApplicationHelper.getContext()), "METHOD_ON_ACTIVITY_START", null, null);
                AcbLog.i("CommonSessionUtils",
                        "--------- onActivityStart() end, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
            }
        });
    }

    public static void onActivityStop(final Activity activity, final boolean isBackPressed) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.i("CommonSessionUtils",
                        "--------- onActivityStop() start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
                Bundle extras = new Bundle();
                // The back-press flag travels in the extras, so the provider side can decide
                // between ending the session at once and ending it after a delay.
                extras.putBoolean("EXTRA_IS_BACK_PRESSED", isBackPressed);
                AcbContentProviderUtils.call(createSessionContentUri(AcbApplicationHelper.getContext()), "METHOD_ON_ACTIVITY_STOP", null, extras);
                // This runs after the provider call on the same work thread, so the upload starts
                // only once the stop has been reported.
                BasilEventRequestManager.getInstance().uploadCachedEvent();
                AcbLog.i("CommonSessionUtils",
                        "--------- onActivityStop() end, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
            }
        });
    }

    public static Uri createSessionContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".acb_ads_common");
    }

    public static void onUpdateAdClick(final HashMap<String, String> eventInfo, final String meta, final long clickTime) {
        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                Bundle extras = new Bundle();
                // The HashMap is serializable, so it can go into a Bundle as it stands, and a null
                // map is stored as null.
                extras.putSerializable("EXTRA_AD_EVENT_INFO", eventInfo);
                extras.putString("EXTRA_AD_META", meta);
                extras.putLong("EXTRA_AD_CLICK_TIME", clickTime);
                // The click time is passed exactly as the caller gave it, and the provider side
                // treats 0 as meaning no click.
                AcbContentProviderUtils.call(createSessionContentUri(AcbApplicationHelper.getContext()), "METHOD_UPDATE_AD_CLICK_TIME", null, extras);
            }
        });
    }
}
