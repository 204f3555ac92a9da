/*
 * Builds one process-wide manager that gathers device and app details into public static fields,
 * owns a Volley request queue, and caches ad responses per slot. init stores the publisher id,
 * creates the instance once under double-checked locking, then resends stored tracking URLs. The
 * constructor reads identifiers, screen size and version right away, but the user agent and
 * network details are filled by runnables posted to the main looper, so code reading those statics
 * may still see the defaults. getRequestFromCache and saveRequestToCache share one table, which is
 * emptied once more than Config.REQUEST_INTERVAL_TIME ms have passed since the last clearing.
 */
package com.ad.adcaffe.network;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.ad.adcaffe.Model.AdResponse;
import com.ad.adcaffe.adview.utils.AdUtils;
import com.ad.adcaffe.adview.utils.BaseWebView;
import com.ad.adcaffe.adview.utils.WebViewUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.Map;

import net.vallara.ads.common.utils.Utils;

public class AdCaffeManager {

   public static String mUserAgent = "";
    public static String mOaid = "adcaffe_default_oaid";
    public static String mAdid  = "";

    public static int appVersionCode;
    public static String appVersionName = "";
    private int screenWidth;
    private int screenHeight;
    public static int screenWidthPx;
    public static int screenHeightPx;
    /**
     * Set to 2 when the id comes from TelephonyManager.getDeviceId and to 3 when the Android ID is
     * used; it stays 0 if neither succeeds.
     */
    public static int ifatype;
    public static String wifiMac = "";
    public static String mGaid = "";
    private boolean isGaidObtained;

    public static String bundleName = "";
    public static String macAddress = "";
    public static String ssid = "";

    private Context mContext;
    public static String publisherID = "defaultPublisherID";

    /**
     * Time of the last cache clearing. Only getRequestFromCache resets it, so the cache expires on
     * a read, never on a write.
     */
    private long cleanTimeStamp;
    /**
     * Maps a slot id to the raw JSON response string. Each cache read parses that string into a
     * new AdResponse.
     */
    private Hashtable<String, String> mRequestCache;

    private AdCaffeManager(Context context) {
        // Keeps only the application context, so the singleton never holds an Activity. The cast
        // below relies on this context being the Application.
        mContext = context.getApplicationContext();

        // Track whether the app has any started activity
        ((Application) mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts activities that are started and not yet stopped, so the app counts as in
                // the foreground while at least one is visible.
                startedCount++;
                isBackground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at zero because callbacks registered after an activity already started
                // can see a stop with no matching start. Example: one activity is running when
                // this registers; its stop takes 0 - 1 to 0, and isBackground becomes true.
                startedCount = Math.max(startedCount - 1, 0);
                isBackground = startedCount == 0;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });

        isGaidObtained = false;
        // mRequestQueue has no initializer and is still null here, so getRequestQueue creates the
        // queue.
        mRequestQueue = getRequestQueue();
        mLoader = new AdLoader(mContext);

        mRequestCache = new Hashtable<>();
        cleanTimeStamp = System.currentTimeMillis();
        bundleName = mContext.getPackageName();
        
