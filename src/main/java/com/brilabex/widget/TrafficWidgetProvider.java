package com.brilabex.widget;

import android.appwidget.AppWidgetProvider;

/**
 * The traffic widget (its home screen part is not in this source). It shows the traffic to home
 * and work, kept by WidgetDataProvider under these keys.
 */
public class TrafficWidgetProvider extends AppWidgetProvider {

    /**
     * These are keys in WidgetDataProvider's preferences; renaming them leaves the entries already
     * stored under the old names.
     */
    public static final String PREFERENCE_HOME_KEY = "widget_home";
    public static final String PREFERENCE_WORK_KEY = "widget_work";
}
