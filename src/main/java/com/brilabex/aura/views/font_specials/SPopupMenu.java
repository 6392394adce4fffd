/*
 * Passes all five popup menu arguments unchanged to the support library PopupMenu and adds nothing
 * of its own.
 */
package com.brilabex.aura.views.font_specials;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * The app's popup menu.
 */
public class SPopupMenu extends PopupMenu {

    /**
     * The anchor is the view the menu opens beside, and gravity sets the menu's alignment to it.
     */
    public SPopupMenu(@NonNull Context context, @NonNull View anchor, int gravity,
                      @AttrRes int popupStyleAttr, @StyleRes int popupStyleRes) {
        super(context, anchor, gravity, popupStyleAttr, popupStyleRes);
    }
}
