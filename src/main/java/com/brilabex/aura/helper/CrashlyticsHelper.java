package com.brilabex.aura.helper;

import android.util.Log;

/**
 * Logs what the app reports for crash analysis. The crash-report service itself is not part of
 * this build, so the reports go to the Android log.
 */
public final class CrashlyticsHelper {

    private CrashlyticsHelper() {
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Reported as non-fatal.
     */
    public static void logException(String tag, String message, Throwable throwable) {
        logException(tag, message, throwable, false);
    }

    /**
     * @param fatal whether the failure ends the job that raised it
     */
    public static void logException(String tag, String message, Throwable throwable, boolean fatal) {
        // The log has no field for fatality, so a fatal report is marked by a "fatal: " prefix on
        // the message.
        Log.e(tag, (fatal ? "fatal: " : "") + message, throwable);
    }
}
