/*
 * Robolectric tests of ShakeListener, fed with accelerometer samples through the shadow
 * SensorManager; the test, as OnShakeListener, counts the shakes.
 */
package com.zentabex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest implements OnShakeListener {
	int shakes;
	final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE);

	@Override
	public void onShake() {
		shakes++;
	}

	ShakeListener listen() {
		// The accelerometer must exist before the listener is built, or nothing registers, as the
		// last test shows.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShakeListener listener = new ShakeListener(RuntimeEnvironment.getApplication());
		listener.setOnShakeListener(this);
		return listener;
	}

	/** Waits the given time, then sends one accelerometer sample. */
	void sample(long afterMillis, float x, float y, float z) throws InterruptedException {
		// Sleeps in real time, so the gap between samples is real elapsed time.
		Thread.sleep(afterMillis);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void shakeIsHeardUntilUnregistered() throws Exception {
		ShakeListener listener = listen();
		sample(0, 0, 0, 0);
		// After a still first sample, a jump of 400 on each axis 80 ms later counts as exactly one
		// shake.
		sample(80, 400, 400, 400);
		assertEquals(1, shakes);
		listener.unregister();
		// unregister removes the listener from the sensor manager.
		assertFalse(shadowOf(sensors).hasListener(listener));
	}

	@Test
	public void firstSampleNeverFiresAndCloseOrWeakSamplesDoNot() throws Exception {
		ShakeListener listener = listen();
		// The first sample alone never fires. The second comes with no wait, and the third, 80 ms
		// later, moves far less than in the first test, so neither fires.
		sample(0, 80, 80, 80);
		sample(0, 0, 0, 0);
		sample(80, 81, 80, 80);
		assertEquals(0, shakes);
		// With no shake heard, the listener stays registered.
		assertTrue(shadowOf(sensors).hasListener(listener));
	}

	@Test
	public void withoutAccelerometerNothingRegisters() {
		// No accelerometer is added in this test, so building the listener registers nothing.
		ShakeListener listener = new ShakeListener(RuntimeEnvironment.getApplication());
		assertFalse(shadowOf(sensors).hasListener(listener));
	}
}
