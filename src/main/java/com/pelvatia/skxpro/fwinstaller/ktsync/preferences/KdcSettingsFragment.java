/*
 * Builds the scanner's top-level settings menu once the device has reported which add-on modules
 * are attached. onCreate asks the shared ScannerConfigManager for the wireless status of the keys
 * in attachedKeys and shows a progress dialog while the request runs. When it ends, the dialog is
 * dismissed and setupPreferences inflates the menu, binds each entry to its sub-screen, and
 * removes entries for hardware the reader lacks. Sub-screens replace this fragment in
 * R.id.fragment_container with a back-stack entry, while the MSRIC command entry starts its own
 * activity. The subscription is held in disposables and disposed in onDestroy.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.MsrIcCommandActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.ble.smart.DeviceInfo;
import app.ble.smart.KdcReader;

import java.util.Map;

/**
 * Parent preference fragment
 */
public class KdcSettingsFragment extends BaseSyncFragment {

    /**
     * Status keys requested from the device; setupPreferences reads the same three strings back,
     * so a key renamed here must be renamed there too.
     */
    private static final String[] attachedKeys = {
            "uhf_attached",
            "nfc_installed",
            "msric_attached"
    };
    /**
     * Singleton obtained in onCreate; setupPreferences also takes the connected reader from it.
     */
    private ScannerConfigManager repository;

    /**
     * Replaced on each showProgressDialog call, so dismissProgress can only close the most recent
     * dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the status subscription so onDestroy can cancel it if the fragment goes away before
     * the device answers.
     */
    private CompositeDisposable disposables;

