/*
 * Handles the dialog's Open button, which is enabled only after the APK is saved. It dismisses the
 * dialog, starts the installer for the downloaded file and finishes the context, which must be an
 * Activity.
 */
package com.zentabex.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class OpenClickListener implements DialogInterface.OnClickListener {
    final DownloadTask task;
    private final Context context;
	
	OpenClickListener(DownloadTask task, Context context)
	{
		this.task = task;
		this.context = context;
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {

    	task.progressDialog.dismiss();
    	task.installIntent = ApkUtils.getInstallIntent(task.getApkPath());
    	context.startActivity(task.installIntent); 
        ((Activity) context).finish();
	}

}
