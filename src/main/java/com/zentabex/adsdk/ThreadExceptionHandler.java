/*
 * Clears the AdView's loader-thread reference when a thread dies from an uncaught exception; the
 * exception itself is not reported.
 */
package com.zentabex.adsdk;

import com.zentabex.adsdk.banner.AdView;

public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler
{
	final AdView adView;
	public ThreadExceptionHandler(AdView adView)
	{
		this.adView = adView;
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		// Clear the loader thread.
		AdView.setLoaderThread(adView, null);
	}

}
