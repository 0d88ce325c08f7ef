/*
 * Downloads an APK from the URL passed to execute, with a horizontal progress dialog and an
 * ongoing notification that both show percent complete. The constructor builds the dialog and
 * posts the first notification, and it creates the Handler, so it must run on a thread with a
 * Looper. doInBackground writes the file and sends all UI work through handler.post. When it
 * finishes, the task either starts the installer or enables the Open button. The listener and
 * runnable classes read and change this task through its package-private fields.
 */
package com.zentabex.adsdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.zentabex.adsdk.banner.AdView;
import com.zentabex.adsdk.banner.InAppWebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class DownloadTask extends AsyncTask<String, Integer, String>{
	URL url;
	HttpURLConnection connection;
	/**
	 * Every notify and cancel call uses this id, so all stages of one download update the same
	 * notification.
	 */
	int notificationId = 0;
	private String apkPath;
	NotificationManager notificationManager = null;
	Notification notification = null;
	private Intent launchIntent = null;
	PendingIntent pendingIntent = null;
	Intent installIntent;
	Notification.Builder builder;
	Context context;
	ProgressDialog progressDialog;
	String downloadUrl;
	String serverUrl;
	/**
	 * Stays -1 until the server answers. DownloadCompleteRunnable shows the "done" notification
	 * only when it is 200.
	 */
	int responseCode = -1;
	/**
	 * Set to 1 by CancelClickListener on the UI thread and read by the copy loop on the background
	 * thread. It is volatile so the loop sees the change.
	 */
	volatile int cancelled = 0;
	
	/**
	 * Bound to the Looper of the thread that builds the task. Posts from doInBackground therefore
	 * run on that thread.
	 */
	Handler handler = new Handler();
	
	public DownloadTask(Context context)
	{
		this.context = context;
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("下载提示");
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog can't be dismissed with Back, so it closes only through its buttons or the
		// task itself.
		progressDialog.setCancelable(false);
		// The neutral Open button starts the installer. onPreExecute disables it, and it is
		// enabled only after a finished download.
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "打开", new OpenClickListener(this, context));
		progressDialog.setButton2("取消", new CancelClickListener(this, context));
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(context, InAppWebView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
		// During the download, tapping the notification opens InAppWebView.
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); // 通知管理员
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download; // 设置图片
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.tickerText = "开始下载";
		notification.setLatestEventInfo(context, "准备下载", "0%", pendingIntent);
 
		notificationManager.notify(notificationId, notification);// id是通知的ID，如果通知的ID相同，是不会多个一起显示的。
	}
	

	@Override
	protected String doInBackground(String... params) {
		try
		{
			// params[0] is the APK URL, which also gives the save path and the file name. Any
			// other parameters are ignored.
			url = new URL(params[0]);
			downloadUrl = params[0];
			this.apkPath= ApkUtils.getSavePath(context, params[0]);
			final String fileName = ApkUtils.getFileName(params[0]);
			// setMessage is posted to the handler because this method runs off the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(fileName);
				}
			});
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				int total = connection.getContentLength();
				// The body is read from a stream that url.openStream() opens, while connection is
				// used for the status and the length.
				InputStream in = new BufferedInputStream(url.openStream());
				OutputStream out = new FileOutputStream(apkPath);// 文件输出流，
				byte[] bin = new byte[1024];// 以字节为单位传输文件的，一般为1024字节（1K）的传输
				long readSum = 0;
				int i = 0;
				// The loop also ends when cancelled becomes nonzero. The partial file is then
				// closed and its path returned, but onDownloadFinished ignores it because
				// cancelled is set.
				while ((i = in.read(bin)) != -1 && cancelled == 0) {// 读入流,保存在byte数组
					readSum += i;
					// readSum is a long so that readSum*100 cannot overflow. For example, total
					// 2,000,000 and readSum 500,000 give 25.
					int percent = (int)(readSum*100/total);
					publishProgress(percent);		
					out.write(bin, 0, i);// 写出流
					
				    notification.setLatestEventInfo(context, "正在下载..", percent + "%", pendingIntent);  
				  
				    notificationManager.notify(notificationId, notification);  
				}
				out.flush();
				out.close();
				in.close();
				return apkPath;
			} else {
				// A non-200 answer shows the bad-URL error text and falls through to return null.
				showError(context.getResources().getString(android.R.string.httpErrorBadUrl));
			}
		}
		catch(Exception e)
		{
			// Any exception, including a bad URL or a write failure, is shown to the user as its
			// toString text.
			showError(e.toString());
		}
		
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.show();
		// AlertDialog buttons exist only after show(), so the Open button is disabled here and not
		// in the constructor.
		progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		this.updateProgress(values);
	}
	
	protected void updateProgress(Integer... values) {
		super.onProgressUpdate(values);
		// values[0] is the percent from doInBackground, in the 0 to 100 range set by setMax.
		progressDialog.setProgress(values[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		this.onDownloadFinished(result);
	}
	
	/**
	 * Runs on the UI thread. A cancelled download or a null result does nothing here; the error
	 * dialog has already been posted for failures.
	 */
	protected void onDownloadFinished(String result) {
		if (cancelled == 0 && result != null)
		{
			//下载完毕后，变换通知形式  
			postCompletion();
			
			//如果设置了立即安装才自动安装，否则启用打开按钮
			if (AdView.autoInstallApk)
			{
				progressDialog.dismiss();
				installIntent = ApkUtils.getInstallIntent(getApkPath());
				context.startActivity(installIntent); 
				((Activity) context).finish();
			}
			else
			{  
				// The Open button is enabled only if a file exists at apkPath.
				enableOpenButton();
			}
		}
	}
	
	protected void enableOpenButton() {
		File file = new File(getApkPath());
		if(file.exists())
		{
			progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
		}
	}

	public String getApkPath() {
		return apkPath;
	}
	
	/*
	 *	下载结束通知
	 */
	void postCompletion() {
		// DownloadCompleteRunnable checks responseCode itself before it swaps the notification.
		handler.post(new DownloadCompleteRunnable(this));
	}
	
	/*
	 * 出错通知
	 */
	void showError(String errorMsg) {
		handler.post(new ShowErrorRunnable(this, errorMsg));
	}
	
	/*
	 *	后台向服务器发送下载统计
	 */
	void reportAsync() {
		// Each call starts a new thread, so the report's network work never runs on the UI thread.
		new Thread(new ReportDownloadRunnable(this)).start();
	}
	
	/*
	 * 统计下载数据
	 */
	ArrayList buildReportParams() {
		 // Reads the downloaded APK's manifest. When the archive parses, it adds appName (empty if
		 // there is no label), packageName, versionName and versionCode. The filename taken from
		 // the download URL is always added.
		 ArrayList params = new ArrayList();  

		 	PackageManager pManager=context.getPackageManager();
		 	PackageInfo packageInfo = pManager.getPackageArchiveInfo(getApkPath(), PackageManager.GET_ACTIVITIES);
		 
		 if (packageInfo != null)
		 {
			 ApplicationInfo appInfo = packageInfo.applicationInfo;
			 
			 if (appInfo != null)
			 {
				 String label;
				
				if(pManager.getApplicationLabel(appInfo)==null)
					label="";
				else
					label=pManager.getApplicationLabel(appInfo).toString();
				
				params.add(new BasicNameValuePair("appName", label));
			 }
			 
			 String packageName = appInfo.packageName;
			 String versionName = packageInfo.versionName;
			 String versionCode = String.valueOf(packageInfo.versionCode);
			 
			 params.add(new BasicNameValuePair("packageName", packageName));
			 params.add(new BasicNameValuePair("versionName", versionName));
			 params.add(new BasicNameValuePair("versionCode", versionCode));
		 }
		 
		 
		 String filename = ApkUtils.getFileName(downloadUrl);
		 params.add(new BasicNameValuePair("filename", filename));
		 
		 return params;
	}
	
}
