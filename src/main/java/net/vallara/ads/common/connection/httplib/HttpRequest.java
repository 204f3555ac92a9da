/*
 * Builds and runs a single HTTP request over an AndroidHttpRequestEngine connection created in the
 * constructor. Static helpers fold query params into the URL before the connection is made, and
 * the setters then configure it and return this for chaining. A body is written through a buffered
 * stream, either raw by the caller or as multipart parts framed by a fixed boundary. Calling code,
 * message, headers or stream ends that body before reading the response, so every part and raw
 * write must come before the first of those calls.
 */
package net.vallara.ads.common.connection.httplib;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request over an IHttpConnection: settings and headers first, then an optional body
 * (raw bytes through the output stream, or multipart form parts), then the response. Reading the
 * response ends the body.
 */
public class HttpRequest {

    public enum Method {
        GET, POST, PUT, DELETE, HEAD
    }

    public enum HttpEngineType {
        ANDROID
    }

    public interface ProgressCallback {
        /**
         * transferred is the running total of part bytes sent; total is -1, as it is not known.
         */
        void onProgress(long transferred, long total);
    }

    /**
     * A named subclass, so that callers of getRequestOutputStream get the buffered stream type; it
     * adds nothing to BufferedOutputStream.
     */
    public static class RequestOutputStream extends BufferedOutputStream {
        RequestOutputStream(OutputStream stream, int bufferSize) {
            super(stream, bufferSize);
        }
    }

    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Separates the multipart parts; the same text goes into the Content-Type header and into each
     * part's delimiter.
     */
    private static final String BOUNDARY = "AcbHttpRequestBoundary7f3a";
    private static final String CRLF = "\r\n";

    /**
     * One connection per request, created by the constructor and never replaced.
     */
    private final IHttpConnection connection = new AndroidHttpRequestEngine();
    private RequestOutputStream output;
    private boolean multipart;
    private ProgressCallback progressCallback;
    /**
     * A running byte count across all stream parts of this request, reported to the progress
     * callback.
     */
    private long transferred;

    public HttpRequest(String url, Method method) throws IOException {
        connection.create(url, method);
    }

    public static URL getValidURL(String url) throws MalformedURLException {
        return new URL(url);
    }

    public static HttpRequest get(String url, Map<?, ?> params, boolean encode) throws IOException {
        return new HttpRequest(append(url, params, encode), Method.GET);
    }

    public static HttpRequest delete(String url, Map<?, ?> params, boolean encode) throws IOException {
        return new HttpRequest(append(url, params, encode), Method.DELETE);
    }

    public static HttpRequest head(String url, Map<?, ?> params, boolean encode) throws IOException {
        return new HttpRequest(append(url, params, encode), Method.HEAD);
    }

    public static HttpRequest post(String url, Map<?, ?> params, boolean encode) throws IOException {
        return new HttpRequest(append(url, params, encode), Method.POST);
    }

    public static HttpRequest put(String url, Map<?, ?> params, boolean encode) throws IOException {
        return new HttpRequest(append(url, params, encode), Method.PUT);
    }

