/*
 * Runs a USB mode screen that keeps the display on while it is open. onCreate reads barcode_type
 * from the launching intent to pick the title and binds a UsbModeViewModel to the layout. It also
 * fetches the ScannerConfigManager instance and the paired barcode type from BarcodeSettings. Two
 * broadcast receivers close the screen: one on the app close action, and one when a USB device
 * with vendor id 7232 is detached while the application is in KTSYNC mode. onDestroy removes both
 * receivers, drops pending Handler work and disconnects the reader the device manager holds.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication.AppMode;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityUsbModeBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.UsbModeViewModel;

import app.ble.smart.KdcReader;

@SuppressLint("MissingPermission")
public class UsbModeActivity extends AppCompatActivity {

    private int barcodeType;
    private UsbModeViewModel viewModel;
    private ScannerConfigManager deviceManager;
    private int pairingBarcodeType;
    private Handler handler;
    private ImageView barcodeImage;

    private final BroadcastReceiver appCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts without an action are ignored rather than compared.
            if (action == null) {
                return;
            }
            if (action.equals("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE")) {
                finish();
            }
        }
    };

    private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The cast throws ClassCastException unless the application object is an
            // SKXProApplication; outside KTSYNC mode every detach is ignored.
            SKXProApplication application = (SKXProApplication) getApplication();
            if (application.getMode() != AppMode.KTSYNC) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Detaches of devices with other vendor ids, or intents without a device extra,
                // leave the screen open.
                if (device != null && device.getVendorId() == 7232) {
                    finish();
                }
            }
        }
    };

    /**
     * Called once from onCreate and matched by unregisterReceivers in onDestroy; unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private void registerReceivers() {
        registerReceiver(appCloseReceiver, new IntentFilter("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbDetachReceiver, filter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(appCloseReceiver);
        unregisterReceiver(usbDetachReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final ActivityUsbModeBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_usb_mode);
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives the default 4.
            barcodeType = intent.getIntExtra("barcode_type", 4);
        }

        // Example: barcode_type 3 picks the action_hid_usb_mode title; the default 4, or any other
        // value, picks action_spp_usb_mode.
        int messageId = (barcodeType == 3)
                ? R.string.action_hid_usb_mode : R.string.action_spp_usb_mode;
        setTitle(messageId);

        final UsbModeViewModel.Factory factory = new UsbModeViewModel.Factory(getApplication());
        // Scoped to this activity, so the same UsbModeViewModel survives configuration changes and
        // the factory builds it only the first time.
        viewModel = new ViewModelProvider(this, factory).get(UsbModeViewModel.class);
        binding.setModel(viewModel);

        // The no-argument Handler binds to the main thread's looper, so anything posted to it runs
        // there.
        handler = new Handler();

        barcodeImage = binding.barcodeView;

        registerReceivers();

        deviceManager = ScannerConfigManager.getInstance(this);
        // Read once here, so later changes to the pairing barcode type do not reach this screen.
        pairingBarcodeType = BarcodeSettings.getInstance(this).getPairingBarcodeType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();

        // A null token removes every pending callback and message, so nothing posted runs after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);

        // getDevice() may return null; disconnect is called only on a non-null reader.
        KdcReader reader = deviceManager.getDevice();
        if (reader != null) {
            reader.disconnect();
        }
    }
}
