package com.zentabex.adsdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Registers with the accelerometer in the constructor. Call unregister() to stop receiving
 * samples.
 */
public class ShakeListener implements SensorEventListener {
	/** The listener that listens for shakes. */
	private OnShakeListener listener;

	/** The sensor manager. */
	private SensorManager sensorManager;

	/** The accelerometer sensor. */
	private Sensor sensor;

	/** The context. */
	private Context context;

	/** The time of the last processed sensor sample. */
	private long lastTime;
	String tag = "ShakeListener";
	private float lastX;
	private float lastY;
	private float lastZ;

	/** The shake threshold. */
	private static final int SHAKE_THRESHOLD = 5000;

	/** The minimum time between processed sensor samples, in milliseconds. */
	private static final int MIN_INTERVAL = 70;

	/**
	 * Build a new shake listener with the given context.
	 * 
	 * @param context
	 *            The context.
	 */
	public ShakeListener(Context context) {
		this.context = context;
		register();
	}

	/**
	 * Register the sensor with the sensor manager.
	 */
	public void register() {

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		// A device without an accelerometer gets no callbacks and never reports a shake.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Unregister the sensor with the sensor manager.
	 */
	public void unregister() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * Set the shake listener.
	 * 
	 * @param listener
	 *            The listener that is to be notified of shakes.
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		long curTime = System.currentTimeMillis();
		long diffTime = curTime - lastTime;
		// Samples under 70 ms apart are dropped without updating the reference reading or time.
		if (diffTime < MIN_INTERVAL) {
			return;
		}
		lastTime = curTime;

		float x = e.values[0];
		float y = e.values[1];
		float z = e.values[2];

		float dx = x - lastX;
		float dy = y - lastY;
		float dz = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;

		// Change in acceleration per ms, scaled by 10000. A 40 m/s² change over 80 ms gives 5000,
		// exactly the threshold. The first sample is measured against zeros over a huge interval,
		// so it never fires.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / diffTime * 10000;
		if (speed >= SHAKE_THRESHOLD) {
			listener.onShake();
		}
	}

}
