package com.brilabex.aura.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brilabex.aura_voucher.R;

/**
 * Voice level visualizer: a circle behind the microphone that grows and shrinks with the volume
 * the speech recognizer reports.
 */
public class VoiceInputView extends View {

    // Volumes arrive around 1 (quiet) and are kept inside this range.
    private static final float MIN_VOLUME = 0.7f;
    private static final float MAX_VOLUME = 1.3f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mVolume = 1f;

    public VoiceInputView(Context context) {
        this(context, null);
    }

    public VoiceInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.azure_radiance));
        // 64 of 255 leaves the circle about a quarter opaque; it is set after setColor because
        // setColor also sets alpha.
        mPaint.setAlpha(64);
    }

    /**
     * @param volume 1 is the resting size; the circle scales with it
     */
    public void setVolume(float volume) {
        // An empty level range gives NaN: the circle then rests.
        mVolume = Float.isNaN(volume) ? 1f : Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // At MAX_VOLUME the circle fills the smaller side; at rest (1) its radius is 1/1.3 of
        // that, about 77%, and at MIN_VOLUME 0.7/1.3, about 54%.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * mVolume / MAX_VOLUME, mPaint);
    }
}
