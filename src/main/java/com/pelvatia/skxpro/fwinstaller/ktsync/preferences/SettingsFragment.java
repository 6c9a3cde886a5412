/*
 * Builds the root settings menu. onCreate inflates the entries once, and each click listener
 * replaces the fragment container with a sub-settings fragment on the back stack. The device-info,
 * device-settings and feedback entries are removed when no device is connected, and a connected
 * POS device keeps only the device-info entry of those three.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;

import app.ble.smart.KdcReader;

public class SettingsFragment extends BaseSyncFragment {

    private boolean openSyncSettings(Preference preference) {
        return replaceFragment(new SyncSettingsFragment());
    }

    private boolean openKdcSettings(Preference preference) {
        return replaceFragment(new KdcSettingsFragment());
    }

    private boolean openOtherSettings(Preference preference) {
        return replaceFragment(new OtherSettingsFragment());
    }

    private boolean openKdcInfo(Preference preference) {
        return replaceFragment(new KdcInfoFragment());
    }

    private boolean openFeedback(Preference preference) {
        return replaceFragment(new FeedbackSettingFragment());
    }

    /**
     * addToBackStack lets the back button return to this menu. Returning true tells the preference
     * that the click was handled.
     */
    private boolean replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        return true;
    }

    /**
     * Called from onCreate, so the menu is built once for each fragment instance and does not
     * follow later changes in the connection.
     */
    private void initPreferences() {
        addPreferencesFromResource(R.xml.pref_settings);

        Preference syncPref = getPreferenceScreen().findPreference(getString(R.string.key_sync_settings));
        if(syncPref != null) {
            syncPref.setOnPreferenceClickListener(
                    (pref) -> openSyncSettings(pref)
            );
        }

        Preference kdcPref = getPreferenceScreen().findPreference(getString(R.string.key_kdc_settings));
        if(kdcPref != null) {
            kdcPref.setOnPreferenceClickListener(
                    (pref) -> openKdcSettings(pref)
            );
        }

        Preference otherPref = getPreferenceScreen().findPreference(getString(R.string.key_other_settings));
        if(otherPref != null) {
            otherPref.setOnPreferenceClickListener(
                    (pref) -> openOtherSettings(pref)
            );
        }

        Preference kdcInfoPref = getPreferenceScreen().findPreference(getString(R.string.key_kdc_info));
        if(kdcInfoPref != null) {
            kdcInfoPref.setOnPreferenceClickListener(
                (pref) -> openKdcInfo(pref)
            );
        }

        Preference feedbackPref = getPreferenceScreen().findPreference(getString(R.string.key_feedback_setting));
        if(feedbackPref != null) {
            feedbackPref.setOnPreferenceClickListener(
                (pref) -> openFeedback(pref)
            );
        }

        // The device comes from the ScannerConfigManager singleton, not from a repository field.
        // Its connection state decides which entries remain visible.
        KdcReader device = ScannerConfigManager.getInstance(getActivity()).getDevice();
        if(device == null || !device.isConnected()) {
            getPreferenceScreen().removePreference(kdcInfoPref);
            getPreferenceScreen().removePreference(kdcPref);
            getPreferenceScreen().removePreference(feedbackPref);
        } else {
            // A connected device that is not a POS device keeps every entry.
            if(device.isConnected() && device.isPosDevice()) {
                getPreferenceScreen().removePreference(kdcPref);
                getPreferenceScreen().removePreference(feedbackPref);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        initPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(screenCallback != null) {
            // The title is set on every onCreateView, so it is restored when the user comes back
            // from a sub-screen.
            screenCallback.setTitle(R.string.action_settings);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
