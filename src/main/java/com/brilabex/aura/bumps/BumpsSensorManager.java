/*
 * Wraps the platform SensorManager for the detector: it reports whether a gravity sensor exists
 * and registers listeners so their callbacks run on the given looper's thread.
 */
package com.brilabex.aura.bumps;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

public class BumpsSensorManager implements BumpsSensorProvider {

    private final SensorManager mSensorManager;
    private final Looper mLooper;
    private final Sensor mGravitySensor;

    public BumpsSensorManager(SensorManager sensorManager, Looper looper) {
        mSensorManager = sensorManager;
        mLooper = looper;
        // The gravity sensor is looked up once here, while the accelerometer is looked up again on
        // each getAccelerometerSensor call.
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    }

    @Override
    public boolean hasGravitySensor() {
        return mGravitySensor != null;
    }

    @Override
    public Sensor getGravitySensor() {
        return mGravitySensor;
    }

    @Override
    public Sensor getAccelerometerSensor() {
        return mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    // Register SensorEventListener to SensorManager
    @Override
    public void registerSensorListener(Sensor sensor, SensorEventListener sensorEventListener) {
        // The handler routes sensor callbacks to the looper's thread, and SENSOR_DELAY_UI sets the
        // requested sampling rate.
        Handler handler = new Handler(mLooper);
        mSensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI, handler);
    }

    @Override
    public void unRegisterSensorListener(SensorEventListener sensorEventListener) {
        // Removes the listener from every sensor it was registered for.
        mSensorManager.unregisterListener(sensorEventListener);
    }
}
