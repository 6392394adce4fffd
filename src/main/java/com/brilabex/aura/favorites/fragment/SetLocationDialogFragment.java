/*
 * Shows a dialog that lets the user choose a location for a home, work or favorite memo by search,
 * by picking on the map, or by taking the last valid position. newInstance stores the memo type in
 * the arguments and keeps the result callback in a field. onCreate reads the type back and picks
 * the title, and onCreateDialog wires up the three options. The search and map options replace the
 * layer_overlay container with another fragment that gets the same callback, then dismiss this
 * dialog. The current-position option reports to the callback directly, or for favorites first
 * asks for a name in an input dialog.
 */
package com.brilabex.aura.favorites.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.fragments.AbstractDialogFragment;
import com.brilabex.aura.fragments.InputDialogFragment;
import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.helper.BrilabexHelper;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.network.ComponentManager;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.search.fragment.FullTextSearchFragment;
import com.brilabex.aura.search.fragment.SearchLocationFragment;
import com.brilabex.aura.settings.data.SettingsManager;
import com.brilabex.aura_voucher.R;

public class SetLocationDialogFragment extends AbstractDialogFragment {

    /**
     * Key for the memo type in this fragment's arguments, also reused as the key in the bundle
     * passed to either search fragment.
     */
    private static final String ARG_TYPE = "arg_type";

