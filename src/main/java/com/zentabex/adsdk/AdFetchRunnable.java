/*
 * Runs the AdView's fetcher with its current request and controller; any exception is posted to
 * the view's handler as a FetchErrorNotifier.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class AdFetchRunnable implements Runnable
{
	final AdView adView;
	
	public AdFetchRunnable(AdView adView)
	{
		this.adView = adView;
	}
	@Override
	public void run() {
		try 
		{
			adView.adFetcher.fetch(AdView.getAdRequest(adView), AdView.getAdController(adView));
		} catch (Exception e)
		{
			AdView.getHandler(adView).post(new FetchErrorNotifier(this, e));
			
		}
	}

}
