package com.zentabex.adsdk;

/**
 * Calls the banner's onAdResponse whenever it is posted or scheduled.
 */
class RefreshTask implements Runnable
{
	final AdBannerView refresher;
	
	RefreshTask(AdBannerView refresher)
	{
		this.refresher = refresher;
	}
	@Override
	public void run() 
	{
		refresher.onAdResponse();
	}

}
