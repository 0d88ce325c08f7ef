/*
 * Posted to the DownloadTask handler once a download returns a path. On HTTP 200 it turns the
 * ongoing notification into an auto-cancelling "done" notification that opens the installer, then
 * starts the download report. Otherwise it removes the notification.
 */
package com.zentabex.adsdk;

import android.app.Notification;
import android.app.PendingIntent;

import java.net.HttpURLConnection;

class DownloadCompleteRunnable implements Runnable {
	final DownloadTask task;
	
	DownloadCompleteRunnable(DownloadTask task)
	{
		this.task = task;
	}

	@Override
	public void run() {
		//下载成功才有通知
		if (task.responseCode == HttpURLConnection.HTTP_OK)
		{
			// Tapping the notification now launches the installer for the saved APK instead of the
			// web view.
			task.installIntent = ApkUtils.getInstallIntent(task.getApkPath());
			task.pendingIntent = PendingIntent.getActivity(task.context, 0, task.installIntent, 0);
			task.notification.flags = Notification.FLAG_AUTO_CANCEL;
			task.notification.icon = android.R.drawable.stat_sys_download_done;
			task.notification.setLatestEventInfo(task.context, "下载完毕,点击打开", "100%", task.pendingIntent);
			task.notificationManager.notify(task.notificationId, task.notification);
			
			task.reportAsync();
		}
		else
		{
			// responseCode stays -1 when connecting threw, so that case also ends here.
			task.notificationManager.cancel(task.notificationId);
		}
	}
}
