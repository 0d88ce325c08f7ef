/*
 * Runnable that calls the AdView's onAdResponse each time it runs.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class RefreshTask implements Runnable
{
	final AdView adView;
	
	public RefreshTask(AdView adView)
	{
		this.adView = adView;
	}
	@Override
	public void run() 
	{
		adView.onAdResponse();
	}

}
