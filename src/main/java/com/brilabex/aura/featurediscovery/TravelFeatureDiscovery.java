/*
 * Shows the favorites tooltip over a given menu item and logs how the user leaves it. Tapping the
 * target logs "Favourites" and opens favorites at page index 1 with a flag that marks the tooltip
 * as the entry point. Cancelling logs "Close" and tapping the outer circle logs "Tap tooltip".
 */
package com.brilabex.aura.featurediscovery;

import android.app.Activity;
import android.os.Bundle;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;

import java.util.Map;

public class TravelFeatureDiscovery extends AbstractFavouriteFeatureDiscovery {

    public TravelFeatureDiscovery(Activity activity) {
        super(activity);
    }

    public void show(int menuItemId, int resIdTitle, int resIdDescription) {
        runTapTarget(new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                logTooltipAction("Favourites");
                Bundle args = new Bundle();
                args.putInt("page_index", 1);
                args.putBoolean("opened_with_travel_tooltip", true);
                goToFavorites(args);
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                super.onTargetCancel(view);
                logTooltipAction("Close");
            }

            @Override
            public void onOuterCircleClick(TapTargetView view) {
                super.onOuterCircleClick(view);
                logTooltipAction("Tap tooltip");
            }
        }, menuItemId, resIdTitle, resIdDescription);
    }

    /**
     * Every tooltip outcome is tracked under the same event name, told apart only by the "action"
     * attribute.
     */
    private void logTooltipAction(final String action) {
        final InfinarioAnalyticsLogger logger = InfinarioAnalyticsLogger.getInstance(mActivity);
        logger.track("Travel tooltip shown", new InfinarioAnalyticsLogger.AttributeProvider() {
            @Override
            public void fillAttributes(Map<String, Object> attributes) {
                attributes.put("action", action);
            }
        });
    }
}
