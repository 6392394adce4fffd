package com.brilabex.aura.utils;

import android.app.Activity;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.brilabex.aura.helper.CrashlyticsHelper;
import com.brilabex.aura.helper.SToast;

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
        CrashlyticsHelper.logInfo(TAG, "out of map: waypoint " + validPosResult + " from " + source);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(com.brilabex.aura_voucher.R.string.anui_search_coordinates_out_of_map)
                .setPositiveButton(com.brilabex.aura_voucher.R.string.anui_button_ok, null)
                .show();
    }

    /**
     * A short toast with an icon beside its text.
     */
    public static void showInfoToast(Activity activity, @DrawableRes int iconRes, @StringRes int textRes) {
        final Toast toast = SToast.makeText(activity, textRes, Toast.LENGTH_SHORT);
        if (toast.getView() instanceof android.view.ViewGroup) {
            final android.widget.TextView text = toast.getView().findViewById(android.R.id.message);
            if (text != null) {
                text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            }
        }
        toast.show();
    }
}
