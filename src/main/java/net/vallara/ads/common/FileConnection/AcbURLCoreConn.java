/*
 * Task executor that runs one asynchronous HTTP request through AcbHttpConnection and turns its
 * callbacks into task progress, success and failure.
 */
package net.vallara.ads.common.FileConnection;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class AcbURLCoreConn extends AcbTaskExecutor {
    protected final String url;
    protected final AcbHttpConnection conn;

    AcbURLCoreConn(String url) {
        this(new AcbHttpConnection(url));
    }

    protected AcbURLCoreConn(AcbHttpConnection conn) {
        this.url = conn.getURL();
        this.conn = conn;
        this.conn.setDataReceivedListener(new AcbHttpConnection.OnDataReceivedListener() {
            @Override
            public void onDataReceived(AcbHttpConnection connection, byte[] data, long dataLength, long contentLength) {
                // An unknown or zero length gives 0 and a complete or over-long read gives 1; for
                // example, 512 of 2048 bytes gives 0.25.
                float progress =
                        contentLength <= 0 ? 0 :
                                dataLength >= contentLength ? 1 : ((float)dataLength / (float)contentLength);
                onProgress(progress);
            }
        });
        this.conn.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                // Marks the executor finished before success or failure is reported.
                executeFinished = true;
                int responseCode = connection.getResponseCode();
                if (connection.isSucceeded()) {
                    onSuccess();
                } else {
                    // A finished but unsuccessful request uses its HTTP status as the error code,
                    // so a 500 response becomes AcbError(500, "").
                    onFailed(new AcbError(responseCode, ""));
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError error) {
                onFailed(error);
            }
        });
    }

    @Override
    protected void onStart() {
        AcbLog.d(url);
        if (TextUtils.isEmpty(url)) {
            // An empty URL fails at once with code 404, and no request is made.
            onFailed(new AcbError(HttpURLConnection.HTTP_NOT_FOUND, "url empty"));
        } else {
            conn.startAsync();
        }
    }

    @Override
    protected void cancel() {
        super.cancel();
        // Stops the underlying request after the base executor is cancelled.
        conn.cancel();
    }
}
