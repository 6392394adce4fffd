package com.brilabex.aura.settings.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura_voucher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashCamSettingsFragmentTest {

    private static final int GRANTED = 0;
    private static final int DENIED = -1;
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private NaviNativeActivity mActivity;
    private DashCamSettingsFragment mFragment;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
        mFragment = new DashCamSettingsFragment();
        mActivity.getFragmentManager().beginTransaction().replace(R.id.layer_overlay, mFragment).commitNow();
    }

    private CheckBoxPreference check(int keyResId) {
        CheckBoxPreference preference = (CheckBoxPreference) mFragment.findPreferenceByKey(keyResId);
        preference.setChecked(true);
        ShadowLooper.idleMainLooper();
        return preference;
    }

    private String[] requested() {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        return request == null ? null : request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    }

    /** Text of the snackbar on screen, or null; it is then timed out so the next one can show. */
    private String snackbar() {
        ShadowLooper.idleMainLooper();
        TextView text = mActivity.findViewById(android.support.design.R.id.snackbar_text);
        String shown = text == null ? null : text.getText().toString();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shown;
    }

    private void rationale(String permission, boolean show) {
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    @Test
    public void recordSoundAsksForMicrophoneAndDenialUnticksIt() {
        CheckBoxPreference sound = check(R.string.settings_blackbox_record_sound);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, requested());

        // Denied while a rationale may still be shown: unticked, no snackbar.
        rationale(Manifest.permission.RECORD_AUDIO, true);
        mFragment.onRequestPermissionsResult(79, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {DENIED});
        assertFalse(sound.isChecked());
        assertNull(snackbar());

        // "Don't ask again": the snackbar's action opens the app's permission screen.
        check(R.string.settings_blackbox_record_sound);
        rationale(Manifest.permission.RECORD_AUDIO, false);
        mFragment.onRequestPermissionsResult(79, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {DENIED});
        assertFalse(sound.isChecked());
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.anui_permissions_sound_snackbar_text_dont_ask_again),
                ((TextView) mActivity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        mActivity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(mActivity.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void autostartExplainsThenAsksForCameraAndStorage() {
        CheckBoxPreference autostart = check(R.string.settings_blackbox_autostart);
        assertNull(requested());
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("dash_cam_auto_start_permission_dialog");
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[] {CAMERA, STORAGE}, requested());

        String[] both = {CAMERA, STORAGE};
        mFragment.onRequestPermissionsResult(78, both, new int[] {GRANTED, GRANTED});
        assertTrue(autostart.isChecked());
        assertNull(snackbar());

        // Only storage refused for good: unticked, the message names storage.
        mFragment.onRequestPermissionsResult(78, both, new int[] {GRANTED, DENIED});
        assertFalse(autostart.isChecked());
        String storage = mActivity.getString(R.string.anui_storage);
        assertEquals(mActivity.getString(R.string.anui_permissions_dashcam_autostart_snackbar_text_dont_ask_again, storage), snackbar());

        // Both refused for good: one combined message; camera refused with a rationale left: none.
        mFragment.onRequestPermissionsResult(78, both, new int[] {DENIED, DENIED});
        String combined = mActivity.getString(R.string.anui_camera_and_storage);
        assertEquals(mActivity.getString(R.string.anui_permissions_dashcam_autostart_snackbar_text_dont_ask_again, combined), snackbar());
        rationale(CAMERA, true);
        mFragment.onRequestPermissionsResult(78, both, new int[] {DENIED, GRANTED});
        assertNull(snackbar());
    }

    @Test
    public void grantedPermissionsAskNothing() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, CAMERA, STORAGE);
        check(R.string.settings_blackbox_record_sound);
        check(R.string.settings_blackbox_autostart);
        assertNull(requested());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("dash_cam_auto_start_permission_dialog"));
    }
}
