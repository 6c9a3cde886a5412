/*
 * Shows and edits the magnetic stripe reader settings of the connected scanner. When the view is
 * created, the MSR settings for MSR_KEYS and the track flags for TRACK_KEYS are fetched, merged
 * into one map, and passed on the main thread through loadObserver to populateMsrPreferences. That
 * method inflates the screen, records each loaded value in defaults, and binds change listeners
 * that collect edited values as strings in modification. saveSettings drops edits equal to their
 * loaded value, derives track states, hands both to the repository, and reports the outcome
 * through the SaveCallback.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Activity;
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

import app.ble.smart.StatusBit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MsrSettingsFragment extends BaseSettingFragment {
    private static final String LOG_TAG = MsrSettingsFragment.class.getSimpleName();

    /**
     * Setting keys requested from the device; initDefaults seeds defaults with each of them.
     */
    private static final String[] MSR_KEYS = {
            "msr_format",
            "msr_terminator",
            "msr_encrypt",
            "msr_error_beep",
            "msr_aes_length",
            "msr_card_type",
            "msr_sentinel",
            "msr_partial_position",
            "msr_partial_length",
            "msr_partial_action"
    };

    /**
     * Track flags are fetched separately and sent on save as StatusBit states built by
     * buildTrackStates.
     */
    private static final String[] TRACK_KEYS = {
            "msr_track1",
            "msr_track2",
            "msr_track3"
    };

    /**
     * Loaded value per key, the baseline that saveSettings compares edits against.
     */
    private Map<String, String> defaults;
    /**
     * Edited values by key, filled by the change listeners and pruned by saveSettings.
     */
    private Map<String, String> modification;

    /**
     * Only keys that have both a non-null value and a preference with the same key in
     * pref_msr_setting are recorded in defaults and bound. A list whose loaded value is not one of
     * its entry values is disabled, and a single toast after the loop reports that at least one
     * such mismatch occurred.
     */
    private void populateMsrPreferences(Map<String, String> settings) {
        boolean hasError = false;

        // Load preference from resource
        addPreferencesFromResource(R.xml.pref_msr_setting);

        final Iterator<String> iterator = settings.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            final String setting = settings.get(key);
            final Preference preference = findPreference(key);

            // Null check
            if (setting == null || preference == null) {
                continue;
            }

            this.defaults.put(key, setting);
            if (preference instanceof CheckBoxPreference) {
                preference.setOnPreferenceChangeListener((pref, o) -> onMsrCheckChanged(key, pref, o));

                final CheckBoxPreference checkPreference = (CheckBoxPreference) preference;
                checkPreference.setChecked(Boolean.parseBoolean(setting));
            } else if (preference instanceof ListPreference) {
                preference.setOnPreferenceChangeListener((pref, o) -> onMsrListChanged(key, pref, o));

                final ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the device value matches none of the list's entry
                // values.
                final int index = listPreference.findIndexOfValue(setting);
                if (index != -1) {
                    listPreference.setValueIndex(index);
                    listPreference.setSummary(listPreference.getEntries()[index]);
                } else {
                    listPreference.setEnabled(false);
                    hasError = true;
                }
            } else if (preference instanceof EditTextPreference) {
                preference.setOnPreferenceChangeListener((pref, o) -> onMsrTextChanged(key, pref, o));

                final EditTextPreference editTextPreference = (EditTextPreference) preference;
                editTextPreference.setSummary(setting);
                editTextPreference.setText(setting);
            } else {
                Log.d(LOG_TAG, "ERROR: " + key);
            }
        }

        if (hasError) {
            Toast.makeText(getActivity(), R.string.error_get_config_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the merged load result, and its subscription joins the inherited disposables.
     */
    private final SingleObserver<Map<String, String>> loadObserver = new SingleObserver<Map<String, String>>() {
        @Override
        public void onSuccess(Map<String, String> value) {
            populateMsrPreferences(value);
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();

            dismissProgress();
            // populateMsrPreferences never runs on failure, so the screen stays without
            // preferences and only this toast explains why.
            Toast.makeText(getActivity(), R.string.error_get_msr_setting, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }
    };

    /**
     * Returns null when none of the three track keys was edited, and that null is passed on to
     * applyMsrSettings. Otherwise every track starts from its loaded value and edited tracks
     * override it; Boolean.valueOf turns null or anything but a case-insensitive "true" into
     * false. Example: track1 loaded "true", track2 loaded "false", track3 not loaded, and track3
     * edited to "true" give TRACK1 true, TRACK2 false, TRACK3 true.
     */
    private Map<StatusBit, Boolean> buildTrackStates(Map<String, String> defaultTracks, Map<String, String> newTracks) {
        final boolean hasTrackSettings = newTracks.containsKey("msr_track1")
                || newTracks.containsKey("msr_track2")
                || newTracks.containsKey("msr_track3");

        Map<StatusBit, Boolean> tracks = null;

        if (hasTrackSettings) {
            // Set default
            tracks = new HashMap<>();
            tracks.put(StatusBit.TRACK1, Boolean.valueOf(defaultTracks.get("msr_track1")));
            tracks.put(StatusBit.TRACK2, Boolean.valueOf(defaultTracks.get("msr_track2")));
            tracks.put(StatusBit.TRACK3, Boolean.valueOf(defaultTracks.get("msr_track3")));

            // Check for modifications
            if (newTracks.containsKey("msr_track1")) {
                tracks.put(StatusBit.TRACK1, Boolean.valueOf(newTracks.get("msr_track1")));
            }
            if (newTracks.containsKey("msr_track2")) {
                tracks.put(StatusBit.TRACK2, Boolean.valueOf(newTracks.get("msr_track2")));
            }
            if (newTracks.containsKey("msr_track3")) {
                tracks.put(StatusBit.TRACK3, Boolean.valueOf(newTracks.get("msr_track3")));
            }
        }

        return tracks;
    }

    /**
     * Adds every entry of extra to target; a key in both takes the value from extra.
     */
    static void mergeMaps(Map<String, String> target, Map<String, String> extra) {
        target.putAll(extra);
    }

    private void onLoadStart(Disposable d) {
        final Activity activity = getActivity();
        showProgress(activity, getString(R.string.dialog_loading));
    }

    private void onSaveStart(Disposable d) {
        final Activity activity = getActivity();
        showProgress(activity, getString(R.string.dialog_storing));
    }

    /**
     * Attached with doOnEvent, so it also runs after success and closes the loading dialog either
     * way.
     */
    private void onLoadError(Map<String, String> defaultSettings, Throwable error) {
        dismissProgress();
    }

    /**
     * On a Completable, doOnEvent passes null on completion and the error on failure, so the
     * saving dialog is closed in both cases.
     */
    private void onSaveError(Throwable error) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        notifyResult(callback, true);
    }

    private void onSaveFailure(SaveCallback callback, Throwable throwable) {
        throwable.printStackTrace();

        notifyResult(callback, false);
    }

    // Callbacks
    private boolean onMsrCheckChanged(String key, Preference pref, Object value) {
        final Boolean checked = (Boolean) value;
        modification.put(key, checked ? "true" : "false");

        return true;
    }

    /**
     * Records the raw entry value and shows the matching entry label as the summary.
     */
    private boolean onMsrListChanged(String key, Preference pref, Object value) {
        final ListPreference listPreference = (ListPreference) pref;
        final String newValue = (String) value;
        final int newIndex = listPreference.findIndexOfValue(newValue);
        modification.put(key, newValue);
        listPreference.setSummary(listPreference.getEntries()[newIndex]);

        return true;
    }

    private boolean onMsrTextChanged(String key, Preference pref, Object value) {
        final EditTextPreference textPreference = (EditTextPreference) pref;
        modification.put(key, (String) value);
        textPreference.setSummary(modification.get(key));

        return true;
    }

    /**
     * Every MSR key starts as an empty string, so it is in defaults even if the device omits it;
     * track keys enter defaults only when loaded.
     */
    private void initDefaults() {
        this.defaults = new HashMap<>();
        for (String key: MSR_KEYS) {
            defaults.put(key, "");
        }

        this.modification = new HashMap<>();
    }

    @Override
    public Disposable saveSettings(SaveCallback callback, boolean returnToHome) {
        // Edits that end equal to their loaded value are removed, so only real changes are sent.
        // Example: msr_format loaded as "1", changed to "2" and back to "1", leaves no msr_format
        // entry. Never-edited keys have no entry and are skipped.
        for (String key: defaults.keySet()) {
            String setting = defaults.get(key);
            String modified = modification.get(key);
            if (setting == null || modified == null ) {
                continue;
            }

            if (modified.contentEquals(setting)) {
                modification.remove(key);
            }
        }

        final Map<StatusBit, Boolean> newTrackStates = buildTrackStates(this.defaults, this.modification);
        final Completable completable = repository.applyMsrSettings(this.modification, newTrackStates);
        // A null Completable is treated as an immediate success, and null is returned instead of a
        // Disposable.
        if (completable == null && callback != null) {
            callback.onComplete(true);
        }

        // The saving dialog opens on subscribe and is closed by onSaveError on either outcome;
        // notifyResult then reports success or failure to the callback.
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
        final Single<Map<String, String>> observable = repository.getMsrSettings(MSR_KEYS);
        if (observable != null) {
            // Add extra values to observer
            observable.zipWith(repository.getMsrFlags(TRACK_KEYS), (settings, flags) -> {
                        settings.putAll(flags);
                        return settings;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    // On Start
                    .doOnSubscribe(this::onLoadStart)
                    // On error
                    .doOnEvent(this::onLoadError)
                    // On success
                    .subscribe(this.loadObserver);
        }

        // Update title
        if (screenCallback != null) {
            screenCallback.setTitle(R.string.title_msr_setting);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the screen because the next onCreateView loads again and calls
     * addPreferencesFromResource, which would otherwise add a second set of preferences.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
    }
}
