/*
 * Queues an APK download with the system DownloadManager and registers an InstallReceiver that
 * installs the file when that download completes. Downloads are keyed by their normalized URL in a
 * shared static map. downloadApk checks this map to refuse a second enqueue while the same URL is
 * still running, and InstallReceiver clears the entry after completion. Every download goes to the
 * same public Download/download.apk file named in CommonCons.
 */
package com.ad.adcaffe.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbLog;

public class DownloadAppManager {
    private static final String TAG = "DownloadAppManager";
    /**
     * Maps the normalized URL to its DownloadManager ID; package-visible so InstallReceiver can
     * drop an entry once its download completes.
     */
    static final Map<String, Long> downloadIdMap = new HashMap<String, Long>();

    public static void downloadApk(Context context, String appUrl, String description, String apkName) {
        if (!isDownloadManagerAvailable()) {
            return;
        }

        // 下载管理器
        DownloadManager downloadManager;
        // url
        String url;
        if (appUrl == null || appUrl.isEmpty())
            return;

        url = appUrl.trim();
        if (!url.startsWith("http"))
            url = "http://" + url;

        // Stops a duplicate enqueue while the same URL is still running.
        if (!canDownload(context, url))
            return;

        // 创建下载请求
        DownloadManager.Request request;
        // The Request constructor rejects URIs that are not http or https, so such a URL ends the
        // call without queueing anything.
        try {
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // 设置通知栏的标题，如果不设置，默认使用文件名
        request.setTitle(apkName);
        // 设置通知栏的description
        request.setDescription(description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            // 下载过程和下载完成后通知栏有提示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // 设置目标存放目录
        request.setDestinationInExternalPublicDir(CommonCons.SAVE_APP_LOCATION, CommonCons.SAVE_APP_NAME);


        downloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // 将下载请求加入下载队列，返回一个下载ID
        long downloadId = downloadManager.enqueue(request);

        // 注册广播接收者，监听下载状态
        registerDownloadReceiver(context, downloadId, url);

        downloadIdMap.put(url, downloadId);

        Toast.makeText(context, "正在为您下载" + apkName, Toast.LENGTH_LONG).show();
    }

    private static void registerDownloadReceiver(Context context, long downloadId, String url) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Registered on the application context because InstallReceiver unregisters itself from
        // that same context; each call adds a new receiver bound to one download ID.
        context.getApplicationContext().registerReceiver(new InstallReceiver(downloadId, url), filter);
    }

    private static boolean isDownloading(Context context, long downloadId) {
        return DownloadManager.STATUS_RUNNING == getDownloadStatus(context, downloadId);
    }

    /**
     * Returns the DownloadManager STATUS_* value for the ID, or -1 when the query finds no row.
     */
    private static int getDownloadStatus(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            c.close();
            AcbLog.i("DOWNLOAD_STATUS", String.valueOf(status));
            return status;
        } else {
            c.close();
            AcbLog.i("AUTOMATION_DOWNLOAD","DEFAULT");
            return -1;
        }
    }

    private static boolean canDownload(Context context, String url) {
        if (url == null)
            return false;

        Long downloadId = downloadIdMap.get(url);

        // Allows a download when the URL was never queued or its status is anything but
        // STATUS_RUNNING, so a pending, paused, failed or finished entry does not block a new one.
        return !downloadIdMap.containsKey(url)
                || downloadId == null
                || !isDownloading(context, downloadId);
    }

    private static boolean isDownloadManagerAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
