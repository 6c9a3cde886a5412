/*
 * Settings screen for how scanned barcode data is processed, plus age verification when the
 * connected reader supports it. onCreate builds the key list and the load observer. onCreateView
 * asks the repository for those keys, and bindPreferences fills the screen from the result on the
 * main thread. User edits go into changedValues as strings. saveSettings drops those equal to the
 * loaded values and sends the rest to the repository. Load and save each show a progress dialog
 * that closes on either outcome.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvatia.skxpro.fwinstaller.R;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import app.ble.smart.KdcReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataProcessFragment extends BaseSettingFragment {
    private static final String TAG = DataProcessFragment.class.getSimpleName();

    /**
     * Always requested from the reader; each key receives its loaded value only if
     * pref_data_process has a preference with the same key.
     */
    private static final String[] BARCODE_KEYS = new String[] {
            "barcode_option",
            // Format
            "barcode_format",
            // Terminator
            "barcode_terminator",
            // Duplicated Barcode
            "duplicated_barcode",
            // Edit Prefix
            "edit_prefix",
            // Edit Suffix
            "edit_suffix",
            // AIM Identifier
            "aim_id",
            // Partial field
            "partial_position",
            "partial_length",
            "partial_action",
    };

    /**
     * Requested only when the connected reader supports age verification.
     * removeUnsupportedPreferences hides these preferences when the result lacks them.
     */
    private static final String[] AGE_VERIFY_KEYS = new String[] {
            "age_verify",
    };

    private List<String> preferenceKeys;
    private SingleObserver<Map<String, String>> loadObserver;

    /**
     * initialValues holds values as loaded and is seeded with an empty string for every requested
     * key. changedValues holds only keys the user touched.
     */
    private Map<String, String>     initialValues;
    private Map<String, String>     changedValues;

    private void showLoadingDialog(Disposable d) {
        showProgress(
                getActivity(),
                getString(R.string.dialog_loading));
    }

    /**
     * Attached with doOnEvent, so it runs after success as well as error and closes the loading
     * dialog in both cases.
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
     * Also attached with doOnEvent, so it closes the saving dialog on completion as well as on
     * failure, before the subscriber's callbacks run.
     */
    private void onSaveError(Throwable t) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        try {
            // At this point changedValues holds only the keys that were sent. A barcode_format of
            // "0" shows a long warning toast before the caller is told of success.
            String barcodeFormat = changedValues.get("barcode_format");
            if (barcodeFormat != null) {
                if (barcodeFormat.contentEquals("0")) {
                    Toast.makeText(getActivity(), R.string.warning_barcode_only_set, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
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

        // The value is looked up among the entry values so the summary can show the matching entry
        // text, not the raw value.
        int index = listPreference.findIndexOfValue(value);

        changedValues.put(key, value);
        listPreference.setSummary(listPreference.getEntries()[index]);
        return true;
    }

    private boolean onEditTextChanged(String key,
                                      Preference preference,
                                      Object object) {
        EditTextPreference editTextPreference = (EditTextPreference) preference;
        String value = (String) object;

        changedValues.put(key, value);
        editTextPreference.setSummary(changedValues.get(key));
        return true;
    }

    private boolean onCheckBoxChanged(String key,
                                      Preference preference,
                                      Object object) {
        boolean value = (Boolean) object;

        // Stored as "true" or "false" so every changed value is a string and compares directly
        // with the loaded one in saveSettings.
        changedValues.put(key, value ? "true" : "false");
        return true;
    }

    private void initPreferenceKeys() {
        // The age key is added only when a reader exists, is connected and reports support, as
        // checked at onCreate time.
        preferenceKeys = new ArrayList<>(Arrays.asList(BARCODE_KEYS));

        /* Age verification keys only for a connected device that supports them */
        KdcReader device = repository.getDevice();
        if (device != null && device.isConnected()) {
            if (device.supportsAgeVerify()) {
                preferenceKeys.addAll(Arrays.asList(AGE_VERIFY_KEYS));
            }
        }

        initialValues = new HashMap<>();
        for (String key : preferenceKeys) {
            // These empty seeds mean a key the load never returned is compared against "" when
            // saving.
            initialValues.put(key, "");
        }
        changedValues = new HashMap<>();
    }

    private void bindPreferences(Map<String, String> data) {
        // Runs once per load result. onDestroyView empties the screen so a reload does not add the
        // XML preferences twice.
        addPreferencesFromResource(R.xml.pref_data_process);

        boolean hasError = false;
        // Only keys that are present in the result with a non-null value and a matching preference
        // are bound. Their loaded value replaces the empty seed.
        for (String key : data.keySet()) {
            String value = data.get(key);
            Preference preference = findPreference(key);
            if (value != null && preference != null ) {
                initialValues.put(key, value);
                if (preference instanceof ListPreference) {
                    preference.setOnPreferenceChangeListener((p, o) -> onListPreferenceChanged(key, p, o));

                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(value);
                    // A value the list does not offer, e.g. "9" against values "0" and "1", leaves
                    // that list disabled and raises one error toast after the loop.
                    if (index != -1) {
                        listPreference.setValueIndex(index);
                        listPreference.setSummary(listPreference.getEntries()[index]);
                    }
                    else {
                        listPreference.setEnabled(false);
                        hasError = true;
                    }
                }
                else if (preference instanceof EditTextPreference) {
                    preference.setOnPreferenceChangeListener((p, o) -> onEditTextChanged(key, p, o));

                    EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
                    editTextPreference.setSummary(value);
                    editTextPreference.setText(value);
                }
                else if (preference instanceof CheckBoxPreference){
                    preference.setOnPreferenceChangeListener((p, o) -> onCheckBoxChanged(key, p, o));

                    CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
                    // Only "true", in any letter case, checks the box; any other text unchecks it.
                    checkBoxPreference.setChecked(Boolean.parseBoolean(value));
                }
                else {
                    Log.e(TAG, "[Invalid Preference] - Key: " + key);
                }
            }
        }

        // Runs after binding and removes only the age-verification preferences absent from the
        // result. A null result is ignored.
        removeUnsupportedPreferences(data);
        if (hasError) {
            Toast.makeText(getActivity(),
                    R.string.error_get_config_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void removeUnsupportedPreferences(Map<String, String> data) {
        if (data != null) {
            for (String key : AGE_VERIFY_KEYS) {
                Preference preference = findPreference(key);
                if (!data.containsKey(key) && preference != null) {
                    getPreferenceScreen().removePreference(preference);
                }
            }
        }
    }

    @Override
    public Disposable  saveSettings(SaveCallback callback,
                                                boolean returnToHome) {
        Disposable disposable = null;

        // Example: loaded barcode_terminator is "1", and the user picks "2" and then "1" again.
        // The entry now equals its initial value and is dropped, so it is not sent.
        for (String key : initialValues.keySet()) {
            String initValue = initialValues.get(key);
            String currValue = changedValues.get(key);
            if (initValue != null && currValue != null) {
                if (currValue.contentEquals(initValue)) {
                    changedValues.remove(key);
                }
            }
        }

        Completable observable = repository.applyBarcodeSettings(changedValues);
        // A null Completable counts as nothing to do: the callback hears success at once and null
        // is returned instead of a Disposable.
        if (observable == null && callback != null) {
            callback.onComplete(true);
        }

        // The returned Disposable belongs to the caller; it is not added to disposables.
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

        initPreferenceKeys();

        // Kept as a field so every onCreateView subscription reuses it. onSubscribe registers each
        // subscription with disposables so onDestroy can cancel it.
        loadObserver = new SingleObserver<Map<String, String>>() {
            @Override public void onSuccess(Map<String, String> v) { bindPreferences(v); }
            @Override public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),
                        R.string.error_get_data_process, Toast.LENGTH_LONG)
                        .show();
            }
            @Override public void onSubscribe(Disposable d) { disposables.add(d); }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs on every view creation, so returning to this screen reloads the settings. A null
        // Single means no load, and no preferences are added.
        Single<Map<String, String>> loadSingle = repository.getBarcodeSettings(preferenceKeys);
        if (loadSingle != null) {
            loadSingle.observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> this.showLoadingDialog(subscription))
                    .doOnEvent((m, t) -> this.onLoadError(m, t))
                    .subscribe(loadObserver);
        }

        if (screenCallback != null)
            screenCallback.setTitle(R.string.title_data_process);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing lets the next bindPreferences start from an empty screen. The screen can be
        // null if nothing was ever added.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
    }

}
