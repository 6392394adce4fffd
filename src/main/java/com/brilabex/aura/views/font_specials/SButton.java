package com.brilabex.aura.views.font_specials;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's button; the dialogs look it up by id in their layouts.
 */
public class SButton extends AppCompatButton {

    /**
     * Every constructor only forwards to AppCompatButton, so XML inflation with or without a style
     * works.
     */
    public SButton(Context context) {
        super(context);
    }

    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
