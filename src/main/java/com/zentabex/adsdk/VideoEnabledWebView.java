/*
 * WebView that keeps a FullscreenChromeClient reference and binds a JavascriptBridge as
 * _VideoEnabledWebView, so page script can end fullscreen video; every load method first adds the
 * bridge, at most once per view.
 */
package com.zentabex.adsdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

public class VideoEnabledWebView extends WebView {
	/**
	 * Package-visible so JavascriptBridge can call onHideCustomView; stays null unless a
	 * FullscreenChromeClient is set.
	 */
	FullscreenChromeClient chromeClient;
	private boolean jsBridgeAdded = false;

	public VideoEnabledWebView(Context context) {
		super(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// JavaScript is switched on for any client, since the end-of-video script and the bridge
		// need it.
		super.getSettings().setJavaScriptEnabled(true);

		if (client instanceof FullscreenChromeClient)
			this.chromeClient = (FullscreenChromeClient) client;

		super.setWebChromeClient(client);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		addJsBridge();
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		addJsBridge();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadUrl(String url) {
		addJsBridge();
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map additionalHttpHeaders) {
		addJsBridge();
		super.loadUrl(url, additionalHttpHeaders);
	}

	private void addJsBridge() {

		System.out.println(jsBridgeAdded);
		// The flag is set even below API 17, where no interface is bound, so this check runs only
		// once per view.
		if (jsBridgeAdded == false) {
			// Before API 17 every public method of a bound object, including
			// those reached through reflection, is callable from page script.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				addJavascriptInterface(new JavascriptBridge(this),
						"_VideoEnabledWebView");
			}
			jsBridgeAdded = true;
		}
	}
}
