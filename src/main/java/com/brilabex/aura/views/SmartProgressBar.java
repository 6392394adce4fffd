package com.brilabex.aura.views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading spinner that either fades into the loaded content or turns into an empty-state
 * message with an image.
 */
public class SmartProgressBar extends FrameLayout {

    /**
     * Milliseconds, as ViewPropertyAnimator.setDuration takes them.
     */
    private static final int CROSSFADE_DURATION = 200;

    private final ProgressBar mProgressBar;
    private final TextView mEmptyView;

    public SmartProgressBar(Context context) {
        this(context, null);
    }

    public SmartProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mEmptyView = new TextView(context);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setVisibility(View.GONE);
        addView(mEmptyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setEmptyTextAndImageRes(@StringRes int textRes, @DrawableRes int imageRes) {
        mEmptyView.setText(textRes);
        mEmptyView.setCompoundDrawablesWithIntrinsicBounds(0, imageRes, 0, 0);
    }

    /**
     * Shows the spinning progress.
     */
    public void start() {
        // Alpha, visibility and which child shows are all reset, so start can follow either a stop
        // or showEmpty.
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress and fades the given content view in its place.
     */
    public void stopAndCrossfadeWith(final View content) {
        if (content != null) {
            // The content is made transparent before it becomes visible, so it never shows at full
            // alpha before the fade.
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);
            // The view's animator is shared, so a listener left on it by an earlier animation is
            // dropped here.
            content.animate().alpha(1f).setDuration(CROSSFADE_DURATION).setListener(null);
        }
        // Stops any animation running on this view before it is hidden; the view itself is not
        // faded out.
        animate().cancel();
        setVisibility(View.GONE);
    }

    /**
     * Replaces the progress by the empty-state text and image.
     */
    public void showEmpty() {
        // The frame itself stays visible; only its child changes.
        mProgressBar.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }
}
