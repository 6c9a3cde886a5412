/*
 * Loads the scanner settings named by the hid_ keys asynchronously, builds the preference screen
 * from the reply, and writes back only the values the user changed. onCreate seeds originalValues
 * with an empty string for each key and builds the load observer. onCreateView subscribes to
 * repository.getHidSettings on the main thread behind a loading dialog. On success, applyValues
 * inflates the XML, records the reported values as originals, wires the list listeners and removes
 * preferences the scanner did not report. saveSettings strips unchanged edits and passes the rest
 * to repository.applyHidSettings.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HidSettingFragment extends BaseSettingFragment {
    /**
     * Keys requested from the scanner; initFields copies them into keyList.
     */
    private static final String[] HID_KEYS = new String[] {
            "hid_delay",
            "hid_interval",
            "hid_control_char",
            "hid_keyboard"
    };
    private static final String TAG = HidSettingFragment.class.getSimpleName();

    private List<String> keyList;
    /**
     * Starts with "" for every key and is overwritten by each value the load returns, so a key the
     * scanner never reports is compared against "".
     */
    private Map<String, String> originalValues;
    private Map<String, String> pendingValues;

    /**
     * Built once in onCreate and subscribed again each time onCreateView runs.
     */
    private SingleObserver<Map<String, String>> loadObserver;

    /**
     * When the repository gives no Completable, it reports success to the callback and returns
     * null. Otherwise it returns the subscription.
     */
    @Override
    public Disposable saveSettings(final SaveCallback callback, boolean returnToHome) {
        // remove common settings.
        for (String key : originalValues.keySet()) {
            final String value = originalValues.get(key);
            final String newValue = pendingValues.get(key);
            // Example: hid_delay loads as "20". Picking "40" keeps it pending, while picking "20"
            // again removes it before the map is sent.
            if (value != null && newValue != null) {
                if (newValue.contentEquals(value)) {
                    pendingValues.remove(key);
                }
            }
        }

        // apply commands and store settings.
        Disposable disposable = null;

        // The pruned map is passed as is and may be empty when nothing changed.
        final Completable completable = repository.applyHidSettings(pendingValues);
        if (completable == null) {
            if (callback != null) {
                callback.onComplete(true);
            }
        } else {
            // For a Completable, doOnEvent receives null on completion or the error, and it closes
            // the dialog in both cases before the subscriber reports.
            disposable = completable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showStoringDialog)
                    .doOnEvent(this::onStoreFinished)
                    .subscribe(
                            () -> onSaveSuccess(callback),
                            throwable -> onSaveFailure(callback, throwable)
                    );
        }
        return disposable;
    }

    private void showLoadingDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    /**
     * Runs on success and on error alike, so the loading dialog does not outlive the request.
     */
    private void onLoadFinished(Map<String, String> value, Throwable throwable) {
        dismissProgress();
    }

    private void showStoringDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    private void onStoreFinished(Throwable throwable) {
        dismissProgress();
    }

    private void onSaveSuccess(SaveCallback callback) {
        notifyResult(callback, true);
    }

    private void onSaveFailure(SaveCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        notifyResult(callback, false);
    }


    /**
     * Relies on newValue being one of the list's entry values; an index of -1 would throw on the
     * summary lookup. Returning true lets the list keep the choice.
     */
    private boolean onListChanged(String key, Preference preference, Object o) {
        final ListPreference list = (ListPreference) preference;
        final String newValue = (String) o;
        final int newIndex = list.findIndexOfValue(newValue);
        pendingValues.put(key, newValue);
        list.setSummary(list.getEntries()[newIndex]);
        return true;
    }

    /**
     * Must run before onCreateView, which passes keyList to the repository.
     */
    private void initFields() {
        keyList = new ArrayList<>(Arrays.asList(HID_KEYS));

        originalValues = new HashMap<>();
        for (String key : keyList) {
            originalValues.put(key, "");
        }

        pendingValues = new HashMap<>();

    }

    /**
     * Runs only when the load succeeds, so after an error or a null loader the screen stays
     * without preferences.
     */
    private void applyValues(Map<String, String> values) {
        addPreferencesFromResource(R.xml.pref_hid_setting);

        boolean invalid = false;
        // Iterates the reply rather than keyList; a reply key with no matching preference in the
        // XML is skipped.
        for (String key : values.keySet()) {
            final String savedValue = values.get(key);
            final Preference preference = findPreference(key);

            if (savedValue != null && preference != null) {
                // Updated before the type check, so the comparison at save time uses the device's
                // value even for a preference that is not a list.
                originalValues.put(key, savedValue);
                if (preference instanceof ListPreference) {
                    preference.setOnPreferenceChangeListener((p, v) -> {
                        return onListChanged(key, p, v);
                    });
                    ListPreference list = (ListPreference) preference;
                    final int index = list.findIndexOfValue(savedValue);
                    // A reported value that matches no entry disables that list. One toast follows
                    // the loop, however many lists are affected.
                    if (index != -1) {
                        list.setValueIndex(index);
                        list.setSummary(list.getEntries()[index]);
                    } else {
                        list.setEnabled(false);
                        invalid = true;
                    }

                } else {
                    Log.e(TAG, "[Invalid Preference] - Key: " + key);
                }
            }
        }

        // remove unsupported settings.
        removeUnsupported(values);

        if (invalid) {
            Toast.makeText(getActivity(),
                    R.string.error_get_config_failed,
                    Toast.LENGTH_LONG).show();
        }


    }

    /**
     * A preference stays only when the reply contains its key: without hid_auto_lock the auto-lock
     * entry is removed, and without hid_keyboard the keyboard entry is removed. This must run
     * after inflation so findPreference can locate them.
     */
    private void removeUnsupported(Map<String, String> values) {
        if (values != null) {
            final boolean hasAutoLock = values.containsKey("hid_auto_lock");
            final Preference autoLock = findPreference(getString(R.string.key_hid_auto_lock));
            if (!hasAutoLock && autoLock != null) {
                getPreferenceScreen().removePreference(autoLock);
            }

            final boolean hasLanguage = values.containsKey("hid_keyboard");
            final Preference keyboard = findPreference(getString(R.string.key_hid_keyboard));
            if (!hasLanguage && keyboard != null) {
                getPreferenceScreen().removePreference(keyboard);
            }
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
        initFields();

        // load parameters
        loadObserver = new SingleObserver<Map<String, String>>() {
            // Success hands the reply straight to applyValues, which builds the whole screen.
            @Override
            public void onSuccess(Map<String, String> stringStringMap) {
                //handle the results
                applyValues(stringStringMap);
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed load leaves the screen empty and shows a toast, with no retry.
                throwable.printStackTrace();
                Toast.makeText(getActivity(),
                        R.string.error_get_hid_setting, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Hands the subscription to the inherited disposables container, alongside the
                // fragment's other work.
                disposables.add(d);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loading restarts on every view creation, and the preferences appear only when the reply
        // arrives on the main thread.
        final Single<Map<String, String>> configGetter = repository.getHidSettings(keyList);

        if (configGetter != null) {
            configGetter
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showLoadingDialog)
                    .doOnEvent(this::onLoadFinished)
                    .subscribe(loadObserver);
        }

        if (screenCallback != null) {
            screenCallback.setTitle(R.string.title_hid_setting);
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

        // Clears what applyValues added, because the next view creation loads and inflates again.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
    }

}
