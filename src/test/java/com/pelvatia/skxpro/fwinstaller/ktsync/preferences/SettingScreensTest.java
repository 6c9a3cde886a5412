/*
 * Exercises each page of SettingActivity with a ReaderStandIn on USB. Each test presets reader
 * values with set, fail or addRecord, then connects through ScannerConfigManager before launching
 * the activity, so the pages load what the reader reports. The helpers simulate the user's steps:
 * click swaps pages by firing the click listener, change applies a value the way a dialog would,
 * and back or the Home item saves the page. The test then checks the commands and numbers the
 * reader recorded, or reopens the page to read the value back. The helpers share the controller
 * and activity fields set by launch. await polls the main looper because reader work completes
 * asynchronously, and it fails the test when its condition never holds.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.ktsync.MsrIcCommandActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.SettingActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ProtocolObserver;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;

import app.ble.smart.CardReadResult;
import app.ble.smart.DeviceInfo;
import app.ble.smart.KdcReader;
import app.ble.smart.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Each settings screen through SettingActivity, with the reader stand-in on USB connected the way
 * the app connects it: the screen opens, shows the reader's values, and a change saved with Back
 * (or Home) reaches the reader and reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderConnection.class})
public class SettingScreensTest {

    // Set by setUp, used by getInstance and by the broadcasts sent in tests.
    private Application app;
    private ReaderStandIn reader;
    // Stays null in a test that never launches, which is why tearDown checks it.
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new reader is attached before every test; presets must be made before connect(),
        // because connecting is when the app reads them.
        reader = ReaderStandIn.attach(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is destroyed before the manager is released, so the screen does not
            // outlive the connection it used.
            controller.pause().stop().destroy();
        }
        ScannerConfigManager.getInstance(app).release();
    }

    // ---- the app's own steps, as a user takes them ----

    /** Connects as the main screen does: the first attached USB reader, until its setup is done (state 3). */
    private void connect() {
        ScannerConfigManager manager = ScannerConfigManager.getInstance(app);
        AtomicBoolean ready = new AtomicBoolean();
        // The listener only watches connection states; every other callback is left empty.
        manager.addListener(new ProtocolObserver() {
            @Override public void onConnectionStateChanged(DeviceInfo<?> device, int state) {
                // compareAndSet(false, state == 3) can only move the flag from false to true. For
                // the states 1, 3, 0 the flag reads false, then true, then still true, because the
                // last call expects false and fails. The flag is read in await on the test thread,
                // hence the AtomicBoolean.
                ready.compareAndSet(false, state == 3);
            }
            @Override public void onDataReceived(ScanResult scanResult) { }
            @Override public void onTagReceived(ScanResult scanResult) { }
            @Override public void onDeviceStateChanged(DeviceInfo<?> device, int state) { }
            @Override public void onBarcodeReceived(ScanResult scanResult) { }
            @Override public void onMsrReceived(ScanResult scanResult) { }
            @Override public void onGpsReceived(ScanResult scanResult) { }
            @Override public void onResponse(CardReadResult result) { }
        });
        KdcReader device = manager.getDevice();
        // blockingGet waits for the connect result itself and asserts that it succeeded, but the
        // reader's setup may still be running, so the readiness flag is awaited next.
        assertTrue(manager.connectDevice(device.getDevices("AttachedUsbDevice").get(0)).blockingGet());
        await(ready::get);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the fragment transaction the activity posts.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for reader work running on Schedulers.io(). */
    private void await(BooleanSupplier done) {
        // Up to 500 rounds of idling and 10 ms sleeps, about five seconds, leaving time for work
        // that finishes off the main thread and posts back.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapping the interrupt in an AssertionError keeps every helper and test free of
                // a throws clause.
                throw new AssertionError(e);
            }
        }
        idle();
        // Unlike a plain poll, a condition that never holds fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private Fragment page() {
        // Each click, show and back swaps the fragment in this container, so comparing page()
        // before and after shows whether navigation happened.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The preference of the current page once its values are loaded. */
    private <T extends Preference> T pref(String key) {
        // Reader-dependent entries appear only after the page has loaded its values. Asking for a
        // key the page never adds therefore fails after the timeout. Absence is checked instead
        // with findPreference, after pref has awaited some other key on the same page.
        await(() -> page() instanceof PreferenceFragment
                && ((PreferenceFragment) page()).findPreference(key) != null);
        @SuppressWarnings("unchecked")
        T preference = (T) ((PreferenceFragment) page()).findPreference(key);
        return preference;
    }

    private void click(String key) {
        Fragment before = page();
        Preference preference = pref(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        await(() -> page() != before);
    }

    /** What a list dialog, a check box or a text dialog does with the user's choice. */
    private void change(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // Mirrors the framework, where the change listener runs first and the value is stored only
        // if it returns true. A page that rejects the value fails the test at this line.
        assertTrue(listener == null || listener.onPreferenceChange(preference, value));
        // Any preference that is neither a check box nor a list is cast to EditTextPreference.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        } else if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else {
            ((EditTextPreference) preference).setText((String) value);
        }
    }

    /** Back saves the page and pops it once the save reports back. */
    private void back() {
        Fragment before = page();
        // The activity's Back handling starts the save; the page only changes once the save has
        // reported back.
        activity.onBackPressed();
        await(() -> page() != before);
    }

    /** A page the menu offers only over Bluetooth, opened in the same container. */
    private void show(Fragment fragment) {
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        idle();
    }

    private String kdc() {
        return activity.getString(R.string.key_kdc_settings);
    }

    // ---- one test a screen ----

    @Test
    public void rootOffersReaderEntriesOnlyWhileConnected() {
        launch();
        PreferenceFragment root = (PreferenceFragment) page();
        assertNotNull(pref(activity.getString(R.string.key_sync_settings)));
        assertNull(root.findPreference(kdc()));
        assertNull(root.findPreference(activity.getString(R.string.key_kdc_info)));
        assertNull(root.findPreference(activity.getString(R.string.key_feedback_setting)));
        // This first activity is destroyed here, because launch() below overwrites controller and
        // tearDown would only close the second one.
        controller.pause().stop().destroy();

        connect();
        launch();
        assertNotNull(pref(kdc()));
        assertNotNull(pref(activity.getString(R.string.key_kdc_info)));
        assertNotNull(pref(activity.getString(R.string.key_feedback_setting)));
    }

    @Test
    public void syncSettingsAskForTheMailWhenTheDestinationIsEmail() {
        launch();
        click(activity.getString(R.string.key_sync_settings));
        ListPreference destination = pref("data_destination");
        change(destination, "2");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.to_edit)).setText(" user@example.com ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(destination.getEntries()[2], destination.getSummary());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("data_destination", null));
        assertEquals("user@example.com", ((SKXProApplication) app).syncManager.getEmailTo());
    }

    @Test
    public void kdcMenuFollowsTheAttachedModules() {
        reader.fail("GRUQ");
        reader.fail("GKG");
        connect();
        launch();
        click(kdc());
        assertNotNull(pref(activity.getString(R.string.key_nfc_setting)));
        PreferenceFragment menu = (PreferenceFragment) page();
        // NFC answers GnIQ; UHF refuses GRUQ; no application mode (GKG), so no Supplement; the MSR/IC module
        // answers; on USB, not Bluetooth.
        assertNull(menu.findPreference(activity.getString(R.string.key_uhf_setting)));
        assertNull(menu.findPreference(activity.getString(R.string.key_supplement_setting)));
        assertNull(menu.findPreference(activity.getString(R.string.key_bluetooth_setting)));
        Preference command = pref(activity.getString(R.string.key_msric_command));
        // Fired by hand rather than through click(), because this entry starts
        // MsrIcCommandActivity instead of swapping the page.
        command.getOnPreferenceClickListener().onPreferenceClick(command);
        assertEquals(MsrIcCommandActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity.getString(R.string.key_nfc_setting));
        assertTrue(page() instanceof NfcSettingsFragment);
    }

    @Test
    public void symbologyChangeIsSentAndReadBack() {
        reader.set("M", "00n0000001");
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_symbologies));
        CheckBoxPreference code128 = pref("code128");
        // The test flips whatever the reader reported, so it does not depend on the starting
        // state.
        boolean before = code128.isChecked();
        change(code128, !before);
        back();

        assertTrue(reader.commands().stream().anyMatch(c -> c.startsWith("S")));
        // back() returned to the KDC menu, so clicking the entry again reloads the page from the
        // reader.
        click(activity.getString(R.string.key_symbologies));
        assertEquals(!before, ((CheckBoxPreference) pref("code128")).isChecked());
    }

    @Test
    public void symbologyOptionChangeIsSentAndReadBack() {
        reader.set("M", "00n0000001");
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_symbology_option));
        CheckBoxPreference ean8 = pref("ean8_ean13");
        boolean before = ean8.isChecked();
        change(ean8, !before);
        back();

        assertTrue(reader.commands().stream().anyMatch(c -> c.startsWith("O")));
        click(activity.getString(R.string.key_symbology_option));
        assertEquals(!before, ((CheckBoxPreference) pref("ean8_ean13")).isChecked());
    }

    @Test
    public void cameraSymbologyOptionEditStillShowsAfterASubScreen() {
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_symbology_option));
        change(pref("posi_opt"), "1");
        click("codabar_opt");
        back();

        assertEquals("Limited A", ((ListPreference) pref("posi_opt")).getSummary().toString());
    }

    @Test
    public void scanOptionsShowAndSaveTheMinimumLength() {
        reader.set("l", (byte) 4);
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_scan_option));
        EditTextPreference length = pref("min_barcode_length");
        // The number preset for "l" is shown as text in the edit preference.
        assertEquals("4", length.getText());
        assertNotNull(pref(activity.getString(R.string.key_scan_if_connect)));
        change(length, "6");
        back();

        assertEquals(6, reader.number("l"));
    }

    @Test
    public void dataProcessShowsAndSavesDuplicatedBarcode() {
        reader.set("GnDG", (byte) 1);
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_data_process));
        CheckBoxPreference duplicated = pref("duplicated_barcode");
        assertTrue(duplicated.isChecked());
        change(duplicated, false);
        back();

        assertEquals(0, reader.number("GnDG"));
        // The "storing" dialog is closed once the save has completed, not only on an error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bluetoothPageShowsAndSavesPowerOn() {
        reader.set("bT0", (byte) 4);
        connect();
        launch();
        click(kdc());
        show(new DeviceSettingsFragment());
        CheckBoxPreference powerOn = pref("power_on");
        assertTrue(powerOn.isChecked());
        change(powerOn, false);
        back();

        assertEquals(0, reader.number("bT0") & 4);
    }

    @Test
    public void confirmedProfileChangeIsSavedAndClosesTheSettings() {
        connect();
        launch();
        click(kdc());
        show(new DeviceSettingsFragment());
        ListPreference profile = pref("device_profile");
        // With no preset the reader's profile reads as "0". Picking "1" raises a warning, and
        // confirming it both saves and closes the settings.
        assertEquals("0", profile.getValue());
        change(profile, "1");
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);

        assertEquals(1, reader.number("GtGD"));
    }

    @Test
    public void cancelledProfileChangeIsRevertedAndNotSent() {
        // An earlier pick of the first profile, which needs no warning, is dropped with the cancel.
        reader.set("GtGD", (byte) 1);
        connect();
        launch();
        click(kdc());
        show(new DeviceSettingsFragment());
        ListPreference profile = pref("device_profile");
        change(profile, "0");
        // "2" raises the warning, and cancelling it restores the reader's value "1", not the "0"
        // picked just before.
        change(profile, "2");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1", profile.getValue());
        back();

        // No command starting with GtSD may have been sent after the cancel and back().
        assertFalse(reader.commands().stream().anyMatch(c -> c.startsWith("GtSD")));
    }

    @Test
    public void aReaderValueOutsideTheListDisablesIt() {
        reader.set("GnCG", (byte) 9);
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_hid_setting));

        // Only the list whose reader value (9) is outside its entries is disabled; the other HID
        // list stays usable, and a toast reports the failed read.
        assertFalse(((ListPreference) pref("hid_control_char")).isEnabled());
        assertTrue(((ListPreference) pref("hid_delay")).isEnabled());
        assertEquals(activity.getString(R.string.error_get_config_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraSymbologyGroupEditsAreSavedFromTheTopScreen() {
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_symbologies));
        click("two_symbol");
        change(pref("qr"), true);
        change(pref("data_mat"), true);
        back();
        // The first back() only leaves the two_symbol sub-screen; nothing is sent until the
        // symbologies page itself is saved by the second back().
        assertFalse(reader.commands().stream().anyMatch(c -> c.startsWith("S")));
        back();

        // The camera reader's 8-byte table: both words are sent, and the 2D bits read back.
        assertTrue(reader.received("S00000000#00000220#"));
        click(activity.getString(R.string.key_symbologies));
        click("two_symbol");
        // Reopening the page reads the table back from the reader, so checked boxes here show the
        // saved bits.
        assertTrue(((CheckBoxPreference) pref("qr")).isChecked());
        assertTrue(((CheckBoxPreference) pref("data_mat")).isChecked());
    }

    @Test
    public void hidPageShowsAndSavesTheControlCharacter() {
        reader.set("GnCG", (byte) 1);
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_hid_setting));
        ListPreference control = pref("hid_control_char");
        assertEquals("1", control.getValue());
        change(control, "2");
        // Home saves the page too, then closes the settings.
        shadowOf(activity).clickMenuItem(R.id.action_home);
        await(activity::isFinishing);

        assertEquals(2, reader.number("GnCG"));
    }

    @Test
    public void nfcPageShowsAndSavesPower() {
        reader.set("GONG", (byte) 1);
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_nfc_setting));
        CheckBoxPreference power = pref("nfc_power");
        assertTrue(power.isChecked());
        change(power, false);
        back();

        assertEquals(0, reader.number("GONG"));
    }

    @Test
    public void msrPageShowsAndSavesTheTracks() {
        reader.set("GnMTG", (byte) 0x05);
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_msr_setting));
        CheckBoxPreference track2 = pref("msr_track2");
        assertTrue(((CheckBoxPreference) pref("msr_track1")).isChecked());
        assertFalse(track2.isChecked());
        assertTrue(((CheckBoxPreference) pref("msr_track3")).isChecked());
        change(track2, true);
        back();

        assertEquals(0x07, reader.number("GnMTG") & 0x07);
    }

    @Test
    public void uhfPageShowsAndSavesThePowerSwitch() {
        reader.set("GRUq", "E2003412");
        reader.set("GRUm", "1");
        reader.set("GRUPG", (byte) 1);
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_uhf_setting));
        CheckBoxPreference power = pref("uhf_enable_power");
        // The summary shows the value preset for GRUq.
        assertEquals("E2003412", pref("uhf_id").getSummary());
        assertTrue(power.isChecked());
        change(power, false);
        back();

        assertEquals(0, reader.number("GRUPG"));
    }

    @Test
    public void supplementPageShowsAndSavesTheKdcMode() {
        reader.fail("GnIA");
        connect();
        launch();
        click(kdc());
        // The reader answers GKG, so the menu offers Supplement; it refuses the MSR/IC command, so not that entry.
        pref(activity.getString(R.string.key_supplement_setting));
        assertNull(((PreferenceFragment) page()).findPreference(activity.getString(R.string.key_msric_command)));
        click(activity.getString(R.string.key_supplement_setting));
        ListPreference mode = pref("kdc_mode");
        assertEquals("0", mode.getValue());
        change(mode, "1");
        back();

        assertEquals(1, reader.number("GKG"));
    }

    @Test
    public void systemPageSavesAndRunsItsActions() {
        reader.set("GRNG", (byte) 1);
        reader.set("bTi", (byte) 1);
        reader.fail("GnVG");
        reader.addRecord(6, "4006381333931");
        connect();
        launch();
        click(kdc());
        click(activity.getString(R.string.key_system_setting));
        CheckBoxPreference autoErase = pref("auto_erase_memory");
        // Preset GRNG to 1, so the box starts checked; it is unchecked and saved at the end.
        assertTrue(autoErase.isChecked());
        // The entries whose get command the reader answers, MFi with its authentication on; not the vibrator.
        assertNotNull(pref("menu_barcode"));
        assertNotNull(pref("language"));
        assertNotNull(pref("mfi_mode"));
        assertNull(((PreferenceFragment) page()).findPreference("vibrator"));

        Preference clear = pref("clear_memory");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        await(() -> reader.records().isEmpty());
        Preference clock = pref("sync_clock");
        clock.getOnPreferenceClickListener().onPreferenceClick(clock);
        // The clock sync is seen as any command starting with "C".
        await(() -> reader.commands().stream().anyMatch(c -> c.startsWith("C")));
        Preference reset = pref("factory_reset");
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        await(() -> reader.received("F"));

        change(autoErase, false);
        back();
        assertEquals(0, reader.number("GRNG"));
    }

    @Test
    public void otherSettingsEnableTheDemoTypeAndOpenTheKeyboardPage() {
        // No reader is connected; these pages need none.
        launch();
        click(activity.getString(R.string.key_other_settings));
        CheckBoxPreference demo = pref("demo_enable");
        ListPreference type = pref("demo_type");
        change(demo, true);
        // demo_type becomes enabled once demo_enable is checked.
        assertTrue(type.isEnabled());
        change(type, "3");
        assertEquals(type.getEntries()[3], type.getSummary());

        click("keyboard_setting");
        assertTrue(page() instanceof com.pelvatia.skxpro.fwinstaller.ktsync.keyboard.setting.SettingsFragment);
        change(pref("keyboard_as_key_event"), true);
        // The keyboard page writes straight through to syncManager, without a back() to save it.
        assertTrue(((SKXProApplication) app).syncManager.isKeyboardAsKeyEvent());
        assertTrue(((SKXProApplication) app).syncManager.isDemoEnable());
    }

    @Test
    public void kdcInfoShowsTheReadersSerialAndFirmware() {
        connect();
        launch();
        click(activity.getString(R.string.key_kdc_info));
        // The serial and firmware texts fill in asynchronously after the page opens, so the test
        // waits for the serial to become non-empty.
        await(() -> page().getView() != null && ((TextView) page().getView()
                .findViewById(R.id.serial_number_text)).getText().length() > 0);

        // No value is preset in this test, so these are what the reader reports by default.
        assertEquals("00m0000001", ((TextView) page().getView().findViewById(R.id.serial_number_text)).getText().toString());
        assertTrue(((TextView) page().getView().findViewById(R.id.firmware_version_text)).getText().toString()
                .startsWith("2.85.SKX.T"));
    }

    @Test
    public void feedbackBeepSwitchesTheReadersBuzzer() {
        connect();
        launch();
        click(activity.getString(R.string.key_feedback_setting));
        ListPreference beep = pref("reading_beep");
        assertEquals("0", beep.getValue());
        change(beep, "1");
        back();

        assertTrue(reader.received("Gb0"));   // beep "1" turns the beep off
    }

    @Test
    public void recreationKeepsTheSubPageShown() {
        connect();
        launch();
        click(kdc());
        controller.recreate();
        // recreate() builds a new activity instance, and page() reads through the activity field,
        // so the field must be reassigned.
        activity = controller.get();
        idle();

        assertTrue(page() instanceof KdcSettingsFragment);
    }

    @Test
    public void connectionCloseClosesTheSettings() {
        launch();
        // The settings close on this broadcast even when no reader is connected.
        app.sendBroadcast(new Intent("com.pelvatia.ktsync.skxpro.fwinstaller.CONNECTION_CLOSE"));
        idle();
        assertTrue(activity.isFinishing());
    }
}
