/*
 * Robolectric tests of InAppWebView. The first covers the three ways fullscreen video ends: the
 * page script, the video finishing and the back key; the test, as FullscreenListener, records
 * every change. The second covers the blank default page and a download that cannot connect.
 */
package com.zentabex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zentabex.adsdk.banner.InAppWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest implements FullscreenListener {
	/**
	 * One entry per fullscreen change, true on entering and false on leaving, checked as a whole
	 * at the end.
	 */
	final List<Boolean> fullscreen = new ArrayList<Boolean>();

	@Override
	public void onFullscreenChanged(boolean fullscreen) {
		this.fullscreen.add(fullscreen);
	}

	static InAppWebView open(String url) {
		Intent intent = new Intent();
		if (url != null)
			intent.putExtra(InAppWebView.EXTRA_URL, url);
		// setup runs the activity through create, start and resume, so onCreate has built the web
		// view.
		return Robolectric.buildActivity(InAppWebView.class, intent).setup().get();
	}

	static VideoEnabledWebView webViewOf(Activity browser) {
		// Relies on InAppWebView's layout: its root FrameLayout is the content view's first child,
		// and the web view is the root's first child.
		ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		return (VideoEnabledWebView) root.getChildAt(0);
	}

	@Test
	public void fullscreenVideoEndsByScriptByCompletionOrByBack() {
		InAppWebView browser = open("http://127.0.0.1/page");
		VideoEnabledWebView webView = webViewOf(browser);
		FullscreenChromeClient client = (FullscreenChromeClient) shadowOf(webView).getWebChromeClient();
		client.setFullscreenListener(this);
		// The video container is the root's second child.
		View videoContainer = ((ViewGroup) webView.getParent()).getChildAt(1);

		FrameLayout html5 = new FrameLayout(browser);
		// Entering fullscreen with an HTML5 view hides the web view, shows the container and loads
		// a script that calls the bridge's notifyVideoEnd.
		client.onShowCustomView(html5, null);
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.VISIBLE, videoContainer.getVisibility());
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("_VideoEnabledWebView.notifyVideoEnd()"));
		((JavascriptBridge) shadowOf(webView).getJavascriptInterface("_VideoEnabledWebView")).notifyVideoEnd();
		// The exit shows only after the main looper is idled, so the bridge's call takes effect on
		// the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, videoContainer.getVisibility());

		FrameLayout player = new FrameLayout(browser);
		VideoView video = new VideoView(browser);
		video.setFocusable(true);
		player.addView(video);
		// The video is focused inside the player; the completion listener fired next is the one
		// the client set on it.
		video.requestFocus();
		client.onShowCustomView(player, null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertFalse(client.isCustomViewShowing());

		client.onShowCustomView(html5, null);
		// The first back press leaves fullscreen without finishing; only the second closes the
		// activity.
		browser.onBackPressed();
		assertFalse(client.isCustomViewShowing());
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
		// Three entries and three exits, one pair for each way of ending.
		assertEquals("[true, false, true, false, true, false]", fullscreen.toString());
	}

	@Test
	public void withoutUrlItOpensBlankAndAnApkLinkStartsTheDownload() throws Exception {
		InAppWebView browser = open(null);
		assertEquals("about:blank", shadowOf(webViewOf(browser)).getLastLoadedUrl());
		shadowOf(webViewOf(browser)).getDownloadListener().onDownloadStart("http://127.0.0.1:1/ad7.apk", "agent",
				null, "application/vnd.android.package-archive", 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// nothing listens there: the task ends with its error dialog
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == progress; i++) {
			// Polls up to 200 times at 20 ms, about 4 s, idling the main looper each time so the
			// task's main-thread steps run, until a newer dialog replaces the progress one.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}
}
