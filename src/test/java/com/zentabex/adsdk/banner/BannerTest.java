package com.zentabex.adsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import adserver.AdServer;

import com.zentabex.adsdk.Ad;
import com.zentabex.adsdk.AdListener;
import com.zentabex.adsdk.AdRequest;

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
	AdServer server;
	final List<String> heard = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		server = new AdServer(0);
		AdView.serverURL = server.url();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Override
	public void noAdFound(Throwable error) {
		heard.add("noAdFound " + error.getMessage());
	}

	@Override
	public void adClosed(Ad ad, boolean closedByUser) {
		heard.add("adClosed " + ad.getId() + " " + closedByUser);
	}

	AdView attach(String response) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AdView adView = new AdView(activity, new AdRequest("test-app", "test-agent"), this,
				response == null ? null : new ByteArrayInputStream(response.getBytes()));
		activity.setContentView(adView);
		return adView;
	}

	/** Runs the main looper until the ad shows or the listener hears of it, 10 s at most. */
	static void waitForAd(AdView adView, List<String> heard) throws InterruptedException {
		for (int i = 0; i < 200 && !AdView.isShowing(adView) && heard.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int shownColour(AdView adView) {
		ImageView image = (ImageView) AdView.getAdContainer(adView).getChildAt(0);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void bannerShowsTheAdsFramesOneAfterAnother() throws Exception {
		AdView adView = attach(null);
		waitForAd(adView, heard);

		assertTrue(heard.toString(), AdView.isShowing(adView));
		assertEquals(Color.RED, shownColour(adView));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Color.GREEN, shownColour(adView));
		assertEquals(10f, AdView.getAdContainer(adView).getChildAt(0).getX(), 0f);
		assertEquals("7", AdView.getAdResponse(adView).getId());
		assertTrue(server.adRequests.get(0), server.adRequests.get(0).contains("uid=test-app&carrier="));
	}

	@Test
	public void readyResponseIsShownWithoutAskingTheServer() throws Exception {
		AdView adView = attach("<ad><id>9</id><contentUrl>" + server.url()
				+ "/frames/9.xml</contentUrl><contentType>anim</contentType><cacheKey>9</cacheKey></ad>");
		waitForAd(adView, heard);

		assertTrue(heard.toString(), AdView.isShowing(adView));
		assertEquals(Color.RED, shownColour(adView));
		assertTrue(server.adRequests.isEmpty());
	}

	@Test
	public void loadErrorsReachNoAdFound() throws Exception {
		server.noFill = true;
		waitForAd(attach(null), heard);
		assertEquals("noAdFound Error Response received: No ad available", heard.remove(0));

		AdView adView = attach("<ad><id>8</id><contentUrl>http://127.0.0.1:1/frames/8.xml</contentUrl>"
				+ "<contentType>anim</contentType><cacheKey>8</cacheKey></ad>");
		waitForAd(adView, heard);
		assertTrue(heard.get(0), heard.remove(0).startsWith("noAdFound Error in HTTP request animation 2"));
		assertTrue(!AdView.isShowing(adView));

		server.stop();
		waitForAd(attach(null), heard);
		assertEquals("noAdFound Error in HTTP request 2", heard.remove(0));
	}
}
