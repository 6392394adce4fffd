package com.brilabex.aura.favorites.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.fragments.InputDialogFragment;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura_voucher.R;

/**
 * Picks home, work or a favorite on the map: the place under the map's centre. The map itself is
 * not part of this source; a plain placeholder stands for it, centred on the last valid position.
 * The result goes to the opener's SelectLocationResultCallback.
 */
public class SelectLocationFromMapFragment extends AbstractScreenFragment {

    protected MemoItem.EMemoType mType;
    private LongPosition mCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments the type is null. Such a result is then sent with a null name.
        mType = args != null ? (MemoItem.EMemoType) args.getParcelable("location_type") : null;
        // The centre is taken once, at creation. It is null while there is no valid position.
        mCenter = PositionInfo.nativeGetLastValidPosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_location_from_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String address = PositionInfo.nativeGetPositionString(getActivity(), mCenter);
        ((TextView) view.findViewById(R.id.select_map_address)).setText(address);
        final View confirm = view.findViewById(R.id.select_map_confirm);
        // Without a position there is nothing under the centre to pick.
        confirm.setEnabled(mCenter != null);
        confirm.setOnClickListener(v -> {
            // Built from the centre fixed at creation, not from where the map is at the moment of
            // the click.
            final MapSelection selection = MapSelection.createSelectionFromPosition(mCenter);
            if (mType == MemoItem.EMemoType.memoFavorites) {
                // A favorite is named by the user, starting from the address.
                InputDialogFragment.newInstance(getActivity(), R.string.anui_favorites_addFavorite, address,
                        new InputDialogFragment.DialogFragmentClickListener() {
                            @Override
                            public void onPositiveButtonClicked(Editable value) {
                                // The favorite gets whatever text the user confirmed, and it may
                                // be empty.
                                sendResult(selection, value.toString());
                            }
                        }).showDialog(getActivity());
            } else {
                // Home and work are named by their title. Any other non-favorite type gets a null
                // name.
                sendResult(selection, getTypeTitle());
            }
        });
    }

    private String getTypeTitle() {
        if (mType == MemoItem.EMemoType.memoHome) {
            return ResourceManager.getCoreString(getActivity(), R.string.anui_dashboard_home);
        } else if (mType == MemoItem.EMemoType.memoWork) {
            return ResourceManager.getCoreString(getActivity(), R.string.anui_dashboard_work);
        }
        return null;
    }

    private void sendResult(MapSelection selection, String name) {
        deliverResult(selection, name);
        // The callback may already have closed this screen along with others.
        if (isAdded() && !isRemoving()) {
            performHomeAction();
        }
    }

    /**
     * Protected so a subclass can send the result elsewhere. When there is no callback, the result
     * is dropped, but sendResult still closes the screen.
     */
    protected void deliverResult(MapSelection selection, String name) {
        final SelectLocationResultCallback callback = retrieveCallback(SelectLocationResultCallback.class, false);
        if (callback != null) {
            callback.onLocationResult(selection, mType, 0, name);
        }
    }
}
