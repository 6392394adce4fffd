/*
 * Receives accelerometer and gravity sensor events and passes throttled acceleration samples,
 * together with a gravity vector, to a callback. The constructor registers itself for the
 * accelerometer and, when one exists, the gravity sensor. Gravity events update the shared gravity
 * array. On devices without a gravity sensor, gravity is estimated from accelerometer data with
 * two low-pass filters. Accelerometer samples are forwarded only when more than 55 ms have passed
 * since the last forwarded one.
 */
package com.brilabex.aura.bumps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class BumpsSensorProcessor implements SensorEventListener {

    /**
     * Compared with the acceleration magnitude in m/s², which is about 9.8 for a phone at rest.
     */
    private final int ACCELERATION_THRESHOLD = 12;
    /**
     * The minimum gap in milliseconds between forwarded samples, which allows at most about 18 per
     * second.
     */
    private final int MAX_ACC_DATA_FREQUENCY = 55;
    private final float LOW_ALPHA = 0.2f;
    private final float HIGH_ALPHA = 0.80f;

    private final boolean mHasGravitySensor;

    private BumpsSensorProvider mBumpsSensorProvider;
    private BumpsSensorCallback mBumpsSensorCallback;

    private float[] mFastGravity = new float[3];
    private float[] mSlowGravity = new float[3];
    /**
     * Stays all zeros until the first gravity event or estimate. With a gravity sensor, this same
     * array is overwritten in place and handed to the callback.
     */
    private float[] mGravity = new float[3];
    /**
     * Starting at 0 means the first accelerometer event always passes the throttle.
     */
    private long mLastAccDataTimestamp = 0;

    private Sensor mGravitySensor = null;
    private Sensor mAccelerometerSensor = null;

    public BumpsSensorProcessor(BumpsSensorProvider bumpsSensorProvider, BumpsSensorCallback bumpsSensorCallback) {
        mBumpsSensorProvider = bumpsSensorProvider;
        mBumpsSensorCallback = bumpsSensorCallback;
        mHasGravitySensor = mBumpsSensorProvider.hasGravitySensor();
        mAccelerometerSensor = mBumpsSensorProvider.getAccelerometerSensor();

        if (mAccelerometerSensor != null) {
            mBumpsSensorProvider.registerSensorListener(mAccelerometerSensor, this);
        }
        if (hasGravitySensor()) {
            mGravitySensor = mBumpsSensorProvider.getGravitySensor();
            mBumpsSensorProvider.registerSensorListener(mGravitySensor, this);
        }
    }

    protected boolean hasGravitySensor() {
        return mHasGravitySensor;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                long currentTimestamp = getCurrentTimestamp();
                if (!hasGravitySensor()) {
                    // The estimate is updated on every accelerometer event, including those the
                    // throttle drops, so the filters see the full stream.
                    mGravity = computeGravityFromAccData(event.values);
                }
                // abs() also lets samples through if the clock moves backwards by more than 55 ms.
                if (Math.abs(currentTimestamp - mLastAccDataTimestamp) > MAX_ACC_DATA_FREQUENCY) {
                    mLastAccDataTimestamp = currentTimestamp;
                    mBumpsSensorCallback.onSensorDataChanged(event.values, mGravity);
                }
                break;
            case Sensor.TYPE_GRAVITY:
                for (int i = 0; i < event.values.length; i++) {
                    mGravity[i] = event.values[i];
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // No need to implement it but must exist.
    }

    // Low-pass filter used to estimate gravity from accelerometer data; alpha weights the previous value
    private static float[] lowPassFilter(float[] last, float[] current, float alpha) {
        float[] result = new float[last.length];
        for (int i = 0; i < last.length; i++) {
            // With last 0 and current 10, alpha 0.2 gives 8 and alpha 0.8 gives 2, so a low alpha
            // tracks the input more quickly.
            result[i] = alpha * last[i] + (1 - alpha) * current[i];
        }
        return result;
    }

    private static float computeTotalAcceleration(float[] values) {
        return (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    }

    private float[] computeGravityFromAccData(float[] values) {
        float[] gravity;
        mFastGravity = lowPassFilter(mFastGravity, values, LOW_ALPHA);
        mSlowGravity = lowPassFilter(mSlowGravity, values, HIGH_ALPHA);
        float totalAcc = computeTotalAcceleration(values);

        // During a jolt, such as a magnitude of 15 against the threshold of 12, the slow estimate
        // is used so the spike pulls gravity less; otherwise the fast one is used.
        if (totalAcc > ACCELERATION_THRESHOLD) {
            gravity = mSlowGravity;
        } else {
            gravity = mFastGravity;
        }

        return gravity;
    }

    public long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public void unregisterListener() {
        // A single unregister call detaches this listener from both sensors.
        if (mGravitySensor != null || mAccelerometerSensor != null) {
            mBumpsSensorProvider.unRegisterSensorListener(this);
        }
    }
}
