package com.brilabex.aura.license;

/**
 * Stand-in for the navigation engine's licence bridge (the native engine and its licence store
 * are not part of this build). No licence can be had here, so it refuses: the product runs as a
 * trial, and the trial is expired.
 */
public class LicenseInfo {

    /**
     * One answer of the licence check.
     */
    public static final class LicenseValue {
        private final boolean mValue;

        LicenseValue(boolean value) {
            mValue = value;
        }

        public boolean getValue() {
            return mValue;
        }
    }

    private LicenseInfo() {
    }

    public static LicenseValue nativeIsTrial() {
        return new LicenseValue(true);
    }

    public static LicenseValue nativeIsTrialExpired() {
        return new LicenseValue(true);
    }
}
