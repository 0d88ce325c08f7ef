/*
 * Robolectric tests of DownloadTask against a local AdServer. They cover a finished download with
 * its progress dialog, done notification, signed report and Open button, then auto-install, cancel
 * and failures. Each test builds a fresh InAppWebView as the task's activity and moves the task on
 * by idling the main looper. The static AdView settings are set before each test and reset after
 * it.
 */
package com.zentabex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import adserver.AdServer;

import com.zentabex.adsdk.banner.AdView;
import com.zentabex.adsdk.banner.InAppWebView;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	AdServer server;
	InAppWebView browser;
	NotificationManager notifications;

	@Before
	public void startServer() throws Exception {
		// The server's url() is used everywhere, so the tests assume no fixed port.
		server = new AdServer(0);
		// Points the static server URL at this server; the report checks read its reports list.
		AdView.serverURL = server.url();
		// The save path lies on external storage, which must appear mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		browser = Robolectric.buildActivity(InAppWebView.class).setup().get();
		notifications = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
		TelephonyManager telephony = (TelephonyManager) browser.getSystemService(Context.TELEPHONY_SERVICE);
		// The report's deviceId is checked against this value.
		shadowOf(telephony).setDeviceId("356938035643809");
	}

	@After
	public void stopServer() {
		server.stop();
		// autoInstallApk is static and would carry over into later tests if left true.
		AdView.autoInstallApk = false;
	}

	/** Starts the download as the browser's download listener does, and runs it to its end. */
	DownloadTask download(String name) throws Exception {
		DownloadTask task = new DownloadTask(browser);
		task.execute(server.url() + "/apk/" + name);
		return finish(task);
	}

	/** Runs the main looper until the task has ended, 4 s at most. */
	static DownloadTask finish(DownloadTask task) throws InterruptedException {
		// Up to 200 polls at 20 ms, about 4 s. The task works off the main thread, and its
		// main-thread steps run only when the looper is idled.
		for (int i = 0; i < 200 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs whatever the task posted as it finished.
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	@Test
	public void downloadEndsDoneWithOpenButtonAndSignedReport() throws Exception {
		DownloadTask task = download("ad7.apk");
		ProgressDialog dialog = task.progressDialog;
		String path = ApkUtils.getSavePath(browser, server.url() + "/apk/ad7.apk");
		assertEquals(path, task.getApkPath());
		// More than 20000 bytes shows that a real file was written.
		assertTrue(new File(path).length() > 20000);
		assertEquals(100, dialog.getProgress());
		assertEquals("ad7.apk", shadowOf(dialog).getMessage().toString());

		// The task keeps its notification id, so the test can look up the finished notification.
		Notification done = shadowOf(notifications).getNotification(task.notificationId);
		assertEquals(android.R.drawable.stat_sys_download_done, done.icon);
		assertEquals("下载完毕,点击打开", shadowOf(done).getContentTitle().toString());
		// Tapping the notification opens the installer on the saved path, with the APK MIME type.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(path, install.getData().getPath());

		// The report arrives in the background, so it is polled for up to 100 times at 20 ms.
		for (int i = 0; i < 100 && server.reports.isEmpty(); i++)
			Thread.sleep(20);
		Map<String, String> report = server.reports.get(0);
		assertEquals("ad7.apk", report.get("filename"));
		assertEquals("356938035643809", report.get("deviceId"));

		// Without auto-install, the neutral button is enabled once the download is done; pressing
		// it starts the install and finishes the browser.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(install.getData(), shadowOf(browser).getNextStartedActivity().getData());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void autoInstallStartsTheInstallAtOnce() throws Exception {
		// With auto-install, the install starts without a button press.
		AdView.autoInstallApk = true;
		download("ad7.apk");
		assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void cancelStopsTheDownloadAndDropsTheNotification() throws Exception {
		DownloadTask task = new DownloadTask(browser);
		task.execute(server.url() + "/apk/ad7.apk");
		// Cancels right after execute, before the download can finish.
		task.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		finish(task);

		assertFalse(task.progressDialog.isShowing());
		// Cancel removes the notification and sends no report.
		assertNull(shadowOf(notifications).getNotification(task.notificationId));
		assertTrue(browser.isFinishing());
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void errorsDropTheNotificationAndShowTheErrorDialog() throws Exception {
		AdView.autoInstallApk = true;
		// A file missing on the server and an unreachable port must both end the same way.
		String[] urls = { server.url() + "/apk/none.apk", "http://127.0.0.1:1/ad7.apk" };
		for (String url : urls) {
			DownloadTask task = new DownloadTask(browser);
			task.execute(url);
			finish(task);
			AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNull(shadowOf(notifications).getNotification(task.notificationId));
			assertFalse(task.progressDialog.isShowing());
			assertTrue(error.isShowing());
			// Even with autoInstallApk on, a failed download starts no install and leaves the
			// browser open.
			assertNull(shadowOf(browser).getNextStartedActivity());
			assertFalse(browser.isFinishing());
			// The error dialog's positive button closes it.
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(error.isShowing());
		}
	}
}