    /**
     * Swaps the given sub-screen into the shared container and pushes the transaction on the back
     * stack so Back restores this menu. It always returns true, which the click listeners pass on
     * to mark the click as handled.
     */
    private boolean showFragment(Fragment fragment) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        return true;
    }

    private boolean openMsrSettings(Preference preference) {
        return showFragment(new MsrSettingsFragment());
    }

    private boolean openNfcSettings(Preference preference) {
        return showFragment(new NfcSettingsFragment());
    }

    private boolean openUhfSettings(Preference preference) {
        return showFragment(new UhfSettingsFragment());
    }

    private boolean openSystemSettings(Preference preference) {
        return showFragment(new SystemSettingsFragment());
    }

    private boolean openSupplementSettings(Preference preference) {
        return showFragment(new SupplementSettingsFragment());
    }

    /**
     * Unlike the other entries, MSRIC commands open in a separate activity rather than in the
     * fragment container.
     */
    private boolean openMsricCommand(Preference preference) {
        Intent intent = new Intent(getActivity(), MsrIcCommandActivity.class);
        startActivity(intent);

        return true;
    }

    private boolean openSymbologies(Preference preference) {
        return showFragment(new SymbologyFragment());
    }

    private boolean openSymbologyOption(Preference preference) {
        return showFragment(new SymbologyOptionsFragment());
    }

    private boolean openScanOption(Preference preference) {
        return showFragment(new ScanOptionsFragment());
    }

    private boolean openDataProcess(Preference preference) {
        return showFragment(new DataProcessFragment());
    }

    private boolean openBluetoothSettings(Preference preference) {
        return showFragment(new DeviceSettingsFragment());
    }

    private boolean openHidSettings(Preference preference) {
        return showFragment(new HidSettingFragment());
    }

    /**
     * Shows a blocking dialog with the given title and a fixed please-wait message, and keeps the
     * reference for dismissProgress.
     */
    private void showProgressDialog(Context context, String title) {
        progressDialog = ProgressDialog.show(context, title, getString(R.string.dialog_please_wait));
    }

    /**
     * Runs on the main thread with the device's answer, so the menu is only inflated after the
     * status arrives. A missing key, or any text other than a case-insensitive "true", counts as
     * not attached. For example, {"uhf_attached": "TRUE", "nfc_installed": "1"} gives UHF
     * attached, NFC not installed, and MSRIC not attached.
     */
    private void setupPreferences(Map<String, String> status) {
        final KdcReader reader = this.repository.getDevice();

        // Check if UHF, NFC, MSRIC is attached
        boolean uhfAttached = status.get("uhf_attached") != null
                && Boolean.parseBoolean(status.get("uhf_attached"));
        boolean nfcInstalled = status.get("nfc_installed") != null
                && Boolean.parseBoolean(status.get("nfc_installed"));
        boolean msricAttached = status.get("msric_attached") != null
                && Boolean.parseBoolean(status.get("msric_attached"));

        // Load preferences from resource
        addPreferencesFromResource(R.xml.pref_kdc_menu);

        // Symbologies
        Preference symbologies = findPreference(getString(R.string.key_symbologies));
        if (symbologies != null) {
            symbologies.setOnPreferenceClickListener(this::openSymbologies);
        }

        // SymbologyOptions
        Preference symbologyOption = findPreference(getString(R.string.key_symbology_option));
        if (symbologyOption != null) {
            symbologyOption.setOnPreferenceClickListener(this::openSymbologyOption);
        }

        // ScanOptions
        Preference scanOption = findPreference(getString(R.string.key_scan_option));
        if (scanOption != null) {
            scanOption.setOnPreferenceClickListener(this::openScanOption);
        }

        // DataProcess
        Preference dataProcess = findPreference(getString(R.string.key_data_process));
        if (dataProcess != null) {
            dataProcess.setOnPreferenceClickListener(this::openDataProcess);
        }

        // Bluetooth
        Preference btSettings = findPreference(getString(R.string.key_bluetooth_setting));
        if (btSettings != null) {
            btSettings.setOnPreferenceClickListener(this::openBluetoothSettings);
        }

        // HID
        Preference hidSettings = findPreference(getString(R.string.key_hid_setting));
        if (hidSettings != null) {
            hidSettings.setOnPreferenceClickListener(this::openHidSettings);
        }

        // MSR
        Preference msrSettings = findPreference(getString(R.string.key_msr_setting));
        if (msrSettings != null) {
            msrSettings.setOnPreferenceClickListener(this::openMsrSettings);

            // The MSR entry stays if the reader has its own MSR support or an MSRIC module is
            // attached; it is removed only when both are absent.
            if (!reader.supportsMsr() && !msricAttached) {
                getPreferenceScreen().removePreference(msrSettings);
            }
        }

        // NFC
        Preference nfcSettings = findPreference(getString(R.string.key_nfc_setting));
        if (nfcSettings != null) {
            nfcSettings.setOnPreferenceClickListener(this::openNfcSettings);
            if (!nfcInstalled) {
                getPreferenceScreen().removePreference(nfcSettings);
            }
        }

        // UHF
        Preference uhfSettings = findPreference(getString(R.string.key_uhf_setting));
        if (uhfSettings != null) {
            uhfSettings.setOnPreferenceClickListener(this::openUhfSettings);
            if (!uhfAttached) {
                getPreferenceScreen().removePreference(uhfSettings);
            }
        }

        // System
        Preference systemSettings = findPreference(getString(R.string.key_system_setting));
        if (systemSettings != null) {
            systemSettings.setOnPreferenceClickListener(this::openSystemSettings);
        }

        // Supplement
        Preference supplementSettings = findPreference(getString(R.string.key_supplement_setting));
        if (supplementSettings != null) {
            supplementSettings.setOnPreferenceClickListener(this::openSupplementSettings);
            if (!reader.supportsSupplement()) {
                getPreferenceScreen().removePreference(supplementSettings);
            }
        }

        // MSRIC Command
        Preference commandSetting = findPreference(getString(R.string.key_msric_command));
        if (commandSetting != null) {
            commandSetting.setOnPreferenceClickListener(this::openMsricCommand);
            // The command screen needs an attached MSRIC module, so without one this entry goes,
            // and a reader without MSR support then also loses the MSR entry.
            if (!msricAttached) {
                getPreferenceScreen().removePreference(commandSetting);
            }
        }

        // Remove Bluetooth unless the sub type is CLASSIC
        final DeviceInfo device = reader.getConnectedDevice();
        // A reader with no device also loses the Bluetooth entry. Only an exact,
        // case-sensitive "CLASSIC" keeps it.
        if (device == null || !"CLASSIC".equals(device.getSubType())) {
            getPreferenceScreen().removePreference(btSettings);
        }
    }

    /**
     * Does nothing when no dialog has been shown or it is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called when the status request is subscribed; it shows the loading dialog over the current
     * activity.
     */
    private void onLoadStart(Disposable disposable) {
        Activity activity = getActivity();

        showProgressDialog(activity, getString(R.string.dialog_loading));
    }

    /**
     * Wired through doOnEvent, which fires on success as well as on error, so the loading dialog
     * is closed whichever way the request ends, before setupPreferences runs.
     */
    private void onLoadError(Map<String, String> result, Throwable error) {
        dismissProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.disposables = new CompositeDisposable();
        this.repository = ScannerConfigManager.getInstance(getActivity());

        setHasOptionsMenu(false);

        // Results move to the main thread because setupPreferences and the dialog touch the UI. An
        // error only prints the stack trace, so setupPreferences never runs and the menu stays
        // empty.
        final Disposable disposable = repository.getWirelessStatus(attachedKeys)
                .observeOn(AndroidSchedulers.mainThread())
                // On start
                .doOnSubscribe(this::onLoadStart)
                // On error
                .doOnEvent(this::onLoadError)
                // On success
                .subscribe(this::setupPreferences, Throwable::printStackTrace);

        disposables.add(disposable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is only set when the base class's screenCallback is present.
        if (screenCallback != null) {
            screenCallback.setTitle(R.string.title_kdc_settings);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels a status request still in flight, so setupPreferences does not run
        // after the fragment is destroyed.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }
}
