/*
 * Runnable posted by AdFetchRunnable after a fetch throws; it passes the exception to the fetch
 * task's AdView listener, if any, through noAdFound.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

class FetchErrorNotifier implements Runnable
{	
	final AdFetchRunnable fetchTask;
	private final Exception error;

	FetchErrorNotifier(AdFetchRunnable fetchTask, Exception error)
	{
		this.fetchTask = fetchTask;
		this.error = error;
	}

	@Override
	public void run()
	{
		if (AdView.getListener(fetchTask.adView) != null)
			AdView.getListener(fetchTask.adView).noAdFound(this.error);												
	};
}
