package com.brilabex.aura.bumps;

import android.location.Location;

/**
 * Receives each location fix GoogleApiLocationManager gets from the fused provider.
 */
public interface LocationChangeListener {

    /**
     * Called once for each fix, in the order the fixes arrive.
     */
    void onLocationChanged(Location location);
}
