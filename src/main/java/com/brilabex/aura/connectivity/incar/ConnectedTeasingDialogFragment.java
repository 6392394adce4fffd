/*
 * Shows a teasing dialog that promotes a separate in-car feature package, with its title,
 * description and buttons chosen by whether that package is installed (mPackageInstalled, held by
 * the parent). The parent builds the dialog and calls the hooks here for texts, image, buttons,
 * package name and UTM values. Each user action (open, install, the dismiss button, cancel) and
 * the creation of the dialog is sent as a "CarNavi" analytics event whose "action" value tells
 * them apart. On creation the dialog is also recorded as seen in preferences, and touches outside
 * it do not close it.
 */
package com.brilabex.aura.connectivity.incar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.fragments.AppTeasingDialogFragment;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.views.font_specials.SButton;
import com.brilabex.aura_voucher.R;

public class ConnectedTeasingDialogFragment extends AppTeasingDialogFragment {

    public static final String TAG = ConnectedTeasingDialogFragment.class.getCanonicalName();

    public static ConnectedTeasingDialogFragment newInstance() {

        return new ConnectedTeasingDialogFragment();
    }

    @Override
    protected int getTitle() {

        // Texts switch together with getDescription, so installed and not-installed users each get
        // a matching title and body.
        return mPackageInstalled ? R.string.anui_connectivity_teasing_dialog_title_installed : R.string.anui_connectivity_teasing_dialog_title;
    }

    @Override
    protected int getDescription() {

        return mPackageInstalled ? R.string.anui_connectivity_teasing_dialog_description_installed : R.string.anui_connectivity_teasing_dialog_description;
    }

    @Override
    protected int getImage() {

        return R.drawable.img_connected_usb;
    }

    @Override
    protected void setMainButton(SButton mainButton, View.OnClickListener mainButtonOnClickListener) {

        // With the package installed no main button is shown, so the dismiss button, relabelled OK
        // below, is the only one.
        if (mPackageInstalled) {
            mainButton.setVisibility(View.GONE);
        } else {
            super.setMainButton(mainButton, mainButtonOnClickListener);
        }
    }

    @Override
    protected void setDismissButton(SButton dismissButton, View.OnClickListener dismissButtonOnClickListener) {

        super.setDismissButton(dismissButton, dismissButtonOnClickListener);
        if (mPackageInstalled) {
            // This runs after the parent setup, so in the installed case the button ends up
            // labelled OK whatever the parent set.
            dismissButton.setText(ResourceManager.getCoreString(getString(R.string.anui_button_ok)));
        }
    }

    @Override
    protected void onAppOpenClicked(Context context) {

        logActionToInfinario("open");
    }

    @Override
    protected void onAppInstallClicked(Context context) {

        logActionToInfinario("download");
    }

    @Override
    protected void onDismissButtonClicked() {

        logActionToInfinario("later");
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        logActionToInfinario("dismiss");
        // The "dismiss" event is logged before the parent handles the cancel, separately from the
        // "later" event that the dismiss button sends.
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both steps run on every onCreate, so a recreated fragment marks the dialog as seen and
        // logs "dialog shown" again.
        saveDialogAsSeenToPrefs(R.string.connectivity_info_dialog);
        logActionToInfinario("dialog shown");
    }

    @Override
    protected void onViewCreated(FrameLayout viewPager, Bundle savedInstanceState) {

        super.onViewCreated(viewPager, savedInstanceState);
        // This blocks only touches outside the dialog. A cancel that still happens goes through
        // onCancel and is logged.
        getDialog().setCanceledOnTouchOutside(false);
    }

    private void logActionToInfinario(final String action) {

        // Every event uses the same event name, and only the action value differs.
        InfinarioAnalyticsLogger.getInstance(getContext()).track("CarNavi", map -> map.put("action", action));
    }

    @Override
    protected String getFeaturePackage() {

        return "com.brilabex.incar";
    }

    @Override
    protected String getUtmSource() {

        return "brilabex-navi";
    }

    @Override
    protected String getUtmCampaign() {

        return "banner_connected";
    }
}
