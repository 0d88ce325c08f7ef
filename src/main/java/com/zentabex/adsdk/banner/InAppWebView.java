/*
 * An activity that builds its layout in code: a VideoEnabledWebView with a hidden container above
 * it, which FullscreenChromeClient uses for fullscreen video. It loads the URL passed in EXTRA_URL
 * and hands every download to a new DownloadTask. The back key leaves fullscreen before it closes
 * the activity.
 */
package com.zentabex.adsdk.banner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zentabex.adsdk.DownloadTask;
import com.zentabex.adsdk.FullscreenChromeClient;
import com.zentabex.adsdk.VideoEnabledWebView;

/**
 * Shows the ad's page, the URL in EXTRA_URL, and plays its videos fullscreen. A download link
 * starts DownloadTask.
 */
public class InAppWebView extends Activity implements DownloadListener {
	/**
	 * Key of the extra that holds the page URL; AdRotator.onClick sets it.
	 */
	public static final String EXTRA_URL = "url";
	VideoEnabledWebView webView;
	FullscreenChromeClient chromeClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		webView = new VideoEnabledWebView(this);
		FrameLayout videoContainer = new FrameLayout(this);
		videoContainer.setVisibility(View.GONE);
		// Child order matters: BrowserTest finds the web view at index 0 and the video container
		// at index 1.
		root.addView(webView);
		root.addView(videoContainer);
		setContentView(root);

		chromeClient = new FullscreenChromeClient(webView, videoContainer, null, webView);
		webView.setWebChromeClient(chromeClient);
		// A plain WebViewClient keeps link navigation inside this web view rather than handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(this);
		String url = getIntent().getStringExtra(EXTRA_URL);
		// With no URL, for example when started without the extra, a blank page loads.
		webView.loadUrl(url == null ? "about:blank" : url);
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		// Only the URL is used; user agent, disposition, MIME type and length are ignored.
		new DownloadTask(this).execute(url);
	}

	/**
	 * Leaves fullscreen first, then the page.
	 */
	@Override
	public void onBackPressed() {
		// exitFullscreen returns true when it left fullscreen, so the same back press does not
		// also close the activity.
		if (!chromeClient.exitFullscreen())
			super.onBackPressed();
	}
}
