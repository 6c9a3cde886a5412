/*
 * Static screen of miscellaneous app options, inflated from pref_other in onCreate without
 * querying the device. It keeps the demo type list enabled only while the demo checkbox is on and
 * shows the chosen demo type as the list summary. It also opens the keyboard wedge settings in the
 * shared fragment container with a back-stack entry.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.keyboard.setting.SettingsFragment;

public class OtherSettingsFragment extends BaseSyncFragment {

    /**
     * Returns true so callers can use it as the handled result of a click; Back pops the
     * transaction and restores this screen.
     */
    private boolean showFragment(Fragment fragment) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        return true;
    }

    /**
     * Uses the incoming value rather than isChecked, because a change listener runs before the
     * checkbox stores its new state.
     */
    private boolean onDemoEnabledChanged(Preference pref, Object newValue) {
        final Boolean value = (Boolean) newValue;
        final Preference preference = findPreference("demo_type");
        if (preference != null) {
            preference.setEnabled(value);
        }

        return true;
    }

    private boolean openKeyboardSettings(Preference preference) {
        return showFragment(new SettingsFragment());
    }

    /**
     * Called from onCreate, so the preferences exist before the view is created. The casts expect
     * demo_enable to be a CheckBoxPreference and demo_type a ListPreference in pref_other.
     */
    private void setupPreferences() {
        addPreferencesFromResource(R.xml.pref_other);

        CheckBoxPreference demoPreference = (CheckBoxPreference) findPreference("demo_enable");
        if (demoPreference != null) {
            demoPreference.setOnPreferenceChangeListener((pref, o) -> onDemoEnabledChanged(pref, o));

            ListPreference demoList = (ListPreference) findPreference("demo_type");
            if (demoList != null) {
                // Matches the list's enabled state to the stored checkbox value when the screen
                // opens.
                demoList.setEnabled(demoPreference.isChecked());
                demoList.setOnPreferenceChangeListener((pref, o) -> {
                    String newValue = (String) o;
                    int index = demoList.findIndexOfValue(newValue);
                    demoList.setSummary(demoList.getEntries()[index]);

                    return true;
                });

                // Shows the stored entry at start; later changes update the summary through the
                // listener above.
                demoList.setSummary(demoList.getEntry());
            }
        }

        // Keyboard Wedge
        Preference keyboardSettings = findPreference("keyboard_setting");
        if (keyboardSettings != null) {
            keyboardSettings.setOnPreferenceClickListener(this::openKeyboardSettings);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        setupPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Update title
        if (screenCallback != null) {
            screenCallback.setTitle(R.string.title_other_settings);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
