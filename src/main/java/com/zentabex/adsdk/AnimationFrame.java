/*
 * Holds one animation frame: a screen position (x, y), how long it is shown in milliseconds, and a
 * tag or an image-data string. Each constructor sets only one of tag and imageData, so the other
 * stays null until its setter is called.
 */
package com.zentabex.adsdk;

public class AnimationFrame {
	private int x;
	private int y;
	private int durationMillis;

	private String imageData;

	public String getImageData() {
		return imageData;
	}

	public void setImageData(String imageData) {
		this.imageData = imageData;
	}

	private String tag;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getDurationMillis() {
		return durationMillis;
	}

	public void setDurationMillis(int durationMillis) {
		this.durationMillis = durationMillis;
	}

	public AnimationFrame(String tag, int x, int y, int durationMillis) {
		this.tag = tag;
		this.x = x;
		this.y = y;
		this.durationMillis = durationMillis;
	}

	/**
	 * AnimationLoader builds every frame with this constructor, so frames it returns have a null
	 * tag.
	 */
	public AnimationFrame(int x, int y, int durationMillis, String imageData) {
		this.imageData = imageData;
		this.x = x;
		this.y = y;
		this.durationMillis = durationMillis;
	}

}
