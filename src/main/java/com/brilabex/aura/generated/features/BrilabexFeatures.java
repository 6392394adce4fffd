package com.brilabex.aura.generated.features;

/**
 * Feature switches of this build.
 */
public final class BrilabexFeatures {
    private BrilabexFeatures() {
    }
}
