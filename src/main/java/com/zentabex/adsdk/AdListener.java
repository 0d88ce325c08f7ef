/*
 * Callbacks about the banner's ads; the close mark reports closedByUser as true.
 */
package com.zentabex.adsdk;

/**
 * Implemented by the app to hear of the banner's ads.
 */
public interface AdListener {
	public void noAdFound(Throwable error);

	public void adClosed(Ad ad, boolean closedByUser);
}
