/*
 * Runs the sync screen. It creates a DeviceSyncViewModel, binds itself to it as the SyncView, and
 * registers three receivers. These turn USB permission results, attach and detach events for one
 * vendor/product ID pair, and an app-close broadcast into view-model calls or finish(). A single
 * Handler delays reconnects by 500 ms, and its pending callbacks are cleared on detach, on return
 * from the installer and in onDestroy. The application mode is switched to INSTALLER before the
 * installer activity starts and back to KTSYNC when its result arrives under request code 5, and
 * the attach receiver ignores events outside KTSYNC mode.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityMainBinding;
import com.pelvatia.skxpro.fwinstaller.installer.InstallerMainActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.adapters.ItemListAdapter;
import com.pelvatia.skxpro.fwinstaller.ktsync.file.ProductTypeMatcher;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.SyncView;

import app.ble.smart.BarcodeSymbology;
import app.ble.smart.ScanResult;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Main KT Sync activity.
 */
public class MainActivity extends AppCompatActivity
        implements SyncView
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set by showProgress and read by hideProgress; stays null until showProgress is first called.
     */
    private ProgressDialog progressDialog;
    /**
     * Created at the end of setupUsbReceivers, so it is still null if onCreate returns early for
     * missing USB support; onDestroy checks for null for that case.
     */
    private Handler handler;
    /**
     * Assigned in setupUsbReceivers; the receivers check it for null before use.
     */
    private DeviceSyncViewModel viewModel;
    /**
     * Set true when the USB mode screen returns (request code 6). It is sent as the "hid_mode"
     * extra on the next installer launch and cleared when the installer returns (request code 5).
     */
    private boolean hidMode;

    /**
     * Handles the answer to the permission request made in onUsbDeviceAttached. A grant connects
     * the device by name. A denial shows an error and broadcasts APP_CLOSE, which appCloseReceiver
     * here and the close receiver in MsrIcCommandActivity answer with finish().
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("pelvatia.skxpro.fwinstaller.ktsync.USB_PERMISSION".equals(intent.getAction()))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // The grant flag defaults to false, so an intent without it is treated as a
                // denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    if (viewModel != null && device != null)
                    {
                        viewModel.connectDevice(device.getDeviceName());
                    }
                }
                else
                { // Permission not granted
                    Toast.makeText(context, R.string.error_usb_permission, Toast.LENGTH_LONG).show();

                    // Close the app's activities.
                    Intent closeIntent = new Intent("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE");
                    // Limiting the broadcast to this package means only this app's receivers get
                    // the close request.
                    closeIntent.setPackage(getPackageName());
                    context.sendBroadcast(closeIntent);
                }
            }
        }
    };

    /**
     * Acts only on attach and detach of the device with vendor ID 0x1c40 and product ID 0x0439,
     * and only while the application is in KTSYNC mode.
     */
    private final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver()
    {
        // Runs 500 ms after a matching attach; connectDevice(null) is the reconnect form used in
        // this activity, as opposed to a named device from a permission or picker result.
        private void resetConnection()
        {
            // Reconnect.
            if (viewModel != null)
            {
                viewModel.connectDevice(null);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Events arriving in any other mode, such as INSTALLER while the installer activity
            // runs, are ignored here.
            if (((SKXProApplication) getApplication()).getMode() != SKXProApplication.AppMode.KTSYNC)
            {
                return; // We are not in the proper mode.
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (device != null && device.getVendorId() == 0x1c40 && device.getProductId() == 0x0439)
                {
                    if (handler != null)
                    {
                        // If a detach arrives within the 500 ms, the removeCallbacksAndMessages
                        // call in the detach branch cancels this reconnect.
                        handler.postDelayed(this::resetConnection, 500);
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (device != null && device.getVendorId() == 0x1c40 && device.getProductId() == 0x0439)
                {
                    if (handler != null)
                    {
                        // The null token removes every pending callback on this handler, including
                        // a queued reconnect and the start-up resetConnectionIfNeeded call.
                        handler.removeCallbacksAndMessages(null);
                    }

                    if (viewModel != null)
                    {
                        // After the device is removed, the view model is put back into
                        // listenForDevices, the same call made before switching to the installer.
                        viewModel.listenForDevices();
                    }
                }
            }
        }
    };

    /**
     * Finishes this activity when the package-limited APP_CLOSE broadcast arrives, for example
     * after a USB permission denial.
     */
    private final BroadcastReceiver appCloseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE".equals(intent.getAction()))
            {
                finish(); // App close requested.
            }
        }
    };

    int counter = 0;

    /**
     * Asks for WRITE_EXTERNAL_STORAGE only below API 29 and only when it is currently denied.
     * Returns false when a request was started and true otherwise; the user's answer arrives later
     * in onRequestPermissionsResult under request code 2.
     */
    private boolean requestStoragePermission()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<String> reqPermissions = new ArrayList<>();
        boolean result = true;

        // From API 29 on the permission is never requested, so the method returns true.
        if (Build.VERSION.SDK_INT < 29 && permissionCheck == PackageManager.PERMISSION_DENIED)
        {
            reqPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // All done with permissions check.
        if (reqPermissions.size() > 0)
        { // Request missing permissions.
            result = false;
            String[] arrayPermissions = new String[reqPermissions.size()];
            reqPermissions.toArray(arrayPermissions);
            // Request code 2 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayPermissions, 2);
        }

        return result;
    }

    /**
     * Besides the receivers, this creates the view model and the handler, so it must run before
     * setupDeviceList and before onCreate posts to the handler.
     */
    private void setupUsbReceivers(ActivityMainBinding binding)
    {
        // Create the view model using a factory provided by ViewModelProvider
        DeviceSyncViewModel.DeviceSyncViewModelFactory factory =
                new DeviceSyncViewModel.DeviceSyncViewModelFactory(getApplication());
        // ViewModelProvider keeps the same view model instance across configuration changes of
        // this activity, while attachView below binds the current activity instance each time.
        viewModel = new ViewModelProvider(this, factory).get(DeviceSyncViewModel.class);

        viewModel.attachView(this);
        binding.setModel(viewModel);

        // Add sync settings.
        SKXProApplication app = (SKXProApplication)getApplication();
        viewModel.attachSettings(app.syncManager);

        // Register USB permission listener
        registerReceiver(usbPermissionReceiver, new IntentFilter("pelvatia.skxpro.fwinstaller.ktsync.USB_PERMISSION"));

        // Add app close listener.
        registerReceiver(appCloseReceiver, new IntentFilter("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));

        // Add attach/detach listener.
        IntentFilter attachFilter = new IntentFilter();
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbAttachReceiver, attachFilter);

        // new Handler() binds to the calling thread's looper, here the main thread, so delayed
        // reconnects run on the UI thread.
        handler = new Handler();
    }

    /**
     * Sets the toolbar as the action bar and prepares the item RecyclerView. A layout manager set
     * in the layout is reused, otherwise a vertical LinearLayoutManager is created, and its
     * orientation also sets the divider direction.
     */
    private void setupDeviceList(ActivityMainBinding binding)
    {
        setSupportActionBar(binding.toolbar);

        LinearLayoutManager layoutManager = (LinearLayoutManager) binding.contentMain.itemList.getLayoutManager();
        if (layoutManager == null)
        {
            layoutManager = new LinearLayoutManager(this);
            binding.contentMain.itemList.setLayoutManager(layoutManager);
        }
        DividerItemDecoration decoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        ItemListAdapter adapter = new com.pelvatia.skxpro.fwinstaller.ktsync.adapters.ItemListAdapter();

        // Without an item animator, list changes appear immediately rather than animated.
        binding.contentMain.itemList.setItemAnimator(null);
        binding.contentMain.itemList.addItemDecoration(decoration);
        binding.contentMain.itemList.setAdapter(adapter);

        // Context.getDrawable(int) needs API 21; on older versions the reset button keeps the
        // background from its layout.
        if (Build.VERSION.SDK_INT >= 21)
        {
            binding.contentMain.resetButton.setBackground(getDrawable(R.drawable.ripple_round_button));
        }
    }

    /**
     * Called 500 ms after onCreate; it reconnects only when the view model reports attached
     * devices, so a launch with no device does nothing here.
     */
    private void resetConnectionIfNeeded()
    {
        if (viewModel.hasAttachedDevices())
        {
            viewModel.connectDevice(null);
        }
    }

    /**
     * Performs the same steps as the supported-device branch of openFirmwareUpdate. It switches to
     * INSTALLER mode so the attach receiver stops acting, returns the view model to listening,
     * then starts the installer under request code 5.
     */
    private void startFirmwareUpdate(DialogInterface dialog, int which)
    {
        ((SKXProApplication) getApplication()).setMode(SKXProApplication.AppMode.INSTALLER);
        viewModel.listenForDevices();

        Intent i = new Intent(this, InstallerMainActivity.class);

        if (hidMode)
        {
            // The extra is added only when true, so on a normal launch the installer gets no
            // "hid_mode" extra at all.
            i.putExtra("hid_mode", hidMode);
        }

        // The result comes back as request code 5 in onActivityResult, which restores KTSYNC mode.
        startActivityForResult(i, 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflate the layout and bind it.
        ActivityMainBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        // Without USB support the activity finishes before any receiver is registered or the
        // handler is created.
        if (!ProductTypeMatcher.isUsbSupported(this))
        {
            Toast.makeText(this, R.string.error_usb_unsupported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setupUsbReceivers(binding);
        setupDeviceList(binding);
        // The return value is not used; the user's answer is reported asynchronously in
        // onRequestPermissionsResult.
        requestStoragePermission();

        // The handler is non-null here only because setupUsbReceivers ran above.
        handler.postDelayed(this::resetConnectionIfNeeded, 500);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_ktsync_main, menu);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The three unregister calls share one try, so if the first throws
        // IllegalArgumentException, as after the early finish in onCreate, the other two are
        // skipped as well.
        try
        {
            unregisterReceiver(usbPermissionReceiver);
            unregisterReceiver(appCloseReceiver);
            unregisterReceiver(usbAttachReceiver);
        }
        catch (IllegalArgumentException e)
        {//BroadcastReceiver not registered
            e.printStackTrace();
        }

        // Drops pending reconnects so none runs after the activity is destroyed.
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back asks for confirmation first. Yes moves the task to the background and finishes this
        // activity; No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_close_title)
                .setMessage(R.string.dialog_close_message)
                .setPositiveButton(R.string.dialog_yes, (dialog, which) ->
                {
                    moveTaskToBack(true);
                    finish();
                })
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each known menu entry is passed to the view model along with the item's action view,
        // which is null when the item has no action view.
        int id = item.getItemId();

        if (id == R.id.action_about)
        {
            viewModel.onAboutClick(item.getActionView());
            return true;
        }
        else if (id == R.id.action_sdk)
        {
            viewModel.onSdkClick(item.getActionView());
            return true;
        }
        else if (id == R.id.action_download)
        {
            viewModel.onFirmwareClick(item.getActionView());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only request code 2 from requestStoragePermission is handled here; a denial shows a
        // toast and the activity keeps running.
        switch (requestCode)
        {
            case 2:
                for (int i = 0; i < permissions.length; i++)
                {
                    // Check if writable external storage is granted for the application.
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            Toast.makeText(this, R.string.error_storage_permission, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                // All other requests. Will use super.onRequestPermissionsResult(...);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void showAbout()
    {
        // Open the about screen.
        startActivity(new Intent(this, AboutActivity.class));
    }

    @Override
    public void showSdkPage()
    {
        // Open the SDK web page if an app can handle it.
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pelvatia_sdk_link)));

        // Checking for a handler first avoids ActivityNotFoundException; when no app can open the
        // link, nothing happens.
        if (packageManager.queryIntentActivities(intent, 0).size() > 0)
        {
            startActivity(intent);
        }
    }

    @Override
    public void openFirmwareUpdate(boolean deviceSupported, boolean usbReader)
    {
        // Three outcomes in priority order. A supported device starts the installer (request code
        // 5); failing that, a USB reader opens the USB mode screen (request code 6, whose return
        // sets hidMode); otherwise an error toast is shown.
        if (deviceSupported)
        {
            // Upgrade
            ((SKXProApplication) getApplication()).setMode(SKXProApplication.AppMode.INSTALLER);
            viewModel.listenForDevices();

            Intent i = new Intent(this, InstallerMainActivity.class);

            if (hidMode)
            {
                i.putExtra("hid_mode", hidMode);
            }

            startActivityForResult(i, 5);
        }
        else if (usbReader)
        {
            // Open the USB mode screen.
            Intent i = new Intent(this, UsbModeActivity.class);
            i.putExtra("barcode_type", 4);
            startActivityForResult(i, 6);
        }
        else
        {
            Toast.makeText(this, R.string.error_skx_not_connected, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isInBackground()
    {
        return ((SKXProApplication)getApplication()).isInBackground();
    }

    @Override
    public void showSyncInProgress()
    {
        Toast.makeText(this, R.string.sync_in_progress, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 returns a chosen device name to connect, 5 is the installer returning
        // with any result code, and 6 is the USB mode screen returning.
        switch (requestCode)
        {
            case 0:
                // A result other than RESULT_OK, or a missing or null name, leaves the connection
                // unchanged.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("DeviceName"))
                {
                    String deviceName = data.getStringExtra("DeviceName");

                    if (deviceName != null)
                    {
                        Toast.makeText(getApplicationContext(), deviceName + " will be connected.", Toast.LENGTH_LONG).show();
                        viewModel.connectDevice(deviceName);
                    }
                }
                break;
            // KTSYNC mode is restored first so that the attach receiver acts on USB events again.
            case 5:
                ((SKXProApplication) getApplication()).setMode(SKXProApplication.AppMode.KTSYNC);

                // When no device is connected, queued delayed reconnects are removed before this
                // immediate reconnect so they do not run again afterwards.
                if (!viewModel.isDeviceConnected())
                {
                    handler.removeCallbacksAndMessages(null);
                    viewModel.connectDevice(null); // Reconnect in KT Sync mode.
                }
                // HID mode applies to a single installer launch.
                hidMode = false;
                break;
            case 6:
                // The result code is not checked, so any return from the USB mode screen enables
                // HID mode for the next installer launch.
                hidMode = true;
                break;
        }
    }

    @Override
    public void onConnectionClosed()
    {
        // Broadcast connection close.
        Intent i = new Intent("com.pelvatia.ktsync.skxpro.fwinstaller.CONNECTION_CLOSE");
        // MsrIcCommandActivity finishes when it receives this CONNECTION_CLOSE action.
        sendBroadcast(i);
    }

    @Override
    public void showSettings()
    {
        // Open settings activity.
        Intent settingsIntent = new Intent(this, SettingActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * Asks the user for permission to use the attached device. The answer arrives as the
     * USB_PERMISSION broadcast, which usbPermissionReceiver handles by connecting to the device by
     * name.
     */
    @Override
    public void onUsbDeviceAttached(UsbDevice device)
    {
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);

        if (usbManager != null)
        {
            try
            {
                PendingIntent permissionIntent;
                int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;

                // When the device runs Android 12 or later and the app targets it, a PendingIntent
                // must state its mutability. FLAG_MUTABLE is added, because the system fills in the
                // device and grant extras. Request code 3 keeps this PendingIntent distinct from others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S)
                {
                    pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                }

                // The intent is made explicit with setPackage. FLAG_UPDATE_CURRENT reuses an
                // existing PendingIntent with the same request code and action, replacing its
                // extras.
                permissionIntent = PendingIntent.getBroadcast(this, 3, new Intent("pelvatia.skxpro.fwinstaller.ktsync.USB_PERMISSION").setPackage(getPackageName()), pendingFlags);
                usbManager.requestPermission(device, permissionIntent);
            }
            catch (SecurityException e)
            {
                // A SecurityException is only logged; in that case no permission dialog appears
                // and no connection follows.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showUpdateRequired()
    {
        // Yes leads to startFirmwareUpdate; No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_update_firmware_title)
                .setMessage(R.string.dialog_update_firmware_message)
                .setPositiveButton(R.string.dialog_yes, (dialog, which) -> startFirmwareUpdate(dialog, which))
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    @Override
    public void showProgress(int message)
    {
        // message is a string resource ID used as the dialog title, followed by a fixed
        // please-wait text.
        progressDialog = ProgressDialog.show(this, getString(message), getString(R.string.dialog_please_wait));
    }

    @Override
    public void hideProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds a web address from a scan and opens it. Index 0 extracts a tracking number from three
     * barcode symbologies, indexes 1 to 7 put the raw scan text into a fixed address, and any
     * other index, or index 0 with no number found, opens nothing.
     */
    @Override
    public void showDemoPage(ScanResult result, int index)
    {
        String trackingNumber = null;
        String trackingUrl = null;

        switch (index)
        {
            case 0:
                String rawData = result.getData();

                // FedEx Tracking
                if (result.getBarcodeSymbology() == BarcodeSymbology.PDF417)
                {
                    // Only PDF417 data starting with "[)>" is parsed; other PDF417 data yields no
                    // number.
                    if (rawData.startsWith("[)>"))
                    {
                        byte[] byteData = result.getRawData();
                        int count = 0;
                        ArrayList<Byte> temp = new ArrayList<Byte>();

                        // The 0x1D bytes split the raw data into fields. The bytes after the
                        // fourth separator and before the fifth are collected, e.g.
                        // A<0x1D>B<0x1D>C<0x1D>D<0x1D>12345678<0x1D>F collects 12345678. With
                        // fewer than four separators, nothing is collected.
                        for (byte singleByte: byteData)
                        {
                            if (singleByte == 0x1D)
                            {
                                count++;
                            }
                            else
                            {
                                if (count == 4)
                                {
                                    temp.add(singleByte); // Add barcode data to temp.
                                }
                                else if (count == 5)
                                {
                                    break;
                                }
                            }
                        }

                        if (!temp.isEmpty())
                        {
                            byte[] trackingNumberArray = new byte[temp.size()];

                            for (int i = 0; i < temp.size(); i++)
                            {
                                trackingNumberArray[i] = temp.get(i);
                            }

                            // new String(byte[]) decodes with the platform default charset; e.g.
                            // the field 12345678 then becomes 1234 below.
                            trackingNumber = new String(trackingNumberArray);
                            // The last 4 characters of that field are removed; a shorter field gives no
                            // tracking number.
                            trackingNumber = trackingNumber.length() >= 4 ? trackingNumber.substring(0, trackingNumber.length() - 4) : null; // Drop the last 4 characters
                        }
                    }
                }
                else if (result.getBarcodeSymbology() == BarcodeSymbology.CODE128)
                {
                    // Any other length leaves trackingNumber null. Because substring end indexes
                    // are exclusive, the three cases yield 15, 12 and 14 characters.
                    if (rawData.length() == 22)
                    {
                        trackingNumber = rawData.substring(7, 22); // Tracking number is between pos 7 & 21
                    }
                    else if (rawData.length() == 32)
                    {
                        trackingNumber = rawData.substring(16, 28); // Tracking number is between pos 16 & 27
                    }
                    else if (rawData.length() == 34)
                    {
                        trackingNumber = rawData.substring(20, 34); // Tracking number is between pos 20 & 33
                    }
                }
                else if (result.getBarcodeSymbology() == BarcodeSymbology.CODABAR)
                {
                    // A 16-character scan keeps its first 12 characters.
                    if (rawData.length() == 16)
                    {
                        trackingNumber = rawData.substring(0, rawData.length() - 4); // Drop the last 4 characters
                    }
                }

                if (trackingNumber != null)
                {
                    // Strip leading zeros.
                    for (int i = 0; i < trackingNumber.length(); i++)
                    {
                        if (trackingNumber.charAt(i) != '0')
                        {
                            trackingNumber = trackingNumber.substring(i);
                            break;
                        }
                    }

                    // Create the URL to track package.
                    trackingUrl = String.format(Locale.ENGLISH, "https://www.fedex.com/apps/fedextrack/?action=track&trackingnumber=%s", trackingNumber);
                }
                break;
            case 1:
                // UPS Tracking
                trackingUrl = String.format(Locale.ENGLISH, "https://www.ups.com/track?tracknum=%s", result.getData());
                break;
            case 2:
                // DHL Tracking
                trackingUrl = String.format(Locale.ENGLISH, "https://www.dhl.com/en/express/tracking.html?AWB=%s&brand=DHL", result.getData());
                break;
            case 3:
                // DHL Tracking
                trackingUrl = String.format(Locale.ENGLISH, "https://www.dhl.com/us-en/home/tracking.html?tracking-id=%s&submit=1", result.getData());
                break;
            // In String.format, %% produces a literal percent sign, so the address contains %3D
            // while %s takes the raw scan text.
            case 4:
                // Amazon Product Info
                trackingUrl = String.format(Locale.ENGLISH, "http://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%%3Daps&field-keywords=%s", result.getData());
                break;
            case 5:
                // Walmart Product Info
                trackingUrl = String.format(Locale.ENGLISH, "https://www.walmart.com/search/?query=%s", result.getData());
                break;
            case 6:
                // Home Depot Product Info
                trackingUrl = String.format(Locale.ENGLISH, "https://www.homedepot.com/s/%s?NCNI-5", result.getData());
                break;
            case 7:
                // Lowes Product Info
                trackingUrl = String.format(Locale.ENGLISH, "https://www.lowes.com/search?searchTerm=%s", result.getData());
                break;
        }

        if (trackingUrl != null)
        {
            // Open web page with tracking URL.
            Uri webpage = Uri.parse(trackingUrl);
            Intent search = new Intent(Intent.ACTION_VIEW, webpage);

            // If no app can open the address, the ActivityNotFoundException is only logged.
            try
            {
                this.startActivity(search);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFileOpened(int fileNumber) { }

    @Override
    public void onFileSaved(int fileNumber, String path, DataDestination destination)
    {
        // FILE adds a completion log entry built from the save directory and path. EMAIL passes
        // the path to ProductTypeMatcher.sendEmail with the recipients and texts from
        // BarcodeSettings. Other destinations do nothing before the erase check.
        switch (destination)
        {
            case FILE:
                // Add a log entry
                viewModel.addLogEntry(new TextItem(fileNumber + " "
                        + getString(R.string.sync_is_completed) + " " +
                        ProductTypeMatcher.getSaveDirectory() + "/" + path));
                break;
            case EMAIL:
                // Email the file.
                BarcodeSettings barcodeSettings = BarcodeSettings.getInstance(this);
                ProductTypeMatcher.sendEmail(this, barcodeSettings.getEmailTo(),
                        barcodeSettings.getEmailCc(), barcodeSettings.getEmailSubject(),
                        barcodeSettings.getEmailText(), path);
                break;
            default:
                break;
        }

        // For every destination, a fileNumber above zero then starts an erase through the view
        // model; zero or a negative number skips it.
        if (fileNumber > 0 && viewModel != null)
        {
            viewModel.startErase();
        }
    }

    @Override
    public void vibrate()
    {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
        {
            // Cancelling first stops any ongoing vibration, so each call gives one fresh 300 ms
            // pulse.
            v.cancel();
            v.vibrate(300);
        }
    }
}
