/*
 * Plays a scripted session of the SDK in a fixed order, printing each step as it goes. run sets
 * the static AdView settings before BannerActivity is created. It then alternates actions with
 * calls to watch, which advances the looper and reports changes. watch keeps lastRotator and
 * lastFrame between calls, so each new ad and each new frame prints once across the whole run.
 * After the tap, the download is started by hand through the browser's WebView download listener.
 * The run then waits on the progress dialog, the notification and the server's reports.
 */
package com.zentabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import adserver.AdServer;

import com.zentabex.adsdk.Ad;
import com.zentabex.adsdk.AdListener;
import com.zentabex.adsdk.AdRequest;
import com.zentabex.adsdk.AdRotator;
import com.zentabex.adsdk.banner.AdView;
import com.zentabex.adsdk.banner.InAppWebView;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An app using the SDK: an Activity holding an AdView, run under Robolectric against the ad
 * server's stand-in on the port of -Dadserver.port (8089 by default). It prints the listener's
 * calls and what the user sees: the banner's frames and refreshes, the screen turned off and on,
 * a tap on the ad, the download of the page's APK, and a tap on the close mark.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/**
	 * Creates its AdView in onCreate and makes it the content view, as the tests' attach does; its
	 * listener methods only print.
	 */
	public static class BannerActivity extends Activity implements AdListener {
		AdView adView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// "example-app" is the uid the server sees in the ad query.
			adView = new AdView(this, new AdRequest("example-app", "ExampleApp/1.0"), this);
			setContentView(adView);
		}

		@Override
		public void noAdFound(Throwable error) {
			System.out.println("listener: noAdFound(" + error + ")");
		}

		@Override
		public void adClosed(Ad ad, boolean closedByUser) {
			System.out.println("listener: adClosed(ad " + ad.getId() + ", closedByUser=" + closedByUser + ")");
		}
	}

	/**
	 * Compared by identity, so a frame counts as new only when a different Bitmap object is shown.
	 */
	Bitmap lastFrame;
	/**
	 * Starts null, so the first rotator the view has counts as a new ad.
	 */
	AdRotator lastRotator;

	/** Runs the app for the given tenths of a second, printing each new ad and frame shown. */
	void watch(AdView adView, int tenths) throws InterruptedException {
		for (int i = 0; i < tenths; i++) {
			// The real sleep lets the server's threads answer; idleFor advances the looper clock
			// so frame and refresh timers fire. watch(adView, 50) advances 5000 ms, over two
			// refreshIntervals of 2000.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ViewGroup container = AdView.getAdContainer(adView);
			if (AdView.getAdController(adView) != lastRotator) {
				lastRotator = AdView.getAdController(adView);
				System.out.println("new ad shown: ad " + AdView.getAdResponse(adView).getId());
			}
			// Before the first ad, and after a close, there is no image to read.
			if (AdView.isShowing(adView) && container.getChildCount() > 0) {
				ImageView image = (ImageView) container.getChildAt(0);
				Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
				if (frame != lastFrame)
					System.out.printf("  frame %dx%d at x=%.0f y=%.0f, colour #%06X%n", frame.getWidth(),
							frame.getHeight(), image.getX(), image.getY(), frame.getPixel(0, 0) & 0xFFFFFF);
				lastFrame = frame;
			}
		}
	}

	@Test
	public void run() throws Exception {
		// A fixed port, unlike the tests' 0, so HttpServer.create fails if another process already
		// holds it.
		AdServer server = new AdServer(Integer.getInteger("adserver.port", 8089));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Set before setupActivity, because onCreate constructs the AdView.
		AdView.serverURL = server.url();
		AdView.refreshInterval = 2000;
		System.out.println("ad server stand-in at " + server.url() + ", refresh every 2 s");

		BannerActivity activity = Robolectric.setupActivity(BannerActivity.class);
		watch(activity.adView, 50);
		System.out.println("screen off");
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		watch(activity.adView, 10);
		System.out.println("screen on");
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		watch(activity.adView, 10);

		System.out.println("tap on the ad");
		AdView.getAdContainer(activity.adView).getChildAt(0).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		InAppWebView browser = Robolectric.buildActivity(InAppWebView.class, page).setup().get();
		String url = page.getStringExtra(InAppWebView.EXTRA_URL);
		System.out.println("browser opened " + url);
		// Robolectric's WebView shows no page: the page's APK link is handed on as a tap on it would be
		Matcher link = Pattern.compile("href=\"([^\"]+)\"")
				.matcher(new Scanner(new URL(url).openStream()).useDelimiter("\\A").next());
		// The Scanner's \A delimiter read the whole page as one token. find moves to the first
		// href, whose quoted value group(1) gives: the server's /apk/ad7.apk link.
		link.find();
		System.out.println("tap on the link " + link.group(1));
		shadowOf((TelephonyManager) browser.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Reached through the view tree: the content frame's first child, then that child's first
		// child.
		WebView webView = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		// Arguments are url, user agent, content disposition, mime type and length; only the url
		// is given.
		shadowOf(webView).getDownloadListener().onDownloadStart(link.group(1), "", null, "", 0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Polls up to 200 × 20 ms = 4 s until the neutral button is enabled, which the print below
		// reports as Open enabled.
		for (int i = 0; i < 200 && !progress.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Notification done = shadowOf((NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		System.out.println("download dialog: " + shadowOf(progress).getMessage() + " " + progress.getProgress()
				+ "%, Open enabled; notification: " + shadowOf(done).getContentTitle());
		// The report is posted to a server thread, so this polls up to 100 × 20 ms = 2 s. reports
		// holds only reports whose sign matched.
		for (int i = 0; i < 100 && server.reports.isEmpty(); i++)
			Thread.sleep(20);
		System.out.println("server got the signed report " + server.reports);

		System.out.println("tap on the close mark");
		activity.adView.getChildAt(1).performClick();
		// Idling runs the close and its adClosed print before the server stops.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}
}
