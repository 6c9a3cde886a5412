/*
 * Shows and edits a reader's UHF settings through a two-step load. onCreateView first fetches
 * firmware info. firmwareCallback checks it, enables the UHF and reading keys, picks the RF module
 * type from the reported index and derives highPower, then requests the settings. settingsCallback
 * passes them to applyUhfSettings, which loads the XML, sets the power-level choices for the
 * module and fills each preference. Edits collect in changedValues, and saveSettings sends only
 * those that differ from savedValues, with any region change placed first.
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

import app.ble.smart.RfModuleType;
import app.ble.smart.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UhfSettingsFragment extends BaseSettingFragment {
    private static final String TAG = UhfSettingsFragment.class.getSimpleName();

    /**
     * Always requested once firmware info is valid. uhf_id and uhf_region get a summary-only
     * display when their preference is none of the three editable types.
     */
    private static final String[] uhfKeys = new String[] {
            "uhf_id", "uhf_enable_power",
            "uhf_power_level", "uhf_enable_hopping", "uhf_read_tag_mode",
            "uhf_read_mode", "uhf_data_type", "uhf_region"
    };
    /**
     * Requested along with the UHF keys, but removed from the screen when the reply omits them.
     */
    private static final String[] readingKeys = new String[] {
            "uhf_reading_timeout",
            "uhf_duplicate_check"
    };
    /**
     * Requested first; the answers decide the module type and highPower and are not shown as rows.
     */
    private static final String[] firmwareKeys = new String[] {
            "firmware_build",
            "firmware_version_from_info",
            "uhf_module_type"
    };

    /**
     * Values last read from the device; applyFirmwareInfo seeds empty strings for the enabled
     * keys, and applyUhfSettings fills in the reply.
     */
    private Map<String, String> savedValues;
    /**
     * User edits as strings, pruned against savedValues in saveSettings.
     */
    private Map<String, String> changedValues;
    private List<String> enabledKeys;
    /**
     * Set from the firmware reply before the settings are requested; setPowerLevelEntries switches
     * on it, so it must be set before applyUhfSettings runs.
     */
    private RfModuleType moduleType;
    /**
     * True for module types declared at or after MODULE_0_5W_TYPE2; it is passed both to the
     * settings read and to the save.
     */
    private boolean highPower;
    /**
     * Handles the firmware reply and chains the settings request; settingsCallback then handles
     * that second reply.
     */
    private SingleObserver<Map<String,String>> firmwareCallback;
    private SingleObserver<Map<String,String>> settingsCallback;

    private boolean onListPreferenceChanged(String key, Preference p, Object newValue) {
        ListPreference preference = (ListPreference)p;
        String value = (String)newValue;

        int index = preference.findIndexOfValue(value);
        changedValues.put(key, value);
        preference.setSummary(preference.getEntries()[index]);

        return true;
    }

    /**
     * Stores the typed text unchanged, with no trimming or checking, and shows it as the summary.
     */
    private boolean onEditPreferenceChanged(String key, Preference p, Object newValue) {
        EditTextPreference preference = (EditTextPreference)p;
        changedValues.put(key, (String)newValue);
        preference.setSummary(changedValues.get(key));
        return true;
    }

    private boolean onCheckPreferenceChanged(String key, Preference p, Object newValue) {
        boolean value = (boolean)newValue;
        changedValues.put(key, value ? "true" : "false");
        return true;
    }

    /**
     * Resets enabledKeys to the UHF and reading keys and gives each one an empty saved value. The
     * version and build arguments are not read.
     */
    private void applyFirmwareInfo(String version, String build) {
        enabledKeys = new ArrayList<>(Arrays.asList(uhfKeys));
        enabledKeys.addAll(Arrays.asList(readingKeys));

        for(String key : enabledKeys) {
            savedValues.put(key, "");
        }
    }

    /**
     * Called in onCreate, so listeners and saveSettings find non-null maps even if firmware info
     * never arrives.
     */
    private void initValueMaps() {
        savedValues = new HashMap<>();
        changedValues = new HashMap<>();
    }

    /**
     * Runs on the main thread with the settings reply. Power entries are set right after the XML
     * loads and before the loop, so the uhf_power_level value is matched against the module's own
     * value list. Each returned key with a value and a preference is stored and shown according to
     * its preference type. A list value that is not among its entry values, or a region that
     * matches no Region ordinal, disables that row and raises one toast at the end.
     */
    private void applyUhfSettings(Map<String, String> values) {
        addPreferencesFromResource(R.xml.pref_uhf_setting);
        boolean error = false;
        setPowerLevelEntries(values);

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
            } else if(preference instanceof EditTextPreference) {
                preference.setOnPreferenceChangeListener((p, newValue) -> onEditPreferenceChanged(key, p, newValue));
                EditTextPreference editTextPreference = (EditTextPreference)preference;
                editTextPreference.setSummary(value); // set display one
                editTextPreference.setText(value);    // set value
            } else if(preference instanceof CheckBoxPreference) {
                preference.setOnPreferenceChangeListener((p, newValue) -> onCheckPreferenceChanged(key, p, newValue));
                ((CheckBoxPreference)preference).setChecked(Boolean.parseBoolean(value));
            } else if(key.equals("uhf_id")) {
                preference.setSummary(value);
            } else if(key.equals("uhf_region")) {
                // The region arrives as an enum ordinal in text, e.g. "2" shows the name of the
                // third Region constant.
                boolean found = false;
                for(Region region : Region.values()) {
                    if(Integer.toString(region.ordinal()).equals(value)) {
                        preference.setSummary(region.toString());
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    preference.setEnabled(false);
                    error = true;
                }
            } else {
                Log.e(TAG, "[Invalid Preference] - Key: " + key);
            }
        }

        removeMissingReadingKeys(values);

        if(error) {
            Toast.makeText(getActivity(), R.string.error_get_config_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only reading rows are pruned; UHF rows stay even when the reply omits them.
     */
    private void removeMissingReadingKeys(Map<String, String> response) {
        if(response == null) return;

        for(String key : readingKeys) {
            Preference preference = findPreference(key);

            if(!response.containsKey(key) && preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }

    /**
     * Replaces the power-level labels and values with the arrays chosen for moduleType.
     * MODULE_0_5W_TYPE1 and any type not listed use the default pair. The values argument is not
     * read.
     */
    private void setPowerLevelEntries(Map<String, String> values) {
        ListPreference preference = (ListPreference)findPreference("uhf_power_level");

        if(preference != null) {
            switch (moduleType) {
                case MODULE_0_5W_TYPE2:
                    preference.setEntries(R.array.entries_05_power_level_ex);
                    preference.setEntryValues(R.array.values_05_power_level_ex);
                    break;
                case MODULE_1_0W_TYPE1:
                case MODULE_1_0W_TYPE2:
                    preference.setEntries(R.array.entries_10_power_level);
                    preference.setEntryValues(R.array.values_10_power_level);
                    break;
                case MODULE_1_0W_TYPE3:
                case MODULE_1_0W_TYPE4:
                    preference.setEntries(R.array.entries_10_power_level_ex);
                    preference.setEntryValues(R.array.values_10_power_level_ex);
                    break;
                case MODULE_0_5W_TYPE1:
                default:
                    preference.setEntries(R.array.entries_05_power_level);
                    preference.setEntryValues(R.array.values_05_power_level);
                    break;
            }
        }
    }

    private void showLoadingDialog(Disposable getDisposable) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    private void onLoadError(Map<String, String> response, Throwable throwable) {
        dismissProgress();
    }

    /**
     * Drops unchanged keys, then builds an insertion-ordered map with uhf_region first, if it
     * changed, followed by the other changes. For example, changes to uhf_power_level and
     * uhf_region are sent as uhf_region, then uhf_power_level. The map goes to the repository with
     * highPower and a fixed false. A null Completable reports success at once and returns null.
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

        Map<String, String> changedRegion = new LinkedHashMap<>();

         // check region
        if(changedValues.containsKey("uhf_region")) {
            // Removing the region from changedValues means it is not sent again by a later save
            // unless the user changes it again.
            String region = changedValues.remove("uhf_region");

            if(region != null) {
                changedRegion.put("uhf_region", region);
            }
        }

        changedRegion.putAll(changedValues);

        Completable saveObs = repository.applyUhfSettings(changedRegion, highPower, false);

        if(saveObs == null) {
            if(callback != null) {
                callback.onComplete(true);
            }
        }

        // Completable's doOnEvent gets a null error on success, so onStoreError closes the storing
        // dialog either way.
        return saveObs == null ? null : saveObs.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showStoringDialog)
                .doOnEvent(this::onStoreError)
                .subscribe(() -> onSaveSuccess(callback), throwable -> onSaveError(callback, throwable));
    }

    private void showStoringDialog(Disposable storeDisposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    private void onStoreError(Throwable throwable) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        // save success
        notifyResult(callback, true);
    }

    private void onSaveError(SaveCallback callback, Throwable throwable) {
        notifyResult(callback, false);
        throwable.printStackTrace();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // must
        setHasOptionsMenu(false);
        initValueMaps();

        // Handles the first reply and starts the second request. Its own showLoading and
        // hideLoading methods frame that request.
        firmwareCallback = new SingleObserver<Map<String,String>>() {
            private void showLoading(Disposable getDisposable) {
                showProgress(getActivity(), getString(R.string.dialog_loading));
            }

            // Runs through doOnEvent after both success and error, closing the loading dialog.
            private void hideLoading(Map<String, String> response, Throwable throwable) {
                dismissProgress();
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_get_uhf_setting,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable disposable) { disposables.add(disposable); }

            @Override
            public void onSuccess(Map<String, String> result) {
                String version = result.get("firmware_version_from_info");
                String build = result.get("firmware_build");
                String module = result.get("uhf_module_type");

                // Rejects the reply when version or build is null, or when version is empty but
                // build is not; both empty passes. A rejected reply leaves enabledKeys unset and
                // requests nothing more.
                if(version == null || build == null || (version.isEmpty() && !build.isEmpty())) {
                    // invalid value
                    Toast.makeText(getActivity(), R.string.error_get_uhf_setting,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                applyFirmwareInfo(version, build);

                // An absent module entry counts as index 0.
                int index = 0;
                if(module != null) {
                    index = Integer.parseInt(module);
                }

                // Fallback when the index matches no RfModuleType ordinal, e.g. an index past the
                // last constant.
                moduleType = RfModuleType.MODULE_0_5W_TYPE1;

                for(RfModuleType moduleType : RfModuleType.values()) {
                    if(moduleType.ordinal() == index) {
                        // found
                        UhfSettingsFragment.this.moduleType = moduleType;
                        break;
                    }
                }

                // After the loop, moduleType names the field again. The comparison uses ordinals,
                // so the result depends on the enum's declaration order.
                highPower = moduleType.ordinal() >= RfModuleType.MODULE_0_5W_TYPE2.ordinal();

                // apply information
                Single<Map<String, String>> getObs = repository.getUhfSettings(enabledKeys, highPower);

                // The settings request runs only after valid firmware info, because it needs
                // enabledKeys and highPower.
                if(getObs != null) {
                    getObs
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(this::showLoading)
                            .doOnEvent(this::hideLoading)
                            .subscribe(settingsCallback);
                }
            }
        };

        // Applies the settings reply; on error only a toast appears, and the screen stays empty
        // because the XML is loaded only on success.
        settingsCallback = new SingleObserver<Map<String,String>>() {
            @Override
            public void onSuccess(Map<String, String> response) {
                applyUhfSettings(response);
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_get_uhf_setting,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable disposable) { disposables.add(disposable); }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Copies firmwareKeys into a modifiable list for the request.
        List<String> list = new ArrayList<>(Arrays.asList(firmwareKeys));
        Single<Map<String, String>> getObs = repository.getFirmwareSettings(list);

        // When the repository returns no Single, nothing loads and the second request never
        // starts.
        if(getObs != null) {
            getObs
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showLoadingDialog)
                    .doOnEvent(this::onLoadError)
                    .subscribe(firmwareCallback);
        }

        if(screenCallback != null) {
            screenCallback.setTitle(R.string.title_uhf_setting);
        }

        // populate the views.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the screen so the next load can add pref_uhf_setting again without duplicating
        // rows.
        PreferenceScreen screen = getPreferenceScreen();
        if(screen != null) {
            screen.removeAll();
        }
    }
}
