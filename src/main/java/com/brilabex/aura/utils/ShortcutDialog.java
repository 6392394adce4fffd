/*
 * Creates home-screen shortcuts that open the navigation activity with a type and one or more
 * positions. The instance form shows an offer dialog built from its constructor values. It creates
 * the shortcut only when the user confirms, and it logs the choice either way. The static methods
 * build a shortcut id from the type name and the position values, put the values as a long array
 * into an intent with a fixed action, and ask the launcher to pin it.
 */
package com.brilabex.aura.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.helper.CrashlyticsHelper;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura_voucher.R;

import java.util.Collections;
import java.util.List;

/**
 * Home-screen shortcuts that start navigation to a place (or along a saved route's waypoints),
 * through Android's ShortcutManager. As a dialog it offers the shortcut right after home or work
 * was set.
 */
public class ShortcutDialog {

    /**
     * The action and both extras are keys read by the activity that handles the shortcut, so
     * renaming them breaks shortcuts that are already pinned.
     */
    public static final String ACTION_SHORTCUT = "com.brilabex.aura.action.SHORTCUT";
    public static final String EXTRA_TYPE = "shortcut_type";
    public static final String EXTRA_POSITIONS = "shortcut_positions";

    private final Context mContext;
    private final String mName;
    /**
     * mType and mPosition are used only if the user confirms; mSource and mSelectionMethod are
     * used only for analytics.
     */
    private final MemoItem.EMemoType mType;
    private final LongPosition mPosition;
    private final String mSource;
    private final String mSelectionMethod;

    public ShortcutDialog(Context context, String name, MemoItem.EMemoType type, LongPosition position,
                          String source, String selectionMethod) {
        mContext = context;
        mName = name;
        mType = type;
        mPosition = position;
        mSource = source;
        mSelectionMethod = selectionMethod;
    }

    public void show() {
        // When the launcher cannot pin shortcuts the dialog is not offered at all, so nothing is
        // tracked either.
        if (mContext == null || !ShortcutManagerCompat.isRequestPinShortcutSupported(mContext)) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.anui_shortcut_dialog_title)
                .setMessage(mName)
                .setPositiveButton(R.string.anui_shortcut_dialog_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "create" is tracked on tap, whether or not the pin request succeeds.
                        createShortcut(mContext, mName, mType, mPosition);
                        track("create");
                    }
                })
                .setNegativeButton(R.string.anui_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        track("cancel");
                    }
                })
                .show();
    }

    /**
     * Only the two buttons call this, so dismissing the dialog with back or an outside tap logs
     * nothing.
     */
    private void track(final String action) {
        InfinarioAnalyticsLogger.getInstance(mContext).track("Shortcut", attributes -> {
            attributes.put("action", action);
            attributes.put("source", mSource);
            attributes.put("selection method", mSelectionMethod);
        });
    }

    public static boolean createShortcut(Context context, String name, MemoItem.EMemoType type, LongPosition position) {
        // A single position is wrapped in a one-element list, so a null position reaches the null
        // check below.
        return createShortcut(context, name, type, Collections.singletonList(position));
    }

    /**
     * Asks the launcher to pin a shortcut named name that navigates through the positions.
     *
     * @return false when the launcher can't pin shortcuts or a position is missing
     */
    public static boolean createShortcut(Context context, String name, MemoItem.EMemoType type, List<LongPosition> positions) {
        // Any null position aborts the shortcut, for example a single null position, and the
        // method returns false after logging a warning.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context) || positions.contains(null)) {
            CrashlyticsHelper.logWarning("ShortcutDialog", "No shortcut for " + name);
            return false;
        }
        // The id is the type name followed by each value with an underscore. For a type named T
        // and values 12 and 34 it is "T_12_34", so the same type and positions always give the
        // same id.
        final long[] values = new long[positions.size()];
        final StringBuilder id = new StringBuilder(type.name());
        for (int i = 0; i < values.length; i++) {
            values[i] = positions.get(i).getValue();
            id.append('_').append(values[i]);
        }
        // The type is passed as its numeric value, not its name, and the positions as a long array
        // in their original order.
        final Intent intent = new Intent(context, NaviNativeActivity.class)
                .setAction(ACTION_SHORTCUT)
                .putExtra(EXTRA_TYPE, type.getValue())
                .putExtra(EXTRA_POSITIONS, values);
        // An empty name falls back to the app name, since a shortcut needs a short label.
        final String label = TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name;
        final ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, id.toString())
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut))
                .setIntent(intent)
                .build();
        // No callback is given. The result says whether the request was made, before the user has
        // answered the launcher's prompt.
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }
}
