/*
 * Subclasses the support Toolbar with only the three standard view constructors, each passing its
 * arguments straight to the parent, so it behaves just as that toolbar does.
 */
package com.brilabex.aura.views.font_specials;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The app's toolbar.
 */
public class SToolbar extends Toolbar {

    public SToolbar(Context context) {
        super(context);
    }

    public SToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
