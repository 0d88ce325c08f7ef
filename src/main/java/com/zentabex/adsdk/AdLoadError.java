/*
 * Runnable posted by AdLoadTask when loading fails; it hands the exception to the task's AdView
 * listener through noAdFound, if one is set.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

class AdLoadError implements Runnable
{
	final AdLoadTask loadTask;
	private final Exception error;
	
	AdLoadError(AdLoadTask loadTask, Exception error)
	{
		this.loadTask = loadTask;
		this.error = error;
	}
	
	@Override
	public void run()
	{
		if (AdView.getListener(loadTask.adView) != null)
			AdView.getListener(loadTask.adView).noAdFound(this.error);												
	};
}
