/*
 * Shows a teasing dialog whose main button either opens another app or sends the user to its store
 * listing. onCreate checks once whether the app's package is installed, and that flag chooses both
 * the button label and what a click does. Subclasses give the package, the utm values and a hook
 * for each outcome.
 */
package com.brilabex.aura.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.brilabex.aura_voucher.R;

/**
 * Teasing dialog for another app: its main button opens that app when it is installed, otherwise
 * its store page with the utm values as the install referrer.
 */
public abstract class AppTeasingDialogFragment extends TeasingDialogFragment {

    /**
     * Set once in onCreate; it is not checked again while the dialog stays open.
     */
    protected boolean mPackageInstalled;

    protected abstract String getFeaturePackage();

    protected abstract String getUtmSource();

    protected abstract String getUtmCampaign();

    protected abstract void onAppOpenClicked(Context context);

    protected abstract void onAppInstallClicked(Context context);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // This runs before super.onCreate, so the flag is ready before the base dialog reads
        // getMainButtonText.
        mPackageInstalled = isPackageInstalled(getContext(), getFeaturePackage());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getMainButtonText() {
        return mPackageInstalled ? R.string.anui_button_open : R.string.anui_button_install;
    }

    @Override
    protected void onMainButtonClicked() {
        final Context context = getContext();
        if (mPackageInstalled) {
            // The launch intent is null when the package has no launcher activity; then nothing
            // starts, but onAppOpenClicked is still called.
            final Intent intent = context.getPackageManager().getLaunchIntentForPackage(getFeaturePackage());
            if (intent != null) {
                startActivity(intent);
            }
            onAppOpenClicked(context);
        } else {
            // The whole utm string is encoded as one value, so its own "=" and "&" stay inside the
            // referrer instead of splitting the store URL's query: "utm_source=a&utm_campaign=b"
            // becomes "utm_source%3Da%26utm_campaign%3Db".
            final String referrer = Uri.encode("utm_source=" + getUtmSource() + "&utm_campaign=" + getUtmCampaign());
            final String query = "?id=" + getFeaturePackage() + "&referrer=" + referrer;
            try {
                // The market scheme is tried first; the web page opens only when no app handles
                // it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details" + query)));
            }
            onAppInstallClicked(context);
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
