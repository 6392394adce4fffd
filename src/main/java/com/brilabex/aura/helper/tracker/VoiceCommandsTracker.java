package com.brilabex.aura.helper.tracker;

import android.content.Context;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;

/**
 * Analytics of the voice commands screen: each action is one "Voice commands" event.
 */
public class VoiceCommandsTracker {

    private final Context mContext;

    public VoiceCommandsTracker(Context context) {
        mContext = context;
    }

    public void trackAction(final String action) {
        // The logger is looked up on each call with the stored context; the action is sent as
        // given.
        InfinarioAnalyticsLogger.getInstance(mContext).track("Voice commands", attributes -> attributes.put("action", action));
    }
}
