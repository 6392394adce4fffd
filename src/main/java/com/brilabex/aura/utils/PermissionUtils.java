package com.brilabex.aura.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Runtime permission checks and the way to the app's permission screen in system settings.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean checkPermission(Context context, String permission) {
        // True only when the permission is granted now; denied or never asked gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openPermissionScreen(Context context) {
        // Opens the screen without a toast.
        openPermissionScreen(context, false, null);
    }

    /**
     * Opens the app's details screen in system settings, where its permissions can be granted.
     *
     * @param showToast whether the toast text is shown over the settings screen, telling the user
     *                  what to enable there
     */
    public static void openPermissionScreen(Context context, boolean showToast, String toastText) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed because the context may not be an activity; starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (showToast) {
            // Shown after the settings screen starts, so it appears over it; toastText is read
            // only when showToast is true.
            Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
        }
    }
}