    /**
     * Adds the params to the URL's query, each name and value URL-encoded when encode is true.
     */
    private static String append(String url, Map<?, ?> params, boolean encode) throws IOException {
        StringBuilder result = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<?, ?> param : params.entrySet()) {
            // String.valueOf turns a null key or value into the text "null".
            String name = String.valueOf(param.getKey());
            String value = String.valueOf(param.getValue());
            result.append(separator)
                    .append(encode ? URLEncoder.encode(name, "UTF-8") : name)
                    .append('=')
                    .append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            separator = '&';
        }
        return result.toString();
    }

    public HttpRequest followRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
        return this;
    }

    public HttpRequest connectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
        return this;
    }

    public HttpRequest readTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
        return this;
    }

    public HttpRequest useCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
        return this;
    }

    public HttpRequest userAgent(String userAgent) {
        return header("User-Agent", userAgent);
    }

    public HttpRequest header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    public HttpRequest setProgressCallback(ProgressCallback callback) {
        progressCallback = callback;
        return this;
    }

    /**
     * Opens the body for writing; a second call keeps the stream already open.
     */
    public HttpRequest openOutput() throws IOException {
        if (output == null) {
            connection.setDoOutput(true);
            // The connection's stream is wrapped in an 8192-byte buffer, so nothing reaches it
            // until the buffer fills or closeOutput closes it.
            output = new RequestOutputStream(connection.getOutputStream(), BUFFER_SIZE);
        }
        return this;
    }

    public RequestOutputStream getRequestOutputStream() {
        return output;
    }

    /**
     * Adds a form part whose content is read from the stream, which is closed afterwards.
     */
    public HttpRequest part(String name, String filename, String contentType, InputStream content) throws IOException {
        startPart(name, filename, contentType);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = content.read(buffer)) != -1) {
                output.write(buffer, 0, length);
                // Only the bytes of stream parts are counted; part headers, boundaries and string
                // parts add nothing.
                transferred += length;
                if (progressCallback != null) {
                    progressCallback.onProgress(transferred, -1);
                }
            }
        } finally {
            // The stream is closed even when a read or write throws.
            content.close();
        }
        return this;
    }

    public HttpRequest part(String name, String value) throws IOException {
        startPart(name, null, null);
        // String parts are written as UTF-8 and are not reported to the progress callback.
        output.write(value.getBytes("UTF-8"));
        return this;
    }

    private void startPart(String name, String filename, String contentType) throws IOException {
        // The first part sets the Content-Type header and opens the body, so both happen before
        // any body bytes; later parts start with CRLF to end the previous part's content.
        if (!multipart) {
            header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            openOutput();
            multipart = true;
            output.write(("--" + BOUNDARY + CRLF).getBytes("UTF-8"));
        } else {
            output.write((CRLF + "--" + BOUNDARY + CRLF).getBytes("UTF-8"));
        }
        StringBuilder partHeader = new StringBuilder("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (filename != null) {
            partHeader.append("; filename=\"").append(filename).append('"');
        }
        partHeader.append(CRLF);
        if (contentType != null) {
            partHeader.append("Content-Type: ").append(contentType).append(CRLF);
        }
        // The extra CRLF leaves a blank line between the part headers and the content. Example:
        // name "f", filename "a.png" and type "image/png" give the line Content-Disposition:
        // form-data; name="f"; filename="a.png", then Content-Type: image/png, then an empty line.
        output.write(partHeader.append(CRLF).toString().getBytes("UTF-8"));
    }

    /**
     * Ends and sends the body, if one was opened.
     */
    private void closeOutput() throws IOException {
        if (output != null) {
            if (multipart) {
                // The closing delimiter adds "--" after the boundary to end the multipart body.
                output.write((CRLF + "--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
            }
            output.close();
            // Cleared so that a second response call neither writes the end again nor closes the
            // stream twice.
            output = null;
        }
    }

    public int code() throws IOException {
        // Ends the body first, so all parts and raw writes must come before this call.
        closeOutput();
        return connection.getResponseCode();
    }

    public String message() throws IOException {
        closeOutput();
        return connection.getResponseMessage();
    }

    public Map<String, List<String>> headers() throws IOException {
        closeOutput();
        return connection.getHeaderFields();
    }

    /**
     * The response body; for an error status (400 and up) the error body, empty when there is none.
     */
    public InputStream stream() throws IOException {
        // Goes through code(), which also ends the body. For example, status 404 reads the error
        // stream and status 302 reads the normal stream.
        if (code() < 400) {
            return connection.getInputStream();
        }
        InputStream error = connection.getErrorStream();
        return error != null ? error : new ByteArrayInputStream(new byte[0]);
    }

    public void disconnect() {
        connection.disconnect();
    }
}
