/*
 * Shows the synchronization settings screen: three list settings for where scanned data goes and
 * how fields and records are separated, plus an app-data category that stays only when a connected
 * reader supports it. onCreate loads the preference XML and keeps the application's sync manager
 * as the source of e-mail defaults. onCreateView then wires the list preferences and prunes the
 * screen, so the XML must already be loaded. Choosing the e-mail destination opens a dialog whose
 * OK button writes four e-mail fields to the default shared preferences.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.ktsync.BarcodeSettings;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;

import app.ble.smart.KdcReader;

public class SyncSettingsFragment extends BaseSyncFragment {
    /**
     * Keys of the ListPreferences whose summaries mirror their chosen entry; setupPreferences
     * gives each one onDataPreferenceChanged as its change listener.
     */
    private static String[] dataKeys = new String[] {
            "data_destination", "data_delimiter", "record_delimiter"
    };

    /**
     * Application-wide sync manager taken in onCreate; it is only read to prefill the e-mail
     * dialog, and when it is null the dialog opens with empty fields.
     */
    private BarcodeSettings emailConfig;

    /**
     * Finds where the new value sits among the list's entry values, opens the e-mail dialog when
     * the destination moves to that position, and shows the matching entry label as the summary.
     * Returning true lets the ListPreference store the new value.
     */
    private boolean onDataPreferenceChanged(String key, Preference p, Object newValue) {
        ListPreference preference = (ListPreference)p;
        int index = preference.findIndexOfValue((String)newValue);

        if("data_destination".contentEquals(key) && index == 2) {
            // index 2 is the e-mail destination
            showEmailDialog();
        }

        // The summary is the readable label at the same position as the stored value, e.g. a value
        // found at index 1 shows getEntries()[1].
        preference.setSummary(preference.getEntries()[index]);
        return true;
    }

    /**
     * Inflates alert_dialog_email and prefills it from emailConfig. The four fields are final so
     * the OK lambda can read them when the button is tapped. Cancel has no listener, so nothing is
     * written.
     */
    private void showEmailDialog() {
        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.alert_dialog_email, null);
        final EditText toEditText = layout.findViewById(R.id.to_edit);
        final EditText ccEditText = layout.findViewById(R.id.cc_edit);
        final EditText subjectEditText = layout.findViewById(R.id.subject_edit);
        final EditText textEditText = layout.findViewById(R.id.text_edit);

        if(emailConfig != null) {
            toEditText.setText(emailConfig.getEmailTo());
            ccEditText.setText(emailConfig.getEmailCc());
            subjectEditText.setText(emailConfig.getEmailSubject());
            textEditText.setText(emailConfig.getEmailText());
        }

        new AlertDialog.Builder(activity)
                .setView(layout)
                .setTitle(R.string.dialog_email_title)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) ->
                        saveEmailSettings(toEditText, ccEditText, subjectEditText, textEditText, dialog, which))
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Trims each field and stores it under email_to, email_cc, email_subject and email_text;
     * apply() writes in the background. The dialog and which arguments only match the click
     * listener's shape and are not read.
     */
    private void saveEmailSettings(EditText toET, EditText ccET, EditText subET, EditText textET,
                                   DialogInterface dialog, int which) {
        String to = toET.getText().toString().trim();
        String cc = ccET.getText().toString().trim();
        String subject = subET.getText().toString().trim();
        String text = textET.getText().toString().trim();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email_to", to);
        editor.putString("email_cc", cc);
        editor.putString("email_subject", subject);
        editor.putString("email_text", text);
        editor.apply();
    }

    private void setupPreferences() {
        for(String key : dataKeys) {
            ListPreference preference = (ListPreference) getPreferenceScreen().findPreference(key);
            if(preference != null) {
                preference.setSummary(preference.getEntry());
                preference.setOnPreferenceChangeListener((p, newValue) -> onDataPreferenceChanged(key, p, newValue));
            }
        }

        // The app-data category is removed unless there is a manager, it has a reader, and that
        // reader is both connected and reports app-data support.
        boolean appDataRemoved = true;
        ScannerConfigManager manager = ScannerConfigManager.getInstance(getActivity());
        KdcReader reader = null;

        if(manager != null) {
            reader = manager.getDevice();

            if(reader != null) {
                if(reader.isConnected() && reader.isAppDataSupported()) {
                    appDataRemoved = false;
                }
            }
        }

        if(appDataRemoved) {
            Preference preference = findPreference(getString(R.string.key_category_app_data));
            if(preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // must
        setHasOptionsMenu(false);
        // This must run before onCreateView, because setupPreferences looks its preferences up on
        // this screen.
        addPreferencesFromResource(R.xml.pref_synchronization);
        emailConfig = ((SKXProApplication)getActivity().getApplication()).syncManager;
    }

    /**
     * Preferences are wired here rather than in onCreate, so the app-data check reflects the
     * reader's state each time the view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // common ui & initialize callback
        setupPreferences();

        // The title is set only when a host callback is attached; without one the screen still
        // works.
        if(screenCallback != null) {
            screenCallback.setTitle(R.string.title_sync_settings);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
