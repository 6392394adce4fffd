/*
 * Static helpers that wrap support-library calls for colours, tinted drawables and view
 * visibility, with null checks so callers can pass a missing drawable or view.
 */
package com.brilabex.aura.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;

/**
 * Small helpers for colours, tints and view visibility.
 */
public final class UiUtils {

    private UiUtils() {
    }

    @ColorInt
    public static int getColor(Context context, @ColorRes int colorRes) {
        // ContextCompat uses the theme-aware lookup where the platform has one, and throws for an
        // unknown resource id.
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Tints the image's drawable; a view without a drawable is left as it is.
     */
    public static void setTint(ImageView imageView, @ColorInt int color) {
        final Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // views that loaded the same resource. The wrapped drawable is set back because wrap
            // may return a new object.
            final Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(wrapped, color);
            imageView.setImageDrawable(wrapped);
        }
    }

    public static Drawable getVectorDrawableWithTint(Context context, @DrawableRes int drawableRes, @ColorInt int color) {
        final Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Returns null instead of failing when ContextCompat yields no drawable, so callers must
        // check the result.
        if (drawable == null) {
            return null;
        }
        final Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static void makeViewVisible(View view, boolean visible) {
        makeViewVisible(view, visible, false);
    }

    /**
     * @param gone a hidden view takes no space (GONE) instead of keeping it (INVISIBLE)
     */
    public static void makeViewVisible(View view, boolean visible, boolean gone) {
        if (view != null) {
            // For example, visible=false with gone=true gives GONE, and with gone=false gives
            // INVISIBLE; a null view is skipped.
            view.setVisibility(visible ? View.VISIBLE : (gone ? View.GONE : View.INVISIBLE));
        }
    }
}
