/*
 * Runs one HTTP request built from chained setters and reports its progress and outcome through
 * listener callbacks. The setters store request details in a HttpConnectionOption. startSync or
 * startAsync then calls start, which checks for the Init status and either runs startConnect on
 * the calling thread or queues it on a shared pool while a Handler-posted timeout watches it.
 * startConnect checks the URL, opens any upload file, builds the HttpRequest, sends headers and
 * body, and reads the response headers and body into fields or a download file. Every callback
 * goes through callBackListener, which runs it inline when synchronous, posts it to the Handler
 * otherwise, and drops it once cancel has been called.
 */
package net.vallara.ads.common.connection;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AcbHttpConnection {

    /**
     * Error codes carried in the AcbError passed to onConnectionFailed and returned by start and
     * startConnect.
     */
    public static final int ACB_CONNECTION_ERROR_UNKNOWN = -1;
    /**
     * Reported when start is called on a connection whose status is no longer Init.
     */
    public static final int ACB_CONNECTION_ERROR_ALREADY_RUN = -101;
    // 上传或下载文件无法访问
    public static final int ACB_CONNECTION_ERROR_FILE_NOT_FOUND = -102;
    public static final int ACB_CONNECTION_ERROR_URL_INVALID = -103;
    public static final int ACB_CONNECTION_ERROR_CANCELED = -104;
    public static final int ACB_CONNECTION_ERROR_IO_EXCEPTION = -105;
    public static final int ACB_CONNECTION_ERROR_HASH_KEY_INVALID = -106;
    // 连接超时
    public static final int ACB_CONNECTION_ERROR_TIMEOUT = -107;

    /**
     * Shared by every instance and created lazily on the first asynchronous start under the class
     * lock. It has one core thread, at most four threads and a queue of four, and
     * ThreadPoolExecutor.DiscardOldestPolicy drops the oldest queued task when all are full.
     */
    private static ThreadPoolExecutor threadPool;

    /**
     * Set by startSync or startAsync before start reads it; it decides whether callbacks run
     * inline or are posted to callBackHandler.
     */
    private boolean isSync = false;
    /**
     * Volatile because cancel may set it on the caller's thread while startConnect's loops read it
     * on a pool thread.
     */
    private volatile boolean isCanceled = false;
    private HttpRequest httpRequest;
    // 用于实现功能时区分
    protected String tag;
    protected HttpConnectionOption connectionOption;
    protected AcbError error = null;

    /**
     * Moves from Init to Running in start. The finished and failed callback runnables set Finished
     * or Failed, cancel sets Canceled, and doTimeout sets Failed.
     */
    protected HSConnectionStatus hsConnectionStatus = HSConnectionStatus.Init;

    /**
     * Stays -1 until the response arrives, which keeps isSucceeded false until then.
     */
    private int responseCode = -1;
    private String responseMessage = "";
    /**
     * Replaced by a fresh map once response headers are read, so it is empty before that.
     */
    private Map<String, String> flatHeadersMap = new HashMap<String, String>();
    /**
     * Stays an empty array when the body is written to a download file instead of memory.
     */
    private byte[] responseData = new byte[0];
    /**
     * Cache for getBodyJSON, filled on first successful parse.
     */
    private JSONObject bodyJson = null;

    // 异步时执行 callback 函数的 Handler
    private Handler callBackHandler;

    /**
     * Pool task for the asynchronous path. After startConnect returns, it removes the pending
     * timeout so doTimeout cannot fire for a request that already ran. Only startAsync reaches the
     * pool, so callBackHandler is set here.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startConnect();
            callBackHandler.removeCallbacks(timeoutRunable);
        }
    };

    /**
     * Created on each asynchronous start and posted with connectionTimeout as its delay.
     */
    private Runnable timeoutRunable;

    public enum HSConnectionStatus {
        Init, Running, Finished, Failed, Canceled
    }

    public interface OnConnectionFinishedListener {

        void onConnectionFinished(AcbHttpConnection connection);

        void onConnectionFailed(AcbHttpConnection connection, AcbError error);

    }

    public interface OnDataSentListener {
        /**
         * For a streamed upload this is the size of one written chunk; for multipart file parts it
         * is the transferred count from the HttpRequest progress callback.
         */
        void onDataSent(AcbHttpConnection connection, long dataSent);
    }

    protected OnConnectionFinishedListener connectFinishedListener;
    protected OnDataSentListener dataSentListener;

    public interface OnHeaderReceivedListener {

        void onHeaderReceived(AcbHttpConnection connection);
    }

    protected OnHeaderReceivedListener headerReceivedListener;

    public interface OnDataReceivedListener {
        /**
         * data is a private copy of one read chunk, receivedDataSize is the running total, and
         * dataSize comes from Content-Length, or 0 when that header is missing or unparsable.
         */
        void onDataReceived(AcbHttpConnection connection, byte[] data, long receivedDataSize, long dataSize);
    }

    protected OnDataReceivedListener dataReceivedListener;


    /**
     * Defaults the method to GET.
     */
    public AcbHttpConnection(String url) {
        this(url, HttpRequest.Method.GET);
    }

    public AcbHttpConnection(String url, HttpRequest.Method method) {
        super();
        this.hsConnectionStatus = HSConnectionStatus.Init;
        this.connectionOption = new HttpConnectionOption(url);
        this.connectionOption.setMethod(method);
    }

    public AcbHttpConnection setConnectionFinishedListener(OnConnectionFinishedListener finishedListener) {
        connectFinishedListener = finishedListener;
        return this;
    }

    public AcbHttpConnection setDataSentListener(OnDataSentListener dataSentListener) {
        this.dataSentListener = dataSentListener;
        return this;
    }

    public AcbHttpConnection setHeaderReceivedListener(OnHeaderReceivedListener listener) {
        headerReceivedListener = listener;
        return this;
    }

    public AcbHttpConnection setDataReceivedListener(OnDataReceivedListener listener) {
        dataReceivedListener = listener;
        return this;
    }

    /**
     * Ignores its argument and only returns this for chaining.
     */
    @Deprecated
    public AcbHttpConnection setHttpEngine(HttpRequest.HttpEngineType httpEngine) {
        // 不再设置
        return this;
    }

    /**
     * @param method GET or POST or PUT or DELETE or HEAD
     */
    public AcbHttpConnection setMethod(HttpRequest.Method method) {
        this.connectionOption.setMethod(method);
        return this;
    }

    public AcbHttpConnection setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return this.tag;
    }

    public AcbHttpConnection setConnectTimeout(int connectTimeout) {
        this.connectionOption.setConnectTimeout(connectTimeout);
        return this;
    }

    public AcbHttpConnection setReadTimeout(int readTimeout) {
        this.connectionOption.setReadTimeout(readTimeout);
        return this;
    }

    public AcbHttpConnection setUserAgent(String ua) {
        this.connectionOption.setUserAgent(ua);
        return this;
    }

    public AcbHttpConnection setUseCaches(boolean useCaches) {
        this.connectionOption.setUseCaches(useCaches);
        return this;
    }

    /**
     * Several values added under one name are joined with ";" into a single header when the
     * request is built.
     */
    public AcbHttpConnection addHeader(String name, String value) {
        this.connectionOption.header.add(name, value);
        return this;
    }

    public AcbHttpConnection setHeaders(Map<String, String> headers) {
        this.connectionOption.header.set(headers);
        return this;
    }

    /**
     * A non-empty map makes startConnect build the request through the method-specific HttpRequest
     * factory with these parameters instead of the plain constructor.
     */
    public AcbHttpConnection setRequestParams(Map<String, String> paramMap) {
        this.connectionOption.setRequestParams(paramMap);
        return this;
    }

    public AcbHttpConnection putRequestParam(String key, String value) {
        this.connectionOption.putRequestParam(key, value);
        return this;
    }

    public AcbHttpConnection setInstanceFollowRedirects(boolean followRedirects) {
        this.connectionOption.setInstanceFollowRedirects(followRedirects);
        return this;
    }

    /**
     * Opened only when startConnect runs. Its bytes are sent only for POST or PUT, and then they
     * are used instead of any multipart parts.
     */
    public AcbHttpConnection setUploadFile(File uploadFile) {
        this.connectionOption.setUploadFile(uploadFile);
        return this;
    }

    /**
     * The response body is streamed into this file instead of getBody; the file is deleted first
     * unless the response code is 206.
     */
    public AcbHttpConnection setDownloadFile(File file) {
        this.connectionOption.setDownloadFile(file);
        return this;
    }

    public AcbHttpConnection setRequestBody(byte[] body) {
        this.connectionOption.setRequestBody(body);
        return this;
    }

    public AcbHttpConnection setRequestBody(String body) {
        // Encodes with the platform default charset through String.getBytes().
        this.connectionOption.setRequestBody(body.getBytes());
        return this;
    }

    /**
     * Parts are sent only for POST requests that have no upload file.
     */
    public AcbHttpConnection setMultiParts(List<AcbHttpMultiPart> multiParts) {
        this.connectionOption.setMultiParts(multiParts);
        return this;
    }

    /**
     * add a file part
     */
    public AcbHttpConnection addFilePart(String name, String fileName, String fileType, File uploadFile) {
        this.connectionOption.addFilePart(name, fileName, fileType, uploadFile);
        return this;
    }

    /**
     * add a param part
     */
    public AcbHttpConnection addParamPart(String key, String value) {
        this.connectionOption.addParamPart(key, value);
        return this;
    }

    /**
     * Callbacks run on the calling thread before this returns; the error, if any, is left in
     * getError because start's return value is discarded.
     */
    public void startSync() {
        isSync = true;
        this.start();
    }

    public void startAsync() {
        // new Handler() binds to the calling thread's Looper, so callbacks return to the thread
        // that calls this.
        startAsync(new Handler());
    }

    public void startAsync(Handler handler) {
        isSync = false;
        callBackHandler = handler;
        this.start();
    }

    /**
     * 获取连接 URL
     */
    public String getURL() {
        return this.connectionOption.url;
    }

    public HSConnectionStatus getStatus() {
        return hsConnectionStatus;
    }

    /**
     * 请求是否成功：已完成、没有异常且状态码为 200~399
     */
    public boolean isSucceeded() {
        // All three conditions must hold. For example, a Finished request with no error and code
        // 304 succeeds, while code 404 does not. In async mode, Finished is only set when the
        // handler runs the posted finished callback.
        boolean status = true;
        status &= (this.hsConnectionStatus == HSConnectionStatus.Finished);
        status &= this.error == null;
        status &= (this.responseCode >= 200 && this.responseCode < 400);
        return status;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public String getResponseMessage() {
        return this.responseMessage;
    }

    public long getContentLength() {
        // Missing or malformed headers give 0, because parseLong(null) or bad text throws and the
        // exception is swallowed. The lookup is an exact HashMap key match, so it depends on the
        // key spelling HttpRequest returns.
        long contentLength = 0;
        try {
            contentLength = Long.parseLong(this.getHeaderField("Content-Length"));
        } catch (Exception e) {
            // do nothing
        }
        return contentLength;
    }

    public byte[] getBody() {
        return responseData;
    }

    public String getBodyString() {
        // Decodes with the platform default charset.
        return new String(responseData);
    }

    public JSONObject getBodyJSON() {
        // A failed parse leaves the cache null, so each later call parses again.
        if (this.bodyJson == null && this.responseData != null) {
            this.bodyJson = this.jsonFromResponseData(this.responseData);
        }
        return this.bodyJson;
    }

    /**
     * Returns null for text that is not a JSON object, and logs the exception only when AcbLog is
     * enabled.
     */
    protected JSONObject jsonFromResponseData(byte[] data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new String(data));
        } catch (JSONException e) {
            if (AcbLog.isEnabled()) {
                AcbLog.d(e.toString());
            }
        }
        return jsonObject;
    }

    public String getHeaderField(String headerFieldKey) {
        // Multiple values for one header were already joined with "," when the response was read.
        return this.flatHeadersMap.get(headerFieldKey);
    }

    public Map<String, String> getFlatHeaderFields() {
        return this.flatHeadersMap;
    }

    public AcbError getError() {
        return error;
    }

    /**
     * Stops the request at its next isCanceled check inside startConnect's loops. Callbacks
     * already posted are dropped by the wrapper in callBackListener, and the status stays Canceled
     * because those runnables never run.
     */
    public void cancel() {
        AcbLog.d("SharpLog", "cancel has been invoked");
        this.hsConnectionStatus = HSConnectionStatus.Canceled;
        this.doCancel();
    }

    /**
     * Shared by cancel and doTimeout. timeoutRunable is non-null only after an async start, so
     * callBackHandler is set whenever removeCallbacks is reached.
     */
    private void doCancel() {
        this.isCanceled = true;
        this.cleanListener();
        if (this.timeoutRunable != null) {
            callBackHandler.removeCallbacks(this.timeoutRunable);
        }
    }

    /**
     * Runs on the handler thread when the timeout delay passes. It acts only while the status is
     * Running, so a request already Finished, Failed or Canceled is left alone.
     */
    private void doTimeout() {
        if (this.hsConnectionStatus != HSConnectionStatus.Running) {
            return;
        }
        this.hsConnectionStatus = HSConnectionStatus.Failed;
        // Calls the listener directly rather than through callBackListener, and before doCancel
        // clears it, so the timeout failure is delivered at once and later callbacks are dropped.
        if (this.connectFinishedListener != null) {
            this.connectFinishedListener.onConnectionFailed(this, new AcbError(ACB_CONNECTION_ERROR_TIMEOUT, "Connect timeout"));
        }
        this.doCancel();
    }

    /**
     * Returns an error for the already-run case and for any synchronous failure; the async path
     * always returns null and reports through callbacks.
     */
    private AcbError start() {
        // A second start leaves the status unchanged and reports ACB_CONNECTION_ERROR_ALREADY_RUN
        // through the listener.
        if (this.hsConnectionStatus != HSConnectionStatus.Init) {
            final AcbError runError = new AcbError(ACB_CONNECTION_ERROR_ALREADY_RUN, "Connection has run!");
            callBackListener(new Runnable() {
                @Override
                public void run() {
                    if (connectFinishedListener != null) {
                        connectFinishedListener.onConnectionFailed(AcbHttpConnection.this, runError);
                    }
                }
            });
            return runError;
        }
        this.error = null;

        // Setting Running here sends any later start call down the already-run branch.
        this.hsConnectionStatus = HSConnectionStatus.Running;
        if (this.isSync) {
            return startConnect();
        } else {
            this.timeoutRunable = new Runnable() {
                @Override
                public void run() {
                    doTimeout();
                }
            };
            // The delay starts when the task is queued, so it covers time waiting in the pool as
            // well as the whole request; postDelayed reads the value as milliseconds.
            callBackHandler.postDelayed(this.timeoutRunable, this.connectionOption.connectionTimeout);

            // The class lock makes concurrent first async starts create a single pool.
            synchronized (AcbHttpConnection.class) {
                if (threadPool == null) {
                    int coreSize = 1;
                    int maxCoreSize = 4;
                    long keepAliveTime = 1;
                    threadPool = new ThreadPoolExecutor(coreSize,
                            maxCoreSize,
                            keepAliveTime,
                            TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>(maxCoreSize),
                            new ThreadPoolExecutor.DiscardOldestPolicy());
                }
            }
            threadPool.execute(runnable);
            return null;
        }
    }

    /**
     * Failed is set inside the posted runnable. If cancel comes first, the wrapper skips it and
     * the status stays Canceled.
     */
    protected void callBackOnConnectionFailed(final AcbError error) {
        callBackListener(new Runnable() {
            @Override
            public void run() {
                hsConnectionStatus = HSConnectionStatus.Failed;
                if (connectFinishedListener != null) {
                    connectFinishedListener.onConnectionFailed(AcbHttpConnection.this, error);
                }
            }
        });
    }

    /**
     * 确保所有的回调函数，在调用者指定的线程中执行
     *
     * @param runnable
     */
    private void callBackListener(final Runnable runnable) {

        // Checked once before wrapping and again when the wrapper runs, because cancel may happen
        // after a post but before the handler runs it.
        if (this.isCanceled) {
            return;
        }

        final Runnable newRunnable = new Runnable() {
            @Override
            public void run() {
                if (isCanceled) {
                    return;
                }
                runnable.run();
            }
        };

        // In async mode with no handler set, the callback is not run.
        if (isSync) {
            newRunnable.run();
        } else if (callBackHandler != null) {
            callBackHandler.post(newRunnable);
        }
    }

    /**
     * Nulls every listener so that no later callback reaches the caller after cancel or timeout.
     */
    private void cleanListener() {
        AcbLog.d("SharpLog", "cleanListener");
        this.connectFinishedListener = null;
        this.dataSentListener = null;
        this.headerReceivedListener = null;
        this.dataReceivedListener = null;
    }

    /**
     * Returns null when the request ran through and the stored error otherwise. If canceled before
     * it starts, it returns CANCELED without any callback.
     */
    protected AcbError startConnect() {
        if (this.isCanceled) {
            this.error = new AcbError(ACB_CONNECTION_ERROR_CANCELED, "connection is canceled");
            return this.error;
        }

        try {
            // Only the exception matters here; an invalid URL fails the request before any stream
            // is opened.
            HttpRequest.getValidURL(this.connectionOption.url);
        } catch (Exception e) {
            error = new AcbError(ACB_CONNECTION_ERROR_URL_INVALID, "URL is invalid:" + e.getMessage());
            callBackOnConnectionFailed(error);
            return this.error;
        }

        if (this.connectionOption.uploadFile != null) {
            try {
                this.connectionOption.uploadStream =
                    new BufferedInputStream(
                        new FileInputStream(this.connectionOption.uploadFile));
            } catch (FileNotFoundException e) {
                error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "upload file not found");
                callBackOnConnectionFailed(error);
                return this.error;
            }
        }

        try {
            // Non-empty params go to the method-specific factory; otherwise the request is built
            // from URL and method alone.
            if (this.connectionOption.uploadParams != null && this.connectionOption.uploadParams.size() > 0) {
                switch (this.connectionOption.method) {
                    case GET:
                        this.httpRequest = HttpRequest.get(this.connectionOption.url, this.connectionOption.uploadParams, true);
                        break;
                    case DELETE:
                        this.httpRequest = HttpRequest.delete(this.connectionOption.url, this.connectionOption.uploadParams, true);
                        break;
                    case HEAD:
                        this.httpRequest = HttpRequest.head(this.connectionOption.url, this.connectionOption.uploadParams, true);
                        break;
                    case POST:
                        this.httpRequest = HttpRequest.post(this.connectionOption.url, this.connectionOption.uploadParams, true);
                        break;
                    case PUT:
                        this.httpRequest = HttpRequest.put(this.connectionOption.url, this.connectionOption.uploadParams, true);
                        break;
                }
            } else {
                this.httpRequest = new HttpRequest(this.connectionOption.url, this.connectionOption.method);
            }

            this.httpRequest
                    .followRedirects(this.connectionOption.isFollowRedirects)
                    .connectTimeout(this.connectionOption.connectionTimeout)
                    .readTimeout(this.connectionOption.readTimeout)
                    .useCaches(this.connectionOption.isUseCache);
            // User-Agent comes only from the option, which is why the header loop below skips any
            // User-Agent entry.
            this.httpRequest.userAgent(this.connectionOption.userAgent);

            Map<String, ArrayList<String>> headersMap = this.connectionOption.header.getHeaders();
            if (headersMap != null && !headersMap.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : headersMap.entrySet()) {
                    List<String> entryCollection = entry.getValue();
                    if (entryCollection != null && entryCollection.size() > 0) {
                        String key = entry.getKey();
                        // User-Agent is set by setUserAgent
                        if (key.equalsIgnoreCase("User-Agent")) {
                            continue;
                        }
                        // Joins multiple values with ";". For example, Accept with values "a" and
                        // "b" is sent as "a;b".
                        StringBuilder values = new StringBuilder(entryCollection.get(0));
                        for (int i = 1; i < entryCollection.size(); i++) {
                            values.append(";").append(entryCollection.get(i));
                        }
                        this.httpRequest.header(key, values.toString());
                    }
                }
            }

            // Only POST and PUT send a body. Breaking out of this block skips the stream copy
            // below and goes straight to reading the response.
            uploadBlock:
            if (this.connectionOption.method == HttpRequest.Method.POST
                    || this.connectionOption.method == HttpRequest.Method.PUT) {

                // 这里尝试使用流的方式进行上传，没有上传流时 break 出来
                InputStream uploadStreamInner = null;
                // An upload file stream takes priority over multipart parts and is re-buffered
                // with uploadBufferSize.
                if (this.connectionOption.uploadStream != null) {
                    uploadStreamInner =
                        new BufferedInputStream(
                            this.connectionOption.uploadStream,
                            this.connectionOption.uploadBufferSize);
                } else {
                    // Multipart parts are only attached for POST; a PUT without an upload file
                    // sends no body from this block.
                    if (this.connectionOption.method == HttpRequest.Method.POST) {
                        if (this.connectionOption.uploadMultiParts != null) {
                            if (this.connectionOption.uploadMultiParts.size() > 0) {
                                try {
                                    for (AcbHttpMultiPart part : this.connectionOption.uploadMultiParts) {
                                        if (part.isFilePart()) {
                                            // Installed for each file part, and it forwards the
                                            // reported transferred count as the dataSent value.
                                            this.httpRequest.setProgressCallback(new HttpRequest.ProgressCallback() {
                                                @Override
                                                public void onProgress(final long transfered, long total) {

                                                    callBackListener(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (dataSentListener != null) {
                                                                dataSentListener.onDataSent(AcbHttpConnection.this, transfered);
                                                            }
                                                        }
                                                    });
                                                }
                                            });

                                            // A part may supply its own stream; otherwise its file
                                            // is opened here, and a missing file fails the whole
                                            // request.
                                            InputStream partStream = part.getInputStream();
                                            if (partStream == null) {
                                                try {
                                                    partStream = new BufferedInputStream(
                                                            new FileInputStream(part.getUploadFile()));
                                                } catch (FileNotFoundException e) {
                                                    // 如果文件打不开，直接结束
                                                    error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "upload file not found");
                                                    callBackOnConnectionFailed(error);
                                                    return this.error;
                                                }
                                            }
                                            this.httpRequest.part(part.getName(), part.getFilename(), part.getContentType(), partStream);
                                        } else {
                                            this.httpRequest.part(part.getName(), part.getValue());
                                        }
                                    }
                                } catch (IOException e) {
                                    error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Upload Multi Parts IO Exception:" + e.getMessage());
                                    callBackOnConnectionFailed(error);
                                    return this.error;
                                }
                            }
                        }
                    }
                    // 直接结束，忽略该分支的后续处理
                    break uploadBlock;
                }

                // The output must be opened before its stream is fetched and written.
                try {
                    this.httpRequest.openOutput();
                    HttpRequest.RequestOutputStream outputStream = this.httpRequest.getRequestOutputStream();

                    byte[] buffers = new byte[this.connectionOption.uploadBufferSize];
                    int readBufferLength;
                    // The cancel check comes after each read, so the chunk just read is not
                    // written once canceled.
                    while ((readBufferLength = uploadStreamInner.read(buffers)) != -1) {

                        if (this.isCanceled) {
                            break;
                        }

                        final int finalReadBufferLength = readBufferLength;
                        outputStream.write(buffers, 0, finalReadBufferLength);
                        // Each callback gets that chunk's length, not a running total. For
                        // example, 10000 bytes with a 4096-byte buffer typically report 4096, 4096
                        // and 1808.
                        callBackListener(new Runnable() {
                            @Override
                            public void run() {
                                if (dataSentListener != null) {
                                    dataSentListener.onDataSent(AcbHttpConnection.this, finalReadBufferLength);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Upload File Exception:" + e.getMessage());
                    callBackOnConnectionFailed(error);
                    return this.error;
                } finally {
                    // Closes both the wrapper and the original upload stream on success and on
                    // failure.
                    try {
                        uploadStreamInner.close();
                        this.connectionOption.uploadStream.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }

            // Skips reading the response if cancel arrived during the upload.
            if (this.isCanceled) {
                error = new AcbError(ACB_CONNECTION_ERROR_CANCELED, "connection is canceled");
                return this.error;
            }

            // Asking for the code makes HttpRequest complete the request, so the response code,
            // message and headers are read here.
            this.responseCode = this.httpRequest.code();
            this.responseMessage = this.httpRequest.message();
            Map<String, List<String>> responseHeaders = this.httpRequest.headers();

            // Multiple values are joined with "," and entries with a null key are skipped.
            this.flatHeadersMap = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                String value = TextUtils.join(",", entry.getValue());
                if (entry.getKey() != null) {
                    this.flatHeadersMap.put(entry.getKey(), value);
                }
            }

            // Posted before the body is read, so the listener can already use getResponseCode and
            // the header getters.
            callBackListener(new Runnable() {
                @Override
                public void run() {
                    if (headerReceivedListener != null) {
                        headerReceivedListener.onHeaderReceived(AcbHttpConnection.this);
                    }
                }
            });

            if (this.connectionOption.downloadFile != null) {
                try {
                    // 206 Partial Content 时追加写入
                    if (responseCode != 206) {
                        this.connectionOption.downloadFile.delete();
                    }
                    FileOutputStream outputStream = new FileOutputStream(this.connectionOption.downloadFile,
                            responseCode == 206);
                    this.connectionOption.downloadStream =
                        new BufferedOutputStream(outputStream);
                } catch (Exception fnee) {
                    error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "download file can't access");
                    callBackOnConnectionFailed(error);
                    return this.error;
                }
            }

            InputStream inputStream =
                new BufferedInputStream(
                    this.httpRequest.stream(),
                    this.connectionOption.downloadBufferSize);

            byte[] temp = new byte[this.connectionOption.downloadBufferSize];

            long receivedDataSize = 0;
            // Read once before the loop; it is 0 when Content-Length is absent, and every
            // onDataReceived gets the same value.
            final long dataSize = this.getContentLength();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {

                int length;
                while ((length = inputStream.read(temp)) != -1) {

                    // Stops reading at the next chunk after cancel; the chunk just read is
                    // dropped.
                    if (this.isCanceled) {
                        break;
                    }

                    receivedDataSize += length;

                    // Copied because temp is overwritten by the next read while the posted
                    // callback may run later on the handler thread.
                    byte[] receivedData = new byte[length];
                    System.arraycopy(temp, 0, receivedData, 0, length);

                    final long finalReceivedDataSize = receivedDataSize;
                    final byte[] finalReceivedData = receivedData;
                    // Each chunk goes either to the download file or to memory, never to both.
                    if (this.connectionOption.downloadStream != null) {
                        this.connectionOption.downloadStream.write(receivedData);
                    } else {
                        byteArrayOutputStream.write(receivedData);
                    }
                    callBackListener(new Runnable() {
                        @Override
                        public void run() {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onDataReceived(
                                    AcbHttpConnection.this,
                                    finalReceivedData,
                                    finalReceivedDataSize,
                                    dataSize);
                            }
                        }
                    });
                }
                if (this.connectionOption.downloadStream != null) {
                    this.connectionOption.downloadStream.flush();
                }
            } catch (IOException e) {
                error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Get Response Data Bytes, Exception:" + e.getMessage());
                callBackOnConnectionFailed(error);
                return this.error;
            } finally {
                // Closing here also runs when the loop throws, so the input and download streams
                // are not left open.
                try {
                    inputStream.close();
                    byteArrayOutputStream.close();

                    if (this.connectionOption.downloadStream != null) {
                        this.connectionOption.downloadStream.flush();
                        this.connectionOption.downloadStream.close();
                    }
                } catch (IOException e) {
                    // do nothing
                }
            }

            // Only the in-memory path sets responseData; with a download file getBody stays empty.
            if (this.connectionOption.downloadStream == null) {
                this.responseData = byteArrayOutputStream.toByteArray();
            }

            // In async mode the status stays Running until the handler runs this, and a cancel
            // before that leaves it Canceled.
            callBackListener(new Runnable() {
                @Override
                public void run() {
                    hsConnectionStatus = HSConnectionStatus.Finished;
                    if (connectFinishedListener != null) {
                        connectFinishedListener.onConnectionFinished(AcbHttpConnection.this);
                    }
                }
            });
        } catch (Exception e) {
            //fallback err;
            error = new AcbError(ACB_CONNECTION_ERROR_UNKNOWN, "Exception:" + e.getMessage());
            // Catches any other exception from building or running the request, including runtime
            // ones, as ERROR_UNKNOWN.
            callBackOnConnectionFailed(error);
            return this.error;
        } finally {
            try {
                // Disconnects on every exit path, including the early error returns above.
                if (this.httpRequest != null) {
                    this.httpRequest.disconnect();
                }
            } catch (Exception e) {
                //do nothing
            }
            try {
                // Closes the upload stream on paths that return before the copy loop's own close,
                // such as a multipart or response failure.
                if (this.connectionOption.uploadFile != null && this.connectionOption.uploadStream != null) {
                    this.connectionOption.uploadStream.close();
                }
            } catch (IOException e) {
                //do nothing
            }
            try {
                // Closes the download stream when an exception skipped the body loop's own close.
                if (this.connectionOption.downloadFile != null && this.connectionOption.downloadStream != null) {
                    this.connectionOption.downloadStream.close();
                }
            } catch (IOException e) {
                //do nothing
            }
        }

        // Also reached when cancel stops the body loop, so a null return alone does not mean a
        // full body was read; the finished callback is dropped in that case.
        return null;
    }
}
