/*
 * Dialogs and toasts used from several screens. The out-of-map dialog can lead on to a list of
 * installed map countries, and a toast helper shows an icon beside its text. Both dialog helpers
 * show nothing when the activity is null or finishing.
 */
package com.brilabex.aura.utils;

import android.app.Activity;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.brilabex.aura.helper.CrashlyticsHelper;
import com.brilabex.aura.helper.SToast;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.network.ComponentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialogs and toasts shared by several screens.
 */
public final class GuiUtils {

    private static final String TAG = "GuiUtils";

    private GuiUtils() {
    }

    /**
     * Tells the user that a place (or, for an itinerary, its waypoint at index validPosResult) lies
     * outside the installed maps.
     */
    public static void showCommandCoordinatesOutOfMapDialog(Activity activity, int validPosResult, String source) {
        // The log entry is written before the activity check, so it is recorded even when no
        // dialog can be shown.
        CrashlyticsHelper.logInfo(TAG, "out of map: waypoint " + validPosResult + " from " + source);
        // A dialog needs a live activity window, so nothing is shown once it is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(com.brilabex.aura_voucher.R.string.anui_search_coordinates_out_of_map)
                .setPositiveButton(com.brilabex.aura_voucher.R.string.anui_button_ok, null)
                .setNeutralButton(com.brilabex.aura_voucher.R.string.anui_search_fts_snackbar_go_to_maps,
                        (dialog, which) -> openManageMaps(activity))
                .show();
    }

    /**
     * A short toast with an icon beside its text.
     */
    public static void showInfoToast(Activity activity, @DrawableRes int iconRes, @StringRes int textRes) {
        final Toast toast = SToast.makeText(activity, textRes, Toast.LENGTH_SHORT);
        // The icon is added only when the toast has a view group containing the standard message
        // text view; otherwise the toast shows its text alone.
        if (toast.getView() instanceof android.view.ViewGroup) {
            final android.widget.TextView text = toast.getView().findViewById(android.R.id.message);
            if (text != null) {
                text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            }
        }
        toast.show();
    }

    /**
     * The maps screen: a plain list of the installed maps' countries.
     */
    public static void openManageMaps(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final List<String> countries = new ArrayList<>();
        // Each installed ISO code is turned into a country name through a native lookup.
        for (String iso : ComponentManager.getInstalledIsoCodes()) {
            countries.add(PositionInfo.nativeGetCountryNameByIso(iso));
        }
        // Names are sorted in natural String order, which is case-sensitive.
        Collections.sort(countries);
        // The items have no click listener, so tapping a country only leaves the list open; OK
        // closes it.
        new AlertDialog.Builder(activity)
                .setTitle(com.brilabex.aura_voucher.R.string.anui_manage_maps_title)
                .setItems(countries.toArray(new String[0]), null)
                .setPositiveButton(com.brilabex.aura_voucher.R.string.anui_button_ok, null)
                .show();
    }
}
