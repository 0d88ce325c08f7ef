package com.zentabex.adsdk;

import android.webkit.JavascriptInterface;

/**
 * Bound to page script as "_VideoEnabledWebView" and holds the view it was added to.
 */
class JavascriptBridge implements Runnable {
	final VideoEnabledWebView webView;

	JavascriptBridge(VideoEnabledWebView webView) {
		this.webView = webView;
	}

	/**
	 * Called by page script when the fullscreen video ends; hides it on the UI thread.
	 */
	@JavascriptInterface
	public void notifyVideoEnd() {
		webView.post(this);
	}

	@Override
	public void run() {
		if (webView.chromeClient != null)
			webView.chromeClient.onHideCustomView();
	}
}
