/*
 * Handles the progress dialog's cancel button. It sets the task's cancelled flag, which stops the
 * copy loop in doInBackground, removes the dialog and the notification, and finishes the context,
 * which must be an Activity.
 */
package com.zentabex.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class CancelClickListener implements
		DialogInterface.OnClickListener {
	final DownloadTask task;
	private final Context context;
	
	
	CancelClickListener(DownloadTask task , Context context)
	{
		this.task = task;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.cancelled = 1;
    	task.progressDialog.dismiss();
    	task.notificationManager.cancel(task.notificationId);
    	((Activity)context).finish();

	}

}
