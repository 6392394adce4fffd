/*
 * Tracks the latest location fix and a velocity in km/h for the detector, and is fed by location
 * updates. A new fix replaces the stored one only when its coordinates differ. Velocity comes from
 * the fix's reported speed or, failing that, from distance over time. It is capped at 300 and
 * reset to 0 once the stored fix is more than five seconds old.
 */
package com.brilabex.aura.bumps;

import android.location.Location;

public class BumpsLocator implements LocationChangeListener {

    private Location mLastKnownLocation;
    /**
     * Remains -1 until a second, differing fix is seen; the very first fix does not set a
     * velocity.
     */
    private float mLastKnownVelocity = -1;

    public long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation != null) {
            if (mLastKnownLocation != null) {
                if (isDifferentFromLastLocation(newLocation)) {
                    mLastKnownVelocity = getVelocityFromLocation(newLocation);
                    mLastKnownLocation = newLocation;
                }

                // Checked after a possible replacement, so a fresh differing fix resets the age.
                // If the stored fix is more than 5000 ms behind the wall clock, velocity is forced
                // to 0.
                if (lastLocationIsOld()) {
                    mLastKnownVelocity = 0;
                }
            } else {
                mLastKnownLocation = newLocation;
            }
        }
    }

    public float getLastKnownVelocity() {
        return mLastKnownVelocity;
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    private boolean isDifferentFromLastLocation(Location newLocation) {
        return mLastKnownLocation.getLatitude() != newLocation.getLatitude() ||
               mLastKnownLocation.getLongitude() != newLocation.getLongitude();
    }

    private boolean lastLocationIsOld() {
        return (getCurrentTimestamp() - mLastKnownLocation.getTime()) > 5000;
    }

    private float getVelocityFromLocation(Location newLocation) {
        float speed;
        if (newLocation.hasSpeed()) {
            speed = newLocation.getSpeed();
        } else {
            float distance = newLocation.distanceTo(mLastKnownLocation);
            float timeDelta = newLocation.getTime() - mLastKnownLocation.getTime();
            // Time delta is in milliseconds; a 0 ms gap gives no speed, so the last one is kept.
            if (timeDelta == 0) {
                return mLastKnownVelocity;
            }
            // timeDelta is a float, so fractional seconds are kept: 50 m over 2000 ms gives 25
            // m/s, which becomes 90 km/h below.
            speed = distance / (timeDelta/1000);
        }
        // Convert from m/s to km/h
        speed *= 3.6f;
        // Limit max speed to 300
        return speed > 300 ? 300 : speed;
    }
}
