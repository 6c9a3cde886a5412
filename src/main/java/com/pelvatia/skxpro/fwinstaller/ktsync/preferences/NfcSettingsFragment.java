/*
 * Shows and edits the NFC settings of the connected scanner. When the view is created, the values
 * for NFC_KEYS are fetched and passed on the main thread through loadObserver to
 * populateNfcPreferences. That method inflates the screen, records each loaded value in defaults,
 * and binds list and checkbox listeners that collect edits in modifications. saveSettings removes
 * edits that match their loaded value, sends the rest to the repository, and reports the result
 * through the SaveCallback.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Activity;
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

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NfcSettingsFragment extends BaseSettingFragment {
    private static final String LOG_TAG = NfcSettingsFragment.class.getSimpleName();

    private static final String[] NFC_KEYS = {
            "nfc_power",
            "nfc_format",
            "nfc_uid_only"
    };

    /**
     * Loaded values by key; initDefaults seeds every NFC key with an empty string.
     */
    private Map<String, String> defaults;
    /**
     * Edits made since loading, as strings; unchanged values are removed on each save.
     */
    private Map<String, String> modifications;

    private void onLoadStart(Disposable d) {
        final Activity activity = getActivity();

        showProgress(activity, getString(R.string.dialog_loading));
    }

    /**
     * Runs through doOnEvent on success and on error, so the loading dialog closes whenever the
     * request ends with a value or an error.
     */
    private void onLoadError(Map<String, String> settings, Throwable throwable) {
        dismissProgress();
    }

    private void onSaveStart(Disposable d) {
        final Activity activity = getActivity();

        showProgress(activity, getString(R.string.dialog_storing));
    }

    /**
     * Receives null on completion and the error on failure, so it closes the saving dialog in both
     * cases.
     */
    private void onSaveError(Throwable throwable) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        notifyResult(callback, true);
    }

    private void onSaveFailure(SaveCallback callback, Throwable throwable) {
        notifyResult(callback, false);

        throwable.printStackTrace();
    }

    // Listeners
    private boolean onNfcListChanged(String key, Preference pref, Object value) {
        final ListPreference listPreference = (ListPreference) pref;
        final String newValue = (String) value;
        final int newIndex = listPreference.findIndexOfValue(newValue);
        modifications.put(key, newValue);
        listPreference.setSummary(listPreference.getEntries()[newIndex]);

        return true;
    }

    /**
     * Kept as "true" or "false" so saveSettings can compare it with the loaded string.
     */
    private boolean onNfcCheckChanged(String key, Preference pref, Object value) {
        final Boolean checked = (Boolean) value;
        modifications.put(key, checked ? "true" : "false");

        return true;
    }

    private void initDefaults() {
        defaults = new HashMap<>();
        for (String key: NFC_KEYS) {
            defaults.put(key, "");
        }

        this.modifications = new HashMap<>();
    }

    /**
     * Keys lacking a value or a matching preference in pref_nfc_setting are skipped and not
     * recorded in defaults. A list whose loaded value matches none of its entry values is
     * disabled, and one toast after the loop reports the mismatch. Other preference types are only
     * logged.
     */
    private void populateNfcPreferences(Map<String, String> settings) {
        boolean hasError = false;

        addPreferencesFromResource(R.xml.pref_nfc_setting);
        Iterator<String> iterator = settings.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String setting = settings.get(key);
            Preference preference = findPreference(key);

            // Null check
            if (setting == null || preference == null) {
                continue;
            }

            defaults.put(key, setting);
            if (preference instanceof ListPreference) {
                preference.setOnPreferenceChangeListener((pref, o)-> onNfcListChanged(key, pref, o));
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(setting);
                if (index != -1) {
                    listPreference.setValueIndex(index);
                    listPreference.setSummary(listPreference.getEntries()[index]);
                } else {
                    listPreference.setEnabled(false);
                    hasError = true;
                }
            } else if (preference instanceof CheckBoxPreference) {
                preference.setOnPreferenceChangeListener((pref, o)-> onNfcCheckChanged(key, pref, o));
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                checkBoxPreference.setChecked(Boolean.parseBoolean(setting));
            } else {
                Log.e(LOG_TAG, "[Invalid Preference] - Key: " + key);
            }
        }

        if (hasError) {
            Toast.makeText(getActivity(), R.string.error_get_config_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Its subscription joins the inherited disposables. On error it prints the trace and shows a
     * toast, and onLoadError has already closed the dialog through doOnEvent.
     */
    private final SingleObserver<Map<String, String>> loadObserver = new SingleObserver<Map<String, String>>() {
        @Override
        public void onSuccess(Map<String, String> value) {
            populateNfcPreferences(value);
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error_get_nfc_setting, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }
    };

    @Override
    public Disposable saveSettings(SaveCallback callback, boolean returnToHome) {
        // Pruning example: nfc_power loaded as "1", edited to "0" and back to "1", is removed and
        // not sent. A key never edited has no entry and is skipped.
        for (String key: defaults.keySet()) {
            String setting = defaults.get(key);
            String modified = modifications.get(key);
            if (setting == null || modified == null ) {
                continue;
            }

            if (modified.contentEquals(setting)) {
                modifications.remove(key);
            }
        }

        final Completable completable = repository.applyNfcSettings(this.modifications);
        // A null Completable counts as immediate success: the callback is told true and null is
        // returned instead of a Disposable.
        if (completable == null && callback != null) {
            callback.onComplete(true);
        }

        // The saving dialog opens on subscribe and onSaveError closes it on either outcome before
        // notifyResult reports the result.
        return completable == null ? null : completable
                .observeOn(AndroidSchedulers.mainThread())
                // On start
                .doOnSubscribe(this::onSaveStart)
                // On error
                .doOnEvent(this::onSaveError)
                // On complete
                .subscribe(() -> onSaveSuccess(callback), throwable -> onSaveFailure(callback, throwable));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        initDefaults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The load runs on each view creation, and nothing is loaded when the repository returns
        // no Single.
        final Single<Map<String, String>> observable = repository.getNfcSettings(NFC_KEYS);
        if (observable != null) {
            observable
                    .observeOn(AndroidSchedulers.mainThread())
                    // On start
                    .doOnSubscribe(this::onLoadStart)
                    // On error
                    .doOnEvent(this::onLoadError)
                    // On success
                    .subscribe(loadObserver);
        }

        // Update title
        if (screenCallback != null) {
            screenCallback.setTitle(R.string.title_nfc_setting);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Emptying the screen keeps the reload in the next onCreateView from adding a second copy of
     * the preferences.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
    }
}
