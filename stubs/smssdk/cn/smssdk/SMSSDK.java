// Stand-in for SMSSDK: asks the stand-in SMS code service (stubs/server, POST /sms/send) to send a
// code, and reports the outcome to the registered EventHandlers on the main thread.
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final List<EventHandler> HANDLERS = new ArrayList<>();
    private static String serverUrl = "http://localhost:1337";

    /** Points the stand-in at the SMS code service, e.g. "http://localhost:1337". */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void registerEventHandler(EventHandler handler) {
        synchronized (HANDLERS) {
            HANDLERS.add(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        synchronized (HANDLERS) {
            HANDLERS.remove(handler);
        }
    }

    public static void getVerificationCode(String zone, String phone, OnSendMessageHandler listener) {
        if (listener != null && listener.onSendMessage(zone, phone)) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("zone", zone);
        body.addProperty("phone", phone);
        // The request goes to the service at serverUrl with only the zone and phone, and any
        // answer other than 200 counts as an error; the SDK talks to its vendor's own service.
        Request request = new Request.Builder()
                .url(serverUrl + "/sms/send")
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                afterEvent(RESULT_ERROR, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String text = response.body().string();
                    if (response.code() == 200) {
                        afterEvent(RESULT_COMPLETE, null);
                    } else {
                        afterEvent(RESULT_ERROR, new Throwable("SMS service answered " + response.code() + ": " + text));
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    private static void afterEvent(final int result, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<EventHandler> handlers;
                synchronized (HANDLERS) {
                    handlers = new ArrayList<>(HANDLERS);
                }
                for (EventHandler handler : handlers) {
                    handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
                }
            }
        });
    }
}
