package com.pelvatia.skxpro.fwinstaller.ktsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.installer.InstallerMainActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.file.ProductTypeMatcher;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The KT Sync main screen with the reader stand-in on USB, job by job as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderConnection.class})
public class MainActivityTest {

    private Application app;
    private ReaderStandIn reader;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // As on a device, the public Download folder lies in the external storage the FileProvider shares.
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        app = RuntimeEnvironment.getApplication();
        reader = ReaderStandIn.attach(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ScannerConfigManager.getInstance(app).release();
    }

    /** Opens the main screen; it connects 500 ms after it is created. */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Idles the main looper until done holds, for reader work on other threads. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The TextView under view whose text contains part, or null. */
    private static TextView find(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean shows(String part) {
        return find(activity.getWindow().getDecorView(), part) != null;
    }

    private void awaitConnected() throws InterruptedException {
        await(() -> shows("[USB] Connected"));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, reader.device()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File savedFile() {
        return new File(ProductTypeMatcher.getSaveDirectory(), ProductTypeMatcher.buildFilePath("00m0000001"));
    }

    // Job 1: connect on start and on attach; the status line follows the reader; detach drops it.
    @Test
    public void connectsOnStartAndAttachAndDropsOnDetach() throws InterruptedException {
        launch();
        awaitConnected();
        assertTrue(reader.received("M"));

        reader.detach();
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        await(() -> shows("Disconnected"));

        reader = ReaderStandIn.attach(app);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitConnected();
        assertTrue(reader.received("M"));
    }

    /** Opens the screen without USB permission and answers its request as the system does, with the device and the grant. */
    private void launchAndAnswer(boolean granted) throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(UsbManager.class);
        shadowOf(usbManager).revokePermission(reader.device(), app.getPackageName());
        launch();

        Intent request = new Intent("pelvatia.skxpro.fwinstaller.ktsync.USB_PERMISSION").setPackage(app.getPackageName());
        BooleanSupplier asked = () -> PendingIntent.getBroadcast(app, 3, request,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null;
        await(asked);
        shadowOf(usbManager).addOrUpdateUsbDevice(reader.device(), granted);
        PendingIntent.getBroadcast(app, 3, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader.device())
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1: without USB permission the screen asks for it; the system's grant connects, its denial closes the app.
    @Test
    public void grantedUsbPermissionConnects() throws Exception {
        launchAndAnswer(true);

        awaitConnected();
        assertTrue(reader.received("M"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedUsbPermissionClosesTheApp() throws Exception {
        launchAndAnswer(false);

        assertEquals(app.getString(com.pelvatia.skxpro.fwinstaller.R.string.error_usb_permission),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(reader.commands().isEmpty());
    }

    // Job 2: the clock is set; firmware behind → update dialog → installer (5); back → KT Sync, reconnected.
    @Test
    public void updateDialogOpensTheInstallerAndComingBackReconnects() throws InterruptedException {
        reader.set("Iv", "A7V6");
        launch();
        awaitConnected();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // "C" and the six clock bytes.
        assertTrue(reader.commands().stream().anyMatch(command -> command.startsWith("C") && command.length() == 7));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InstallerMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(5, started.requestCode);
        SKXProApplication application = (SKXProApplication) activity.getApplication();
        assertEquals(SKXProApplication.AppMode.INSTALLER, application.getMode());
        await(() -> shows("Disconnected"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(SKXProApplication.AppMode.KTSYNC, application.getMode());
        awaitConnected();
    }

    /** Stores what the settings screens store, before the app starts. */
    private void prefs(String destination, String dataDelimiter, String recordDelimiter, boolean erase) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("data_destination", destination).putString("data_delimiter", dataDelimiter)
                .putString("record_delimiter", recordDelimiter).putBoolean("attach_serial", true)
                .putBoolean("erase_memory", erase).commit();
    }

    // Job 3: Save syncs the stored records into the save directory's file, with the chosen delimiters.
    @Test
    public void syncWritesTheStoredRecordsToTheFile() throws Exception {
        prefs("0", "3", "1", false);
        reader.addRecord(6, "4006381333931").addRecord(6, "9780201379624");
        launch();
        awaitConnected();

        find(activity.getWindow().getDecorView(), "Save").performClick();
        await(() -> shows("2 saved to"));

        assertEquals("00m0000001,4006381333931\n00m0000001,9780201379624\n",
                new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(2, reader.records().size());
        assertFalse(reader.received("E"));
    }

    // Job 3 through Sync Settings: a reader that answers its application mode offers the App data category; the
    // serial ticked there and the data delimiter picked there show in the synced file.
    @Test
    public void syncSettingsChooseWhatTheFileShows() throws Exception {
        reader.addRecord(6, "4006381333931");
        launch();
        awaitConnected();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Preference entry = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference(app.getString(R.string.key_sync_settings));
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(page.findPreference(app.getString(R.string.key_category_app_data)));
        ((CheckBoxPreference) page.findPreference("attach_serial")).setChecked(true);
        ((ListPreference) page.findPreference("data_destination")).setValue("0");
        ((ListPreference) page.findPreference("data_delimiter")).setValue("1");
        ((ListPreference) page.findPreference("record_delimiter")).setValue("1");

        find(activity.getWindow().getDecorView(), "Save").performClick();
        await(() -> shows("1 saved to"));
        assertEquals("00m0000001\t4006381333931\n",
                new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
    }

    // Job 3: with the e-mail destination the synced file goes to an e-mail; a second click while syncing is refused.
    @Test
    public void syncToEmailSendsTheFileAndASecondClickIsBusy() throws Exception {
        prefs("2", "3", "1", false);
        reader.addRecord(6, "4006381333931");
        launch();
        awaitConnected();

        TextView save = find(activity.getWindow().getDecorView(), "Save");
        save.performClick();
        save.performClick();
        assertEquals(app.getString(com.pelvatia.skxpro.fwinstaller.R.string.sync_in_progress),
                ShadowToast.getTextOfLatestToast());

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("00m0000001.txt"));
        assertEquals("00m0000001,4006381333931\n",
                new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
    }

    // Job 4: with erase_memory set, the reader's records are erased after the sync.
    @Test
    public void eraseMemoryErasesTheReaderAfterTheSync() throws Exception {
        prefs("0", "3", "1", true);
        reader.addRecord(6, "4006381333931");
        launch();
        awaitConnected();

        find(activity.getWindow().getDecorView(), "Save").performClick();
        await(() -> reader.received("E"));

        assertTrue(reader.records().isEmpty());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // Job 3 with no reader: the sync cannot start, so nothing is written and the next click is not refused as busy.
    @Test
    public void syncWithoutAReaderWritesNothingAndStaysClickable() throws Exception {
        prefs("0", "3", "1", false);
        reader.detach();
        launch();

        TextView save = find(activity.getWindow().getDecorView(), "Save");
        save.performClick();
        // The refusal comes back on the I/O thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        save.performClick();

        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(savedFile().exists());
    }

    // Job 4 when the sync breaks off: the reader's records are kept, not erased.
    @Test
    public void aBrokenSyncDoesNotErase() throws Exception {
        prefs("0", "3", "1", true);
        reader.addRecord(6, "4006381333931").addRecord(6, "9780201379624");
        launch();
        awaitConnected();
        reader.fail("p");

        find(activity.getWindow().getDecorView(), "Save").performClick();
        await(() -> reader.received("GS1"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(reader.received("E"));
        assertEquals(2, reader.records().size());
        assertFalse(shows("saved to"));
    }
}
