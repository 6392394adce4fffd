/*
 * Reacts to dash-cam preference toggles by requesting the runtime permissions they need, and
 * undoes the toggle when the request is denied. Turning on sound recording asks for the microphone
 * directly under request code 79. Turning on autostart first shows a dialog, whose OK button asks
 * for camera and storage under request code 78. onRequestPermissionsResult matches those codes,
 * unchecks the preference on denial, and may show a snackbar whose action opens the permission
 * screen.
 */
package com.brilabex.aura.settings.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.brilabex.aura.helper.CustomDialogFragment;
import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.utils.PermissionUtils;
import com.brilabex.aura_voucher.R;

public class DashCamSettingsFragment extends SettingsFragment {

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Acts only when sound recording was switched on, not off, and the microphone permission
		// is still missing.
		if (key.equals(getString(R.string.settings_blackbox_record_sound))
				&& sharedPreferences.getBoolean(key, false)
				&& !PermissionUtils.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {

			requestPermissions(new String[] {
					Manifest.permission.RECORD_AUDIO}, 79);
		}

		// Turning autostart off needs no permission, so only the switch to true is handled.
		if (key.equals(getString(R.string.settings_blackbox_autostart))
				&& sharedPreferences.getBoolean(key, false)) {
			Context context = getContext();
			//without camera and storage permissions the dash cam can't be started, so ask for them
			if (!PermissionUtils.checkPermission(context, Manifest.permission.CAMERA)
					|| !PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The dialog explains the need first, and the system prompt appears only after the
				// user presses OK.
				new CustomDialogFragment.Builder(context)
						.body(R.string.anui_permissions_dashcam_autostart_dialog_text)
						.positiveButton(R.string.anui_button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(new String[] {
										Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
										78);
							}
						})
						.build()
						.showAllowingStateLoss("dash_cam_auto_start_permission_dialog");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Context context = getContext();
		switch (requestCode) {
			case 78:
				if (grantResults.length >= 1) {
					// A grant counts only if the result at this index is granted and the index
					// names the expected permission, so results must keep the requested order of
					// camera, then storage.
					boolean isCameraPermissionGranted =
							grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.CAMERA);

					boolean isWriteExternalStoragePermissionGranted =
							grantResults[1] == PackageManager.PERMISSION_GRANTED && permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE);

					// Denying either permission unchecks autostart, because autostart needs both.
					if (!isCameraPermissionGranted || !isWriteExternalStoragePermissionGranted) {
						((CheckBoxPreference) findPreferenceByKey(R.string.settings_blackbox_autostart)).setChecked(false);
						// A denied permission with no rationale to show is treated as "don't ask
						// again", so the user is sent to the settings screen instead of being
						// asked again.
						boolean showCameraPermissionSnackBar =
								!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !isCameraPermissionGranted;

						boolean showStoragePermissionSnackBar =
								!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !isWriteExternalStoragePermissionGranted;

						// Picks one message. For example, if camera is blocked this way but
						// storage was granted, only the camera label is shown.
						if (showCameraPermissionSnackBar && showStoragePermissionSnackBar) {
							showCameraOrStoragePermissionSnackBarWithAction(context, R.string.anui_camera_and_storage);
						} else if (showCameraPermissionSnackBar) {
							showCameraOrStoragePermissionSnackBarWithAction(context, R.string.anui_camera);
						} else if (showStoragePermissionSnackBar) {
							showCameraOrStoragePermissionSnackBarWithAction(context, R.string.anui_storage);
						}
					}
				}
				break;
			case 79:
				if (grantResults.length >= 1) {
					boolean isAudioPermissionGranted =
							grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.RECORD_AUDIO);

					if (!isAudioPermissionGranted) {
						((CheckBoxPreference) findPreferenceByKey(R.string.settings_blackbox_record_sound)).setChecked(false);
						// Here, too, a missing rationale after a denial leads to the settings
						// snackbar rather than another prompt.
						boolean showSnackBar = !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);

						if (showSnackBar) {
							showPermissionSnackBarWithAction(context, ResourceManager.getCoreString(context,
									R.string.anui_permissions_sound_snackbar_text_dont_ask_again));
						}
					}

				}
				break;
		}
	}

	/**
	 * Inserts the label from resId (camera, storage or both) into the format placeholder of the
	 * autostart snackbar text.
	 */
	private void showCameraOrStoragePermissionSnackBarWithAction(Context context, int resId) {
		showPermissionSnackBarWithAction(context, String.format(ResourceManager.getCoreString(context,
				R.string.anui_permissions_dashcam_autostart_snackbar_text_dont_ask_again),
				ResourceManager.getCoreString(context, resId)));
	}

	/**
	 * Shows a long snackbar on the fragment's root view, with a settings action that opens the
	 * app's permission screen through PermissionUtils.
	 */
	private void showPermissionSnackBarWithAction(final Context context, String text) {
		Snackbar.make(getRootView(), text, Snackbar.LENGTH_LONG)
				.setAction(ResourceManager.getCoreString(context, R.string.anui_permissions_snackbar_action_settings), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PermissionUtils.openPermissionScreen(context);
					}
				})
				.setActionTextColor(UiUtils.getColor(context, R.color.screamin_green))
				.show();
	}
}
