/*
 * Collects the settings for one HTTP request in public fields and fluent setters: URL, method,
 * timeouts, cache and redirect flags, user agent, headers, the upload body and where the download
 * goes. The upload body is held in several alternative fields. putRequestParam empties the
 * multipart list, while addFilePart and addParamPart empty the parameter map, and all three drop
 * any upload stream, so form parameters and multipart parts are not built up together through
 * these methods. Adding multipart parts, setMultiParts and addParamParts each switch the method to
 * POST, and a later setMethod call overrides that.
 */
package net.vallara.ads.common.connection;

import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.connection.httplib.HttpRequest;

class HttpConnectionOption {
    public String url;
    /**
     * Starts at 0, and setTimeout accepts only positive values, so once set it cannot be put back
     * to 0 through the setter.
     */
    public int timeout = 0;
    public int connectionTimeout = 60000;
    public int readTimeout = 60000;
    public Boolean isUseCache = true;
    public Boolean isFollowRedirects = true;
    public HttpRequest.Method method = HttpRequest.Method.GET;
    public HttpConnectionOptionHeader header = new HttpConnectionOptionHeader();

    public InputStream uploadStream;
    public Map<String, String> uploadParams = new HashMap<String, String>();
    public List<AcbHttpMultiPart> uploadMultiParts = new ArrayList<AcbHttpMultiPart>();
    public File uploadFile;
    /**
     * Built from device build values when the object is constructed; setUserAgent replaces it but
     * ignores null.
     */
    public String userAgent = getDefaultUserAgent();
    /**
     * setHttpEngine leaves this unchanged, so ANDROID stays the engine unless the field is
     * assigned directly.
     */
    public HttpRequest.HttpEngineType engine = HttpRequest.HttpEngineType.ANDROID;

    public OutputStream downloadStream;
    public File downloadFile;

    /**
     * 8 * 1024 = 8192. These are package-private, so only classes in this package can change the
     * buffer sizes.
     */
    int downloadBufferSize = 8 * 1024;
    int uploadBufferSize = 8 * 1024;

