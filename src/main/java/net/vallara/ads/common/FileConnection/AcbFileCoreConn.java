/*
 * Extends the URL executor so a successful response body is written to a local file, and reuses a
 * file already on disk instead of downloading it again.
 */
package net.vallara.ads.common.FileConnection;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;

public class AcbFileCoreConn extends AcbURLCoreConn {
    protected final String localPath;

    public AcbFileCoreConn(Context context, String url, String path) {
        super(url);
        if (TextUtils.isEmpty(path)) {
            // An empty or null path falls back to the disk cache path derived from the URL.
            localPath = AcbFileUtils.getDiskCachePath(context, url);
        } else {
            localPath = path;
        }
        conn.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                if (connection.isSucceeded()) {
                    byte[] bytes = connection.getBody();
                    if (AcbFileUtils.writeToFile(localPath, bytes)) {
                        onSuccess();
                    } else {
                        // A write failure becomes error SAVE_EXCEPTION with an empty message, even
                        // though the HTTP request succeeded.
                        onFailed(new AcbError(AcbFileConnection.SAVE_EXCEPTION, ""));
                    }
                } else {
                    onFailed(connection.getError());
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
        // Skip the download when the file is already on disk
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            // Reports success without touching the network, so an existing file is never checked
            // against the URL's current content.
            onSuccess();
        } else {
            super.onStart();
        }
    }
}
