/*
 * Wraps an AcbURLCoreConn executor as an AcbTask and relays its success, failure and progress to
 * optional listeners after the base task handlers run. On success the URL listener receives the
 * raw body bytes held by the executor's connection. Cancelling clears both listeners so later
 * events go nowhere.
 */
package net.vallara.ads.common.FileConnection;

import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.utils.AcbError;

public class AcbURLConnection extends AcbTask {
    private ImageURLConnectionListener urlConnectionListener;
    private ImageConnectionProgressListener progressListener;

    public AcbURLConnection(String url) {
        super(new AcbURLCoreConn(url));
    }

    protected AcbURLConnection(AcbTaskExecutor executor) {
        super(executor);
    }

    public void setURLConnectionListener(ImageURLConnectionListener listener) {
        urlConnectionListener = listener;
    }

    public void setProgressListener(ImageConnectionProgressListener listener) {
        progressListener = listener;
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        // Copied to a local so a concurrent cancel that nulls the field cannot cause a null call
        // between check and use.
        ImageURLConnectionListener listener = urlConnectionListener;
        if (listener != null) {
            // Read from the executor's connection only when a listener is set, so no body is
            // fetched otherwise.
            byte[] response = ((AcbURLCoreConn) executor).conn.getBody();
            listener.onConnectionSuccess(response);
        }
    }

    @Override
    protected void executeFailed(AcbError error) {
        super.executeFailed(error);
        ImageURLConnectionListener listener = urlConnectionListener;
        if (listener != null) {
            listener.onConnectionFailed(error);
        }
    }

    @Override
    protected void executeProgress(float progress) {
        // Progress runs from 0 to 1 as computed by AcbURLCoreConn.
        super.executeProgress(progress);
        ImageConnectionProgressListener listener = progressListener;
        if (listener != null) {
            listener.onConnectionProgressChanged(progress);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        urlConnectionListener = null;
        progressListener = null;
    }

    public interface ImageURLConnectionListener {
        void onConnectionSuccess(byte[] response);

        void onConnectionFailed(AcbError error);
    }

    public interface ImageConnectionProgressListener {
        void onConnectionProgressChanged(float progress);
    }
}
