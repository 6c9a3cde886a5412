/*
 * Tests UsbModeActivity and MsrIcCommandActivity under Robolectric, with a ReaderStandIn attached
 * on USB and the ShadowReaderConnection and ShadowUpNavigation shadows installed. Each test first
 * calls connect(), which attaches the reader and connects the KdcReader held by
 * ScannerConfigManager. It then builds the screen, reads its views through binding(), and drives
 * it with broadcasts, clicks and Up. The main looper is idled after each step so that posted work
 * and broadcast receivers run before the assertions. tearDown releases the manager after every
 * test, so a later test does not inherit the connection.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityMsricCommandBinding;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityUsbModeBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.MsrIcViewModel;
import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowUpNavigation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import app.ble.smart.KdcReader;

/**
 * The USB mode and MSR/IC command screens with the reader stand-in on USB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderConnection.class, ShadowUpNavigation.class})
public class UsbModeAndMsrIcScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The manager comes from getInstance(app) and is reached again by the next test, so it is
        // released here rather than left connected.
        ScannerConfigManager.getInstance(app).release();
    }

    // Polls at most 500 times with a 10 ms sleep, about five seconds in all, and never fails by
    // itself. Callers that need the condition assert it afterwards, as the USB test does after the
    // disconnect.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects the app's shared reader to a fresh stand-in, the way the main screen does. */
    private ReaderStandIn connect() throws InterruptedException {
        ReaderStandIn reader = ReaderStandIn.attach(app);
        KdcReader device = ScannerConfigManager.getInstance(app).getDevice();
        // subscribe() only starts the connect; it returns before the connect completes, which is
        // why the next line polls isConnected.
        ScannerConfigManager.getInstance(app).connectDevice(device.getDevices("AttachedUsbDevice").get(0)).subscribe();
        waitFor(device::isConnected);
        return reader;
    }

    private static <T extends androidx.databinding.ViewDataBinding> T binding(android.app.Activity activity) {
        // The first child of android.R.id.content is the root of the activity's layout.
        // DataBindingUtil.bind returns the binding already attached to that root, and T is
        // inferred from the assignment at each call site.
        return DataBindingUtil.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * Opened as the main screen's status check opens it: SPP title, status line and picture shown, screen kept on; it
     * closes on APP_CLOSE and on the detach of a reader (in KT Sync mode only), and leaving it disconnects the reader;
     * Up returns to the main screen.
     */
    @Test
    public void usbModeScreenShowsItsModeAndCloses() throws InterruptedException {
        ReaderStandIn reader = connect();
        Intent open = new Intent(app, UsbModeActivity.class).putExtra("barcode_type", 4);

        ActivityController<UsbModeActivity> first = Robolectric.buildActivity(UsbModeActivity.class, open).setup();
        UsbModeActivity activity = first.get();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityUsbModeBinding binding = binding(activity);
        assertEquals(app.getString(com.pelvatia.skxpro.fwinstaller.R.string.action_spp_usb_mode), activity.getTitle().toString());
        assertEquals(View.VISIBLE, binding.statusText.getVisibility());
        assertTrue(binding.barcodeView.getDrawable().getIntrinsicWidth() > 0);
        // The bit test passes only if the activity set FLAG_KEEP_SCREEN_ON on its window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        app.sendBroadcast(new Intent("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        first.pause().stop().destroy();
        // The disconnect that follows destroy() is polled for rather than checked at once; the
        // assertion on the next line turns a timeout into a failure.
        waitFor(() -> !ScannerConfigManager.getInstance(app).getDevice().isConnected());
        assertFalse(ScannerConfigManager.getInstance(app).getDevice().isConnected());

        // A detach while the installer runs is left to the installer.
        UsbModeActivity second = Robolectric.buildActivity(UsbModeActivity.class, open).setup().get();
        // The detach carries the ReaderStandIn's own USB device as EXTRA_DEVICE, so the screen
        // sees its reader go away.
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device());
        ((SKXProApplication) app).setMode(SKXProApplication.AppMode.INSTALLER);
        app.sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isFinishing());
        ((SKXProApplication) app).setMode(SKXProApplication.AppMode.KTSYNC);
        app.sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());

        UsbModeActivity third = Robolectric.buildActivity(UsbModeActivity.class, open).setup().get();
        ShadowUpNavigation.tapUp(third);
        assertEquals(MainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        assertTrue(third.isFinishing());
    }

    /**
     * A typed hex command goes through the view model to the reader's MSR/IC module and the reply shows in the
     * list; the input keeps hex digits only, up to 514; a command validateCommand rejects is not sent; the screen
     * closes when the connection or the app closes; Up returns to the settings.
     */
    @Test
    public void msrIcCommandIsSentAndItsReplyShown() throws InterruptedException {
        ReaderStandIn reader = connect();
        reader.set("GnIA", "9000");
        MsrIcCommandActivity activity = Robolectric.buildActivity(MsrIcCommandActivity.class).setup().get();
        ActivityMsricCommandBinding binding = binding(activity);
        MsrIcViewModel model = new ViewModelProvider(activity).get(MsrIcViewModel.class);

        // The 'g' is not a hex digit, and the assertion expects the whole text to be dropped, not
        // just that character.
        binding.commandText.setText("0a1g");
        assertEquals("", binding.commandText.getText().toString());
        // Builds 600 'a' characters; only the first 514 may stay in the field.
        binding.commandText.setText(new String(new char[600]).replace('\0', 'a'));
        assertEquals(514, binding.commandText.getText().length());

        binding.commandText.setText("abc");
        binding.sendButton.performClick();
        binding.commandText.setText("0a1b");
        binding.sendButton.performClick();
        waitFor(() -> model.commandList.size() == 3);
        assertEquals("Received: ", model.commandList.get(0).getText());
        assertEquals("Received: 0a1b", model.commandList.get(1).getText());
        assertEquals("9000", model.commandList.get(2).getText());
        assertTrue(reader.received("GnIA0002;0A1B#"));
        // the reader's setup asked the module with an empty command
        assertEquals(1, reader.commands().stream().filter(c -> c.startsWith("GnIA") && !c.equals("GnIA0000;#")).count());
        assertEquals("0A1B", model.commandText.get(0));
        assertEquals(3, binding.commandList.getAdapter().getItemCount());

        // The screen listens for this action as the connection-close signal; the test only asserts
        // that the screen finishes.
        app.sendBroadcast(new Intent("com.pelvatia.ktsync.skxpro.fwinstaller.CONNECTION_CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        MsrIcCommandActivity other = Robolectric.buildActivity(MsrIcCommandActivity.class).setup().get();
        app.sendBroadcast(new Intent("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());

        MsrIcCommandActivity third = Robolectric.buildActivity(MsrIcCommandActivity.class).setup().get();
        ShadowUpNavigation.tapUp(third);
        assertEquals(SettingActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        assertTrue(third.isFinishing());
    }
}