    private String getDefaultUserAgent() {
        // Gives a string of the form HSHttpURLConnection (<manufacturer> <model>; Android
        // <release>/<sdk level>), with each part read from android.os.Build.
        return "HSHttpURLConnection (" +Build.MANUFACTURER +" " + Build.MODEL + "; " + "Android " +  Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * A non-static inner class, so each instance belongs to one HttpConnectionOption. It maps each
     * header name to a list of values so that a name can repeat.
     */
    public class HttpConnectionOptionHeader {
        public static final String CACHE_CONTROL = "Cache-Control";
        public static final String ACCEPT = "Accept";
        public static final String ACCEPT_CHARSET = "Accept-Charset";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";
        public static final String AUTHORIZATION = "Authorization";
        public static final String COOKIE = "Cookie";
        public static final String LOCATION = "Location";
        public static final String REFERRER = "Referer";
        public static final String CONNECTION = "Connection";
        public static final String DATE = "Date";
        public static final String HOST = "Host";
        public static final String EXPECT = "Expect";
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String CONTENT_CHARSET = "Content-Charset";
        public static final String USER_AGENT = "User-Agent";

        /**
         * HashMap matches keys exactly, so names that differ only in case become separate entries.
         */
        private Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>(0);

        HttpConnectionOptionHeader() {
        }

        Map<String, ArrayList<String>> getHeaders() {
            return headers;
        }

        /**
         * Replaces any earlier values for the key with a one-element list. Empty keys and null
         * values are ignored, and Content-Length is rejected in any letter case.
         */
        void set(String key, String value) {
            if (TextUtils.isEmpty(key) || value == null) {
                return;
            }
            if (key.equalsIgnoreCase(CONTENT_LENGTH)) {
                return;
            }
            ArrayList<String> list = new ArrayList<String>(1);
            list.add(value);
            headers.put(key, list);
        }

        /**
         * Applies set to each entry in turn, so entries with empty keys, null values or
         * Content-Length are skipped one at a time and the rest of the map is still applied.
         */
        void set(Map<String, String> keyValues) {
            if (isMapEmpty(keyValues)) {
                return;
            }
            for (Map.Entry<String, String> kv : keyValues.entrySet()) {
                set(kv.getKey(), kv.getValue());
            }
            return;
        }

        public boolean isMapEmpty(Map<?, ?> map) {
            return map == null ? true : map.isEmpty();
        }

        /**
         * Appends to the existing list. For example, add("Accept", "a") then add("Accept", "b")
         * leaves [a, b], and a following set("Accept", "c") leaves [c].
         */
        void add(String key, String value) {
            if (TextUtils.isEmpty(key) || value == null) {
                return;
            }
            if (key.equalsIgnoreCase(CONTENT_LENGTH)) {
                return;
            }
            ArrayList<String> values = headers.get(key);
            if (values != null) {
                values.add(value);
            } else {
                values = new ArrayList<String>(1);
                values.add(value);
            }
            headers.put(key, values);
        }

        /**
         * Merges a whole list into the key by copying its elements into the stored list, so later
         * changes to the argument list do not reach the headers.
         */
        void add(String key, ArrayList<String> values) {
            if (TextUtils.isEmpty(key) || values == null) {
                return;
            }
            ArrayList<String> list = headers.get(key);
            if (list != null) {
                list.addAll(values);
            } else {
                list = new ArrayList<String>(values.size());
                list.addAll(values);
            }
            headers.put(key, list);
        }
    }

    public HttpConnectionOption(String endpointUrl) {
        url = endpointUrl;
    }

    public HttpConnectionOption setUserAgent(String newUserAgent) {
        if (newUserAgent == null) {
            return this;
        }
        userAgent = newUserAgent;
        return this;
    }

    private void cleanUploadBody() {
    }

    /**
     * Clears the list in place, so a list handed to setMultiParts is emptied too. A null list is
     * replaced with a new one so that later adds work.
     */
    private void cleanMultiPart() {
        uploadStream = null;
        if (uploadMultiParts != null) {
            uploadMultiParts.clear();
        } else {
            uploadMultiParts = new ArrayList<AcbHttpMultiPart>();
        }
    }

    /**
     * Clears the map in the same in-place way, so a map passed to setRequestParams is emptied as
     * well.
     */
    private void cleanParams() {
        uploadStream = null;
        if (uploadParams != null) {
            uploadParams.clear();
        } else {
            uploadParams = new HashMap<String, String>();
        }
    }

    /**
     * Replaces the request's body parameters.
     */
    public void setRequestParams(Map<String, String> params) {
        cleanUploadBody();
        // The caller's map is kept by reference, and later putRequestParam calls write into it, so
        // it must be mutable.
        uploadParams = params;
    }

    /**
     * Add a parameter to request's body<br>
     * Clears the upload stream and multipart body.
     */
    public void putRequestParam(String key, String value) {
        cleanMultiPart();
        if (uploadParams == null) {
            uploadParams = new HashMap<String, String>();
        }
        uploadParams.put(key, value);
    }

    /**
     * Sets the raw request body; null is ignored.
     */
    public HttpConnectionOption setRequestBody(byte[] bytes) {
        if (bytes == null) {
            return this;
        }
        cleanUploadBody();
        // ByteArrayInputStream wraps the array without copying it, so changes made to the array
        // before the request is sent show up in the body.
        uploadStream = new ByteArrayInputStream(bytes);
        return this;
    }

    /**
     * Sets the multipart body and switches to POST.
     */
    public HttpConnectionOption setMultiParts(List<AcbHttpMultiPart> multiPart) {
        cleanUploadBody();
        method = HttpRequest.Method.POST;
        uploadMultiParts = multiPart;
        return this;
    }

    /**
     * Add one file part to request<br>
     * Clears the upload stream and request params.
     */
    public HttpConnectionOption addFilePart(String fieldName, String fileName, String fileContentType, File file) {
        cleanParams();
        AcbHttpMultiPart part = new AcbHttpMultiPart(fieldName, fileName, fileContentType, file);
        method = HttpRequest.Method.POST;
        // Needs uploadMultiParts to be non-null, as it is after construction or after
        // setMultiParts with a list.
        uploadMultiParts.add(part);
        return this;
    }

    /**
     * Add one param part to request<br>
     * Clears the upload stream and request params.
     */
    public HttpConnectionOption addParamPart(String key, String value) {
        cleanParams();
        AcbHttpMultiPart part = new AcbHttpMultiPart(key, value);
        method = HttpRequest.Method.POST;
        uploadMultiParts.add(part);
        return this;
    }

    /**
     * Upload all params part
     */
    public HttpConnectionOption addParamParts(Map<String, String> params) {
        // Sets POST even for a null map. Each entry goes through addParamPart, whose cleanParams
        // call clears the parameter map again every time.
        method = HttpRequest.Method.POST;
        if (params == null) {
            return this;
        }
        for (String key : params.keySet()) {
            addParamPart(key, params.get(key));
        }
        return this;
    }

    /**
     * Sets the file to upload by path.
     */
    public HttpConnectionOption setUploadFilePath(String filePath) {
        cleanUploadBody();
        // The File constructor throws NullPointerException for a null path.
        uploadFile = new File(filePath);

        return this;
    }

    /**
     * Sets the file to upload.
     */
    public HttpConnectionOption setUploadFile(File file) {
        cleanUploadBody();
        uploadFile = file;

        return this;
    }

    /**
     * Sets the stream to upload.
     */
    public HttpConnectionOption setUploadStream(InputStream inputStream) {
        cleanUploadBody();
        uploadStream = inputStream;

        return this;
    }

    /**
     * Sets the file the response is downloaded to.
     */
    public HttpConnectionOption setDownloadFile(File file) {
        downloadFile = file;

        return this;
    }

    /**
     * Sets the connection timeout; non-positive values are ignored.
     */
    public HttpConnectionOption setConnectTimeout(int connectionTimeout) {
        // Zero and negative values keep the previous value; for example, setConnectTimeout(0)
        // leaves the 60000 default.
        if (connectionTimeout <= 0) {
            return this;
        }
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    /**
     * Sets the overall timeout; non-positive values are ignored.
     */
    public HttpConnectionOption setTimeout(int timeout) {
        if (timeout <= 0) {
            return this;
        }
        this.timeout = timeout;
        return this;
    }

    /**
     * Sets the read timeout; negative values are ignored.
     */
    public HttpConnectionOption setReadTimeout(int readTimeout) {
        // Unlike the other two timeouts, 0 is accepted here and only negative values are ignored.
        if (readTimeout < 0) {
            return this;
        }
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpConnectionOption setUseCaches(boolean isUse) {
        isUseCache = isUse;
        return this;
    }

    public HttpConnectionOption setMethod(HttpRequest.Method method) {
        this.method = method;
        return this;
    }

    public HttpConnectionOption setInstanceFollowRedirects(boolean isFollowRedirect) {
        this.isFollowRedirects = isFollowRedirect;
        return this;
    }

    /**
     * Only support ANDROID now.
     */
    @Deprecated
    public void setHttpEngine(HttpRequest.HttpEngineType engineType) {
    }
}
