/*
 * An ad's id and click URL, set within the package and read through the getters.
 */
package com.zentabex.adsdk;

/**
 * An ad as the server sent it.
 */
public class Ad {
	String id;
	String clickUrl;

	public String getId() {
		return id;
	}

	public String getClickUrl() {
		return clickUrl;
	}
}
