package com.brilabex.aura.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.utils.GuiUtils;
import com.brilabex.aura_voucher.R;

/**
 * A whole screen with an optional toolbar (id toolbar) whose home button closes it.
 */
public abstract class AbstractScreenFragment extends AbstractFragment {

    protected Toolbar mToolbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Screens without a toolbar view keep mToolbar null and get no home button.
        mToolbar = view.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performHomeAction();
                }
            });
        }
    }

    /**
     * Closes this screen.
     */
    public void performHomeAction() {
        NaviNativeActivity.hideKeyboard(getView());
        final FragmentManager manager = getFragmentManager();
        // No transaction runs once state is saved, and the screen then stays open.
        if (manager != null && !manager.isStateSaved()) {
            // Popping by tag, inclusive, removes this entry and every one above it. Without a tag
            // or back stack, only this fragment is removed.
            if (getTag() != null && manager.getBackStackEntryCount() > 0) {
                manager.popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                manager.beginTransaction().remove(this).commit();
            }
        }
    }

    /**
     * The view this screen's snackbars are shown on; null once the view is gone.
     */
    protected View getSnackbarFriendlyView() {
        return getView();
    }

    /**
     * Hides the keyboard and tells that no installed map covers the place, offering the maps
     * screen. Nothing is shown when the view is gone.
     */
    protected void hideKeyboardAndShowMissingMapsSnackBar(View view) {
        if (view == null) {
            return;
        }
        NaviNativeActivity.hideKeyboard(view);
        final Activity activity = getActivity();
        // The action opens the maps screen with the activity captured when the snackbar was shown.
        Snackbar.make(view, ResourceManager.getCoreString(activity, R.string.anui_search_fts_snackbar_download_missing_map), Snackbar.LENGTH_LONG)
                .setAction(ResourceManager.getCoreString(activity, R.string.anui_search_fts_snackbar_go_to_maps), v -> GuiUtils.openManageMaps(activity)).show();
    }
}
