/*
 * Runs on its own thread after a successful download. It takes the server URL from AdView, builds
 * the APK description, adds the device ID and passes everything to ApiClient.postSigned under the
 * name "downloadok".
 */
package com.zentabex.adsdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zentabex.adsdk.banner.AdView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

class ReportDownloadRunnable implements Runnable{
	final DownloadTask task;
	
	ReportDownloadRunnable(DownloadTask task)
	{
		this.task = task;
	}

	@Override
	public void run() {
		task.serverUrl = AdView.serverURL;
		
		ArrayList params = task.buildReportParams();
		
		try
		{
			TelephonyManager tm = (TelephonyManager) task.context.getSystemService(Context.TELEPHONY_SERVICE);
			params.add(new BasicNameValuePair("deviceId", tm.getDeviceId()));
			new ApiClient().postSigned(task.serverUrl, "downloadok", params);
		}
		catch (Exception e)
		{
			// A failed device-ID lookup or post is only printed. buildReportParams runs outside
			// this try, so a failure there ends the thread.
			e.printStackTrace();
		}
	}
}
