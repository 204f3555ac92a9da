/*
 * Sends warning reports to a webhook URL configured on AcbAds. sendAdChanceWarning passes the text
 * to send, which builds a body of the form {"attachments":[{title, color, text}]}. sendInner drops
 * the report when no URL is set, and otherwise POSTs it asynchronously, logging the outcome from
 * the main looper.
 */
package net.vallara.ads.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.vallara.AcbAds;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.connection.httplib.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlackUtils {
    private static final String TAG = "GESlackUtils";

    /**
     * Each report type carries the title and color string placed in the attachment.
     */
    private enum ReportType {
        AD_CHANCE_WARNING("GoldenEye ad chance warning", "0xffff0000");

        String mTitle;
        String mColorHex;
        ReportType(String title, String colorHex) {
            mTitle = title;
            mColorHex = colorHex;
        }

        private String colorHex() {
            return mColorHex;
        }

        public String title() {
            return mTitle;
        }
    }

    public static void sendAdChanceWarning(String text) {
        send(text, ReportType.AD_CHANCE_WARNING);
    }

    private static void send(String text, ReportType reportType) {
        JSONObject root = null;
        try {
            root = new JSONObject();
            JSONArray attachments = new JSONArray();

            JSONObject attach = new JSONObject();
            // The title gets the optional warning tag as a prefix. For example, tag "beta" gives
            // "beta - <title>", and an empty tag leaves the title unchanged.
            attach.put("title", getWarningTagPrefix() + reportType.title());
            attach.put("color", reportType.colorHex());
            attach.put("text", text);

            attachments.put(attach);

            root.put("attachments", attachments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendInner(root.toString());
    }

    private static String getWarningTagPrefix() {
        String warningTag = AcbAds.getInstance().getWarningTag();
        return TextUtils.isEmpty(warningTag) ? "" : warningTag + " - ";
    }

    private static void sendInner(String content) {
        // With no webhook URL configured, the report is discarded without any network call.
        if (TextUtils.isEmpty(AcbAds.getInstance().getWarningWebhookUrl()))
            return;

        AcbHttpConnection mConnection = new AcbHttpConnection(AcbAds.getInstance().getWarningWebhookUrl(), HttpRequest.Method.POST);
        mConnection.setRequestBody(content);
        // Both the connect and read timeouts are 60 000 ms.
        mConnection.setConnectTimeout(60 * 1000);
        mConnection.setReadTimeout(60 * 1000);
        mConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                String msg = "getResponseMessage = " + connection.getResponseMessage() + ", getResponseCode = " + connection.getResponseCode() + ", getBodyString = " + connection.getBodyString();
                // Only HTTP 200 is logged at info level; any other code is logged as an error.
                if (connection.getResponseCode() == 200)
                    AcbLog.i(TAG, msg);
                else
                    AcbLog.e(TAG, msg);
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError acbError) {
                String msg = "getResponseMessage = " + connection.getResponseMessage() + ", getResponseCode = " + connection.getResponseCode() + ", getBodyString = " + connection.getBodyString();
                AcbLog.e(TAG, msg + ", error = " + acbError.toString());
            }
        });
        // The connection callbacks are delivered through a handler on the main looper.
        mConnection.startAsync(new Handler(Looper.getMainLooper()));
    }
}
