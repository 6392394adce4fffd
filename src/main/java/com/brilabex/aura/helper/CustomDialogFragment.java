/*
 * Builds a simple alert dialog from string resources and listeners. The Builder writes them
 * straight into the fields of one fragment, and build() returns that fragment. onCreateDialog
 * later reads those fields and adds only the parts that were set. showAllowingStateLoss adds the
 * fragment through the activity given to the Builder, so a Builder must be made with a
 * FragmentActivity.
 */
package com.brilabex.aura.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.brilabex.aura.fragments.AbstractDialogFragment;

/**
 * A plain dialog put together by its {@link Builder}: title, body or a list of choices, and a
 * positive button.
 */
public class CustomDialogFragment extends AbstractDialogFragment {

    /**
     * Set only from the Builder's context and used only by showAllowingStateLoss; onCreateDialog
     * uses requireActivity instead.
     */
    private FragmentActivity mActivity;
    /**
     * A resource id of 0 means unset, so onCreateDialog skips the title, body or positive button
     * whose id is 0.
     */
    private int mTitleRes;
    private int mBodyRes;
    private int mPositiveButtonRes;
    private DialogInterface.OnClickListener mPositiveListener;
    private CharSequence[] mListItems;
    private DialogInterface.OnClickListener mListListener;

    public static class Builder {
        /**
         * Each Builder fills one fragment, so calling build() twice returns the same instance, and
         * setters called after build() still change it.
         */
        private final CustomDialogFragment mFragment = new CustomDialogFragment();

        public Builder(Context context) {
            // The cast throws ClassCastException for a context that is not a FragmentActivity,
            // such as an application context.
            mFragment.mActivity = (FragmentActivity) context;
        }

        public Builder title(@StringRes int titleRes) {
            mFragment.mTitleRes = titleRes;
            return this;
        }

        public Builder body(@StringRes int bodyRes) {
            mFragment.mBodyRes = bodyRes;
            return this;
        }

        public Builder positiveButton(@StringRes int textRes, DialogInterface.OnClickListener listener) {
            mFragment.mPositiveButtonRes = textRes;
            mFragment.mPositiveListener = listener;
            return this;
        }

        /**
         * Shows the items as a list; a tap on one reports its index and closes the dialog.
         */
        public Builder simpleListAdapter(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mFragment.mListItems = items;
            mFragment.mListListener = listener;
            return this;
        }

        public CustomDialogFragment build() {
            return mFragment;
        }
    }

    /**
     * Shows the dialog even when the activity's state is already saved.
     */
    public void showAllowingStateLoss(String tag) {
        // A plain commit would throw IllegalStateException after onSaveInstanceState; this commit
        // does not, but the transaction may be lost if the activity state is later restored.
        mActivity.getSupportFragmentManager().beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (mTitleRes != 0) {
            builder.setTitle(mTitleRes);
        }
        if (mBodyRes != 0) {
            builder.setMessage(mBodyRes);
        }
        if (mListItems != null) {
            builder.setItems(mListItems, mListListener);
        }
        if (mPositiveButtonRes != 0) {
            // A null listener still adds the button, and pressing it then only dismisses the
            // dialog.
            builder.setPositiveButton(mPositiveButtonRes, mPositiveListener);
        }
        return builder.create();
    }
}
