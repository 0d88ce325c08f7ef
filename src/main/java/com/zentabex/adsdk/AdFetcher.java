/*
 * Lets the app replace the view's own loader: when AdView.adFetcher is set, each reload starts an
 * AdFetchRunnable thread instead.
 */
package com.zentabex.adsdk;

/**
 * Handed in by the app to fetch ads its own way, with its request and the view's rotator.
 */
public interface AdFetcher {
	public void fetch(AdRequest request, AdRotator rotator) throws Exception;
}
