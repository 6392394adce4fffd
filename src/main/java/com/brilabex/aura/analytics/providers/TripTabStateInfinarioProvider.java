package com.brilabex.aura.analytics.providers;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;

import java.util.Map;

/**
 * Attributes of the trips tab state event: the state the subclass names and whether the tab was
 * opened from within the app.
 */
public abstract class TripTabStateInfinarioProvider implements InfinarioAnalyticsLogger.AttributeProvider {

    private final boolean mFromLocalApp;

    public TripTabStateInfinarioProvider(boolean fromLocalApp) {
        mFromLocalApp = fromLocalApp;
    }

    /**
     * Called again on every fill, so the state reported is the one current when the event is
     * tracked.
     */
    protected abstract String getStateName();

    @Override
    public void fillAttributes(Map<String, Object> attributes) {
        // These keys are the attribute names in the tracked event. Renaming them changes the
        // event's attributes.
        attributes.put("state", getStateName());
        attributes.put("from local app", mFromLocalApp);
    }
}
