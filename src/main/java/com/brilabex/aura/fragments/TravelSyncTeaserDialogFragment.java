/*
 * A teaser dialog for travel sync that gives the base dialog its title, description, image, layout
 * and main button text, and handles its two buttons. The main button starts the travel tooltip
 * over the bookmark action and logs "learn more"; dismissing logs "no thanks". Both outcomes are
 * tracked as one analytics event with type "travel sync" and the action as an attribute.
 */
package com.brilabex.aura.fragments;

import android.os.Bundle;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.featurediscovery.TravelFeatureDiscovery;
import com.brilabex.aura_voucher.R;

import java.util.Map;

public class TravelSyncTeaserDialogFragment extends TeasingDialogFragment {

    public static TravelSyncTeaserDialogFragment newInstance() {
        return new TravelSyncTeaserDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marked as seen during creation, so the dialog counts as seen even if it is closed
        // without pressing either button.
        saveDialogAsSeenToPrefs(R.string.travel_sync_teaser_dialog);
    }

    @Override
    protected void onMainButtonClicked() {
        // The tooltip looks up action_bookmark in the hosting activity, so that menu item must be
        // present there.
        new TravelFeatureDiscovery(getActivity()).show(R.id.action_bookmark,
                R.string.anui_featureDiscovery_travel_title,
                R.string.anui_featureDiscovery_travel_description);
        logToInfinario("learn more");
    }

    @Override
    protected void onDismissButtonClicked() {
        logToInfinario("no thanks");
    }

    private void logToInfinario(final String action) {
        final InfinarioAnalyticsLogger logger = InfinarioAnalyticsLogger.getInstance(getContext());
        logger.track("Fancy modal", new InfinarioAnalyticsLogger.AttributeProvider() {
            @Override
            public void fillAttributes(Map<String, Object> attributes) {
                attributes.put("type", "travel sync");
                attributes.put("action", action);
            }
        });
    }

    @Override
    protected int getDescription() {
        return R.string.anui_travel_sync_teaser_description;
    }

    @Override
    protected int getImage() {
        return R.drawable.pc_to_phone;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_travel_sync_teaser_dialog;
    }

    @Override
    protected int getMainButtonText() {
        return R.string.anui_travel_sync_teaser_button;
    }

    @Override
    protected int getTitle() {
        return R.string.anui_travel_sync_teaser_title;
    }
}
