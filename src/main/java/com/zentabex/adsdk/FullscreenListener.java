/*
 * Told true when FullscreenChromeClient enters fullscreen and false when it leaves.
 */
package com.zentabex.adsdk;

public interface FullscreenListener {

	public void onFullscreenChanged(boolean fullscreen);
}
