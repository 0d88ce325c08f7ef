/*
 * Closes the error alert built by ShowErrorRunnable when its one button is pressed.
 */
package com.zentabex.adsdk;

import android.content.DialogInterface;

class DismissClickListener implements
		DialogInterface.OnClickListener {
		final ShowErrorRunnable parent;
	
		DismissClickListener(ShowErrorRunnable parent)
		{
			this.parent = parent;
		}
		

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

}
