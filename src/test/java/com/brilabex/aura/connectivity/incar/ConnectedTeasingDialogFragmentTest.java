/*
 * Tests the dialog that promotes the in-car companion app, shown over a NaviNativeActivity. show()
 * displays the dialog through the support fragment manager and flushes the main looper. It then
 * checks that the preference marking the dialog as shown is set, and returns the fragment. Which
 * texts and buttons appear depends on whether com.brilabex.incar is installed in the shadow
 * package manager. actions() pulls the action field out of each logged CarNavi line, so each test
 * can compare the exact sequence of events the dialog logged.
 */
package com.brilabex.aura.connectivity.incar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura_voucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectedTeasingDialogFragmentTest {

    private final NaviNativeActivity mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
    private final FragmentManager mManager = mActivity.getSupportFragmentManager();

    private ConnectedTeasingDialogFragment show() {
        ConnectedTeasingDialogFragment.newInstance().show(mManager, ConnectedTeasingDialogFragment.TAG);
        // show() commits the transaction asynchronously, so the looper must be idled before
        // findFragmentByTag can see the fragment.
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getBoolean(mActivity.getString(R.string.connectivity_info_dialog), false));
        return (ConnectedTeasingDialogFragment) mManager.findFragmentByTag(ConnectedTeasingDialogFragment.TAG);
    }

    /** Title, main and dismiss button texts. */
    private static String texts(View root) {
        // The texts are joined with ";" so an empty button text still leaves its slot. For
        // example, the installed case reads "The in-car app is ready;;OK".
        return ((TextView) root.findViewById(R.id.teasing_dialog_title)).getText() + ";"
                + ((TextView) root.findViewById(R.id.teasing_dialog_main_button)).getText() + ";"
                + ((TextView) root.findViewById(R.id.teasing_dialog_dismiss_button)).getText();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Every click in these tests is expected to close the dialog, and this check enforces
        // that.
        assertNull(mManager.findFragmentByTag(ConnectedTeasingDialogFragment.TAG));
    }

    /** The "action" of each logged CarNavi event, in order. */
    private static String actions() {
        StringBuilder actions = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("CarNavi")) {
                // The regex keeps only the action value. A log line such as "CarNavi
                // {action=download, x=1}" contributes "download;".
                actions.append(item.msg.replaceAll(".*action=([^,}]*).*", "$1")).append(';');
            }
        }
        return actions.toString();
    }

    @Test
    public void notInstalledOffersTheStorePage() {
        View root = show().getView();
        assertEquals("Navigation in your car;Install;Later", texts(root));

        click(root, R.id.teasing_dialog_main_button);
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        // The main button opens a store page whose URI carries the package id and a referrer
        // naming the campaign.
        assertEquals("com.brilabex.incar", store.getData().getQueryParameter("id"));
        assertEquals("utm_source=brilabex-navi&utm_campaign=banner_connected", store.getData().getQueryParameter("referrer"));
        assertEquals("dialog shown;download;", actions());
    }

    @Test
    public void installedOnlyOffersOkAndLogsLaterAndBack() {
        PackageInfo incar = new PackageInfo();
        incar.packageName = "com.brilabex.incar";
        // Registering the package switches the dialog to its installed variant, with the main
        // button hidden.
        shadowOf(mActivity.getPackageManager()).installPackage(incar);

        View root = show().getView();
        assertEquals("The in-car app is ready;;OK", texts(root));
        assertEquals(View.GONE, root.findViewById(R.id.teasing_dialog_main_button).getVisibility());
        click(root, R.id.teasing_dialog_dismiss_button);

        // Back cancels the dialog: logged as dismiss, apart from later.
        show().getDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(mManager.findFragmentByTag(ConnectedTeasingDialogFragment.TAG));
        // The dismiss button was logged as later, and the back press that follows was logged as
        // dismiss. Each showing adds its own "dialog shown" entry.
        assertEquals("dialog shown;later;dialog shown;dismiss;", actions());
    }
}
