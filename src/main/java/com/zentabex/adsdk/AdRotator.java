/*
 * Plays an ad's frames on the main thread. start puts a single ImageView into the container and
 * posts this rotator. Each run shows one frame and reposts itself after that frame's duration,
 * until stop removes the pending post. The started flag keeps a second chain of posts from
 * starting, and index survives stop, so a restart continues with the next frame.
 */
package com.zentabex.adsdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentabex.adsdk.banner.InAppWebView;

import java.util.ArrayList;

/**
 * Shows the ad's animation frames one after another in the container, looping, each at its x,y
 * for its DurationMillis. A tap opens the ad's click URL in InAppWebView.
 */
public class AdRotator implements Runnable, View.OnClickListener {
	private static final String TAG = "AdRotator";
	private final Context context;
	private final ViewGroup container;
	private final AdResponse response;
	private final ImageView imageView;
	/**
	 * A main-looper handler, so run and its view updates always happen on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;
	private int index;

	public AdRotator(Context context, ViewGroup container, AdResponse response,
			AdRequest request, AdListener listener) {
		this.context = context;
		this.container = container;
		this.response = response;
		imageView = new ImageView(context);
		imageView.setOnClickListener(this);
	}

	public static void logCurrentTime() {
		Log.d(TAG, "Ad loaded at " + System.currentTimeMillis());
	}

	/**
	 * Does nothing when already started or when the ad has no frames.
	 */
	public void start() {
		ArrayList frames = response.getFrames();
		if (started || frames == null || frames.isEmpty())
			return;
		started = true;
		// Replaces the container's children only when this image view isn't already there. A
		// restart keeps the view, while a new rotator clears the previous ad's view.
		if (imageView.getParent() != container) {
			container.removeAllViews();
			container.addView(imageView);
		}
		handler.post(this);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(this);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Shows the next frame and schedules the one after it.
	 */
	@Override
	public void run() {
		ArrayList frames = response.getFrames();
		AnimationFrame frame = (AnimationFrame) frames.get(index);
		// Frames carry Base64 image bytes; if BitmapFactory cannot decode them it returns null,
		// and the view shows no image.
		byte[] image = Base64.decode(frame.getImageData(), Base64.DEFAULT);
		imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		imageView.setX(frame.getX());
		imageView.setY(frame.getY());
		// Wraps around, so index always stays below the size: with 3 frames it runs 0, 1, 2, 0.
		index = (index + 1) % frames.size();
		// The delay is the shown frame's own duration: a 500 ms frame stays 500 ms before the next
		// one appears.
		handler.postDelayed(this, frame.getDurationMillis());
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(context, InAppWebView.class);
		intent.putExtra(InAppWebView.EXTRA_URL, response.getClickUrl());
		// Needed because the context need not be an Activity, for example the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
