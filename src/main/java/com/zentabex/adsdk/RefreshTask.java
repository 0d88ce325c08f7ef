package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

/**
 * Calls the banner's onAdResponse whenever it is posted or scheduled.
 */
public class RefreshTask implements Runnable
{
	final AdView refresher;
	
	public RefreshTask(AdView refresher)
	{
		this.refresher = refresher;
	}
	@Override
	public void run() 
	{
		refresher.onAdResponse();
	}

}
