/*
 * Shows a connected scanner's configuration as a preference screen and writes the user's edits
 * back through the repository. onCreate fixes the keys to request and gives each a blank baseline.
 * onCreateView loads those values; when "scan_angle" is requested it also waits for the device's
 * scan option set, then bindLoadedValues inflates the screen and attaches change listeners. String
 * edits collect in changedValues and the wide-angle and high-filter checkboxes edit
 * workingOptions. saveSettings drops string edits equal to the loaded value, saves the rest, and
 * appends a device save only when the enabled options differ from the loaded set.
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
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import app.ble.smart.KdcDeviceInfo;
import app.ble.smart.KdcReader;
import app.ble.smart.ScanOption;
import app.ble.smart.ScanOptionSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanOptionsFragment extends BaseSettingFragment {

    private static final String TAG = ScanOptionsFragment.class.getSimpleName();

    /**
     * BASE_KEYS and AUTO_TRIGGER_KEYS are always requested. ANGLE_KEYS are requested only for a
     * connected non-camera scanner. SCAN_IF_CONNECT_KEYS are requested only when the device info
     * reports support for them.
     */
    private static final String[] BASE_KEYS = {"reading_timeout", "min_barcode_length", "reread_delay"};
    private static final String[] ANGLE_KEYS = {"scan_angle", "filter_mode", "security_level"};
    private static final String[] PARTIAL_DISPLAY_KEYS = {"partial_disp_position", "partial_disp_length", "partial_disp_action"};
    private static final String[] SCAN_IF_CONNECT_KEYS = {"scan_if_connect"};
    private static final String[] AUTO_TRIGGER_KEYS = {"auto_trigger_mode"};
    private static final String[] ILLUMINATION_KEYS = {"illumination", "barcode_scan_mode"};

    /**
     * Holds the last loaded value for each key. initEnabledKeys fills it with "" for every enabled
     * key, so a key missing from the load result still has a baseline that saveSettings can
     * compare against.
     */
    private Map<String, String> savedValues;
    /**
     * Maps a key to the string the user chose. saveSettings removes entries equal to savedValues
     * and passes whatever is left to repository.saveConfigValues.
     */
    private Map<String, String> changedValues;

    /**
     * options keeps the set as loaded and is the baseline. workingOptions is a clone that the
     * checkbox listeners edit. saveSettings skips the device comparison while either one is null.
     */
    private ScanOptionSet options;
    private ScanOptionSet workingOptions;

    /**
     * Filled once in onCreate and read in onCreateView, so the request list follows the device
     * state at creation time.
     */
    private List<String> enabledKeys;

    /**
     * Created in onCreate and subscribed in onCreateView; its subscription goes into disposables.
     */
    private SingleObserver<Map<String, String>> loadObserver;

    /**
     * Stores the raw value and shows the matching entry label as the summary. newValue is expected
     * to be one of the list's entry values. Returning true lets the ListPreference keep the new
     * value.
     */
    private boolean saveListPreference(String key, Preference preference, Object newValue) {

        ListPreference listPreference = (ListPreference)preference;
        String value = (String)newValue;
        int idx = listPreference.findIndexOfValue(value);

        changedValues.put(key, value);
        listPreference.setSummary(listPreference.getEntries()[idx]);

        return true;
    }

    /**
     * The summary is read back from changedValues, so it always shows exactly what will be saved.
     */
    private boolean saveTextPreference(String key, Preference preference, Object newValue) {

        EditTextPreference editTextPreference = (EditTextPreference)preference;

        changedValues.put(key, (String)newValue);
        editTextPreference.setSummary(changedValues.get(key));

        return true;
    }

    /**
     * The Boolean is stored as "true" or "false", which is the form Boolean.parseBoolean reads in
     * bindLoadedValues.
     */
    private boolean saveCheckBoxPreference(String key, Preference preference, Object newValue) {

        Boolean value = (Boolean)newValue;

        changedValues.put(key, value ? "true" : "false");
        return true;
    }

    /**
     * The key list depends on the device state. With no device or a disconnected one it holds 4
     * keys: 3 base plus auto trigger. A connected non-camera scanner that does not support
     * scan-if-connect gives 3 + 3 + 1 = 7 keys.
     */
    private void initEnabledKeys() {
        enabledKeys = new ArrayList<>(Arrays.asList(BASE_KEYS));
        KdcReader device = repository.getDevice();
        if(device != null && device.isConnected()) {
            if(!device.isCameraScanner()) {
                enabledKeys.addAll(Arrays.asList(ANGLE_KEYS));
            }
            KdcDeviceInfo info = device.getDeviceInfo();
            if(info != null &&
                info.isScanIfConnectSupported()){
                enabledKeys.addAll(Arrays.asList(SCAN_IF_CONNECT_KEYS));
            }
        }
        enabledKeys.addAll(Arrays.asList(AUTO_TRIGGER_KEYS));

        // Every requested key starts with "" as its saved value; bindLoadedValues replaces it for
        // each key that the load returns.
        savedValues = new HashMap<>();
        for (String key : enabledKeys) {
            savedValues.put(key, "");
        }
        // Replaced on each onCreate, so edits from an earlier fragment instance never carry over.
        changedValues = new HashMap<>();
    }

    /**
     * Used only for a connected camera scanner. It removes the angle checkboxes from the root
     * screen and switches the minimum-length dialog to its camera title.
     */
    private void hideUnsupportedOptions() {
        //hide angle preferences
        for(String angleKey : ANGLE_KEYS) {
            Preference preference = findPreference(angleKey);
            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }

        EditTextPreference preference = (EditTextPreference)findPreference("min_barcode_length");
        if (preference != null) {
            preference.setDialogTitle(R.string.dialog_title_min_barcode_length_camera);
        }
    }
    /**
     * This runs after the loop in bindLoadedValues. These listeners therefore replace any string
     * listener set there for the same key, and edits go to workingOptions instead of
     * changedValues. "security_level" has no case here, so it keeps its string binding.
     */
    private void bindCheckBoxOptions() {
        for(String key : ANGLE_KEYS) {
            Preference preference = findPreference(key);
            // options is set only after the scan option load succeeded, so without it the
            // checkboxes keep the string binding from bindLoadedValues.
            if (preference != null && options != null) {
                switch(key) {
                    case "scan_angle":{
                        preference.setOnPreferenceChangeListener(
                                (pref, val) -> onWideScanAngleChanged(pref, val)
                        );
                        CheckBoxPreference check = (CheckBoxPreference) preference;
                        // The checked state comes from the device's option set, not from the
                        // config value loaded for this key.
                        check.setChecked(options.isEnabled(ScanOption.WIDE_SCAN_ANGLE));
                    }
                        break;
                    case "filter_mode":{
                        preference.setOnPreferenceChangeListener(
                                (pref, val) -> onHighFilterModeChanged(pref, val)
                        );
                        CheckBoxPreference check = (CheckBoxPreference) preference;
                        check.setChecked(options.isEnabled(ScanOption.HIGH_FILTER_MODE));
                    }
                    break;
                }
            }
        }
        // Sets the dialog title used for non-camera scanners, the counterpart of the camera title
        // in hideUnsupportedOptions.
        EditTextPreference preference = (EditTextPreference)findPreference("min_barcode_length");
        if (preference != null) {
            preference.setDialogTitle(R.string.dialog_title_min_barcode_length);
        }
    }

    /**
     * The XML is inflated here and not in onCreate, so the screen is empty until the load
     * succeeds. For each key with a non-null value and a matching preference, it records the
     * baseline, attaches a listener that fits the preference type and shows the loaded value.
     */
    private void bindLoadedValues(Map<String, String> result) {
        addPreferencesFromResource(R.xml.pref_scan_options);
        boolean hasError = false;

        for(String key : result.keySet()) {
            String value = result.get(key);

            final Preference preference = findPreference(key);
            if(value != null && preference != null) {
                savedValues.put(key, value);

                if(preference instanceof ListPreference) {
                    preference.setOnPreferenceChangeListener(
                            (pref, val) -> saveListPreference(key, pref, val)
                    );

                    ListPreference listPreference = (ListPreference)preference;
                    int idx = listPreference.findIndexOfValue(value);

                    // findIndexOfValue returns -1 when the device reports a value that is not
                    // among the list's entry values. That preference is disabled, and a single
                    // toast is shown after the loop.
                    if (idx != -1) {
                        listPreference.setValueIndex(idx);
                        listPreference.setSummary(listPreference.getEntries()[idx]);
                    } else {
                        listPreference.setEnabled(false);
                        hasError = true;
                    }
                } else if(preference instanceof EditTextPreference) {
                    preference.setOnPreferenceChangeListener(
                            (pref, val) -> saveTextPreference(key, pref, val)
                    );

                    EditTextPreference textPreference = (EditTextPreference)preference;
                    textPreference.setSummary(value);
                    textPreference.setText(value);
                } else if(preference instanceof CheckBoxPreference) {
                    preference.setOnPreferenceChangeListener(
                            (pref, val) -> saveCheckBoxPreference(key, pref, val)
                    );

                    CheckBoxPreference checkboxPreference = (CheckBoxPreference)preference;
                    checkboxPreference.setChecked(Boolean.parseBoolean(value));
                } else {
                    Log.e(TAG, "[Invalid Preference] - Key: " + key);
                }
            }
        }

        // hide or bind the device's scan option preferences
        KdcReader device = repository.getDevice();
        // The device state is read again at bind time. If the device has disconnected since
        // loading, neither branch runs and the angle keys keep their string bindings.
        if(device != null && device.isConnected()) {
            if(device.isCameraScanner()) {
                hideUnsupportedOptions();
            } else {
                bindCheckBoxOptions();
            }
        }

        // Runs after the device-specific binding, so the checks look only at which keys came back
        // in result.
        hideEmptyCategories(result);

        if(hasError)
            Toast.makeText(getActivity(), R.string.error_get_config_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Removes the partial display category unless all three of its keys are in result, and removes
     * the scan-if-connect entry unless its key is present. For example, a result without
     * "partial_disp_length" removes the whole partial display category. A null result leaves the
     * screen as it is.
     */
    private void hideEmptyCategories(Map<String, String> result) {
        if(result != null) {
            boolean show = true;

            if(!result.containsKey("partial_disp_position")
                    || !result.containsKey("partial_disp_length")
                    || !result.containsKey("partial_disp_action")) {
                show = false;
            }

            // Partial string display options

            Preference category = findPreference(getString(R.string.key_category_partial_disp));
            if(!show && category != null) {
                getPreferenceScreen().removePreference(category);
            }

            // show is set again here, so the outcome of the partial display check does not affect
            // the scan-if-connect entry.
            if(!result.containsKey("scan_if_connect")) {
                show = false;
            } else {
                show = true;
            }

            category = findPreference(getString(R.string.key_scan_if_connect));
            if(!show && category != null) {
                getPreferenceScreen().removePreference(category);
            }
        }
    }

    /**
     * options keeps the loaded set, and its clone takes the edits, so the two can be compared at
     * save time. If the clone fails, workingOptions keeps its earlier value and saveSettings may
     * skip the device save.
     */
    private SingleSource toOptionsSingle(ScanOptionSet opts) {
        // Stored even if the clone below fails, so options may be non-null while workingOptions is
        // still null.
        options = opts;
        try {
            workingOptions = opts.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // The map passed to e.onSuccess holds only one placeholder key. The combining lambda in
        // onCreateView returns its first argument, so this map is never bound.
        return Single.create(e -> {
            Map<String, String> optionMap = new HashMap<>();
            optionMap.put("barcode_option", "");

            e.onSuccess(optionMap);
        });
    }

    /**
     * Passed to doOnSubscribe, so the loading dialog appears as soon as the load starts.
     */
    private void showLoadingDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    /**
     * Used with doOnEvent, which runs on success as well as on error, so the progress dialog is
     * dismissed after either outcome.
     */
    private void onLoadError(Map<String, String> result, Throwable e) {
        dismissProgress();
    }

    private void showStoringDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    /**
     * Used with doOnEvent, so it runs after a successful save as well as a failed one and always
     * dismisses the storing dialog.
     */
    private void onSaveError(Throwable e) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        notifyResult(callback, true);
    }

    private void onSaveFailure(SaveCallback callback, Throwable e) {
        notifyResult(callback, false);
        e.printStackTrace();
    }

    /**
     * Adds every entry of extra to target; a key in both takes the value from extra.
     */
    static void mergeMaps(Map<String, String> target, Map<String, String> extra) {
        target.putAll(extra);
    }

    /**
     * Only workingOptions changes; options stays as loaded, which lets saveSettings detect the
     * difference. Returning true keeps the checkbox's new state.
     */
    private boolean onWideScanAngleChanged(Preference preference, Object newValue) {
        Boolean sel = (Boolean)newValue;
        workingOptions.setEnabled(ScanOption.WIDE_SCAN_ANGLE, sel);
        return true;
    }
    private boolean onHighFilterModeChanged(Preference preference, Object newValue) {
        Boolean sel = (Boolean)newValue;
        workingOptions.setEnabled(ScanOption.HIGH_FILTER_MODE, sel);
        return true;
    }

    @Override
    public Disposable saveSettings(SaveCallback callback, boolean returnToHome) {
        Completable settingSaveAction = null;
        // Built before the comparison below but used only if the option sets differ. Its result is
        // mapped to a plain completion so it can be chained after the config save.
        Completable deviceSaveAction = repository.saveScanOptions(workingOptions).flatMapCompletable(r -> Completable.create(CompletableEmitter::onComplete));

        // Drops edits that equal the loaded value. For example, saved "5" and changed "5" removes
        // the entry, while changed "7" stays and is saved.
        for (String key : savedValues.keySet()) {
            String value = savedValues.get(key);
            String changedValue = changedValues.get(key);

            if(value != null && changedValue != null) {
                if(changedValue.contentEquals(value)) {
                    changedValues.remove(key);
                }
            }
        }
        // A null result means there is nothing to save; the checks below handle that case.
        settingSaveAction = repository.saveConfigValues(changedValues);

        if(options != null && workingOptions != null) {
            // Each option enabled in both lists is removed from both, so any leftover means a
            // difference. Example: loaded {WIDE_SCAN_ANGLE}, edited to {WIDE_SCAN_ANGLE,
            // HIGH_FILTER_MODE}: remainedWorkingOptions keeps HIGH_FILTER_MODE.
            ArrayList<ScanOption> remainedOptions = options.getEnabledOptions();
            ArrayList<ScanOption> remainedWorkingOptions = workingOptions.getEnabledOptions();
            for (ScanOption item : workingOptions.getEnabledOptions()) {
                if (remainedOptions.contains(item) && remainedWorkingOptions.contains(item)) {
                    remainedOptions.remove(item);
                    remainedWorkingOptions.remove(item);
                }
            }
            // With the andThen chain the device save starts only after the config save completes,
            // and a failure in the config save skips it.
            if(remainedOptions.size() != 0 || remainedWorkingOptions.size() != 0) {
                if(settingSaveAction != null) {
                    settingSaveAction = settingSaveAction.andThen(deviceSaveAction);
                } else {
                    settingSaveAction = deviceSaveAction;
                }
            }
        }
        // When there is nothing to save, the callback reports success at once and no Disposable is
        // returned.
        if(settingSaveAction == null &&
            callback != null) {
            callback.onComplete(true);
        }
        // observeOn moves the dialog and callback work onto the main thread. doOnEvent dismisses
        // the dialog before the success or failure handler runs.
        return settingSaveAction == null
            ? null
            : settingSaveAction
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> showStoringDialog(disposable))
            .doOnEvent(e -> onSaveError(e))
            .subscribe(() -> onSaveSuccess(callback), e -> onSaveFailure(callback, e));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Must run before onCreateView, which reads enabledKeys and relies on savedValues and
        // changedValues being set.
        initEnabledKeys();

        loadObserver = new SingleObserver<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                bindLoadedValues(result);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_get_scan_option, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null Single skips loading, so the screen is never inflated and only the title is set.
        Single<Map<String, String>> option = repository.loadConfigValues(enabledKeys);
        // toOptionsSingle is what sets options and workingOptions. Until it runs, both stay null.
        Single options = repository.loadScanOptions()
            .flatMap(opts-> toOptionsSingle(opts));
        if(option != null) {
            if(enabledKeys.contains("scan_angle")) {
                // wait for the device options, keep only the config values
                option = option.zipWith(options, (map, map1) -> map);
            }
            // Without the zip nothing subscribes to the scan option Single, so options and
            // workingOptions stay null and saveSettings skips the device comparison.
            option.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoadingDialog(disposable))
                .doOnEvent((result, e) -> onLoadError(result, e))
                .subscribe(loadObserver);
        }
        if(screenCallback != null) {
            screenCallback.setTitle(R.string.title_scan_option);
        }
        // Returns right away; the preferences appear later, when loadObserver receives the result.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the inflated preferences. The next load calls addPreferencesFromResource again,
        // which would otherwise add to the entries already there.
        PreferenceScreen screen = getPreferenceScreen();
        if(screen != null) {
            screen.removeAll();
        }
    }
}
