package com.brilabex.aura.views.animation;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

/**
 * Circular reveal for a screen's enter transition (Fragment.setEnterTransition): views appear
 * inside a circle growing from a point on the screen, and disappear as it shrinks back.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RevealTransition extends Visibility {

    /**
     * Stored in screen coordinates; each view's own position is subtracted when its animation is
     * built.
     */
    private final Point mEpicenter;
    private final int mSmallRadius;
    private final int mBigRadius;

    /**
     * @param epicenter centre of the circle, in screen coordinates
     */
    public RevealTransition(Point epicenter, int smallRadius, int bigRadius, long duration) {
        mEpicenter = epicenter;
        mSmallRadius = smallRadius;
        mBigRadius = bigRadius;
        setDuration(duration);
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // Appearing grows from the small radius to the big one; onDisappear runs the same reveal
        // in reverse.
        return createAnimator(view, mSmallRadius, mBigRadius);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return createAnimator(view, mBigRadius, mSmallRadius);
    }

    private Animator createAnimator(View view, int startRadius, int endRadius) {
        // The reveal takes the centre in the view's own coordinates.
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // For an epicenter at (540, 960) and a view at (0, 200) on screen, the centre passed is
        // (540, 760).
        return ViewAnimationUtils.createCircularReveal(view, mEpicenter.x - location[0], mEpicenter.y - location[1], startRadius, endRadius);
    }
}
