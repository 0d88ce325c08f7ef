/*
 * A FrameLayout banner that drives the ad cycle. Attaching registers for screen and connectivity
 * broadcasts, creates the refresh timer, loads once and schedules repeat loads; detaching undoes
 * both. Loading runs on worker threads in package classes, which reach the view's private state
 * through the static accessors below. They hand results back by posting to the main-looper
 * handler: a new rotator through setRotator, which then shows the content, and errors through
 * handleLoadError. The showing flag records whether the ad is visible, so resume restarts frames
 * only for an ad the user has not closed.
 */
package com.zentabex.adsdk.banner;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentabex.adsdk.AdFetchRunnable;
import com.zentabex.adsdk.AdFetcher;
import com.zentabex.adsdk.AdErrorNotifier;
import com.zentabex.adsdk.AdClosedNotifier;
import com.zentabex.adsdk.AdListener;
import com.zentabex.adsdk.AdLoadRunnable;
import com.zentabex.adsdk.AdLoadTask;
import com.zentabex.adsdk.AdRequest;
import com.zentabex.adsdk.AdResponse;
import com.zentabex.adsdk.AdRotator;
import com.zentabex.adsdk.NetworkReceiver;
import com.zentabex.adsdk.PhoneInfo;
import com.zentabex.adsdk.RefreshTask;
import com.zentabex.adsdk.ShowContentRunnable;
import com.zentabex.adsdk.ThreadExceptionHandler;
import com.zentabex.adsdk.ToggleListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The banner an app places on screen. While it is attached to a window it loads an ad from
 * serverURL, shows its frames in the ad container, reloads it every refreshInterval and follows
 * screen and network changes. A tap on the close mark hides the ad.
 */
public class AdView extends FrameLayout implements View.OnClickListener {
	/** Base URL of the ad server, set by the app. */
	public static String serverURL;
	/** Install a downloaded APK at once instead of enabling the Open button. */
	public static boolean autoInstallApk;
	/** Milliseconds between two loads of the ad. */
	public static long refreshInterval = 60000;

	/** True while the view runs, from attach to detach. */
	public boolean isOnline;
	/** Handed in by the app to fetch ads its own way, in place of the view's loader. */
	public AdFetcher adFetcher;

	private final AdRequest request;
	private final AdListener listener;
	/**
	 * The stream of a ready reply given to the constructor; null when the server is to be asked.
	 */
	private final InputStream readyResponse;
	/**
	 * Main-looper handler through which worker threads hand back showing, closing and error work.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FrameLayout adContainer;
	private final TextView closeMark;
	/**
	 * Created with the view, but registered only between attach and detach.
	 */
	private final NetworkReceiver networkReceiver = new NetworkReceiver(this);
	private ToggleListener toggleListener;
	/**
	 * The last orientation seen, so onConfigurationChanged reports only real changes.
	 */
	private int orientation;
	private AdRequest requestUrl;
	private AdResponse adResponse;
	private AdRotator rotator;
	/**
	 * Non-null while a view loader runs; reloadAd starts no new loader while it is set.
	 */
	private Thread loaderThread;
	/**
	 * Null after pause. A cancelled Timer cannot schedule again, so resume makes a new one.
	 */
	private Timer timer;
	/**
	 * True from showContent until the close mark is tapped.
	 */
	private boolean showing;

	public AdView(Context context, AdRequest request, AdListener listener) {
		this(context, request, listener, null);
	}

