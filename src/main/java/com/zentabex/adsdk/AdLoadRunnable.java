/*
 * Loads an ad response for an AdView: it builds the request URL, parses it with an AdParser,
 * stores the result, and posts the view's ad-loaded runnable when a response exists.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class AdLoadRunnable implements Runnable
{
	final AdView adView;
	public AdLoadRunnable(AdView adView)
	{
		this.adView = adView;
	}
	@Override
	public void run() {
		final AdParser parser;
		
		// A ready response, when present, seeds the parser instead of an empty one.
		if (AdView.getReadyResponse(adView) == null)
			parser = new AdParser();
		else
			parser = new AdParser(AdView.getReadyResponse(adView));
		try
		{	
			AdView.setRequestUrl(adView, AdView.createRequestUrl(adView));
			AdView.setAdResponse(adView, (AdResponse) parser.load(AdView.getRequestUrl(adView)));
			
			// Post the AdView's callback once an ad response is present.
			if (AdView.getAdResponse(adView) != null)
				AdView.getHandler(adView).post(AdView.getAdLoadedRunnable(adView));
			
		}
		catch (Throwable t)
		{
			AdView.handleLoadError(adView, t);
		}			
		// Clear the loader thread.
		AdView.setLoaderThread(adView, null);
	}

}
