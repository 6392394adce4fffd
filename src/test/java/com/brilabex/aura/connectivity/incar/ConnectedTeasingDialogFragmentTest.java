package com.brilabex.aura.connectivity.incar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura_voucher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectedTeasingDialogFragmentTest {

    private NaviNativeActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
    }

    private View show() {
        ConnectedTeasingDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), ConnectedTeasingDialogFragment.TAG);
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getBoolean(mActivity.getString(R.string.connectivity_info_dialog), false));
        return ((ConnectedTeasingDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(ConnectedTeasingDialogFragment.TAG)).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(ConnectedTeasingDialogFragment.TAG));
    }

    private static String actions() {
        StringBuilder actions = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("CarNavi")) {
                actions.append(item.msg.replaceAll(".*action=([^,}]*).*", "$1")).append(';');
            }
        }
        return actions.toString();
    }

    @Test
    public void notInstalledOffersTheStorePage() {
        View root = show();
        assertEquals(mActivity.getString(R.string.anui_connectivity_teasing_dialog_title), text(root, R.id.teasing_dialog_title));
        assertEquals(mActivity.getString(R.string.anui_connectivity_teasing_dialog_description), text(root, R.id.teasing_dialog_description));
        assertEquals(mActivity.getString(R.string.anui_button_install), text(root, R.id.teasing_dialog_main_button));
        assertEquals(mActivity.getString(R.string.anui_button_later), text(root, R.id.teasing_dialog_dismiss_button));

        click(root, R.id.teasing_dialog_main_button);
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.brilabex.incar", store.getData().getQueryParameter("id"));
        assertEquals("utm_source=brilabex-navi&utm_campaign=banner_connected", store.getData().getQueryParameter("referrer"));
        assertEquals("dialog shown;download;", actions());
    }

    @Test
    public void installedOnlyOffersOkAndLogsLaterAndBack() {
        PackageInfo incar = new PackageInfo();
        incar.packageName = "com.brilabex.incar";
        shadowOf(mActivity.getPackageManager()).installPackage(incar);

        View root = show();
        assertEquals(mActivity.getString(R.string.anui_connectivity_teasing_dialog_title_installed), text(root, R.id.teasing_dialog_title));
        assertEquals(mActivity.getString(R.string.anui_connectivity_teasing_dialog_description_installed), text(root, R.id.teasing_dialog_description));
        assertEquals(View.GONE, root.findViewById(R.id.teasing_dialog_main_button).getVisibility());
        assertEquals(mActivity.getString(R.string.anui_button_ok), text(root, R.id.teasing_dialog_dismiss_button));
        click(root, R.id.teasing_dialog_dismiss_button);

        // Back cancels the dialog: logged as dismiss, apart from later.
        show();
        ConnectedTeasingDialogFragment dialog = (ConnectedTeasingDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(ConnectedTeasingDialogFragment.TAG);
        dialog.getDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(ConnectedTeasingDialogFragment.TAG));
        assertEquals("dialog shown;later;dialog shown;dismiss;", actions());
    }
}
