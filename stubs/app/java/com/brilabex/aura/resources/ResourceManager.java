package com.brilabex.aura.resources;

import android.content.Context;
import android.content.res.Resources;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Stand-in for the navigation engine's text bridge (the native engine and its translations are
 * not part of this build): a core string is the Android resource text, and dates are formatted
 * in the default locale.
 */
public class ResourceManager {

    private ResourceManager() {
    }

    public static String getCoreString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getCoreString(Resources resources, int resId) {
        return resources.getString(resId);
    }

    /**
     * @return the text as it is, since the resource texts are already the core texts
     */
    public static String getCoreString(String text) {
        return text;
    }

    /**
     * @param month 1 for January
     */
    public static String nativeFormatDate(byte day, byte month, int year) {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
    }
}
