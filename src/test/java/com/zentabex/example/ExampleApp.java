package com.zentabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import adserver.AdServer;

import com.zentabex.adsdk.Ad;
import com.zentabex.adsdk.AdListener;
import com.zentabex.adsdk.AdRequest;
import com.zentabex.adsdk.banner.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An app using the SDK: an Activity holding an AdView, run under Robolectric against the ad
 * server's stand-in on the port of -Dadserver.port (8089 by default). It prints the listener's
 * calls and each frame that the banner shows, then taps the close mark.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	public static class BannerActivity extends Activity implements AdListener {
		AdView adView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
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

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer(Integer.getInteger("adserver.port", 8089));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdView.serverURL = server.url();
		System.out.println("ad server stand-in at " + server.url());

		BannerActivity activity = Robolectric.setupActivity(BannerActivity.class);
		Bitmap last = null;
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ViewGroup container = AdView.getAdContainer(activity.adView);
			if (AdView.isShowing(activity.adView) && container.getChildCount() > 0) {
				ImageView image = (ImageView) container.getChildAt(0);
				Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
				if (frame != last)
					System.out.printf("frame shown: ad %s, %dx%d at x=%.0f y=%.0f, colour #%06X%n",
							AdView.getAdResponse(activity.adView).getId(), frame.getWidth(), frame.getHeight(),
							image.getX(), image.getY(), frame.getPixel(0, 0) & 0xFFFFFF);
				last = frame;
			}
		}
		System.out.println("tap on the close mark");
		activity.adView.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}
}
