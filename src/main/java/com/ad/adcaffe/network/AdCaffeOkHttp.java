/*
 * Provides one OkHttpClient, created lazily through a holder class, for asynchronous GET and HEAD
 * requests with a 10-second read timeout. An interceptor replaces the User-Agent header on every
 * request with the converted value of AdCaffeManager.mUserAgent. Results go to the caller's
 * Callback on OkHttp's threads.
 */
package com.ad.adcaffe.network;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.ad.adcaffe.adview.utils.AdUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdCaffeOkHttp {

    private OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(10000L, TimeUnit.MILLISECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder builder = chain.request().newBuilder();
                    // Removing the header first leaves exactly one User-Agent value.
                    builder.removeHeader("User-Agent");

                    String userAgent = "";
                    try {
                        userAgent = AdUtils.convertAllChineseCharToUTF8(AdCaffeManager.mUserAgent);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    builder.addHeader("User-Agent", userAgent);
                    return chain.proceed(builder.build());
                }
            })
            .build();

    public static AdCaffeOkHttp getInstance() {
        return AdCaffeOkHttpHolder.INSTANCE;
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, and class
     * initialisation is thread-safe.
     */
    private static class AdCaffeOkHttpHolder {
        private static final AdCaffeOkHttp INSTANCE = new AdCaffeOkHttp();
    }

    private AdCaffeOkHttp() {

    }

    /**
     * A HEAD request carries no body. OkHttp follows redirects by default, so the request held by
     * the response the callback receives carries the final URL.
     */
    public void getRedirectFinalUrl(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .head()
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void get(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(callback);
    }

    private String getUserAgent(Context context) {
        String userAgent = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        int length = userAgent != null ? userAgent.length() : 0;
        for (int i = 0; i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
