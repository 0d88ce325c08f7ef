/*
 * Helpers for a downloaded APK: where to save it, in the app's external files directory under the
 * URL's last path segment, and the intent that opens the package installer on it.
 */
package com.zentabex.adsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkUtils {
	public static Intent getInstallIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static String getSavePath(Context context, String url) {
		return new File(context.getExternalFilesDir(null), getFileName(url)).getPath();
	}

	public static String getFileName(String url) {
		return Uri.parse(url).getLastPathSegment();
	}
}
