/*
 * Posted to the task's handler when a download fails. It removes the download notification,
 * dismisses the progress dialog and shows a non-cancelable alert with the error text, whose only
 * button closes it.
 */
package com.zentabex.adsdk;

import android.app.AlertDialog;

class ShowErrorRunnable implements Runnable{
		final DownloadTask task;
		private final String errorMsg;
	
		ShowErrorRunnable(DownloadTask task, String errorMsg)
		{
			this.task = task;
			this.errorMsg = errorMsg;
		}
		
		@Override
		public void run() {
			task.notificationManager.cancel(task.notificationId);
	    	task.progressDialog.dismiss();
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(task.context);
			builder.setTitle(android.R.string.dialog_alert_title);
	    	builder.setMessage(errorMsg);
	    	builder.setCancelable(false);
	    	builder.setPositiveButton(android.R.string.cancel, new DismissClickListener(this));
	    	builder.show();
		}
}
