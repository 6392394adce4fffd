package com.brilabex.aura.analytics;

import android.content.Context;

import com.brilabex.aura.helper.CrashlyticsHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks the app's analytics events. The analytics service itself is not part of this source, so
 * each event is logged with its attributes.
 */
public class InfinarioAnalyticsLogger {

    private static final String TAG = "InfinarioAnalytics";
    private static InfinarioAnalyticsLogger sInstance;

    /**
     * Fills the attributes sent with one event.
     */
    public interface AttributeProvider {
        void fillAttributes(Map<String, Object> attributes);
    }

    private InfinarioAnalyticsLogger() {
    }

    /**
     * Created on first use. Synchronized so that threads racing here all get the same instance.
     */
    public static synchronized InfinarioAnalyticsLogger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InfinarioAnalyticsLogger();
        }
        return sInstance;
    }

    public void track(String eventName, AttributeProvider provider) {
        // Insertion order is kept, so the attributes are logged in the order the provider put
        // them.
        final Map<String, Object> attributes = new LinkedHashMap<>();
        // A null provider still logs the event, with no attributes.
        if (provider != null) {
            provider.fillAttributes(attributes);
        }
        CrashlyticsHelper.logDebug(TAG, eventName + " " + attributes);
    }
}
