package com.brilabex.aura.settings.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.StringRes;
import android.view.View;

import com.brilabex.aura_voucher.R;

/**
 * Settings screen built from the app's preferences XML. While it is shown it hears every change of
 * the shared preferences.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause. The listener is therefore called only
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no change reaches a pausing screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    public Preference findPreferenceByKey(@StringRes int keyResId) {
        // Keys are string resources, so the preferences XML and the code share one key text.
        return findPreference(getString(keyResId));
    }

    /**
     * The screen's own view, which the snackbars are shown on.
     */
    public View getRootView() {
        return getView();
    }
}
