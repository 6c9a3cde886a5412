package com.pelvatia.skxpro.fwinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Every plain layout and every preference screen in res/ inflates. Every list on a screen has as
 * many entries as entry values (the screens show getEntries()[findIndexOfValue(value)]), and every
 * key a screen removes with getPreferenceScreen().removePreference is a direct child of its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Framework preference host, the way the ktsync screens load their XML. */
    public static class Host extends PreferenceFragment {
    }

    private static final int[] PLAIN_LAYOUTS = {
            R.layout.activity_installer_main, R.layout.activity_installer_setting,
            R.layout.activity_license, R.layout.activity_settings, R.layout.alert_dialog_email,
            R.layout.firmware_menu_view, R.layout.fragment_installer_main, R.layout.fragment_kdc,
            R.layout.fragment_kdc_pos,
    };

    /** Screen, then the keys its fragment removes from the root. */
    private static final String[][] REMOVED = {
            {"pref_settings", "kdc_info", "kdc_settings", "feedback_setting"},
            {"pref_kdc_menu", "bluetooth_setting", "msr_setting", "nfc_setting", "uhf_setting",
                    "supplement_setting", "msric_command"},
            {"pref_synchronization", "category_app_data"},
            {"pref_hid_setting", "hid_auto_lock", "hid_keyboard"},
            {"pref_uhf_setting", "uhf_reading_timeout", "uhf_duplicate_check"},
            {"pref_scan_options", "scan_angle", "filter_mode", "security_level",
                    "category_partial_disp", "scan_if_connect"},
            {"pref_data_process", "age_verify"},
            {"pref_system", "mfi_mode", "menu_barcode", "vibrator", "auto_menu_exit", "port_status",
                    "scrolling", "brightness", "display_format", "language"},
    };

    @Test
    public void everyLayoutAndPreferenceScreenInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));
        for (int id : PLAIN_LAYOUTS) {
            assertNotNull(inflater.inflate(id, new FrameLayout(activity), false));
        }

        int screens = 0;
        for (Field field : R.xml.class.getFields()) {
            if (!field.getName().startsWith("pref_") || field.getName().equals("pref_installer_setting")) {
                continue;
            }
            Host host = new Host();
            activity.getFragmentManager().beginTransaction().add(host, field.getName()).commitNow();
            host.addPreferencesFromResource(field.getInt(null));
            assertTrue(field.getName(), host.getPreferenceScreen().getPreferenceCount() > 0);
            checkLists(field.getName(), host.getPreferenceScreen());
            for (String[] removed : REMOVED) {
                for (int i = 1; removed[0].equals(field.getName()) && i < removed.length; i++) {
                    Preference child = host.getPreferenceScreen().findPreference(removed[i]);
                    assertTrue(removed[i], host.getPreferenceScreen().removePreference(child));
                }
            }
            screens++;
        }
        assertEquals(37, screens);

        // The installer's screen is an androidx one.
        androidx.preference.PreferenceManager manager = new androidx.preference.PreferenceManager(activity);
        assertNotNull(manager.inflateFromResource(activity, R.xml.pref_installer_setting, null));
    }

    private static void checkLists(String screen, PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                checkLists(screen, (PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                String name = screen + "/" + list.getKey();
                assertTrue(name, list.getEntries().length > 0);
                assertEquals(name, list.getEntries().length, list.getEntryValues().length);
            }
        }
    }
}
