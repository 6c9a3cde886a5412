package com.pelvatia.skxpro.fwinstaller.ktsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityAboutBinding;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityMainBinding;
import com.pelvatia.skxpro.fwinstaller.installer.InstallerMainActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;
import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowUpNavigation;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Jobs of the KT Sync main screen (jobs 5-8) through MainActivity and DeviceSyncViewModel, with the
 * reader stand-in on USB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderConnection.class, ShadowUpNavigation.class})
public class MainScreenJobsTest {

    private Application app;
    private ReaderStandIn reader;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DeviceSyncViewModel model;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ScannerConfigManager.getInstance(app).release();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen with the stand-in attached and waits until the app has connected to it. */
    private void startConnected() throws InterruptedException {
        reader = ReaderStandIn.attach(app);
        start();
        // The screen connects 500 ms after it is created; the clock is set once the reader is set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> model.isDeviceConnected() && reader.value("C").length > 0);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        model = new ViewModelProvider(activity).get(DeviceSyncViewModel.class);
    }

    private boolean logged(String part) {
        for (TextItem item : model.logEntries.toArray(new TextItem[0])) {
            if (item.getText() != null && item.getText().contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static void preference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** Job 5: a live scan shows in the log and vibrates with feedback_vibrator; NFC, UHF and MSR data show too. */
    @Test
    public void liveDataShowsInTheLog() throws InterruptedException {
        preference("feedback_vibrator", true);
        startConnected();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        reader.pushScan(6, "4901234567894");
        waitFor(() -> logged("4901234567894"));
        assertTrue(logged("4901234567894"));
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        reader.pushFrame(0xAA, 112, "\u0004\u0001\u0002\u0003\u0004");   // NFC: uid 01020304, shown reversed
        waitFor(() -> logged("04030201"));
        assertTrue(logged("04030201"));

        reader.pushFrame(0x07, 0, "\u0000\u0007\u00ff\u0000\u0000\u00e2\u0080\u0011\u0044");   // UHF list: one EPC, binary format
        waitFor(() -> logged("E2801144"));
        assertTrue(logged("E2801144"));

        reader.pushScan(126, "%B4111^DOE/J^?");   // MSR
        waitFor(() -> logged("DOE/J"));
        assertTrue(logged("DOE/J"));
    }

    /** Job 6: with demo_enable, each demo_type 0-7 opens the tracking or search URL built from the scan. */
    @Test
    public void demoScansOpenTheTrackingOrSearchPage() throws InterruptedException {
        preference("demo_enable", true);
        startConnected();
        String code = "1234567000000123456789";   // Code 128 of 22 characters: FedEx takes characters 7-21, zeros dropped
        String[] urls = {
                "https://www.fedex.com/apps/fedextrack/?action=track&trackingnumber=123456789",
                "https://www.ups.com/track?tracknum=" + code,
                "https://www.dhl.com/en/express/tracking.html?AWB=" + code + "&brand=DHL",
                "https://www.dhl.com/us-en/home/tracking.html?tracking-id=" + code + "&submit=1",
                "http://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Daps&field-keywords=" + code,
                "https://www.walmart.com/search/?query=" + code,
                "https://www.homedepot.com/s/" + code + "?NCNI-5",
                "https://www.lowes.com/search?searchTerm=" + code};

        for (int type = 0; type < urls.length; type++) {
            preference("demo_type", String.valueOf(type));
            reader.pushScan(6, code);
            Intent[] opened = new Intent[1];
            waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
            assertEquals(urls[type], opened[0].getDataString());
        }
    }

    /** Job 7: the bottom menu's Reset resets the reader and Settings opens the settings screen. */
    @Test
    public void bottomMenuResetsAndOpensSettings() throws InterruptedException {
        startConnected();
        ActivityMainBinding binding = DataBindingUtil.bind(
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

        binding.contentMain.resetButton.performClick();
        waitFor(() -> reader.received("F"));
        assertTrue(reader.received("F"));

        binding.contentMain.settingsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Job 8: status check says no reader is connected, opens the USB mode screen when only a reader in USB (HID)
     * mode is attached, and the installer (in HID mode after that screen) once a supported reader is connected;
     * About shows the app's version and leads to the License page, and Up returns from each; the SDK link opens
     * only when a browser can; Back asks first.
     */
    @Test
    public void menuStatusCheckAboutSdkLinkAndBack() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        shadowOf(activity).clickMenuItem(R.id.action_download);
        assertEquals(app.getString(R.string.error_skx_not_connected), ShadowToast.getTextOfLatestToast());

        UsbDevice usbMode = new UsbDevice.Builder("/dev/bus/usb/001/003", 7232, 1088, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbMode, true);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        ShadowActivity.IntentForResult usbScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UsbModeActivity.class.getName(), usbScreen.intent.getComponent().getClassName());
        assertEquals(4, usbScreen.intent.getIntExtra("barcode_type", 0));
        assertEquals(6, usbScreen.requestCode);
        shadowOf(activity).receiveResult(usbScreen.intent, Activity.RESULT_CANCELED, null);   // back from the USB mode screen

        reader = ReaderStandIn.attach(app);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> model.isDeviceConnected() && reader.value("C").length > 0);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InstallerMainActivity.class.getName(), installer.intent.getComponent().getClassName());
        assertEquals(5, installer.requestCode);
        assertTrue(installer.intent.getBooleanExtra("hid_mode", false));
        assertEquals(SKXProApplication.AppMode.INSTALLER, ((SKXProApplication) app).getMode());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ActivityAboutBinding aboutBinding = DataBindingUtil.bind(
                ((ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("Version: " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                aboutBinding.versionText.getText().toString());
        aboutBinding.openSourceView.performClick();
        Intent license = shadowOf(aboutActivity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), license.getComponent().getClassName());
        LicenseActivity licenseActivity = Robolectric.buildActivity(LicenseActivity.class, license).setup().get();
        ShadowUpNavigation.tapUp(licenseActivity);
        assertTrue(licenseActivity.isFinishing());
        ShadowUpNavigation.tapUp(aboutActivity);
        assertEquals(MainActivity.class.getName(),
                shadowOf(aboutActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(aboutActivity.isFinishing());

        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.action_sdk);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.pelvatia_sdk_link)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        shadowOf(activity).clickMenuItem(R.id.action_sdk);
        assertEquals(browse.getData(), shadowOf(activity).getNextStartedActivity().getData());

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
