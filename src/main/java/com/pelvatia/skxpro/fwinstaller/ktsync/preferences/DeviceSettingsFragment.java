/*
 * Settings screen for the reader's Bluetooth, power and profile options; it also reads
 * firmware_version and mfi_mode to adapt the screen. onCreate builds the key list and the load
 * observer. onCreateView requests the keys, and bindPreferences fills the screen on the main
 * thread. It picks the profile entries by mfi_mode and disables auto-reconnect when
 * ProductTypeMatcher rejects the firmware version. Edits collect in changedValues; profile picks
 * other than the first entry must first pass a confirmation dialog. saveSettings sends only the
 * values that differ from the loaded ones.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.file.ProductTypeMatcher;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSettingsFragment extends BaseSettingFragment {
    private static final String TAG = DeviceSettingsFragment.class.getSimpleName();

    /**
     * Each key is shown with its loaded value when pref_bluetooth_setting has a preference with
     * the same key.
     */
    private static final String[] BLUETOOTH_KEYS = new String[] {
            "device_profile",
            "bt_auto_connect",
            "bt_auto_reconnect",
            "power_on",
            "power_on_time",
            "power_off",
            "beep_warning",
            "power_off_time",
            "power_off_msg",
            "wakeup_null",
            "connection_toggle",
            "bt_disconnect_button",
    };

    /**
     * Also requested: mfi_mode picks the device_profile entries, and firmware_version decides
     * whether bt_auto_reconnect stays enabled.
     */
    private static final String[] FIRMWARE_KEYS = new String[] {
            "firmware_version",
            "mfi_mode",
    };

    private List<String> preferenceKeys;
    private SingleObserver<Map<String, String>> loadObserver;

    /**
     * initialValues is seeded with "" per key and overwritten by loaded values. It is the baseline
     * both for saving and for reverting the profile.
     */
    private Map<String, String>  initialValues;
    private Map<String, String>  changedValues;

    private void initState() {
        this.preferenceKeys = new ArrayList<>(Arrays.asList(BLUETOOTH_KEYS));
        preferenceKeys.addAll(Arrays.asList(FIRMWARE_KEYS));
        initialValues = new HashMap<>();
        for (String key : preferenceKeys) {
            initialValues.put(key, "");
        }
        changedValues = new HashMap<>();
    }

    private void bindPreferences(Map<String, String> data) {
        // Reached once per load result. onDestroyView empties the screen so a reload does not add
        // the XML preferences twice.
        addPreferencesFromResource(R.xml.pref_bluetooth_setting);

        // Must run before the loop, because the profile's loaded value is looked up among entry
        // values that differ by mfi_mode.
        updateDeviceProfileEntries(data);

        boolean hasError = false;
        for (String key : data.keySet()) {
            String value = data.get(key);
            Preference preference = findPreference(key);
            if (value != null && preference != null ) {
                initialValues.put(key, value);
                if (preference instanceof ListPreference) {
                    preference.setOnPreferenceChangeListener((p, o) -> onListPreferenceChanged(key, p, o));

                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(value);
                    // A loaded value outside the list's values disables that list and leads to one
                    // error toast after the loop.
                    if (index != -1) {
                        listPreference.setValueIndex(index);
                        listPreference.setSummary(listPreference.getEntries()[index]);
                    }
                    else {
                        listPreference.setEnabled(false);
                        hasError = true;
                    }
                }
                else if (preference instanceof CheckBoxPreference){
                    preference.setOnPreferenceChangeListener((p, o) -> onCheckBoxChanged(key, p, o));

                    CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
                    // Only "true", in any letter case, checks the box; null values were filtered
                    // above.
                    checkBoxPreference.setChecked(Boolean.parseBoolean(value));
                }
                else {
                    Log.e(TAG, "[Invalid Preference] - Key: " + key);
                }
            }
        }

        // Must follow the loop, because it replaces the generic list listener on device_profile
        // with the confirming one.
        updateAutoReconnect(data);
        if (hasError) {
            Toast.makeText(getActivity(),
                    R.string.error_get_config_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void updateAutoReconnect(Map<String, String> data) {
        if (data != null) {
            String firmwareVersion = data.get("firmware_version");

            Preference preference = findPreference("device_profile");
            if (preference != null) {
                // Installed even when the loop skipped the profile for a null value, so every
                // profile change goes through onDeviceProfileChanged.
                preference.setOnPreferenceChangeListener((p, o) -> onDeviceProfileChanged(p, o));

                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(data.get("device_profile"));
                if (index != -1) {
                    listPreference.setValueIndex(index);
                    listPreference.setSummary(listPreference.getEntries()[index]);
                }
            }

            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("bt_auto_reconnect");
            if (checkBoxPreference != null) {
                // Disabled rather than removed, so its loaded state still shows but cannot be
                // changed.
                if (!ProductTypeMatcher.isAutoReconnectSupported(firmwareVersion)) {
                    checkBoxPreference.setEnabled(false);
                }
            }
        }
    }

    private void updateDeviceProfileEntries(Map<String, String> data) {
        if (data != null) {
            String mfiMode = data.get("mfi_mode");

            ListPreference preference = (ListPreference) findPreference("device_profile");
            if (preference != null) {
                // An mfi_mode of "true", in any letter case, selects the mfi arrays. A missing
                // value or any other text selects the standard ones.
                if (mfiMode != null && Boolean.parseBoolean(mfiMode)) {
                    preference.setEntries(R.array.entries_mfi_device_profile);
                    preference.setEntryValues(R.array.values_mfi_device_profile);
                }
                else {
                    preference.setEntries(R.array.entries_device_profile);
                    preference.setEntryValues(R.array.values_device_profile);
                }
            }
        }
    }

    private void showLoadingDialog(Disposable d) {
        showProgress(
                getActivity(),
                getString(R.string.dialog_loading));
    }

    /**
     * Runs via doOnEvent on success and on error, so the loading dialog closes either way.
     */
    private void onLoadError(Map<String, String> d, Throwable t) {
        dismissProgress();
    }

    private void showSavingDialog(Disposable d) {
        showProgress(
                getActivity(),
                getString(R.string.dialog_storing));
    }

    /**
     * Runs via doOnEvent on completion and on failure, closing the saving dialog before the
     * callback is told the outcome.
     */
    private void onSaveError(Throwable t) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        notifyResult(callback, true);
    }

    private void onSaveFailed(SaveCallback callback, Throwable t) {
        t.printStackTrace();
        notifyResult(callback, false);
    }

    private boolean onListPreferenceChanged(String key,
                                            Preference preference,
                                            Object object) {
        ListPreference listPreference = (ListPreference) preference;
        String value = (String) object;

        int index = listPreference.findIndexOfValue(value);

        changedValues.put(key, value);
        listPreference.setSummary(listPreference.getEntries()[index]);
        return true;
    }

    private boolean onCheckBoxChanged(String key,
                                      Preference preference,
                                      Object object) {
        boolean value = (Boolean) object;

        // Stored as "true" or "false" so saveSettings can compare it as text with the loaded
        // value.
        changedValues.put(key, value ? "true" : "false");
        return true;
    }

    /**
     * The change was already accepted, so without this the preference would keep showing the
     * rejected profile; an earlier pick recorded in changedValues is dropped with it.
     */
    private void revertDeviceProfile(DialogInterface dialog, int id) {
        ListPreference preference = (ListPreference) findPreference("device_profile");
        changedValues.remove("device_profile");
        // If the initial value is not among the current entries, for example it was never loaded
        // and is still "", the selection stays as the user set it.
        int index = preference.findIndexOfValue(initialValues.get("device_profile"));
        if (index != -1) {
            preference.setValueIndex(index);
            preference.setSummary(preference.getEntries()[index]);
        }
    }

    private void confirmDeviceProfile(DialogInterface dialog, int id) {
        ListPreference preference = (ListPreference) findPreference("device_profile");
        // The change listener returned true before the dialog was answered, so the preference
        // already holds the chosen value here.
        String value = preference.getValue();

        changedValues.put("device_profile", value);
        preference.setSummary(preference.getEntry().toString());
        // Only this confirmed path notifies the host; first-entry picks in onDeviceProfileChanged
        // do not.
        if (screenCallback != null)
            screenCallback.onConfirm();
    }

    private boolean onDeviceProfileChanged(Preference preference,
                                           Object object) {
        ListPreference listPreference = (ListPreference) preference;
        String value = (String) object;

        int index = listPreference.findIndexOfValue(value);
        // Example: choosing entry 0 is recorded at once. Choosing entry 2 is stored by the
        // preference but reaches changedValues only after OK in the warning dialog.
        if (index == 0) {
            changedValues.put("device_profile", value);
            listPreference.setSummary(listPreference.getEntries()[index]);
        }
        else {
            showBluetoothWarningDialog();
        }

        // Always accepts, so the list shows the new pick while the dialog is open; Cancel restores
        // the initial profile.
        return true;
    }

    public void showBluetoothWarningDialog() {
        // Not cancelable, so back or an outside touch cannot close it; it ends through OK or
        // Cancel.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_bluetooth_title)
                .setMessage(R.string.dialog_bluetooth_message)
                .setPositiveButton(
                        R.string.dialog_ok,
                        this::confirmDeviceProfile)
                .setNegativeButton(
                        R.string.dialog_cancel,
                        this::revertDeviceProfile)
                .setCancelable(false)
                .show();
    }

    @Override
    public Disposable saveSettings(SaveCallback callback,
                                                boolean returnToHome) {
        Disposable disposable = null;

        // Drops entries equal to their loaded values, so a profile confirmed back to its initial
        // value is not sent.
        for (String key : initialValues.keySet()) {
            String initValue = initialValues.get(key);
            String currValue = changedValues.get(key);
            if (initValue != null && currValue != null) {
                if (currValue.contentEquals(initValue)) {
                    changedValues.remove(key);
                }
            }
        }

        Completable observable = repository.applyPowerSettings(changedValues);
        // A null Completable means nothing is sent: the callback hears success at once and null is
        // returned.
        if (observable == null && callback != null) {
            callback.onComplete(true);
        }

        // The returned Disposable is the caller's to keep; it is not added to disposables.
        disposable = observable == null ? null : observable
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> this.showSavingDialog(subscription))
                .doOnEvent((t) -> this.onSaveError(t))
                .subscribe(() -> this.onSaveSuccess(callback),
                        (t) -> this.onSaveFailed(callback, t));
        return disposable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        initState();

        // Reused by every load. onSubscribe hands each subscription to disposables so onDestroy
        // cancels a load that is still running.
        loadObserver = new SingleObserver<Map<String, String>>() {
            @Override public void onSuccess(Map<String, String> v) { bindPreferences(v); }
            @Override public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),
                        R.string.error_get_bluetooth_setting, Toast.LENGTH_LONG)
                        .show();
            }
            @Override public void onSubscribe(Disposable d) { disposables.add(d); }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Reloads on every view creation. A null Single leaves the screen without preferences.
        Single<Map<String, String>> loadSingle = repository.getPowerSettings(preferenceKeys);
        if (loadSingle != null) {
            loadSingle.observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> this.showLoadingDialog(subscription))
                    .doOnEvent((m, t) -> this.onLoadError(m, t))
                    .subscribe(loadObserver);
        }

        if (screenCallback != null)
            screenCallback.setTitle(R.string.title_bluetooth_setting);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Emptying the screen lets the next load re-add the XML preferences cleanly. The screen
        // can be null if nothing was ever added.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
    }
}
