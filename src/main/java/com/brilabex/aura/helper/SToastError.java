package com.brilabex.aura.helper;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Toasts that report an error; their texts are the app's strings.
 */
public final class SToastError {

    private SToastError() {
    }

    public static Toast makeText(Context context, @StringRes int textRes, int duration) {
        // Looks the same as an SToast; only the calling class marks it as an error.
        return SToast.makeText(context, textRes, duration);
    }
}
