/*
 * Shows the installer settings screen from the pref_installer_setting XML. Preferences are added
 * in onCreateView on each view creation rather than in onCreatePreferences, which only turns off
 * the options menu, and onDestroyView empties the screen so a recreated view does not get every
 * preference added twice.
 */
package com.pelvatia.skxpro.fwinstaller.installer.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.pelvatia.skxpro.fwinstaller.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private void loadPreferences() {
        addPreferencesFromResource(R.xml.pref_installer_setting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadPreferences();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        PreferenceGroup preferenceScreen = getPreferenceScreen();
        if (null != preferenceScreen) preferenceScreen.removeAll();
    }
}
