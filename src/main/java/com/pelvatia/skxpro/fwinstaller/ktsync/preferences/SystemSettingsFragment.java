/*
 * Lets the user view and edit a connected reader's system settings and run three one-shot actions
 * on it. onCreate chooses the keys to request from the reader's reported features. onCreateView
 * asks the repository for those keys, and on success applySystemSettings loads the preference XML,
 * fills each list or checkbox, removes rows the reply lacks and binds the action buttons. Edits go
 * into changedValues beside the loaded savedValues, and saveSettings sends only keys whose value
 * differs. Each repository call shows a progress dialog while subscribed and closes it when it
 * ends.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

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

import app.ble.smart.KdcDeviceInfo;
import app.ble.smart.KdcReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemSettingsFragment extends BaseSettingFragment {
    private static final String TAG = SystemSettingsFragment.class.getSimpleName();

    /**
     * Keys requested from every reader; the other key groups are added only when the device info
     * reports the matching feature.
     */
    private static final String[] generalKeys = new String[] {
            "auto_erase_memory",
            "sleep_timeout",
            "button_lock",
            "beep_sound",
            "power_on_beep",
            "beep_on_connect",
            "beep_on_scan",
            "high_volume",
            "mfi_mode"
    };
    private static final String[] barcodeKeys = new String[] {
            "menu_barcode"
    };
    private static final String[] vibratorKeys = new String[] {
            "vibrator"
    };
    private static final String[] displayKeys = new String[] {
            "auto_menu_exit",
            "port_status",
            "scrolling",
            "brightness",
            "display_format",
    };
    private static final String[] languageKeys = new String[] { "language" };
    private static final String[] mfiAuthKeys = new String[] { "mfi_auth" };
    /**
     * Preferences that act as buttons; they are never requested from or saved to the device.
     */
    private static final String[] actionKeys = new String[] {
            "clear_memory", "sync_clock", "factory_reset"
    };

    /**
     * Values last read from the device by key. buildPreferenceKeys seeds an empty string for each
     * enabled key, and applySystemSettings overwrites them with the reply.
     */
    private Map<String, String> savedValues;
    /**
     * Values picked by the user since the load, all as strings, with checkboxes as "true" or
     * "false". saveSettings prunes entries equal to savedValues before sending.
     */
    private Map<String, String> changedValues;
    /**
     * Keys requested from the device, fixed in onCreate from the features the reader reports at
     * that moment.
     */
    private List<String> enabledKeys;
    /**
     * Receives the settings reply; it is built in onCreate so that onCreateView can subscribe it.
     */
    private SingleObserver<Map<String,String>> valuesCallback;

    /**
     * Records the raw value for saving and shows the label at the same position as the summary.
     * Nothing reaches the device until saveSettings.
     */
    private boolean onListPreferenceChanged(String key, Preference p, Object newValue) {
        ListPreference preference = (ListPreference)p;
        String value = (String)newValue;

        int index = preference.findIndexOfValue(value);
        changedValues.put(key, value);
        preference.setSummary(preference.getEntries()[index]);

        return true;
    }

    /**
     * Checkbox states are stored as text so they compare directly with the string values read from
     * the device.
     */
    private boolean onCheckPreferenceChanged(String key, Preference p, Object newValue) {
        boolean value = (boolean)newValue;
        changedValues.put(key, value ? "true" : "false");
        return true;
    }

    /**
     * Each action subscribes to a repository call, shows its own progress dialog on subscribe and
     * closes it in doOnEvent, which fires on success and on error alike. The result is ignored and
     * errors are only printed. Keys other than the three do nothing, and true marks the click as
     * handled.
     */
    private boolean onActionPreferenceClick(Preference preference) {
        switch(preference.getKey()) {
            case "clear_memory":
                disposables.add(repository.clearMemory()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::showErasingDialog)
                        .doOnEvent(this::onClearMemoryDone)
                        .subscribe(result -> {}, Throwable::printStackTrace));
                break;
            case "sync_clock":
                disposables.add(repository.syncClock()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::showProgrammingDialog)
                        .doOnEvent(this::onSyncDone)
                        .subscribe(result -> {}, Throwable::printStackTrace));
                break;
            case "factory_reset":
                disposables.add(repository.factoryReset()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::showFactoryResetDialog)
                        .doOnEvent(this::onFactoryResetDone)
                        .subscribe(result -> {}, Throwable::printStackTrace));
                break;
        }

        return true;
    }

    /**
     * Reads the device's features once to decide which keys to request. With no reader, no
     * connection or no device info, only generalKeys are used. Language is checked only inside the
     * display branch, so a reader without a display gets no language key. MFI auth needs both the
     * hasMfi flag and product-type support.
     */
    private void buildPreferenceKeys() {
        enabledKeys = new ArrayList<>(Arrays.asList(generalKeys));

        KdcReader reader = repository.getDevice();

        if(reader != null) {
            if(reader.isConnected()) {
                KdcDeviceInfo info = reader.getDeviceInfo();
                if(info != null) {
                    if(info.hasMenuBarcode()) {
                        // support barcode keys
                        enabledKeys.addAll(Arrays.asList(barcodeKeys));
                    }

                    if(info.hasVibrator()) {
                        // support vibrator keys
                        enabledKeys.addAll(Arrays.asList(vibratorKeys));
                    }

                    if(info.hasDisplay()) {
                        // support display keys
                        enabledKeys.addAll(Arrays.asList(displayKeys));

                        if(ProductTypeMatcher.supportsLanguage(info.getProductType())) {
                            // support language keys
                            enabledKeys.addAll(Arrays.asList(languageKeys));
                        }
                    }

                    if(info.hasMfi() && ProductTypeMatcher.supportsMfiAuth(info.getProductType())) {
                        // support MFI settings
                        enabledKeys.addAll(Arrays.asList(mfiAuthKeys));
                    }
                }
            }
        }

        // Gives each enabled key a saved entry before the reply arrives; the reply later replaces
        // these empty strings.
        savedValues = new HashMap<>();

        for(String key : enabledKeys) {
            savedValues.put(key, "");
        }

        changedValues = new HashMap<>();
    }
    
    /**
     * Attaches click handlers to whichever action preferences exist. It is called from
     * applySystemSettings after the XML has been added, so the lookups can find them.
     */
    private void bindActionPreferences() {
        for(String key : actionKeys) {
            Preference preference = findPreference(key);
            if(preference != null) {
                preference.setOnPreferenceClickListener(p -> onActionPreferenceClick(p));
            }
        }
    }

    /**
     * Runs on the main thread with the device reply. For each returned key that has a non-null
     * value and a matching preference, it stores the value in savedValues, binds a type-specific
     * change listener and shows the value. A list value missing from the entry values gives index
     * -1, which disables that row and causes one error toast at the end. Any other preference type
     * is only logged.
     */
    private void applySystemSettings(Map<String, String> values) {
        // apply deviceSettings
        addPreferencesFromResource(R.xml.pref_system);
        boolean error = false;

        for(String key : values.keySet()) {
            String value = values.get(key);
            Preference preference = findPreference(key);
            if(value == null || preference == null) { continue; }

            savedValues.put(key, value);

            if(preference instanceof ListPreference) {
                preference.setOnPreferenceChangeListener((p, newValue) -> onListPreferenceChanged(key, p, newValue));
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(value);
                if(index != -1) {
                    listPreference.setValueIndex(index);
                    listPreference.setSummary(listPreference.getEntries()[index]);
                } else {
                    listPreference.setEnabled(false);
                    error = true;
                }
            } else if(preference instanceof CheckBoxPreference) {
                preference.setOnPreferenceChangeListener((p, newValue) -> onCheckPreferenceChanged(key, p, newValue));
                ((CheckBoxPreference)preference).setChecked(Boolean.parseBoolean(value));
            } else {
                Log.e(TAG, "[Invalid Preference] - Key: " + key);
            }
        }

        // Pruning uses the raw reply after filling, so the rows hidden are exactly those the
        // device did not answer.
        removeUnsupportedPreferences(values);
        bindActionPreferences();

        if(error) {
            Toast.makeText(getActivity(), R.string.error_get_config_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes each preference in keys that is on the screen but absent from the response. A key
     * present with any value, even null, is kept.
     */
    private void removeMissingPreferences(Map<String, String> response, String[] keys) {
        for(String key : keys) {
            Preference preference = findPreference(key);

            if(!response.containsKey(key) && preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }

    /**
     * Only the feature groups and mfi_mode are pruned; general and action rows are never removed
     * here. mfi_mode stays only when mfi_auth parses as true, and a missing or other value removes
     * it.
     */
    private void removeUnsupportedPreferences(Map<String, String> response) {
        if(response == null) return;

        removeMissingPreferences(response, barcodeKeys);
        removeMissingPreferences(response, displayKeys);
        removeMissingPreferences(response, vibratorKeys);
        removeMissingPreferences(response, languageKeys);

        String mfiEnabled = response.get("mfi_auth");

        if(mfiEnabled != null && Boolean.parseBoolean(mfiEnabled)) {
            // enabled mfi
        } else {
            // MFI Authentication not supported!
            Preference preference = findPreference("mfi_mode");
            if(preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }

    /**
     * The Disposable argument only matches doOnSubscribe's signature and is not used.
     */
    private void showErasingDialog(Disposable clearDisposable) {
        showProgress(getActivity(), getString(R.string.dialog_erasing));
    }

    /**
     * Matches doOnEvent's two-argument callback, which runs after both success and error, so the
     * dialog always closes.
     */
    private void onClearMemoryDone(Boolean result, Throwable throwable) {
        dismissProgress();
    }

    private void showProgrammingDialog(Disposable timeSyncDisposable) {
        showProgress(getActivity(), getString(R.string.dialog_programming));
    }

    private void onSyncDone(Boolean result, Throwable throwable) {
        dismissProgress();
    }

    private void showFactoryResetDialog(Disposable resetDisposable) {
        showProgress(getActivity(), getString(R.string.dialog_factory_reset));
    }

    private void onFactoryResetDone(Boolean result, Throwable throwable) {
        dismissProgress();
    }

    /**
     * First drops each changed key whose value equals the loaded one, e.g. beep_sound loaded as
     * "true", set to "false" and back to "true" is not sent. The rest goes to the repository. A
     * null Completable reports success to the callback at once and returns null. Otherwise the
     * result reaches the callback through notifyResult, and the returned Disposable is not added
     * to disposables. returnToHome is not used.
     */
    @Override
    public Disposable saveSettings(SaveCallback callback, boolean returnToHome) {
        for(String key : savedValues.keySet()) {
            String previous = savedValues.get(key);
            String changed = changedValues.get(key);

            if(previous == null || changed == null) { continue; }

            if(changed.contentEquals(previous)) {
                changedValues.remove(key);
            }
        }

        Completable saveObs = repository.applyDeviceSettings(changedValues);

        if(saveObs == null) {
            if(callback != null) {
                callback.onComplete(true);
            }
        }

        // Completable's doOnEvent passes only the error, which is null on success, so onStoreError
        // closes the storing dialog in both cases.
        return saveObs == null ? null : saveObs
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showStoringDialog)
                .doOnEvent(this::onStoreError)
                .subscribe(() -> onSaveSuccess(callback), throwable -> onSaveError(callback, throwable));
    }

    private void showLoadingDialog(Disposable getDisposable) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    /**
     * Runs through doOnEvent at the end of the load, whether it succeeded or failed, closing the
     * loading dialog.
     */
    private void onLoadError(Map<String, String> response, Throwable throwable) {
        dismissProgress();
    }

    private void showStoringDialog(Disposable storeDisposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    private void onStoreError(Throwable throwable) {
        dismissProgress();
    }

    /**
     * Reports failure to the caller, then prints the error.
     */
    private void onSaveError(SaveCallback callback, Throwable throwable) {
        notifyResult(callback, false);
        throwable.printStackTrace();
    }

    private void onSaveSuccess(SaveCallback callback) {
        // save success
        notifyResult(callback, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // must
        setHasOptionsMenu(false);
        // Key selection must happen before onCreateView requests values; the reader's state at
        // this point decides what is requested for this fragment instance.
        buildPreferenceKeys();
        // Built once and reused by every onCreateView. Because of observeOn, its callbacks run on
        // the main thread, where they touch the preference screen.
        valuesCallback = new SingleObserver<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                applySystemSettings(response);
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_get_system_setting,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable disposable) { disposables.add(disposable); }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the repository returns no Single, nothing is loaded and the screen stays without
        // preferences.
        Single<Map<String, String>> getObs = repository.getDeviceSettings(enabledKeys);

        if(getObs != null) {
            getObs
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showLoadingDialog)
                    .doOnEvent(this::onLoadError)
                    .subscribe(valuesCallback);
        }

        if(screenCallback != null) {
            screenCallback.setTitle(R.string.title_system_setting);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the screen so the next load can add pref_system again without duplicating rows.
        PreferenceScreen screen = getPreferenceScreen();
        if(screen != null) {
            screen.removeAll();
        }
    }
}