    /**
     * Set only through newInstance and held in memory rather than in the arguments bundle; may be
     * null, which the current-position path checks before calling it.
     */
    private SelectLocationResultCallback mCallback;
    private MemoItem.EMemoType mType;
    /**
     * Stays null for any memo type other than home, work or favorites, and then onCreateDialog
     * sets no title.
     */
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            mType = arguments.getParcelable(ARG_TYPE);
        }

        // Without a type there is nothing to configure, so the dialog dismisses itself before the
        // title switch, which would otherwise run on a null enum.
        if (mType == null) {
            dismiss();
            return;
        }

        switch (mType) {
            case memoHome:
                mTitle = ResourceManager.getCoreString(getActivity(), R.string.anui_search_fts_homework_set_home);
                break;
            case memoWork:
                mTitle = ResourceManager.getCoreString(getActivity(), R.string.anui_search_fts_homework_set_work);
                break;
            case memoFavorites:
                mTitle = ResourceManager.getCoreString(getActivity(), R.string.anui_home_work_setFavoriteTitle);
                break;
        }

        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (mTitle != null) {
            builder.setTitle(mTitle);
        }

        View view = inflater.inflate(R.layout.set_location_dialog, null);

        view.findViewById(R.id.setLocationSearchAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two async lookups are nested so that both the fragment class and the
                // HAS_INSTALLED_MAP flag are known before navigating; for example, search
                // available with a map count of 0 opens FullTextSearchFragment with
                // HAS_INSTALLED_MAP false.
                BrilabexHelper.isFTSAvailableAsync(new ObjectHandler.ResultListener<Boolean>() {
                    @Override
                    public void onResult(final Boolean isFTSAvailable) {
                        ComponentManager.nativeGetInstalledMapCountAsync(new ObjectHandler.ResultListener<Integer>() {
                            @Override
                            public void onResult(Integer count) {
                                Bundle args = new Bundle();
                                // Both searches need the memo type; full text search also
                                // takes map-selection flags.
                                args.putParcelable(ARG_TYPE, mType);
                                if (isFTSAvailable) {
                                    args.putBoolean("select_from_map_search", true);
                                    args.putBoolean("HAS_INSTALLED_MAP", count > 0);
                                }

                                Fragments.getBuilder(getActivity(), R.id.layer_overlay)
                                        .forClass(isFTSAvailable
                                                ? FullTextSearchFragment.class
                                                : SearchLocationFragment.class)
                                        .withTag("fragment_search_location_tag")
                                        .addToBackStack(true)
                                        .setData(args)
                                        .setCallback(mCallback)
                                        .replace();

                                // Runs inside the innermost result callback, so this dialog stays
                                // open until both lookups have answered.
                                dismiss();
                            }
                        });
                    }
                });
            }
        });
        view.findViewById(R.id.setLocationFromMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The map picker receives the type under "location_type", not under ARG_TYPE.
                args.putParcelable("location_type", mType);

                Fragments.getBuilder(getActivity(), R.id.layer_overlay)
                        .forClass(SelectLocationFromMapFragment.class)
                        .withTag("fragment_select_from_map_tag")
                        .addToBackStack(true)
                        .setData(args)
                        .setCallback(mCallback)
                        .replace();

                dismiss();
            }
        });

        final View currentPositionView = view.findViewById(R.id.setLocationCurrentPosition);
        // The position and its address string are read once, when the dialog is built; the click
        // handler reports these captured values, so a newer fix after that does not change the
        // result.
        if (showCurrentPositionOption()) {
            final LongPosition position = PositionInfo.nativeGetLastValidPosition();
            final String positionName = PositionInfo.nativeGetPositionString(getActivity(),
                    position);
            ((TextView) view.findViewById(R.id.setLocationCurrentPositionAddress))
                    .setText(positionName);
            currentPositionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Favorites need a user-given name, so they go through the input dialog; home
                    // and work get a fixed dashboard string as their title.
                    if (mType == MemoItem.EMemoType.memoFavorites) {
                        showSetFavoriteTitleDialog(position, positionName, mCallback);
                    } else if (mCallback != null) {
                        String title = null;
                        // For any other type the title passed to the callback stays null.
                        switch (mType) {
                            case memoHome:
                                title = ResourceManager.getCoreString(getActivity(), R.string.anui_dashboard_home);
                                break;
                            case memoWork:
                                title = ResourceManager.getCoreString(getActivity(), R.string.anui_dashboard_work);
                                break;
                        }
                        
                        mCallback.onLocationResult(MapSelection.createSelectionFromPosition(position), mType, 0, title);
                    }
                    // Runs on every branch, including when mCallback is null and nothing is
                    // reported; for favorites the input dialog has already been shown when this
                    // dialog closes.
                    dismiss();
                }
            });
        } else {
            // The option is hidden so the user is never offered a current position that is either
            // unavailable or already a favorite.
            currentPositionView.setVisibility(View.GONE);
        }

        builder.setView(view);

        // The cancel button has no listener and only closes the dialog; setCancelable(true) in
        // onCreate also lets the back key close it.
        builder.setNegativeButton(ResourceManager.getCoreString(getActivity(), R.string.anui_button_cancel), null);
        return builder.create();
    }

    /**
     * Opens an input dialog prefilled with the position's address string; on confirm, the entered
     * text becomes the favorite's title. The callback is skipped when nativeEnableDebugMode
     * returns true for that text or when the callback is null.
     */
    private void showSetFavoriteTitleDialog(final LongPosition position, final String name, final SelectLocationResultCallback callback) {
        InputDialogFragment.newInstance(getActivity(), R.string.anui_favorites_addFavorite, name,
                new InputDialogFragment.DialogFragmentClickListener() {
                    @Override
                    public void onPositiveButtonClicked(Editable value) {
                        String title = value.toString();
                        if (!SettingsManager.nativeEnableDebugMode(title) && callback != null) {
                            callback.onLocationResult(MapSelection.createSelectionFromPosition(position), MemoItem.EMemoType.memoFavorites, 0, title);
                        }
                    }
                }).showDialog(getActivity());
    }

    /**
     * True only when a last valid position exists and, for favorites, that position is not already
     * a favorite; home and work show it whenever a position exists. For example, the favorites
     * type at a spot already saved as a favorite gives false and the option is hidden.
     */
    private boolean showCurrentPositionOption() {
        return PositionInfo.nativeHasLastValidPosition()
                && (mType != MemoItem.EMemoType.memoFavorites
                || !MemoManager.nativeIsItemFavorite(PositionInfo.nativeGetLastValidPosition()));
    }

    /**
     * The only place here that sets the callback; the type goes into the arguments so that
     * onCreate can read it back.
     */
    public static SetLocationDialogFragment newInstance(MemoItem.EMemoType type, SelectLocationResultCallback callback) {
        SetLocationDialogFragment fragment = new SetLocationDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TYPE, type);
        fragment.setArguments(args);
        fragment.setCallback(callback);

        return fragment;
    }

    private void setCallback(SelectLocationResultCallback callback) {
        mCallback = callback;
    }
}
