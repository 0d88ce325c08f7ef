/*
 * Runnable that calls showContent on its AdView each time it is run.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class ShowContentRunnable implements Runnable
{
	final AdView adView;
	
	public ShowContentRunnable(AdView adView)
	{
		this.adView = adView;
	}
	
	@Override
	public void run() {
		adView.showContent();
	}

}
