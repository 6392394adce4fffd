/*
 * Keeps the navigation signpost and direction panels in step with screen orientation. In landscape
 * one combined holder fills commonPlate. In portrait separate signpost and direction holders fill
 * their own plates, and a change of orientation discards the old holders and builds new ones. The
 * latest signpost items and direction status are cached, so rebuilt holders start from current
 * data, and each update goes to whichever holders exist. The controller also sets the map
 * controls' horizontal position: 0.67 in landscape while the trial is not expired, and -1
 * otherwise and on destroy.
 */
package com.brilabex.aura.navigate.holder;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.R;
import com.brilabex.aura.license.LicenseManager;
import com.brilabex.aura.map.MapControlsManager;
import com.brilabex.aura.map.data.SignpostItem;
import com.brilabex.aura.route.data.DirectionStatus;

public class HolderController {
    private final View mRoot;
    private final Context mContext;
    private DirectionStatus mDirectionItem = null;
    private SignpostItem[] mSignpostItems = null;
    private boolean mIsLandscape;
    private SignPostHolder mSignPostHolder;
    private DirectionsHolder mDirectionsHolder;
    private SignPostWithDirectionHolder mSignPostWithDirectionHolder;

    public HolderController(final Context context, View root) {
        mRoot = root;
        mContext = context;
        // The first orientation comes from the system resources, not from the passed context.
        mIsLandscape = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        createViews();
    }

    public void onConfigurationChanged(final int orientation) {
        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Holders are rebuilt only when the landscape/portrait state really flips, so a repeated
        // orientation value keeps the current holders.
        if (mIsLandscape != isLandscape) {
            mIsLandscape = isLandscape;
            createViews();
        }
    }

    private void createViews()
    {
        if (mIsLandscape) {
            // With a trial that is not expired this passes 0.67. With an expired trial it passes
            // -1, the same value portrait uses.
            final float barPositionProportion = (LicenseManager.isTrialExpired() ? -1 : 0.67f);

            mRoot.findViewById(R.id.commonPlate).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.signpostPlate).setVisibility(View.GONE);
            mRoot.findViewById(R.id.directionPlate).setVisibility(View.GONE);
            // The portrait holders are cleared so that the update methods skip them while their
            // plates are hidden.
            mDirectionsHolder = null;
            mSignPostHolder = null;
            // It is built from the cached data, which is null if no update has arrived yet.
            mSignPostWithDirectionHolder = new SignPostWithDirectionHolder((ViewGroup) mRoot.findViewById(R.id.commonPlate), mContext, mSignpostItems, mDirectionItem);
            MapControlsManager.nativeSetHorizontalPositionAsync(barPositionProportion);
        } else {
            mRoot.findViewById(R.id.commonPlate).setVisibility(View.GONE);
            mRoot.findViewById(R.id.signpostPlate).setVisibility(View.VISIBLE);
            mRoot.findViewById(R.id.directionPlate).setVisibility(View.VISIBLE);
            mSignPostWithDirectionHolder = null;
            mSignPostHolder = new SignPostHolder((ViewGroup) mRoot.findViewById(R.id.signpostPlate), mContext, mSignpostItems);
            mDirectionsHolder = new DirectionsHolder((ViewGroup) mRoot.findViewById(R.id.directionPlate), mContext, mDirectionItem);
            MapControlsManager.nativeSetHorizontalPositionAsync(-1);
        }

    }

    public void onDestroy()
    {
        // The position is reset and the caches cleared. Later updates are still cached but reach
        // no holder, because holders are rebuilt only on an orientation flip.
        MapControlsManager.nativeSetHorizontalPositionAsync(-1);
        mSignPostWithDirectionHolder = null;
        mDirectionsHolder = null;
        mSignPostHolder = null;
        mDirectionItem = null;
        mSignpostItems = null;
    }

    public void updateSignPostItems(SignpostItem[] signpostItems) {
        // The value is stored before it is forwarded, so a holder built later by createViews
        // starts with these items.
        mSignpostItems = signpostItems;
        if (mSignPostHolder != null) {
            mSignPostHolder.updateSignPostItems(signpostItems);
        }
        if (mSignPostWithDirectionHolder != null) {
            mSignPostWithDirectionHolder.updateSignPostItems(signpostItems);
        }
    }

    public void updateDirections(DirectionStatus directionStatus) {
        // The same caching applies here. After createViews, only the holders for the current
        // orientation are non-null.
        mDirectionItem = directionStatus;
        if (mDirectionsHolder != null) {
            mDirectionsHolder.updateDirections(directionStatus);
        }
        if (mSignPostWithDirectionHolder != null) {
            mSignPostWithDirectionHolder.updateDirections(directionStatus);
        }
    }
}
