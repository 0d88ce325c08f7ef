/*
 * Shows a WebView's fullscreen custom view in place of a content view: onShowCustomView hides the
 * content view, adds the frame to the container view and records the callback, and
 * onHideCustomView reverses these steps. The end of playback is caught either through MediaPlayer
 * listeners on a focused VideoView child or through injected page script that calls the bridge,
 * and both paths end in onHideCustomView. A FullscreenListener, if set, hears each start and stop,
 * and the customViewShowing flag keeps show and hide paired.
 */
package com.zentabex.adsdk;

import android.app.ActionBar.LayoutParams;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class FullscreenChromeClient extends WebChromeClient implements
		OnCompletionListener, OnErrorListener, OnPreparedListener {
	private FullscreenListener fullscreenListener;
	private ViewGroup containerView;
	private View contentView;
	private View loadingView;
	// used for fullscreen videoview.
	private FrameLayout customViewContainer;
	/**
	 * True from showing a FrameLayout custom view until it is hidden; it makes repeated hide calls
	 * do nothing.
	 */
	private boolean customViewShowing;
	private WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * Set only by the four-argument constructor; while it is null, the end-of-video script is
	 * never injected.
	 */
	private VideoEnabledWebView webView;

	public FullscreenChromeClient(View contentView, ViewGroup containerView) {

		this.contentView = contentView;
		this.containerView = containerView;
		this.loadingView = null;
		this.webView = null;
		customViewShowing = false;
	}

	public FullscreenChromeClient(View contentView, ViewGroup containerView,
			View loadingView) {
		this.contentView = contentView;
		this.containerView = containerView;
		this.loadingView = loadingView;
		this.webView = null;
		customViewShowing = false;
	}

	public FullscreenChromeClient(View contentView, ViewGroup containerView,
			View loadingView, VideoEnabledWebView webView) {
		this.contentView = contentView;
		this.containerView = containerView;
		this.loadingView = loadingView;
		this.webView = webView;
		customViewShowing = false;
	}

	public FullscreenChromeClient() {

	}

	public boolean isCustomViewShowing() {

		return customViewShowing;
	}

	public void setFullscreenListener(FullscreenListener fullscreenListener) {
		this.fullscreenListener = fullscreenListener;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Views that are not FrameLayouts are ignored: nothing is stored and the callback is never
		// invoked.
		if (view instanceof FrameLayout) {
			// A video wants to be shown
			FrameLayout frameLayout = (FrameLayout) view;
			// A VideoView found here gets this client's prepared, completion and error listeners
			// below.
			View focusedChild = frameLayout.getFocusedChild();

			// Save video related variables
			customViewShowing = true;
			customViewContainer = frameLayout;
			customViewCallback = callback;

			// Hide the content view.
			contentView.setVisibility(View.GONE);

			// Finally show the custom_view container.
			containerView.addView(customViewContainer, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			containerView.setVisibility(View.VISIBLE);

			if (focusedChild instanceof VideoView) {
				VideoView videoView = (VideoView) focusedChild;

				videoView.setOnPreparedListener(this);
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);
			} else {
				// Not a VideoView: hook the HTML5 video's end event through the JS bridge.
				if (webView != null
						&& webView.getSettings().getJavaScriptEnabled() == true) {
					// The script takes the page's first video element and, if there is one, adds a
					// one-shot ended handler that calls notifyVideoEnd on the bridge bound as
					// _VideoEnabledWebView.
					String js = "javascript:"
							+ "_ytrp_html5_video = document.getElementsByTagName('video')[0];";
					js += "if (_ytrp_html5_video !== undefined) {";
					js += "function _ytrp_html5_video_ended() {";
					js += "_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);";
					js += "_VideoEnabledWebView.notifyVideoEnd();";
					js += "}";
					js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
					js += "}";
					webView.loadUrl(js);
				}
			}

			if (fullscreenListener != null) {
				fullscreenListener.onFullscreenChanged(true);
			}
		}
	}

	/**
	 * The requested orientation is ignored; this behaves as the two-argument form.
	 */
	public void onShowCustomView(View view, int requestedOrientation,
			CustomViewCallback callback) {
		onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		// Order: hide and detach the container, restore the content view, tell WebView through the
		// callback, then clear the state before notifying the listener.
		if (customViewShowing) {
			// Hide the video.
			containerView.setVisibility(View.GONE);

			// Remove the custom view.
			containerView.removeView(customViewContainer);

			// Show the content view.
			contentView.setVisibility(View.VISIBLE);

			// Finally call callback method.
			if (customViewCallback != null)
				customViewCallback.onCustomViewHidden();

			customViewShowing = false;
			customViewContainer = null;
			customViewCallback = null;

			if (fullscreenListener != null) {
				fullscreenListener
						.onFullscreenChanged(false);
			}
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// The loading view shown here is hidden again in onPrepared once the VideoView's player is
		// ready.
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			return loadingView;
		} else {
			return super.getVideoLoadingProgressView();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onHideCustomView();
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion afterwards, so a playback error also
	 * leaves fullscreen.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Returns true only when a custom view was showing and has now been hidden.
	 */
	public boolean exitFullscreen() {
		if (customViewShowing) {
			onHideCustomView();
			return true;
		} else {
			return false;
		}
	}
}
