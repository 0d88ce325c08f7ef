/*
 * Robolectric tests that run an AdView against a local AdServer and check three things: what the
 * view shows, what the server was asked, and what its listener heard. Each test attaches a view to
 * a fresh activity through attach. It then pumps the main looper with waitForAd until the ad shows
 * or a listener call arrives. The test class is itself the AdListener, so every callback lands in
 * heard as a string for the assertions to compare. AdView.serverURL and AdView.refreshInterval are
 * static, so startServer points the former at each test's server and stopServer resets the latter.
 */
package com.zentabex.adsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import adserver.AdServer;

import com.zentabex.adsdk.Ad;
import com.zentabex.adsdk.AdFetcher;
import com.zentabex.adsdk.AdListener;
import com.zentabex.adsdk.AdRequest;
import com.zentabex.adsdk.AdRotator;
import com.zentabex.adsdk.ToggleListener;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerTest implements AdListener {
	/**
	 * A new server per test, so adRequests and noFill start empty and false each time.
	 */
	AdServer server;
	/**
	 * Listener calls in order. waitForAd stops as soon as this is non-empty, so a test that waits
	 * more than once removes what it has checked first.
	 */
	final List<String> heard = new ArrayList<String>();
	final List<AdView> attached = new ArrayList<AdView>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS choose a free port; url() reads the real port back from the bound
		// address.
		server = new AdServer(0);
		// Static, so it must be set before any AdView is created in the test.
		AdView.serverURL = server.url();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Detaches the views, so that no timer of theirs goes on. */
	@After
	public void stopServer() {
		// Views with isOnline already false, such as the one the screen test replaces, are
		// skipped; their getParent() may be null.
		for (AdView adView : attached)
			if (adView.isOnline)
				((ViewGroup) adView.getParent()).removeView(adView);
		// Put back after the refresh test's 200, so a short interval does not carry into later
		// tests.
		AdView.refreshInterval = 60000;
		server.stop();
	}

	@Override
	public void noAdFound(Throwable error) {
		// For example "noAdFound Error Response received: No ad available" when the server has
		// noFill set.
		heard.add("noAdFound " + error.getMessage());
	}

	@Override
	public void adClosed(Ad ad, boolean closedByUser) {
		// For example "adClosed 7 true" after a tap on the close mark.
		heard.add("adClosed " + ad.getId() + " " + closedByUser);
	}

	/**
	 * A null response leaves the view to query the server. Otherwise the XML is handed to the view
	 * as a stream, which the ready-response test expects it to use without an ad query.
	 */
	AdView attach(String response) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AdView adView = new AdView(activity, new AdRequest("test-app", "test-agent"), this,
				response == null ? null : new ByteArrayInputStream(response.getBytes()));
		activity.setContentView(adView);
		attached.add(adView);
		return adView;
	}

	/** Runs the main looper until the ad shows or the listener hears of it, 10 s at most. */
	static void waitForAd(AdView adView, List<String> heard) throws InterruptedException {
		// Sleeping gives the server's threads time to answer; idle then runs what they posted to
		// the main looper. On timeout it returns silently, and the caller's assertTrue prints
		// heard.
		for (int i = 0; i < 200 && !AdView.isShowing(adView) && heard.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int shownColour(AdView adView) {
		// Child 0 of the ad container is the ImageView of the current frame. The server's frames
		// are one solid colour each, so pixel (0,0) identifies the frame.
		ImageView image = (ImageView) AdView.getAdContainer(adView).getChildAt(0);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void bannerShowsTheAdsFramesOneAfterAnother() throws Exception {
		AdView adView = attach(null);
		waitForAd(adView, heard);

		// The server sends frames RED at x 0, then GREEN at x 10, each for 500 ms. Idling 500 ms
		// should therefore move from the first frame to the second, whose x is 1 * 10.
		assertTrue(heard.toString(), AdView.isShowing(adView));
		assertEquals(Color.RED, shownColour(adView));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Color.GREEN, shownColour(adView));
		assertEquals(10f, AdView.getAdContainer(adView).getChildAt(0).getX(), 0f);
		assertEquals("7", AdView.getAdResponse(adView).getId());
		// uid comes from AdRequest's first argument, "test-app".
		assertTrue(server.adRequests.get(0), server.adRequests.get(0).contains("uid=test-app&carrier="));
	}

	@Test
	public void readyResponseIsShownWithoutAskingTheServer() throws Exception {
		// The contentUrl points at the server's frames. Only the server's catch-all branch records
		// into adRequests, so the frame download leaves it empty.
		AdView adView = attach("<ad><id>9</id><contentUrl>" + server.url()
				+ "/frames/9.xml</contentUrl><contentType>anim</contentType><cacheKey>9</cacheKey></ad>");
		waitForAd(adView, heard);

		assertTrue(heard.toString(), AdView.isShowing(adView));
		assertEquals(Color.RED, shownColour(adView));
		assertTrue(server.adRequests.isEmpty());
	}

	@Test
	public void loadErrorsReachNoAdFound() throws Exception {
		// With noFill the server answers <error>No ad available</error>, whose text should end up
		// in the noAdFound message.
		server.noFill = true;
		waitForAd(attach(null), heard);
		assertEquals("noAdFound Error Response received: No ad available", heard.remove(0));

		// Nothing listens on loopback port 1, so the frame download fails after the ad itself was
		// given.
		AdView adView = attach("<ad><id>8</id><contentUrl>http://127.0.0.1:1/frames/8.xml</contentUrl>"
				+ "<contentType>anim</contentType><cacheKey>8</cacheKey></ad>");
		waitForAd(adView, heard);
		assertTrue(heard.get(0), heard.remove(0).startsWith("noAdFound Error in HTTP request animation 2"));
		assertTrue(!AdView.isShowing(adView));

		// With the server stopped, the ad query itself fails, giving a message without
		// "animation".
		server.stop();
		waitForAd(attach(null), heard);
		assertEquals("noAdFound Error in HTTP request 2", heard.remove(0));
	}

	static void broadcast(AdView adView, String action) {
		// Idling afterwards lets the receivers run before the assertions look at the rotator and
		// timer.
		adView.getContext().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshReplacesTheRotatorWithEachNewAd() throws Exception {
		// Short enough that refreshes come within the 5 s poll below.
		AdView.refreshInterval = 200;
		AdView adView = attach(null);
		waitForAd(adView, heard);
		AdRotator first = AdView.getAdController(adView);
		// Polls up to 100 × 50 ms = 5 s until a new rotator object replaces the first.
		for (int i = 0; i < 100 && AdView.getAdController(adView) == first; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(first != AdView.getAdController(adView));
		assertFalse(first.isStarted());
		assertTrue(AdView.getAdController(adView).isStarted());
		assertTrue(server.adRequests.size() >= 2);
	}

	@Test
	public void screenAndNetworkChangesStopAndRestartTheBanner() throws Exception {
		AdView adView = attach(null);
		waitForAd(adView, heard);
		AdRotator rotator = AdView.getAdController(adView);

		broadcast(adView, Intent.ACTION_SCREEN_OFF);
		assertFalse(rotator.isStarted());
		assertNull(AdView.getTimer(adView));
		broadcast(adView, Intent.ACTION_SCREEN_ON);
		assertTrue(rotator.isStarted());
		assertNotNull(AdView.getTimer(adView));

		ConnectivityManager connectivity = (ConnectivityManager) adView.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored; a null active network is the offline case.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast(adView, ConnectivityManager.CONNECTIVITY_ACTION);
		assertFalse(rotator.isStarted());
		assertNull(AdView.getTimer(adView));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		broadcast(adView, ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(rotator.isStarted());
		assertNotNull(AdView.getTimer(adView));

		((Activity) adView.getContext()).setContentView(new View(adView.getContext()));
		assertFalse(adView.isOnline);
		broadcast(adView, Intent.ACTION_SCREEN_ON);
		assertFalse(rotator.isStarted());
		assertNull(AdView.getTimer(adView));
	}

	@Test
	public void closeMarkHidesTheAdAndTellsTheListener() throws Exception {
		AdView adView = attach(null);
		waitForAd(adView, heard);
		// The test treats the AdView's child 1 as the close mark, next to the ad container.
		adView.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(AdView.isShowing(adView));
		assertEquals(View.GONE, AdView.getAdContainer(adView).getVisibility());
		assertFalse(AdView.getAdController(adView).isStarted());
		assertEquals("[adClosed 7 true]", heard.toString());
	}

	@Test
	public void appFetcherGetsTheRequestAndItsErrorReachesNoAdFound() throws Exception {
		final List<AdRequest> fetched = new ArrayList<AdRequest>();
		Activity activity = Robolectric.setupActivity(Activity.class);
		AdRequest request = new AdRequest("test-app", "test-agent");
		// The constructor without a response stream is used. The fetcher is swapped in before the
		// view is attached, so it replaces the server query.
		AdView adView = new AdView(activity, request, this);
		adView.adFetcher = new AdFetcher() {
			@Override
			public void fetch(AdRequest request, AdRotator rotator) throws Exception {
				fetched.add(request);
				throw new Exception("fetch failed");
			}
		};
		activity.setContentView(adView);
		attached.add(adView);
		waitForAd(adView, heard);

		// assertSame: the very AdRequest given to the constructor reaches the fetcher, not a copy.
		assertSame(request, fetched.get(0));
		assertEquals("[noAdFound fetch failed]", heard.toString());
		assertTrue(server.adRequests.isEmpty());
	}

	@Test
	public void orientationChangesReachTheToggleListener() {
		final List<Boolean> toggles = new ArrayList<Boolean>();
		// Never attached and given a null request; only configuration dispatch is exercised.
		AdView adView = new AdView(Robolectric.setupActivity(Activity.class), null, this);
		adView.setToggleListener(new ToggleListener() {
			@Override
			public void onToggle(boolean isLandscape) {
				toggles.add(isLandscape);
			}
		});
		// A copy, so changing its orientation leaves the resources' own configuration untouched.
		Configuration config = new Configuration(adView.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		adView.dispatchConfigurationChanged(config);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		adView.dispatchConfigurationChanged(config);
		assertEquals("[true, false]", toggles.toString());
	}

	@Test
	public void tapOnTheAdOpensItsPageInTheBrowser() throws Exception {
		AdView adView = attach(null);
		waitForAd(adView, heard);
		// The tap should start an activity whose intent, built into an InAppWebView, loads the
		// clickUrl the server sent for ad 7.
		AdView.getAdContainer(adView).getChildAt(0).performClick();

		Intent started = shadowOf((Activity) adView.getContext()).getNextStartedActivity();
		InAppWebView browser = Robolectric.buildActivity(InAppWebView.class, started).setup().get();
		assertEquals(server.url() + "/page/7", shadowOf(browser.webView).getLastLoadedUrl());
	}
}
