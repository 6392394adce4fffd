/*
 * Turns the end compound drawable from the layout into a clear button. The drawable is captured
 * once at construction, a text watcher shows it only while the text is non-empty, and a touch
 * released over its area empties the text and consumes the event.
 */
package com.brilabex.aura.views.font_specials;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An edit text whose end drawable (when the layout gives one) shows only while there is text and
 * clears the text when touched.
 */
public class SClearableEditText extends AppCompatEditText {

    public SClearableEditText(Context context) {
        this(context, null);
    }

    public SClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.editTextStyle);
    }

    public SClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 2 of the relative array is the end drawable; when it is null, the watcher has
        // nothing to show.
        final Drawable clear = getCompoundDrawablesRelative()[2];
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final Drawable[] drawables = getCompoundDrawablesRelative();
                setCompoundDrawablesRelative(drawables[0], drawables[1], s.length() > 0 ? clear : null, drawables[3]);
            }
        });
        // Setting the current text again runs the watcher once, so a field that starts empty also
        // starts without the drawable.
        setText(getText());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Read at each touch, so there is no hit test while the watcher has removed the drawable
        // for empty text.
        final Drawable clear = getCompoundDrawablesRelative()[2];
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clear.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
