package com.zentabex.adsdk;

/**
 * Bound to page script as "_VideoEnabledWebView" and holds the view it was added to.
 */
class JavascriptBridge {
	final VideoEnabledWebView webView;

	JavascriptBridge(VideoEnabledWebView webView) {
		this.webView = webView;
	}

}
