package com.brilabex.aura.tracker;

import java.util.Locale;

/**
 * Formatting shared by the trackers and the screens that report sizes.
 */
public class TrackerUtils {

    /**
     * @param sizeInBytes a size in bytes
     * @return the size in megabytes with one decimal, e.g. "12.5 MB"
     */
    public static String getSizeInMbString(long sizeInBytes) {
        // Uses 1024 × 1024 bytes per MB. Locale.US keeps the decimal point a dot, so 13107200
        // bytes gives "12.5 MB".
        return String.format(Locale.US, "%.1f MB", sizeInBytes / (1024f * 1024f));
    }
}
