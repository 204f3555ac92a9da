/*
 * Builds an ad request for one placement, serializes it with Gson and posts it through the shared
 * Volley queue held by AdCaffeManager, reporting the outcome to an AdLoaderListener. The native,
 * banner, interstitial and splash load methods follow the same path. Each fills the request id,
 * timing, one impression, app, bid, device, regs and user sections, converts the request to JSON
 * and posts it. The reply is parsed into AdCaffeResponse, and the first ad of the first impression
 * goes to onSuccess. The methods differ in impression size and format argument, a few app and
 * device fields, and how failures are wrapped.
 */
package com.ad.adcaffe.network;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.Model.AdCaffeResponse;
import com.ad.adcaffe.Model.AdRequest;
import com.ad.adcaffe.adview.banner.BannerView;
import com.ad.adcaffe.adview.interstitial.InterstitialView;
import com.ad.adcaffe.adview.native_ad.NativeAdAdapter;
import com.ad.adcaffe.adview.utils.AdUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {

    /**
     * Application context taken in the constructor, so the loader never keeps a caller's activity
     * alive; it supplies the package name, app info and the network and device lookups.
     */
    private Context mContext;

    private AdTracker mTracker;

    /**
     * One Gson instance serves both directions: AdRequest to JSON text, and reply text to
     * AdCaffeResponse.
     */
    private Gson mGson;

    public AdLoader(Context context) {
        this.mContext = context.getApplicationContext();
        mTracker = new AdTracker(mContext);
        mGson = new Gson();
    }

    public void init() {
        loadAdToPool();
    }

    public void loadAdToPool() {}

    public void loadNativeAdToPool() {}

    public void loadBannerAdToPool() {}

    public void loadLargeBannerAdToPool() {}

    public void loadInterstitialAdToPool() {}

    /**
     * Requests one native ad for placementId. The impression size is the adapter's material width
     * and height, so the adapter must be non-null and know its sizes before this call. The method
     * returns as soon as the request is queued, and the result arrives later through the listener.
     */
    public void loadNativeAd(final AdLoaderListener listener, String placementId, final NativeAdAdapter adapter) {
        // A new random UUID per call keeps request ids distinct even when the same placement is
        // loaded repeatedly.
        String requestId = UUID.randomUUID().toString();

        AdRequest adRequest = new AdRequest();
        adRequest.setId(requestId);
        adRequest.setAt(1);
        adRequest.setTest(0);

        adRequest.setTmax(5000);

        // 设备环境
        int width = AdCaffeManager.getInstance(mContext).getScreenWidth();
        // Screen size of the device, sent in the device section; the impression size is set
        // separately and need not match it.
        int height = AdCaffeManager.getInstance(mContext).getScreenHeight();

        // imp
        adRequest.addImp(placementId, adapter.getMaterialWidth(), adapter.getMaterialHeight(), 3, 0, -1, 0, 100);

        // app
        String name = mContext.getApplicationInfo().name;
        // The package name feeds both the app section and the bid, so the two carry the same
        // value.
        String packageName = mContext.getPackageName();
        // Concatenating with an empty string turns the version into text; a null appVersionName is
        // sent as the four-letter string null rather than as a missing field.
        adRequest.addApp(name, "" + AdCaffeManager.appVersionName, packageName, null, null, null, null, null, null, null, null, 0, null);

        // bid
        long ts = System.currentTimeMillis();
        // The same ts value goes into the bid and into setTs, so the bid is built from exactly the
        // timestamp the request reports; reading the clock twice could make them differ.
        String bid = StringURLBuilder.generateBid(ts + "", placementId, packageName);
        adRequest.setTs(ts);
        adRequest.setBid(bid);

        // device
        String language = Locale.getDefault().getDisplayLanguage();
        // The language read just above comes from getDisplayLanguage, which gives the language
        // name in the current locale (for example English), not an ISO code.
        int connection = AdUtils.getNetworkType(mContext);
        String carrier = AdUtils.getCarrierName(mContext);
        int dnt = 0;
        String ip = AdUtils.getIPAddress(true);

        int deviceType = AdUtils.getDeviceType(mContext);

        // The user agent comes from the static field on AdCaffeManager; the final argument is the
        // string 1.0 here, whereas loadSplashAd passes null.
        adRequest.addDevice(language, dnt, AdCaffeManager.mUserAgent, width, height, null, connection, carrier, ip, deviceType, "1.0");

        adRequest.addRegs(0);
        adRequest.addUser(null, null);

        // Gson produces JSON text, which is reparsed into an org.json JSONObject because
        // JsonObjectRequest takes its body in that type.
        String requestJson = mGson.toJson(adRequest, AdRequest.class);
        Log.d(Constant.LOG_TAG, requestJson);
        try {
            JSONObject requestJO = new JSONObject(requestJson);

            // The request is posted to NEW_SERVER_URL. The server's reply goes to the success
            // callback below, and transport or HTTP failures go to the error callback.
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Constant.NEW_SERVER_URL, requestJO, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseJson) {
                    try {
                        Log.d(Constant.LOG_TAG, responseJson.toString());
                        // Parsing works on the JSON text of the reply, so AdCaffeResponse field
                        // names must match the server's keys for Gson to fill them.
                        AdCaffeResponse response = mGson.fromJson(responseJson.toString(), AdCaffeResponse.class);

                        if (response.adResp != null) {
                            // Only the first ad of the first impression is used. A null or empty
                            // imp or ads list throws here, and the catch below turns that into
                            // onFailed.
                            Ad adResponse = response.adResp.imp.get(0).ads.get(0);
                            // This check only covers a null entry inside the ads list; an empty
                            // list has already thrown on the line above.
                            if(adResponse != null) {
                                listener.onSuccess(adResponse);
                            }
                            else {
                                listener.onFailed(new Exception("No fill"));
                            }
                        }
                        else {
                            Log.d(Constant.LOG_TAG, "No Native Ad returns from server");
                            listener.onFailed(new Exception("No fill"));
                        }

                    } catch (Exception e) {
                        Log.d(Constant.LOG_TAG, "Load Native Ad Error");
                        e.printStackTrace();
                        // Native loading forwards the original exception to the listener, so
                        // callers see the real cause; the other formats replace it with a generic
                        // message.
                        listener.onFailed(e);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(Constant.LOG_TAG, "init Native Ad failed.");
                    // Every Volley failure, whether a timeout, a server error or no connection,
                    // becomes the same generic exception; the VolleyError itself is not passed on.
                    listener.onFailed(new Exception("No Response from server"));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Each request sends JSON content-type and accept headers, built fresh per
                    // call.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            // A 10000 ms timeout with zero retries: a slow server gets exactly one attempt, after
            // which onErrorResponse fires.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The request is queued on the manager's shared queue; no network work has finished
            // when this method returns.
            AdCaffeManager.getInstance(mContext).addToRequestQueue(postRequest);

            Log.d(Constant.LOG_TAG, "LoadNativeToAdPool");

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * This method follows the loadNativeAd flow with fixed impression sizes: largeBanner true asks
     * for 300x250, and false asks for 320x50. The format argument passed to addImp is 1.
     */
    public void loadBannerAd(final AdLoaderListener listener, String placementId, boolean largeBanner) {
        String requestId = UUID.randomUUID().toString();

        AdRequest adRequest = new AdRequest();
        adRequest.setId(requestId);
        adRequest.setAt(1);
        adRequest.setTest(0);

        adRequest.setTmax(5000);

        // 设备环境
        int width = AdCaffeManager.getInstance(mContext).getScreenWidth();
        int height = AdCaffeManager.getInstance(mContext).getScreenHeight();

        // imp
        if(largeBanner) {
            adRequest.addImp(placementId, 300, 250, 1, 0, -1, 0, 100);
        }
        else {
            adRequest.addImp(placementId, 320, 50, 1, 0, -1, 0, 100);
        }

        // app
        String name = mContext.getApplicationInfo().name;
        String packageName = mContext.getPackageName();
        adRequest.addApp(name, "" + AdCaffeManager.appVersionName, packageName, null, null, null, null, null, null, null, null, 0, null);

        // bid
        long ts = System.currentTimeMillis();
        String bid = StringURLBuilder.generateBid(ts + "", placementId, packageName);
        adRequest.setTs(ts);
        adRequest.setBid(bid);

        // device
        String language = Locale.getDefault().getDisplayLanguage();
        int connection = AdUtils.getNetworkType(mContext);
        String carrier = AdUtils.getCarrierName(mContext);
        int dnt = 0;
        String ip = AdUtils.getIPAddress(true);

        int deviceType = AdUtils.getDeviceType(mContext);

        adRequest.addDevice(language, dnt, AdCaffeManager.mUserAgent, width, height, null, connection, carrier, ip, deviceType, "1.0");

        adRequest.addRegs(0);
        adRequest.addUser(null, null);

        String requestJson = mGson.toJson(adRequest, AdRequest.class);
        try {
            JSONObject requestJO = new JSONObject(requestJson);

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Constant.NEW_SERVER_URL, requestJO, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseJson) {
                    try {
                        Log.d(Constant.LOG_TAG, responseJson.toString());
                        AdCaffeResponse response = mGson.fromJson(responseJson.toString(), AdCaffeResponse.class);

                        if (response.adResp != null) {
                            Ad adResponse = response.adResp.imp.get(0).ads.get(0);
                            if(adResponse != null) {
                                listener.onSuccess(adResponse);
                            }
                            else {
                                listener.onFailed(new Exception("No fill"));
                            }
                        }
                        else {
                            Log.d(Constant.LOG_TAG, "No Banner Ad returns from server");
                            listener.onFailed(new Exception("No fill"));
                        }

                    } catch (Exception e) {
                        Log.d(Constant.LOG_TAG, "Load Banner Ad Error");
                        // The caught exception is dropped and replaced by a generic Load Banner
                        // Error, so the listener cannot see whether parsing or list access failed.
                        listener.onFailed(new Exception("Load Banner Error"));
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(Constant.LOG_TAG, "init Banner Ad failed.");
                    listener.onFailed(new Exception("No Response from Server"));

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AdCaffeManager.getInstance(mContext).addToRequestQueue(postRequest);

            Log.d(Constant.LOG_TAG, "LoadInterstitialToAdPool");

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Requests an interstitial with width and height 0 and format argument 2 in the impression.
     * Otherwise it follows the same build, post and parse steps as the other loaders.
     */
    public void loadInterstitialAd(final AdLoaderListener listener, String placementId) {
        String requestId = UUID.randomUUID().toString();

        AdRequest adRequest = new AdRequest();
        adRequest.setId(requestId);
        adRequest.setAt(1);
        adRequest.setTest(0);

        adRequest.setTmax(5000);

        // 设备环境
        int width = AdCaffeManager.getInstance(mContext).getScreenWidth();
        int height = AdCaffeManager.getInstance(mContext).getScreenHeight();

        // imp
        adRequest.addImp(placementId, 0, 0, 2, 0, -1, 0, 100);

        // app
        String name = mContext.getApplicationInfo().name;
        String packageName = mContext.getPackageName();
        // This is the only loader that sends the string Organic in the app section; the other
        // loaders pass null in that position.
        adRequest.addApp(name, "" + AdCaffeManager.appVersionName, packageName, null, null, null, null, "Organic", null, null, null, 0, null);

        // bid
        long ts = System.currentTimeMillis();
        String bid = StringURLBuilder.generateBid(ts + "", placementId, packageName);
        adRequest.setTs(ts);
        adRequest.setBid(bid);

        // device
        String language = Locale.getDefault().getDisplayLanguage();
        int connection = AdUtils.getNetworkType(mContext);
        String carrier = AdUtils.getCarrierName(mContext);
        int dnt = 0;
        String ip = AdUtils.getIPAddress(true);

        int deviceType = AdUtils.getDeviceType(mContext);

        adRequest.addDevice(language, dnt, AdCaffeManager.mUserAgent, width, height, null, connection, carrier, ip, deviceType, "1.0");

        adRequest.addRegs(0);
        adRequest.addUser(null, null);

        String requestJson = mGson.toJson(adRequest, AdRequest.class);
        try {
            JSONObject requestJO = new JSONObject(requestJson);

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Constant.NEW_SERVER_URL, requestJO, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseJson) {
                    try {
                        // The reply is logged through logLargeConfig in 4000-character chunks
                        // under its own tag, so a long interstitial payload is not cut off by the
                        // per-entry logcat size limit.
                        logLargeConfig(responseJson.toString());
                        AdCaffeResponse response = mGson.fromJson(responseJson.toString(), AdCaffeResponse.class);

                        if (response.adResp != null) {
                            Ad adResponse = response.adResp.imp.get(0).ads.get(0);
                            if(adResponse != null) {
                                listener.onSuccess(adResponse);
                            }
                            else {
                                listener.onFailed(new Exception("No fill"));
                            }
                        }
                        else {
                            Log.d(Constant.LOG_TAG, "No Interstitial Ad returns from server");
                            listener.onFailed(new Exception("No fill"));
                        }

                    } catch (Exception e) {
                        Log.d(Constant.LOG_TAG, "Load Interstitial Ad Error");
                        // As with banners, the original exception is replaced by a generic Load
                        // Interstitial Error before it reaches the listener.
                        listener.onFailed(new Exception("Load Interstitial Error"));
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(Constant.LOG_TAG, "init Interstitial Ad failed.");
                    listener.onFailed(new Exception("No Response from Server"));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AdCaffeManager.getInstance(mContext).addToRequestQueue(postRequest);

            Log.d(Constant.LOG_TAG, "Start loading Interstitial Ad");

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    // Logs the string in chunks of at most 4000 characters.
    public static void logLargeConfig(String longString) {
        int maxLogSize = 4000;
        for(int start = 0; start < longString.length(); start += maxLogSize) {
            int end = start + maxLogSize;
            // Clamps the last chunk. A 9000-character string is logged as [0,4000), [4000,8000),
            // then [8000,9000), and an empty string logs nothing.
            end = end > longString.length() ? longString.length() : end;
            Log.i("adcaffe11", longString.substring(start, end));
        }
    }

    /**
     * Requests a splash ad with zero impression size and format argument 4, following the same
     * build, post and parse steps as the other loaders.
     */
    public void loadSplashAd(final AdLoaderListener listener, String placementId) {
        String requestId = UUID.randomUUID().toString();

        AdRequest adRequest = new AdRequest();
        adRequest.setId(requestId);
        adRequest.setAt(1);
        adRequest.setTest(0);

        adRequest.setTmax(5000);

        // 设备环境
        int width = AdCaffeManager.getInstance(mContext).getScreenWidth();
        int height = AdCaffeManager.getInstance(mContext).getScreenHeight();

        // imp
        adRequest.addImp(placementId, 0, 0, 4, 0, -1, 0, 100);

        // app
        String name = mContext.getApplicationInfo().name;
        String packageName = mContext.getPackageName();
        adRequest.addApp(name, "" + AdCaffeManager.appVersionName, packageName, null, null, null, null, null, null, null, null, 0, null);

        // bid
        long ts = System.currentTimeMillis();
        String bid = StringURLBuilder.generateBid(ts + "", placementId, packageName);
        adRequest.setTs(ts);
        adRequest.setBid(bid);

        // device
        String language = Locale.getDefault().getDisplayLanguage();
        int connection = AdUtils.getNetworkType(mContext);
        String carrier = AdUtils.getCarrierName(mContext);
        int dnt = 0;
        String ip = AdUtils.getIPAddress(true);

        int deviceType = AdUtils.getDeviceType(mContext);

        // Unlike the other loaders, the final device argument is null instead of 1.0.
        adRequest.addDevice(language, dnt, AdCaffeManager.mUserAgent, width, height, null, connection, carrier, ip, deviceType, null);

        adRequest.addRegs(0);
        adRequest.addUser(null, null);

        String requestJson = mGson.toJson(adRequest, AdRequest.class);
        try {
            JSONObject requestJO = new JSONObject(requestJson);

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Constant.NEW_SERVER_URL, requestJO, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseJson) {
                    try {
                        Log.d(Constant.LOG_TAG, responseJson.toString());
                        AdCaffeResponse response = mGson.fromJson(responseJson.toString(), AdCaffeResponse.class);

                        if (response.adResp != null) {
                            Ad adResponse = response.adResp.imp.get(0).ads.get(0);
                            if(adResponse != null) {
                                listener.onSuccess(adResponse);
                            }
                            else {
                                listener.onFailed(new Exception("No fill"));
                            }
                        }
                        else {
                            Log.d(Constant.LOG_TAG, "No Splash Ad returns from server");
                            listener.onFailed(new Exception("No fill"));
                        }

                    } catch (Exception e) {
                        Log.d(Constant.LOG_TAG, "Load Splash Ad Error");
                        // The caught exception is replaced by a generic Load Splash Error before
                        // it reaches the listener.
                        listener.onFailed(new Exception("Load Splash Error"));
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(Constant.LOG_TAG, "init Splash Ad failed.");
                    listener.onFailed(new Exception("No Response from Server"));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AdCaffeManager.getInstance(mContext).addToRequestQueue(postRequest);

            Log.d(Constant.LOG_TAG, "Start loading Splash Ad");

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    private static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void loadBannerAdFromPool(BannerView bannerView, String showRequestId, String placementId) {
    }

    public void loadInterstitalAdFromPool(InterstitialView view, String showRequestId, String placementId) {
    }

    /**
     * Receives onSuccess with the first returned ad, or onFailed when the server sends no ad, the
     * reply cannot be read, or the request fails.
     */
    public interface AdLoaderListener {
        void onSuccess(Ad adObject);
        void onFailed(Exception e);
    }
}
