/*
 * Wraps one HttpURLConnection behind the IHttpConnection interface, so callers build, configure
 * and read requests through it. create opens the connection, either directly or through an HTTP
 * proxy, and sets the method and the 60-second timeouts. Every other method forwards to that
 * connection, so create must run first. trustAllCerts and trustAllHosts install a socket factory
 * and a hostname verifier that accept any certificate or host. Both are built once and shared
 * across instances through static fields.
 */
package net.vallara.ads.common.connection.httplib;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 封装了Android系统低级的Http请求接口.
 */
class AndroidHttpRequestEngine implements IHttpConnection {

    /**
     * Assigned only in create and replaced on each call; calling any other method before create
     * dereferences null.
     */
    private HttpURLConnection urlConnection;

    @Override
    public void create(String url, HttpRequest.Method method) throws IOException {
        // An empty proxy address and port 0 fail the proxy check in the four-argument create, so
        // this opens a direct connection.
        create(url, method, "", 0);
    }

    @Override
    public void create(String url, HttpRequest.Method method, String proxyIp, int proxyPort) throws IOException {
        try {
            URL validUrl = HttpRequest.getValidURL(url);
            // A proxy needs both parts. A non-empty address with port 0, or a positive port with
            // an empty address, falls through to a direct connection.
            if (!TextUtils.isEmpty(proxyIp) && proxyPort > 0) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort));
                // The cast assumes an http or https URL. The ClassCastException from any other
                // scheme is a RuntimeException, so the catch below turns it into an IOException.
                urlConnection = (HttpURLConnection) validUrl.openConnection(proxy);
            } else {
                urlConnection = (HttpURLConnection) validUrl.openConnection();
            }
            // The method must be set before the connection connects. An unsupported verb name
            // makes setRequestMethod throw ProtocolException, an IOException that passes straight
            // out.
            urlConnection.setRequestMethod(method.toString());
            // TIMEOUT_MILLIS is 60 * 1000 = 60000 ms for both connect and read; setConnectTimeout
            // and setReadTimeout can override these later.
            urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
            urlConnection.setReadTimeout(TIMEOUT_MILLIS);
        } catch (RuntimeException e) {
            // A URL that opens no HTTP connection, or a bad proxy, fails as the declared IOException.
            throw new IOException(e);
        }
    }

    @Override
    public String getRequestProperty(String property) {
        return urlConnection.getRequestProperty(property);
    }

    @Override
    public String getHeaderField(String key) {
        return urlConnection.getHeaderField(key);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return urlConnection.getHeaderFields();
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return urlConnection.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        return urlConnection.getHeaderFieldInt(field, defaultValue);
    }

    /**
     * Connects and sends the request if that has not happened yet, so request properties and any
     * output must be set before this call.
     */
    @Override
    public int getResponseCode() throws IOException {
        return urlConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return urlConnection.getResponseMessage();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return urlConnection.getInputStream();
    }

    /**
     * Returns null when the server sent no error body or the connection has not failed.
     */
    @Override
    public InputStream getErrorStream() {
        return urlConnection.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return urlConnection.getOutputStream();
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        urlConnection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        urlConnection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        urlConnection.setRequestProperty(key, value);
    }

    @Override
    public void setUseCaches(boolean allowCaches) {
        urlConnection.setUseCaches(allowCaches);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        urlConnection.setIfModifiedSince(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        urlConnection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setDoInput(boolean newValue) {
        urlConnection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        urlConnection.setDoOutput(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        urlConnection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        urlConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void disconnect() {
        urlConnection.disconnect();
    }

    @Override
    public void trustAllCerts() {
        // Only https connections take the factory, and plain http connections are left unchanged.
        // The factory must be set before connecting to take effect.
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(getTrustedFactory());
        }
    }

    @Override
    public void trustAllHosts() {
        // Uses the same https-only check as trustAllCerts; the verifier replaces hostname matching
        // for this connection only.
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(getTrustedVerifier());
        }
    }

    /**
     * Both are built lazily on first use and then reused by every instance.
     */
    private static SSLSocketFactory TRUSTED_FACTORY;
    private static HostnameVerifier TRUSTED_VERIFIER;

    private static HostnameVerifier getTrustedVerifier() {
        if (TRUSTED_VERIFIER == null)
            TRUSTED_VERIFIER = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

        return TRUSTED_VERIFIER;
    }

    private static SSLSocketFactory getTrustedFactory() {
        if (TRUSTED_FACTORY == null) {
            // The check methods return without throwing, so every certificate chain passes, and no
            // issuers are advertised as accepted.
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};

            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers leave key selection to the provider defaults, while the
                // accept-all trust manager replaces the default certificate checks.
                context.init(null, trustAllCerts, new SecureRandom());
                TRUSTED_FACTORY = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                IOException ioException = new IOException(
                        "Security exception configuring SSL context");
                ioException.initCause(e);
            }
        }

        return TRUSTED_FACTORY;
    }

}
