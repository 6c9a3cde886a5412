/*
 * Runs InstallerMainActivity on Robolectric against ReaderStandIn on USB. It covers the version
 * reads and row icons, the line coding, the USB permission request, flashing through the upgrade
 * button and silent mode, the HID switch on leaving, and the low phone battery stop. setUp puts
 * the application in INSTALLER mode and has the reader report interface version "0100"; tests
 * override it with set, before or after the screen connects. Every test assigns controller, which
 * tearDown needs in order to pause, stop and destroy the activity. waitFor, shows and message let
 * a test wait for a status text or a dialog message while the main looper runs.
 */
package com.pelvatia.skxpro.fwinstaller.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.installer.firmware.FirmwareInfo;
import com.pelvatia.skxpro.fwinstaller.installer.main.FirmwareMenuAdapter;
import com.pelvatia.skxpro.fwinstaller.installer.transfer.LegacyFirmwareSender;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The firmware installer screen on the reader stand-in (an SKXPRO serial: the unsuffixed firmware tables). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class InstallerMainActivityTest {
    private SKXProApplication app;
    private ReaderStandIn reader;
    private ActivityController<InstallerMainActivity> controller;

    @Before
    public void setUp() {
        app = (SKXProApplication) RuntimeEnvironment.getApplication();
        app.setMode(SKXProApplication.AppMode.INSTALLER);
        reader = ReaderStandIn.attach(app);
        // With "0100" the interface row is marked green for update. With "0148", the version of
        // the ATMega_0148 image, the row is gray, as the first test shows.
        reader.set("Ib", "0100");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Makes up to 1000 rounds of 20 ms, about 20 s, running posted main-thread tasks between
     * checks. The last idle flushes work queued by the final change, and a timeout fails with
     * every command the reader received.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out; the reader got " + reader.commands(), condition.getAsBoolean());
    }

    private static String message(Dialog dialog) {
        // A ProgressDialog's message is read through its shadow; any other dialog is expected to
        // show its message in the android.R.id.message view.
        if (dialog instanceof ProgressDialog) {
            return shadowOf((ProgressDialog) dialog).getMessage().toString();
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean shows(String text) {
        // Only the most recent dialog is checked, and it must still be showing, so a message that
        // was replaced or dismissed no longer counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && message(dialog).contains(text);
    }

    private InstallerMainActivity launchConnected() throws InterruptedException {
        return launchConnected(new Intent(app, InstallerMainActivity.class));
    }

    private InstallerMainActivity launchConnected(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(InstallerMainActivity.class, intent).setup();
        InstallerMainActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.status_text);
        waitFor(() -> status.getText().toString().equals("Connected"));
        return activity;
    }

    private void upgradeAndConfirm(InstallerMainActivity activity) {
        // Clicking upgrade opens a confirmation AlertDialog, and its positive button starts the
        // flashing.
        activity.findViewById(R.id.upgrade_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The reader restarts after a verified image: it leaves the bus and comes back. */
    private void reattach() {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device()));
        // Idling between the two broadcasts lets the detach be handled before the attach. The 600
        // ms afterwards advance Robolectric's clock, so work the app posts with a delay after an
        // attach can run.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Opens without USB permission, plugs the reader in, and answers the installer's request as the system does. */
    private InstallerMainActivity plugInAndAnswer(boolean granted) throws InterruptedException, PendingIntent.CanceledException {
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        // Revoking the permission first means the activity must ask for it before it can open the
        // reader.
        shadowOf(usbManager).revokePermission(reader.device(), app.getPackageName());
        controller = Robolectric.buildActivity(InstallerMainActivity.class).setup();
        reattach();
        Intent request = new Intent("com.pelvatia.skxpro.USB_PERMISSION").setPackage(app.getPackageName());
        // With FLAG_NO_CREATE, getBroadcast returns a PendingIntent only if one with request code
        // 3 and a matching intent already exists. The wait therefore ends once the installer has
        // made its permission request.
        int lookUp = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        waitFor(() -> PendingIntent.getBroadcast(app, 3, request, lookUp) != null);
        // The shadow UsbManager is updated before the answer is sent, so a permission check made
        // while handling the answer agrees with granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(reader.device(), granted);
        // The fill-in intent carries the device and EXTRA_PERMISSION_GRANTED, the two extras the
        // system adds to a USB permission answer.
        PendingIntent.getBroadcast(app, 3, request, lookUp).send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, reader.device()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static byte[] asset(String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        byte[] data = new byte[in.available()];
        in.read(data);
        return data;
    }

    private static byte[] interfaceImage() throws Exception {
        ArrayList<Byte> decoded = LegacyFirmwareSender.decodeHexPayload(asset("ATMega_0148.hex"));
        // Pads the decoded bytes with zeros to (size / 64 + 1) blocks of 64: 100 bytes give 128,
        // and exactly 128 bytes give 192, one whole zero block more.
        byte[] padded = new byte[(decoded.size() / 64 + 1) * 64];
        for (int i = 0; i < decoded.size(); i++) {
            padded[i] = decoded.get(i);
        }
        return padded;
    }

    private static int rowIcon(InstallerMainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.menu_recylcer_view);
        // Measuring and laying out the list makes the RecyclerView bind its rows, which getChildAt
        // needs. getCreatedFromResId then names the drawable resource set on the row's icon.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ImageView icon = list.getChildAt(row).findViewById(R.id.menu_image_view);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readsTheVersionsAndMarksTheRowsToUpdate() throws Exception {
        reader.set("Iv", "A7V6").set("Ib", "0148").set("Id", "0300");

        InstallerMainActivity activity = launchConnected();

        // Connecting sends exactly these five commands in this order: the serial number request
        // first, then the version reads, and nothing that flashes.
        assertEquals(Arrays.asList("M", "V", "Iv", "Ib", "Id"), reader.commands());
        // Rows 0, 1 and 2 are the SKX, interface and power delivery images. Only the interface
        // row, where the reader's version equals its image's, is gray.
        assertEquals(R.drawable.skx_green, rowIcon(activity, 0));
        assertEquals(R.drawable.interface_gray, rowIcon(activity, 1));
        assertEquals(R.drawable.power_green, rowIcon(activity, 2));
    }

    @Test
    public void opensTheLineAt115200With8N1() throws Exception {
        launchConnected();

        // Rate little-endian, then CDC stop-bit code 0 (one stop bit), no parity, 8 data bits.
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, reader.lineCoding());
    }

    @Test
    public void aRecreatedScreenReadsTheReaderAgain() throws Exception {
        launchConnected();

        // recreate destroys the activity and builds a new one on the same controller, and the new
        // one must connect and read the reader again.
        controller.recreate();

        InstallerMainActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.status_text);
        waitFor(() -> status.getText().toString().equals("Connected"));
        // Ib is still the "0100" from setUp, so the new screen marks the interface row green.
        assertEquals(R.drawable.interface_green, rowIcon(activity, 1));
    }

    @Test
    public void aRowWithoutVersionsLeavesThemEmpty() throws Exception {
        InstallerMainActivity activity = launchConnected();
        RecyclerView list = activity.findViewById(R.id.menu_recylcer_view);

        // A FirmwareInfo built from a name alone has no current or new version to show.
        list.setAdapter(new FirmwareMenuAdapter(Collections.singletonList(new FirmwareInfo("SKX"))));

        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.menu_current_text_view).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.menu_new_text_view)).getText().toString());
    }

    @Test
    public void aGrantedPermissionReadsTheReaderPluggedInWithoutIt() throws Exception {
        InstallerMainActivity activity = plugInAndAnswer(true);

        TextView status = activity.findViewById(R.id.status_text);
        waitFor(() -> status.getText().toString().equals("Connected"));
        // After the grant, the reader gets the same five commands as on a connect that already had
        // permission.
        assertEquals(Arrays.asList("M", "V", "Iv", "Ib", "Id"), reader.commands());
        assertEquals(R.drawable.interface_green, rowIcon(activity, 1));
    }

    @Test
    public void aRefusedPermissionClosesTheInstaller() throws Exception {
        InstallerMainActivity activity = plugInAndAnswer(false);

        // A refusal shows the permission toast and finishes the activity before any command
        // reaches the reader.
        assertEquals(activity.getString(R.string.error_usb_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(reader.commands().isEmpty());
    }

    @Test
    public void upgradeFlashesTheInterfaceImage() throws Exception {
        InstallerMainActivity activity = launchConnected();
        // The reader reports "0148" only after the screen has read "0100", so the interface row
        // stays selected and its image is flashed.
        reader.set("Ib", "0148");

        upgradeAndConfirm(activity);

        waitFor(() -> shows(activity.getString(R.string.install_complete)));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("SKX Interface"));
        // The flashed bytes must equal the hex asset as decoded and padded by interfaceImage.
        assertArrayEquals(interfaceImage(), reader.image());
        boolean full = false;
        // At least one progress dialog shown during the install must have reached 100.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            full |= dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() == 100;
        }
        assertTrue(full);
    }

    @Test
    public void upgradeFlashesEachSelectedRowThroughItsSender() throws Exception {
        // Ib keeps "0100", so all three rows are selected for flashing.
        reader.set("Iv", "A7V6").set("Id", "0300");
        InstallerMainActivity activity = launchConnected();

        upgradeAndConfirm(activity);
        waitFor(() -> shows("SKX firmware is completed"));
        byte[] skx = asset("M285_SKXT_A7VA.bin");
        // Only the bytes from offset 0x1410 to the end of the file are compared.
        assertArrayEquals(Arrays.copyOfRange(skx, 0x1410, skx.length), Arrays.copyOfRange(reader.image(), 0x1410, skx.length));
        // After its restart, the reader reports the new SKX version.
        reader.set("Iv", "A7VA");
        // reattach sends the detach and attach of the restart that follows each verified image,
        // before the next row goes on.
        reattach();
        waitFor(() -> shows("SKX Power Delivery firmware is completed"));
        reattach();

        waitFor(() -> shows(activity.getString(R.string.install_completes)));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("SKX\nSKX Interface\nSKX Power Delivery"));
        // The last image the reader took is 11 * 129 = 1419 bytes long.
        assertEquals(11 * 129, reader.image().length);
        assertTrue(reader.commands().containsAll(Arrays.asList("IT", "Ia", "Ic")));
    }

    @Test
    public void aRefusedBlockShowsTheWarning() throws Exception {
        InstallerMainActivity activity = launchConnected();
        reader.refuseBlock(0);

        upgradeAndConfirm(activity);

        waitFor(() -> shows("The SKX Interface firmware update is failed"));
        // The row whose block was refused stays in pendingItems.
        assertFalse(activity.pendingItems.isEmpty());
    }

    @Test
    public void aRefusedSkxPacketIsSentAgain() throws Exception {
        reader.set("Iv", "A7V6").set("Ib", "0148");
        InstallerMainActivity activity = launchConnected();
        // Here SKX is the row to flash. The refused block is sent again, so the first 0x1400 bytes
        // still match the file.
        reader.refuseBlock(0);

        upgradeAndConfirm(activity);

        waitFor(() -> shows("SKX firmware is completed"));
        byte[] skx = asset("M285_SKXT_A7VA.bin");
        assertArrayEquals(Arrays.copyOf(skx, 0x1400), Arrays.copyOf(reader.image(), 0x1400));
    }

    @Test
    public void silentModeUpgradesWithoutAsking() throws Exception {
        InstallerMainActivity activity = launchConnected();
        // With silent mode checked, the next attach starts the upgrade without the confirmation
        // dialog.
        activity.findViewById(R.id.silent_mode_checkbox).performClick();

        reattach();

        waitFor(() -> shows(activity.getString(R.string.install_complete)));
        assertArrayEquals(interfaceImage(), reader.image());
    }

    @Test
    public void theHidBoxSendsTheHidSwitchOnLeaving() throws Exception {
        // As the main screen's status check opens it after the USB mode screen.
        InstallerMainActivity activity = launchConnected(
                new Intent(app, InstallerMainActivity.class).putExtra("hid_mode", true));
        // The hid_mode extra leaves the HID box checked when the screen opens.
        assertTrue(((CheckBox) activity.findViewById(R.id.hid_checkbox)).isChecked());

        activity.onBackPressed();

        // Leaving with the box checked sends "GnUS2#" to the reader before the activity finishes.
        assertTrue(reader.received("GnUS2#"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLowPhoneBatteryStopsWithItsDialog() throws Exception {
        // Sets the phone battery to level 10 before the screen opens, while the reader stays
        // attached.
        ReaderStandIn.battery(app, 10, false);
        controller = Robolectric.buildActivity(InstallerMainActivity.class).setup();
        InstallerMainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the low battery warning. Its positive button finishes the activity, and
        // the reader has received no command at all.
        assertEquals(activity.getString(R.string.warning_phone_low_battery), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(reader.commands().isEmpty());
    }
}
