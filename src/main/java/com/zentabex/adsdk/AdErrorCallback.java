/*
 * Runnable that forwards a stored Throwable to the AdView listener's noAdFound, doing nothing when
 * no listener is set at run time.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class AdErrorCallback implements Runnable
{
	
	final AdView adView;
	private final Throwable error;
	public AdErrorCallback(AdView adView,Throwable error)
	{
		this.adView = adView;
		this.error = error;
	}
	@Override
	public void run() {
		if (AdView.getListener(adView) != null)
    	{  		
    		AdView.getListener(adView).noAdFound(error);
    	}
		
	}

}
