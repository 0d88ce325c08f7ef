/*
 * Callback told of a toggle, with true meaning landscape.
 */
package com.zentabex.adsdk;

public interface ToggleListener {
	public void onToggle(boolean isLandscape);

}
