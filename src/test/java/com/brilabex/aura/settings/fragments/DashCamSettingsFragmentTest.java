/*
 * Robolectric tests of what happens when dash cam options that need runtime permissions are
 * ticked. check attaches the settings fragment to the overlay and ticks a box. requested reads the
 * permission request the activity then started and checks that every name in it is declared in the
 * manifest. The tests feed results to onRequestPermissionsResult by hand, and snackbar reads the
 * resulting message, clicks its action and checks that the settings intent opens. Every test calls
 * check before the other helpers, since it is the only place the fragment gets attached.
 */
package com.brilabex.aura.settings.fragments;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.helper.CustomDialogFragment;
import com.brilabex.aura_voucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashCamSettingsFragmentTest {

    /**
     * Camera before storage: the grant results passed in the tests are indexed in this order.
     */
    private static final String[] BOTH = {CAMERA, WRITE_EXTERNAL_STORAGE};

    private final NaviNativeActivity mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
    /**
     * A framework preference fragment, so it goes through getFragmentManager rather than the
     * support manager.
     */
    private final DashCamSettingsFragment mFragment = new DashCamSettingsFragment();

    private CheckBoxPreference check(int keyResId) {
        // commitNow attaches the fragment synchronously, so its preferences can be looked up on
        // the next line.
        mActivity.getFragmentManager().beginTransaction().replace(R.id.layer_overlay, mFragment).commitNow();
        CheckBoxPreference preference = (CheckBoxPreference) mFragment.findPreferenceByKey(keyResId);
        // The permission flow checked by the tests starts from this tick.
        preference.setChecked(true);
        ShadowLooper.idleMainLooper();
        return preference;
    }

    /** The permissions asked for, each one declared in the manifest (Android grants no other). */
    private String[] requested() throws PackageManager.NameNotFoundException {
        ShadowLooper.idleMainLooper();
        // Robolectric records a permission request as an activity started for result, and the
        // requested names travel in the framework's request-permissions extra; null means nothing
        // was requested.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        String[] names = request == null ? null : request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        List<String> declared = Arrays.asList(mActivity.getPackageManager()
                .getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(names == null || declared.containsAll(Arrays.asList(names)));
        return names;
    }

    /** Text of the snackbar on screen, or null; it is then timed out so the next one can show. */
    private String snackbar() {
        ShadowLooper.idleMainLooper();
        TextView text = mActivity.findViewById(android.support.design.R.id.snackbar_text);
        String shown = text == null ? null : text.getText().toString();
        if (shown != null) {
            // The snackbar's action must open the app details settings screen for this package,
            // whose package: URI carries the package name as its scheme-specific part.
            mActivity.findViewById(android.support.design.R.id.snackbar_action).performClick();
            Intent settings = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals(mActivity.getPackageName(), settings.getData().getSchemeSpecificPart());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shown;
    }

    @Test
    public void recordSoundAsksForMicrophoneAndDenialUnticksIt() throws Exception {
        CheckBoxPreference sound = check(R.string.settings_blackbox_record_sound);
        // Recording sound asks for the microphone directly, with no explanation first.
        assertArrayEquals(new String[] {RECORD_AUDIO}, requested());

        // "Don't ask again": unticked, and the snackbar's action opens the app's permission screen.
        mFragment.onRequestPermissionsResult(79, new String[] {RECORD_AUDIO}, new int[] {-1});
        assertFalse(sound.isChecked());
        assertEquals(mActivity.getString(R.string.anui_permissions_sound_snackbar_text_dont_ask_again), snackbar());
    }

    @Test
    public void autostartExplainsThenAsksForCameraAndStorage() throws Exception {
        CheckBoxPreference autostart = check(R.string.settings_blackbox_autostart);
        // Autostart requests nothing at first and shows an explanation dialog; the request follows
        // only from its positive button.
        assertNull(requested());
        CustomDialogFragment dialog = (CustomDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("dash_cam_auto_start_permission_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertArrayEquals(BOTH, requested());

        // Only storage refused for good: unticked, the message names storage.
        mFragment.onRequestPermissionsResult(78, BOTH, new int[] {0, -1});
        assertFalse(autostart.isChecked());
        // Passing "%s" as the argument puts the placeholder back, so the template can be formatted
        // again with each permission's name.
        String text = mActivity.getString(R.string.anui_permissions_dashcam_autostart_snackbar_text_dont_ask_again, "%s");
        assertEquals(String.format(text, mActivity.getString(R.string.anui_storage)), snackbar());

        // Both refused for good: one combined message; camera refused with a rationale left: none.
        mFragment.onRequestPermissionsResult(78, BOTH, new int[] {-1, -1});
        assertEquals(String.format(text, mActivity.getString(R.string.anui_camera_and_storage)), snackbar());
        // With a rationale still available for camera, its refusal is not final and storage was
        // granted, so no snackbar is shown.
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        mFragment.onRequestPermissionsResult(78, BOTH, new int[] {-1, 0});
        assertNull(snackbar());
    }
}
