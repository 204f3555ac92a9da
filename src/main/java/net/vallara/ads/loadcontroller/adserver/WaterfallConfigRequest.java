/*
 * Fetches the waterfall tiers for one strategy from a remote service and reports the outcome to a
 * listener. start sends an asynchronous GET to a URL shared by all instances, passing the strategy
 * id and an id from AcbAdServerStrategyUtils as parameters. The connection callbacks then turn the
 * outcome into an onRequestFinished call that carries either an error or the response's waterfall
 * array.
 */
package net.vallara.ads.loadcontroller.adserver;

import java.util.HashMap;

import net.vallara.ads.adserver.AdServerConstant;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterfallConfigRequest {
    /**
     * Static, so setWaterfallConfigUrl changes the endpoint for every request started afterwards.
     */
    private static String waterfallConfigUrl = AdServerConstant.WATERFALL_URL;

    private AcbHttpConnection waterfallConnection;

    private static final String TAG = "WaterfallConfigRequest";

    private String placementName;

    private int strategyid;

    public static void setWaterfallConfigUrl(String url) {
        waterfallConfigUrl = url;
    }

    public interface OnRequestFinishedListener {
        /**
         * error is null only on success, waterfall is non-null only on success, and
         * remoteJsonString carries the raw body whenever a successful response arrived, even a
         * malformed one.
         */
        void onRequestFinished(AcbError error, JSONArray waterfall, String remoteJsonString);
    }

    private OnRequestFinishedListener finishedListener;

    public WaterfallConfigRequest(String placementName,int strategyid, OnRequestFinishedListener listener) {
        this.placementName = placementName;
        this.finishedListener = listener;
        this.strategyid = strategyid;
    }

    public void start(int timeout) {
        // Without a listener there is nowhere to report, so nothing is sent.
        if (finishedListener == null) {
            AcbLog.i(TAG, "you should set listener in construction");
            return;
        }

        // Cancels any earlier connection of this instance before a new one replaces it.
        if (waterfallConnection != null) {
            waterfallConnection.cancel();
        }

        waterfallConnection = new AcbHttpConnection(waterfallConfigUrl, HttpRequest.Method.GET);
        // A timeout of zero or less keeps the connection's default timeouts.
        if (timeout > 0) {
            waterfallConnection.setConnectTimeout(timeout).setReadTimeout(timeout);
        }

        boolean error = false;
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("strategyid", "" + strategyid);
            params.put("goldeneyeid", AcbAdServerStrategyUtils.getGoldeneyeId());
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }

        // A failure while building the parameters is reported synchronously, before any network
        // call.
        if (error) {
            finishedListener.onRequestFinished(new AcbError(-1, "error parameter"), null, null);
            return;
        }

        waterfallConnection.setRequestParams(params);
        waterfallConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection finishedConnection) {
                if (finishedConnection.isSucceeded()) {
                    JSONObject remoteJson = finishedConnection.getBodyJSON();
                    AcbLog.i(TAG, "fetch waterfall tiers config - remoteJson: " + remoteJson);
                    // A success status alone is not enough: the body must parse to JSON with a
                    // "waterfall" array, or the listener gets an invalid-response error along with
                    // the raw body.
                    JSONArray waterfallJson = remoteJson != null ? remoteJson.optJSONArray("waterfall") : null;
                    if (waterfallJson != null) {
                        // 请求成功
                        finishedListener.onRequestFinished(null, waterfallJson, finishedConnection.getBodyString());
                    } else {
                        // 返回格式错误
                        finishedListener.onRequestFinished(new AcbError(-1, "invalid response"), null, finishedConnection.getBodyString());
                    }
                } else {
                    // Non-success responses report the response message and pass no body.
                    finishedListener.onRequestFinished(new AcbError(-1, finishedConnection.getResponseMessage()), null, null);
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection failedConnection, AcbError error) {
                finishedListener.onRequestFinished(error, null, null);
            }
        });
        waterfallConnection.startAsync();
    }


    /**
     * Clearing the field means a later start opens a new connection without cancelling this one
     * again.
     */
    public void cancel() {
        if (waterfallConnection != null) {
            waterfallConnection.cancel();
            waterfallConnection = null;
        }
    }
}
