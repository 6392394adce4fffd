package com.brilabex.aura.bumps;

/**
 * Receives the accelerometer samples that BumpsSensorProcessor lets through, with the current
 * gravity estimate.
 */
public interface BumpsSensorCallback {

    /**
     * gravityAccData is the current estimate, handed over together with each raw sample.
     */
    void onSensorDataChanged(float[] rawAccData, float[] gravityAccData);
}
