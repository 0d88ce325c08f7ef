/*
 * Loads the animation for the AdView's current response, from cache when its key is cached or else
 * over the network, then posts AdLoadSuccess or AdLoadError to the view's handler.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class AdLoadTask implements Runnable
{	
	final AdView adView;
	
	public AdLoadTask(AdView adView)
	{
		this.adView = adView;
	}
	@Override
	public void run() {
		try
		{
			AnimationLoader loader = new AnimationLoader(AdView.getAdResponse(adView).getContentUrl(), 
					AdView.getAdResponse(adView).getCacheKey(), 
					AdView.getAdResponse(adView).getContentType(),
					AdView.getAdRequest(adView).getAnimationUserAgent());
			
	 		if (loader.isCached())
	 			AdView.setAdAnimation(adView, loader.loadFromCache(AdView.getAdResponse(adView).getCacheKey()));
	 		else
	 			AdView.setAdAnimation(adView, loader.fetch());
	 		
	 		AdView.getHandler(adView).post(new AdLoadSuccess(this));
		}
		catch (Exception e)
		{
			// Any exception, including one from a null response or request, is reported through
			// the handler rather than thrown.
			AdView.getHandler(adView).post(new AdLoadError(this, e));
		}
	}

}