        initGaid();
        initScreenSize();
        obtainVersionCode();
        preCreateWebview();
        initOtherDeviceParams();
    }

    private boolean isBackground;
    private int startedCount;

    public boolean isAppBackground() {
        return isBackground;
    }

    private void initOtherDeviceParams() {
        // The runnable goes through the main looper, so when the constructor runs on the main
        // thread the three statics are set only after it returns.
        Handler handler = new Handler(mContext.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                macAddress = AdUtils.getMacAddress(mContext);
                wifiMac = AdUtils.getWifiMac(mContext);
                ssid = AdUtils.getSsid(mContext);
            }
        };

        handler.post(runnable);
    }

    private void preCreateWebview() {
        try {
            // The preference file name includes the process name, so each process reads its own
            // saved user agent. A non-empty saved value skips the WebView step entirely.
            SharedPreferences pref = mContext.getSharedPreferences(Utils.getProcessName() + "user-agent", Context.MODE_PRIVATE);
            String userAgentSaved = pref.getString("user-agent","");
            if (userAgentSaved != null && userAgentSaved.length() > 0) {
                mUserAgent = userAgentSaved;
                return;
            }
            Handler mainHandler = new Handler(mContext.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    String userAgent = "";
                    // getDefaultUserAgent needs API 17. Below that, or when it returns empty,
                    // mUserAgent keeps its previous value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        userAgent = WebSettings.getDefaultUserAgent(mContext);
                    }

                    if (userAgent != null && userAgent.length() > 0) {
                        mUserAgent = userAgent;
                    }
                    // The WebView is created and destroyed on the main thread and is not kept.
                    BaseWebView webView = new BaseWebView(mContext);
                    webView.removeAllViews();
                    webView.destroy();
                }
            };
            mainHandler.post(myRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void obtainVersionCode() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
            Log.i("versionCode", appVersionCode + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initScreenSize() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager systemService = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics covers the full physical display, including system bars. getMetrics
            // gives only the area usable by apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                systemService.getDefaultDisplay().getRealMetrics(dm);
            } else {
                systemService.getDefaultDisplay().getMetrics(dm);
            }
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            float density = metrics.density;
            // Converts pixels to dp and rounds up. Example: 1080 px at density 2.75 gives 392.7,
            // stored as 393.
            float heightDp = dm.heightPixels / density;
            float widthDp = dm.widthPixels / density;

            screenWidth = (int) Math.ceil(widthDp);
            screenHeight = (int) Math.ceil(heightDp);

            screenWidthPx = dm.widthPixels;
            screenHeightPx = dm.heightPixels;
        } catch (Exception e) {
            screenWidth = 0;
            screenHeight = 0;
        }
    }

    /**
     * Uses the Android ID as both mGaid and mAdid. isGaidObtained is true only when that ID is
     * non-empty.
     */
    private void useAndroidID() {
        mGaid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        mAdid = mGaid;
        if (mGaid.length() < 1) {
            isGaidObtained = false;
        } else {
            ifatype = 3;
            isGaidObtained = true;
        }
    }

    /**
     * Tries the telephony device id first, but only when READ_PHONE_STATE is granted, and falls
     * back to the Android ID when that id is empty. If getDeviceId returns null or throws, the
     * length check or the call raises an exception, and the catch falls back to useAndroidID.
     * mAdid is filled from the Android ID whenever it is still empty. Returns whether an id was
     * obtained.
     */
    public boolean initGaid() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    mGaid = telephonyManager.getDeviceId();
                    ifatype = 2;
                    isGaidObtained = true;
                }

            }

            if (mGaid.length() < 1) {
                useAndroidID();
            }

            if (mAdid.length() < 1) {
                mAdid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            useAndroidID();
        }
        Log.d(Constant.LOG_TAG, "gaid:" + mGaid);
        return isGaidObtained;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isGaidObtained() {
        return isGaidObtained;
    }

    /**
     * publisherID and Constant.PUBLISHER_ID are overwritten on every call, even when the instance
     * already exists. Preference setup and the tracking resend also run on every call.
     */
    public static void init(Context context, String pubId) {
        publisherID = pubId;
        Constant.PUBLISHER_ID = pubId;

        // mInstance is volatile, so the second check inside the lock sees a fully constructed
        // instance from another thread.
        if (mInstance == null) {
            synchronized (AdCaffeManager.class) {
                if (mInstance == null) {
                    mInstance = new AdCaffeManager(context.getApplicationContext());
                }
            }
        }

        AdSharedPreferenceManager.init(mInstance.mContext);
        mInstance.sendDelayedTrack();
    }

    /**
     * Without an earlier init, this initialises with whatever Constant.PUBLISHER_ID currently
     * holds.
     */
    public static AdCaffeManager getInstance(Context context) {
        if (mInstance == null) {
            init(context.getApplicationContext(), Constant.PUBLISHER_ID);
        }

        return mInstance;
    }

    private static volatile AdCaffeManager mInstance;

    protected RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
            Log.i(Constant.LOG_TAG, "Initial Volley Queue");
        }
        return mRequestQueue;
    }

    protected <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Recomputes the screen size first, then builds and initialises a fresh AdLoader only when a
     * network connection is reported.
     */
    private void initAd() {
        initScreenSize();
        boolean isConnected = WebViewUtils.isInternetConnected(mContext.getApplicationContext());
        if (!isConnected) {
            Log.i(Constant.LOG_TAG, "init Ad failed.");
            return;
        }

        mLoader = new AdLoader(mContext);
        mLoader.init();

    }

    public String getGaid() {
        return mGaid;
    }

    private RequestQueue mRequestQueue;

    private AdLoader mLoader;

    /**
     * Example: a slot saved 1 s ago within the interval returns a parsed copy. Once the interval
     * has elapsed, the whole table is cleared and null is returned, even for slots that were
     * present.
     */
    public AdResponse getRequestFromCache(String slotId) {
        if (mRequestCache == null) {

            return null;
        }

        long now = System.currentTimeMillis();

        if (now - cleanTimeStamp > Config.REQUEST_INTERVAL_TIME) {
            clearRequestCache();
            cleanTimeStamp = now;
        } else {

            if (mRequestCache.containsKey(slotId)) {
                return new Gson().fromJson(mRequestCache.get(slotId), AdResponse.class);

            }
        }

        return null;
    }

    public void clearRequestCache() {
        if (mRequestCache == null) {
            return;
        }
        mRequestCache.clear();
    }

    public void saveRequestToCache(String slotId, String response) {
        if (mRequestCache == null) {
            return;
        }
        mRequestCache.put(slotId, response);
    }

    /**
     * Does nothing offline. Otherwise it sends a GET to each stored record's value. A record is
     * deleted by its key only after a successful response, so failed URLs remain and are tried
     * again on the next init.
     */
    private void sendDelayedTrack() {
        boolean isInternetConnected = WebViewUtils.isInternetConnected(mContext.getApplicationContext());
        if (!isInternetConnected) {
            return;
        }
        RequestQueue requestQueue = getRequestQueue();

        // The entry is final so the response listener can read its key to delete the matching
        // record.
        for (final Map.Entry entry : AdSharedPreferenceManager.getInstance(mContext.getApplicationContext()).getAllRecord().entrySet()) {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AdSharedPreferenceManager sp = AdSharedPreferenceManager.getInstance(mContext.getApplicationContext());
                    sp.deleteRecord((String) entry.getKey());
                    Log.i(Constant.LOG_TAG, "delay tracked.");
                }
            };

            StringRequest request = new StringRequest(Request.Method.GET, entry.getValue().toString(), listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i(Constant.LOG_TAG, "delay track failed.");
                }
            });

            requestQueue.add(request);
            Log.i(Constant.LOG_TAG, "sent");

        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Overwrites the dp width computed at construction, until initScreenSize runs again.
     */
    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int height) {
        this.screenHeight = height;
    }

}
