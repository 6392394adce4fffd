/*
 * Wraps Toast.makeText. The resource overload first resolves the text with context.getString, and
 * both overloads return the toast without showing it, so callers must call show().
 */
package com.brilabex.aura.helper;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Toasts whose texts are the app's strings.
 */
public final class SToast {

    private SToast() {
    }

    public static Toast makeText(Context context, @StringRes int textRes, int duration) {
        return makeText(context, context.getString(textRes), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
