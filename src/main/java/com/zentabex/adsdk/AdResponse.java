/*
 * Adds to the ad its content URL, content type, cache key and decoded frames; AdParser fills the
 * fields and AdView.setAdAnimation sets the frames.
 */
package com.zentabex.adsdk;

import java.util.ArrayList;

/**
 * The server's reply to an ad request: the ad and where its animation frames lie.
 */
public class AdResponse extends Ad {
	String contentUrl;
	int cacheKey;
	String contentType;
	/**
	 * A raw list whose items AdRotator casts to AnimationFrame. It stays null until set, which
	 * AdRotator.start treats as nothing to show.
	 */
	private ArrayList frames;

	public String getContentUrl() {
		return contentUrl;
	}

	public int getCacheKey() {
		return cacheKey;
	}

	public String getContentType() {
		return contentType;
	}

	public ArrayList getFrames() {
		return frames;
	}

	public void setFrames(ArrayList frames) {
		this.frames = frames;
	}
}
