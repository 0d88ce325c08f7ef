/*
 * Runnable that tells the AdView's listener, if one is set, that an ad closed, passing the ad and
 * whether the user closed it.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class AdClosedNotifier implements Runnable
{
	final AdView adView;
	private final Ad ad;
	private final boolean closedByUser;
	
	public AdClosedNotifier(AdView adView,Ad ad,boolean closedByUser)
	{
		this.adView = adView;
		this.ad = ad;
		this.closedByUser = closedByUser;
	}
	@Override
	public void run() 
	{
		if (AdView.getListener(adView) != null)
			AdView.getListener(adView).adClosed(ad, closedByUser);
	}

}
