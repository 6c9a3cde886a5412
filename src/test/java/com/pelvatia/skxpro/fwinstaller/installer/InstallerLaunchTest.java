package com.pelvatia.skxpro.fwinstaller.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.ktsync.MainActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The installer opened from the KT Sync main screen, with the reader stand-in on USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class InstallerLaunchTest {
    private final SKXProApplication app = (SKXProApplication) RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ScannerConfigManager.getInstance(app).release();
    }

    private MainActivity connectMainScreen() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return controller.get();
    }

    /** True when a TextView under view shows text that contains part. */
    private static boolean shows(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theUpdateDialogOpensTheInstallerOnTheOldReader() throws Exception {
        ReaderStandIn.attach(app).set("Iv", "A7V6");
        MainActivity main = connectMainScreen();

        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_update_firmware_message),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InstallerMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(5, started.requestCode);
        assertEquals(SKXProApplication.AppMode.INSTALLER, app.getMode());
    }

    @Test
    public void theStatusCheckAfterTheUsbModeScreenPassesTheHidMode() throws Exception {
        // The reader still in keyboard (HID) mode: 1C40:0440.
        UsbDevice hidReader = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1C40, 0x0440, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(hidReader, false);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_download);
        ShadowActivity.IntentForResult usbMode = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(6, usbMode.requestCode);

        shadowOf(usbManager).removeUsbDevice(hidReader);
        ReaderStandIn reader = ReaderStandIn.attach(app);
        shadowOf(main).receiveResult(usbMode.intent, Activity.RESULT_OK, null);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device()));
        for (int i = 0; i < 500 && !shows(main.getWindow().getDecorView(), "[USB] Connected"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(main).clickMenuItem(R.id.action_download);
        Intent installer = shadowOf(main).getNextStartedActivityForResult().intent;
        InstallerMainActivity activity = Robolectric.buildActivity(InstallerMainActivity.class, installer).setup().get();

        assertTrue(installer.getBooleanExtra("hid_mode", false));
        assertTrue(((CheckBox) activity.findViewById(R.id.hid_checkbox)).isChecked());
    }
}
