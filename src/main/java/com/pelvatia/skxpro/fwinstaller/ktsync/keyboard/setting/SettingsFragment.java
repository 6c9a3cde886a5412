package com.pelvatia.skxpro.fwinstaller.ktsync.keyboard.setting;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.preferences.BaseSyncFragment;

/**
 * Keyboard wedge settings. The values go straight to the default shared preferences, where
 * BarcodeSettings reads the keyboard_* keys; nothing is sent to the device.
 */
public class SettingsFragment extends BaseSyncFragment {

    /**
     * Shows the chosen entry as the summary. Returning true lets the list store the new value.
     */
    private boolean onLayoutChanged(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        int index = listPreference.findIndexOfValue((String) newValue);
        listPreference.setSummary(listPreference.getEntries()[index]);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        addPreferencesFromResource(R.xml.pref_keyboard_setting);

        ListPreference layoutPreference = (ListPreference) findPreference("keyboard_layout");
        if (layoutPreference != null) {
            layoutPreference.setSummary(layoutPreference.getEntry());
            layoutPreference.setOnPreferenceChangeListener(this::onLayoutChanged);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (screenCallback != null) {
            screenCallback.setTitle(R.string.title_keyboard_setting);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
