/*
 * Runs a download task that saves a URL's body to a local file through AcbFileCoreConn and reports
 * completion to an optional file listener. The listener is called after the superclass handlers,
 * so any URL listener from AcbURLConnection is notified first. cancel drops the listener so it
 * gets no later callback.
 */
package net.vallara.ads.common.FileConnection;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.utils.AcbError;

public class AcbFileConnection extends AcbURLConnection {
    /**
     * Error code reported when the downloaded bytes cannot be written to the local path.
     */
    public static final int SAVE_EXCEPTION = -1000;
    private AcbFileConnectionListener fileConnectionListener;

    public AcbFileConnection(Context context, String url, String path) {
        super(new AcbFileCoreConn(context, url, path));
    }

    protected AcbFileConnection(AcbTaskExecutor executor) {
        super(executor);
    }

    public void setFileConnectionListener(AcbFileConnectionListener listener) {
        fileConnectionListener = listener;
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        AcbFileConnectionListener listener = fileConnectionListener;
        if (listener != null) {
            listener.onConnectionSuccess();
        }
    }

    @Override
    protected void executeFailed(AcbError error) {
        super.executeFailed(error);
        AcbFileConnectionListener listener = fileConnectionListener;
        if (listener != null) {
            listener.onConnectionFailed(error);
        }
    }

    @Override
    public boolean isEqualToTask(AcbTask other) {
        boolean isEqual = false;
        if (getClass() == other.getClass()) {
            AcbFileCoreConn myExecutor = (AcbFileCoreConn) this.executor;
            AcbFileCoreConn otherExecutor = (AcbFileCoreConn) ((AcbFileConnection) other).executor;
            // Two file tasks match when both URL and local path match; TextUtils.equals treats two
            // nulls as equal.
            isEqual = TextUtils.equals(myExecutor.url, otherExecutor.url) &&
                    TextUtils.equals(myExecutor.localPath, otherExecutor.localPath);
        }
        return isEqual;
    }

    @Override
    public void cancel() {
        super.cancel();
        fileConnectionListener = null;
    }

    public interface AcbFileConnectionListener {
        void onConnectionSuccess();

        void onConnectionFailed(AcbError error);
    }
}
