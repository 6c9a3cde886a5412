/*
 * Edits the device's "kdc_mode" setting through a single list preference. onCreate sets a blank
 * baseline, and onCreateView starts loading through repository.loadSupplementValues; when the load
 * succeeds, bindLoadedValues inflates the screen and attaches the change listener. saveSettings
 * sends only values that differ from the loaded ones to repository.saveSupplementValues, and a
 * progress dialog covers both the load and the save.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.os.Bundle;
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
import java.util.Map;

public class SupplementSettingsFragment extends BaseSettingFragment {

    private static final String TAG = SupplementSettingsFragment.class.getSimpleName();

    /**
     * The only key requested and saved here, so savedValues and changedValues hold at most this
     * one entry.
     */
    private static final String[] KDC_KEYS = {"kdc_mode"};

    /**
     * Loaded value per key, seeded with "" by initValues; saveSettings compares changedValues
     * against it.
     */
    private Map<String, String> savedValues;
    private Map<String, String> changedValues;

    /**
     * Created in onCreate and subscribed in onCreateView; its subscription is added to
     * disposables.
     */
    private SingleObserver<Map<String, String>> loadObserver;

    private void showLoadingDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    /**
     * doOnEvent calls this after success as well as after an error, so the loading dialog is
     * always dismissed.
     */
    private void onLoadError(Map<String, String> result, Throwable e) {
        dismissProgress();
    }

    private void showStoringDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    /**
     * Runs on both completion and error through doOnEvent, so it always closes the storing dialog.
     */
    private void onSaveError(Throwable e) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        notifyResult(callback, true);
    }

    private void onSaveFailure(SaveCallback callback, Throwable e) {
        e.printStackTrace();
        notifyResult(callback, false);
    }

    /**
     * Records the chosen value and shows its entry label as the summary. newValue is expected to
     * be one of the list's entry values.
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
     * Every key starts with "" as its saved value, so a key the load does not return still has a
     * baseline.
     */
    private void initValues() {
        savedValues = new HashMap<>();
        for (String key : KDC_KEYS) {
            savedValues.put(key, "");
        }
        changedValues = new HashMap<>();
    }

    /**
     * Only ListPreference entries are bound; any other preference type is logged. A value missing
     * from the list's entry values disables that list and shows one toast after the loop.
     */
    private void bindLoadedValues(Map<String, String> result) {
        addPreferencesFromResource(R.xml.pref_supplement_setting);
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

                    if (idx != -1) {
                        listPreference.setValueIndex(idx);
                        listPreference.setSummary(listPreference.getEntries()[idx]);
                    } else {
                        listPreference.setEnabled(false);
                        hasError = true;
                    }
                } else {
                    Log.e(TAG, "[Invalid Preference] - Key: " + key);
                }
            }
        }

        if(hasError)
            Toast.makeText(getActivity(), R.string.error_get_config_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public Disposable saveSettings(SaveCallback callback, boolean returnToHome) {
        // Removes an unchanged edit. For example, loaded "0" and chosen "0" drops the entry, so
        // the save call gets an empty map.
        for (String key : savedValues.keySet()) {
            String value = savedValues.get(key);
            String changedValue = changedValues.get(key);

            if(value != null && changedValue != null) {
                if(changedValue.contentEquals(value)) {
                    changedValues.remove(key);
                }
            }
        }
        Completable saveAction = repository.saveSupplementValues(changedValues);
        // A null save action means nothing is stored; the callback reports success at once and
        // null is returned.
        if(saveAction == null &&
            callback != null) {
            callback.onComplete(true);
        }
        // Results are observed on the main thread, and doOnEvent dismisses the dialog before the
        // success or failure callback runs.
        return saveAction == null
            ? null
            : saveAction.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showStoringDialog(disposable))
                .doOnEvent(e -> onSaveError(e))
                .subscribe(() -> onSaveSuccess(callback), e -> onSaveFailure(callback, e));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Must run before onCreateView and before any listener fires, because both use savedValues
        // and changedValues.
        initValues();

        loadObserver = new SingleObserver<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                bindLoadedValues(result);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_get_supplement, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null Single skips the load entirely, so only the title is set and the screen stays
        // empty.
        Single<Map<String, String>> option = repository.loadSupplementValues(KDC_KEYS);
        if(option != null) {
            option.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoadingDialog(disposable))
                .doOnEvent((result, e) -> onLoadError(result, e))
                .subscribe(loadObserver);
        }
        if(screenCallback != null) {
            screenCallback.setTitle(R.string.title_supplement_setting);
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

        PreferenceScreen screen = getPreferenceScreen();
        // Clears the inflated entries so the next bindLoadedValues does not add a second copy of
        // the XML to the screen.
        if(screen != null) {
            screen.removeAll();
        }
    }
}
