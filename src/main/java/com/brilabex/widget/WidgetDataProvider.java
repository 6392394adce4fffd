/*
 * Exposes the widget's shared-preferences file through a content provider with two working
 * operations: call with the "clearItem" method removes one key, and query returns every stored key
 * with its value as a string. Insert, update, delete and getType do nothing and return null or 0.
 */
package com.brilabex.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * The data of the traffic widget (the places it shows, by key such as
 * TrafficWidgetProvider.PREFERENCE_HOME_KEY), kept in shared preferences. The app clears an entry
 * with call("clearItem", key); query lists the entries as key and value.
 */
public class WidgetDataProvider extends ContentProvider {

    public static final String AUTHORITY = "com.brilabex.aura_voucher.widget";
    public static final String PREFERENCES_NAME = "widget_data";

    public static Uri getContentUri() {
        return Uri.parse("content://" + AUTHORITY + "/items");
    }

    private SharedPreferences getPreferences() {
        // Looked up on each use rather than in onCreate, which is why onCreate can simply return
        // true.
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("clearItem".equals(method) && arg != null) {
            // apply writes to disk in the background, but the removal is already visible in memory
            // to a query that follows.
            getPreferences().edit().remove(arg).apply();
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort order are ignored: every entry is returned, in
        // the map's iteration order.
        final MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            cursor.addRow(new Object[]{entry.getKey(), String.valueOf(entry.getValue())});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
