/*
 * Waits for the system download-complete broadcast for one download ID, then opens the package
 * installer on the fixed APK path and drops that URL from DownloadAppManager's map. Each instance
 * serves one download and unregisters itself from the application context after handling that ID.
 */
package com.ad.adcaffe.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class InstallReceiver extends BroadcastReceiver{
	
	private static final String TAG = "InstallReceiver";
	/**
	 * ID returned by enqueue; broadcasts for other IDs are ignored.
	 */
	private final long mId;
	private final String mAppUrl;
	
	public InstallReceiver(long mId, String mAppUrl) {	
		this.mId = mId;
		this.mAppUrl = mAppUrl;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("DownloadTest", "onReceive:");
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// 安装最新应用
			// 下载之后的广播传递了当前的下载ID
			long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Returns before unregistering, so the receiver stays registered until its own ID
			// arrives.
			if (downLoadId != mId) {
				return;
			}

			Log.d("DownloadTest", "installApk:");

			// Installs whatever file sits at the shared path, not a file tied to this URL.
			installAPK(context, CommonCons.APP_FILE_NAME);

			if (downLoadId == mId && DownloadAppManager.downloadIdMap.containsValue(mId)) {
				DownloadAppManager.downloadIdMap.remove(mAppUrl);
			}
		}
		context.getApplicationContext().unregisterReceiver(this);
	}

	/**
	 * Does nothing when the file is missing; any exception is logged rather than thrown.
	 */
	public static void installAPK(Context context, String filename) {
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			File apkfile = new File(filename);
			if (apkfile.exists()) {
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					//参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //provider授权
					uri = DownloadApkFileProvider.getUriForFile(context, context.getPackageName() + ".updateFileProvider", apkfile);
				} else {
					uri = Uri.fromFile(apkfile);
				}

				intent.setDataAndType(uri, "application/vnd.android.package-archive");

				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e(TAG,"安装失败");
			e.printStackTrace();
		}
	}
}
