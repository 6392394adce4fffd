package com.brilabex.aura.bumps;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

/**
 * The sensors BumpsSensorProcessor reads and the (un)registering of its listener.
 */
public interface BumpsSensorProvider {

    boolean hasGravitySensor();

    Sensor getGravitySensor();

    Sensor getAccelerometerSensor();

    void registerSensorListener(Sensor sensor, SensorEventListener sensorEventListener);

    /**
     * This takes no sensor, so the listener is removed as a whole rather than from one sensor.
     */
    void unRegisterSensorListener(SensorEventListener sensorEventListener);
}
