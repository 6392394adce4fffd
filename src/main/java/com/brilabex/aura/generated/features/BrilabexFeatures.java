package com.brilabex.aura.generated.features;

/**
 * Feature switches of this build.
 */
public final class BrilabexFeatures {
    /**
     * Travel trips and favorites synced from the travel service.
     */
    public static final boolean FEATURE_TRAVEL_SYNC = true;

    /**
     * No instances; this class holds only constants.
     */
    private BrilabexFeatures() {
    }
}
