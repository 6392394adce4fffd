/*
 * Drives a full-width banner through five numbered states with one setState call: the state
 * decides whether the banner shows at all, whether its bar spins, shows a percentage or is hidden,
 * and which string fills the centred label. The percentage is also kept in mProgress, so
 * setProgress may run before or during state 3 and the label picks the value up when that state is
 * entered. Every state other than 3 drops the kept percentage back to zero.
 */
package com.brilabex.aura.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilabex.aura_voucher.R;

/**
 * The trip's missing-maps button. States: 0 hidden (no map missing), 1 offers the download,
 * 2 loading the list (indeterminate), 3 downloading with progress (a tap cancels), 4 all maps
 * downloaded.
 */
public class DownloadMissingMapsView extends FrameLayout {

    private final ProgressBar mProgressBar;
    private final TextView mTextView;
    /**
     * Starts at -1, which no case handles, until the constructor's setState(0) hides the banner.
     */
    private int mState = -1;
    private int mProgress = 0;

    public DownloadMissingMapsView(Context context) {
        this(context, null);
    }

    public DownloadMissingMapsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(ContextCompat.getColor(context, R.color.oxford_blue));
        // The horizontal style gives a determinate 0 to 100 bar, and state 2 switches this same
        // bar to indeterminate.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        // Added before the label, so the frame draws the text over the bar.
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setState(0);
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
        if (state != 3) {
            // a later download starts from zero
            mProgress = 0;
            mProgressBar.setProgress(0);
        }
        setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(state == 2 || state == 3 ? View.VISIBLE : View.INVISIBLE);
        mProgressBar.setIndeterminate(state == 2);
        switch (state) {
            case 1:
                mTextView.setText(R.string.anui_travel_sync_missing_maps_download);
                break;
            case 2:
                mTextView.setText(R.string.anui_travel_sync_missing_maps_loading);
                break;
            case 3:
                // Rewrites the label from the kept percentage: setProgress(40) in state 2 followed
                // by setState(3) shows 40 at once.
                setProgress(mProgress);
                break;
            case 4:
                mTextView.setText(R.string.anui_travel_sync_missing_maps_done);
                break;
            default:
                mTextView.setText(null);
                break;
        }
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * @param progress percent of the download, shown on the bar and in the text while downloading
     */
    public void setProgress(int progress) {
        mProgress = progress;
        mProgressBar.setProgress(progress);
        // Outside state 3 the value is only stored, and the label of the current state stays as it
        // is.
        if (mState == 3) {
            mTextView.setText(getContext().getString(R.string.anui_travel_sync_missing_maps_downloading, progress));
        }
    }
}
