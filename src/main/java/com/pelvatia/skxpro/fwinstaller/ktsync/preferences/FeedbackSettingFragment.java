/*
 * Shows the scanner's reading beep and vibrator feedback options, seeded from the application's
 * sync manager, and sends the beep choice to the device through the inherited repository. onCreate
 * snapshots the current values into originalValues. onCreateView inflates the preference XML and
 * seeds each preference from that snapshot, and the change listeners record edits in
 * pendingValues. saveSettings drops edits equal to the snapshot; when a reading_beep value
 * remains, it subscribes to repository.setBuzzer on the main thread behind a progress dialog.
 * loadValues must run before bindPreferences, because binding iterates originalValues.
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
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.ktsync.BarcodeSettings;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class FeedbackSettingFragment extends BaseSettingFragment {
    private static final String[] FEEDBACK_KEYS = new String[] { "reading_beep", "feedback_vibrator" };

    private static final String TAG = MsrSettingsFragment.class.getSimpleName();

    /**
     * Source of the values shown at creation; it is read once, in loadValues.
     */
    private BarcodeSettings settings;
    /**
     * Snapshot of the values at creation, held as strings so they compare directly with preference
     * values; booleans are stored as "true"/"false".
     */
    private Map<String, String> originalValues;
    /**
     * Edits made since creation, keyed like originalValues; saveSettings removes the ones that
     * match the snapshot.
     */
    private Map<String, String> pendingValues;

    /**
     * When there is nothing to send, it calls callback.onComplete(true) at once and returns null.
     * Otherwise it returns the subscription so the caller can dispose it.
     */
    @Override
    public Disposable saveSettings(final SaveCallback callback, boolean returnToHome) {
        // remove common settings.
        for (String key : originalValues.keySet()) {
            final String value = originalValues.get(key);
            final String newValue = pendingValues.get(key);
            // An edit equal to the snapshot is dropped, so re-selecting the original value sends
            // nothing. For example, original "1" with pending "1" removes the key, while pending
            // "2" keeps it.
            if (value != null && newValue != null) {
                if (newValue.contentEquals(value)) {
                    pendingValues.remove(key);
                }
            }
        }

        // apply commands and store settings.
        Disposable disposable = null;
        Maybe<Boolean> observable = null;
        final String readingBeepValue = pendingValues.get("reading_beep");
        if (readingBeepValue != null) {
            // The list values are parsed as integers, and a non-numeric value makes parseInt throw
            // out of saveSettings. Trace: "0" gives setBuzzer(true) and "3" gives
            // setBuzzer(false).
            final int value = Integer.parseInt(readingBeepValue);
            observable = repository.setBuzzer(value <= 0);
        }

        // With no observable, no dialog appears and the callback hears success immediately.
        if (observable == null) {
            if (callback != null) {
                callback.onComplete(true);
            }
        } else {
            // doOnEvent runs on both success and error, so the progress dialog is dismissed before
            // either subscriber lambda reports the result.
            disposable = observable.observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showStoringDialog)
                    .doOnEvent(this::onStoreFinished)
                    .subscribe(
                            response -> onSaveSuccess(callback, response),
                            throwable -> onSaveFailure(callback, throwable)
                    );

        }
        return disposable;
    }

    private void showStoringDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    private void onStoreFinished(Boolean value, Throwable throwable) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback, Boolean response) {
        notifyResult(callback, true);
    }

    private void onSaveFailure(SaveCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        notifyResult(callback, false);
    }


    /**
     * Stores the new state in the same "true"/"false" form as the snapshot, so the comparison at
     * save time works. Returning true lets the checkbox accept the change.
     */
    private boolean onCheckboxChanged(String key, Preference preference, Object o) {
        final boolean checked = (boolean) o;
        pendingValues.put(key, checked ? "true" : "false");
        return true;
    }

    private boolean onListChanged(String key, Preference preference, Object o) {
        final ListPreference list = (ListPreference) preference;
        final String newValue = (String) o;
        // newValue is one of the list's entry values, so the index is normally found; an index of
        // -1 would make the summary lookup throw.
        final int newIndex = list.findIndexOfValue(newValue);
        pendingValues.put(key, newValue);
        list.setSummary(list.getEntries()[newIndex]);
        return true;
    }


    private void loadValues() {
        final int readingBeep = settings.getReadingBeep();
        final boolean vibrator = settings.isFeedbackVibrator();

        originalValues = new HashMap<>();
        originalValues.put("reading_beep", Integer.toString(readingBeep));
        originalValues.put("feedback_vibrator", vibrator ? "true" : "false");

        pendingValues = new HashMap<>();
    }

    private void bindPreferences() {
        // Preferences are added from XML on every view creation, and onDestroyView clears the
        // screen so they are not duplicated.
        addPreferencesFromResource(R.xml.pref_feedback_setting);

        boolean invalid = false;
        for (String key : originalValues.keySet()) {
            final String savedValue = originalValues.get(key);
            final Preference preference = findPreference(key);

            // A key with no matching preference in the XML is skipped without notice.
            if (savedValue != null && preference != null) {
                if (preference instanceof CheckBoxPreference) {
                    preference.setOnPreferenceChangeListener((p, v) -> {
                        return onCheckboxChanged(key, p, v);
                    });
                    ((CheckBoxPreference)preference).setChecked(Boolean.parseBoolean(savedValue));

                } else if (preference instanceof ListPreference) {
                    preference.setOnPreferenceChangeListener((p, v) -> {
                        return onListChanged(key, p, v);
                    });
                    ListPreference list = (ListPreference)preference;
                    final int index = list.findIndexOfValue(savedValue);
                    // A saved value that matches no list entry disables that list. One toast is
                    // shown after the loop, however many lists fail.
                    if (index != -1) {
                        list.setValueIndex(index);
                        list.setSummary(list.getEntry());
                    } else {
                        list.setEnabled(false);
                        invalid = true;
                    }

                } else {
                    // A preference of any other type is only logged and gets no listener.
                    Log.d(TAG, "ERROR: " + key);
                }
            }
        }

        if (invalid) {
            Toast.makeText(getActivity(),
                    R.string.error_get_config_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    //=============================================================================================
    // Override SettingsFragment methods
    //=============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Initialize
        settings = ((SKXProApplication) getActivity().getApplication()).syncManager;
        // settings must be assigned before loadValues reads from it.
        loadValues();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences are put in place before the base class builds the view.
        bindPreferences();

        if (screenCallback != null) {
            screenCallback.setTitle(R.string.title_feedback_setting);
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

        // Clearing here pairs with addPreferencesFromResource in bindPreferences, which runs again
        // whenever the view is recreated.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
    }


}
