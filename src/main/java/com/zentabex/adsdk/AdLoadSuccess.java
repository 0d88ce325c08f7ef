/*
 * Runs after AdLoadTask stores the ad animation: it logs the time, then replaces the AdView's
 * rotator with one built from its context, container, response, request and listener.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

class AdLoadSuccess implements Runnable
{
	final AdLoadTask loadTask;
	
	AdLoadSuccess(AdLoadTask loadTask)
	{
		this.loadTask = loadTask;
	}
	
	@Override
	public void run()
	{  		
		AdRotator.logCurrentTime();
		AdView.setRotator(loadTask.adView,
				new AdRotator(loadTask.adView.getContext(), 
						AdView.getAdContainer(loadTask.adView), AdView.getAdResponse(loadTask.adView), 
						AdView.getAdRequest(loadTask.adView), 
						AdView.getListener(loadTask.adView)));
	}
}