	/**
	 * @param response
	 *            a ready reply of the ad server, shown instead of asking the server
	 */
	public AdView(Context context, AdRequest request, AdListener listener, InputStream response) {
		super(context);
		this.request = request;
		this.listener = listener;
		this.readyResponse = response;
		orientation = getResources().getConfiguration().orientation;

		adContainer = new FrameLayout(context);
		// Hidden until showContent.
		adContainer.setVisibility(GONE);
		addView(adContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		closeMark = new TextView(context);
		closeMark.setText("\u00d7");
		closeMark.setVisibility(GONE);
		closeMark.setOnClickListener(this);
		// Added after the container, so the FrameLayout draws it on top, in the top-right corner.
		addView(closeMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
	}

	public void setToggleListener(ToggleListener toggleListener) {
		this.toggleListener = toggleListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isOnline = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Lets NetworkReceiver react to screen on/off and connectivity changes while the view is
		// attached.
		getContext().registerReceiver(networkReceiver, filter);
		// A fresh timer on each attach, because the one cancelled on detach cannot be reused.
		timer = new Timer();
		// Loads at once, because scheduleRefresh's first run comes only after refreshInterval:
		// 60000 gives reloads at 60 s, 120 s and so on.
		reloadAd(this);
		scheduleRefresh(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		isOnline = false;
		// Undoes the registration made on attach; pause then cancels the timer and stops the
		// frames.
		getContext().unregisterReceiver(networkReceiver);
		pause();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real change calls the toggle listener, with true for landscape; other
		// configuration changes are ignored.
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			if (toggleListener != null)
				toggleListener.onToggle(orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Stops the rotator and the refresh timer.
	 */
	public void pause() {
		if (rotator != null)
			rotator.stop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Starts the rotator of the shown ad and the refresh timer again.
	 */
	public void resume() {
		// A closed ad stays hidden, because frames restart only while showing is true.
		if (rotator != null && showing)
			rotator.start();
		// Prevents a second timer, and doubled refreshes, when resume runs without a pause first.
		if (timer == null) {
			timer = new Timer();
			scheduleRefresh(this);
		}
	}

	public void showContent() {
		showing = true;
		adContainer.setVisibility(VISIBLE);
		closeMark.setVisibility(VISIBLE);
		if (rotator != null)
			rotator.start();
	}

	/**
	 * Loads the content of the new response on a worker thread.
	 */
	public void onAdResponse() {
		new Thread(new AdLoadTask(this)).start();
	}

	/**
	 * The close mark: hides the ad and tells the listener that the user closed it.
	 */
	@Override
	public void onClick(View view) {
		showing = false;
		adContainer.setVisibility(GONE);
		closeMark.setVisibility(GONE);
		if (rotator != null)
			rotator.stop();
		// Posted, so the listener hears of the close after this click handling has finished.
		handler.post(new AdClosedNotifier(this, adResponse, true));
	}

	/**
	 * These static accessors let package classes such as the load tasks reach the view's private
	 * state; each takes the view as its argument.
	 */
	public static AdListener getListener(AdView adView) {
		return adView.listener;
	}

	public static AdRequest getAdRequest(AdView adView) {
		return adView.request;
	}

	public static AdRotator getAdController(AdView adView) {
		return adView.rotator;
	}

	public static Handler getHandler(AdView adView) {
		return adView.handler;
	}

	public static InputStream getReadyResponse(AdView adView) {
		return adView.readyResponse;
	}

	public static AdRequest createRequestUrl(AdView adView) {
		// Builds a fresh request from the app's own on each call, with the phone data as it is
		// now.
		return new AdRequest(adView.request, new PhoneInfo(adView.getContext()));
	}

	public static void setRequestUrl(AdView adView, AdRequest requestUrl) {
		adView.requestUrl = requestUrl;
	}

	public static AdRequest getRequestUrl(AdView adView) {
		return adView.requestUrl;
	}

	public static void setAdResponse(AdView adView, AdResponse adResponse) {
		adView.adResponse = adResponse;
	}

	public static AdResponse getAdResponse(AdView adView) {
		return adView.adResponse;
	}

	public static void setAdAnimation(AdView adView, ArrayList frames) {
		// Requires adResponse to be set first, or this throws NullPointerException.
		adView.adResponse.setFrames(frames);
	}

	public static Runnable getAdLoadedRunnable(AdView adView) {
		return new RefreshTask(adView);
	}

	public static void handleLoadError(AdView adView, Throwable error) {
		// Posts the error notice to the main thread, so the loader's worker thread can call this.
		adView.handler.post(new AdErrorNotifier(adView, error));
	}

	public static void setLoaderThread(AdView adView, Thread loaderThread) {
		adView.loaderThread = loaderThread;
	}

	/**
	 * Replaces the rotator and shows the new ad.
	 */
	public static void setRotator(AdView adView, AdRotator rotator) {
		// Stops the old rotator first, so its pending frame posts end and two chains never share
		// the container.
		if (adView.rotator != null)
			adView.rotator.stop();
		adView.rotator = rotator;
		// Showing is posted to the main thread, because this can be called from a loader thread.
		adView.handler.post(new ShowContentRunnable(adView));
	}

	public static ViewGroup getAdContainer(AdView adView) {
		return adView.adContainer;
	}

	public static boolean isShowing(AdView adView) {
		return adView.showing;
	}

	/**
	 * Runs the app's fetcher when it handed one in, else starts the view's loader unless one
	 * runs.
	 */
	public static synchronized void reloadAd(AdView adView) {
		if (adView.adFetcher != null) {
			// With a fetcher, every reload starts a new thread; the loaderThread guard does not
			// apply.
			new Thread(new AdFetchRunnable(adView)).start();
		} else if (adView.loaderThread == null) {
			// Stays set until setLoaderThread replaces it, and reloads are skipped while it is
			// set.
			adView.loaderThread = new Thread(new AdLoadRunnable(adView));
			// Uncaught failures of the loader go to ThreadExceptionHandler for this view.
			adView.loaderThread.setUncaughtExceptionHandler(new ThreadExceptionHandler(adView));
			adView.loaderThread.start();
		}
	}

	public static Timer getTimer(AdView adView) {
		return adView.timer;
	}

	public static void setTimer(AdView adView, Timer timer) {
		adView.timer = timer;
	}

	/**
	 * Reloads the ad on the view's timer every refreshInterval.
	 */
	public static void scheduleRefresh(final AdView adView) {
		// Requires a non-null timer that has not been cancelled, or this throws. The TimerTask
		// runs reloadAd on the timer's own thread.
		adView.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				reloadAd(adView);
			}
		}, refreshInterval, refreshInterval);
	}
}
