/*
 * Callback invoked by ShakeListener when accelerometer motion reaches its shake threshold.
 */
package com.zentabex.adsdk;

public interface OnShakeListener {
	public void onShake();
}
