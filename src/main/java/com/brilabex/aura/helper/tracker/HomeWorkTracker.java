package com.brilabex.aura.helper.tracker;

import android.content.Context;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;

/**
 * Analytics of the home and work places.
 */
public final class HomeWorkTracker {

    private HomeWorkTracker() {
    }

    /**
     * Navigation to home or work ("home", "work") was started from the source screen.
     */
    public static void trackNavigate(Context context, final String type, final String source) {
        // One "Home/Work" event per call; type and source are sent as given, without checks.
        InfinarioAnalyticsLogger.getInstance(context).track("Home/Work", attributes -> {
            attributes.put("action", "navigate");
            attributes.put("type", type);
            attributes.put("source", source);
        });
    }
}
