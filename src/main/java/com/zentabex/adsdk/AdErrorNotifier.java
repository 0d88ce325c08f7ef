/*
 * Runnable that reports a stored error to the AdView's listener through noAdFound; a null listener
 * makes run a no-op.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class AdErrorNotifier implements Runnable
{
	final AdView adView;
	private final Throwable error;
	
	public AdErrorNotifier(AdView adView, Throwable error)
	{	
		this.adView = adView;
		this.error = error;
	}
	@Override
	public void run() 
	{
		if (AdView.getListener(adView) != null) 
		{
			AdView.getListener(adView).noAdFound(this.error);
		}
	}

}
