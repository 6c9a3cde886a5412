/*
 * Listens for USB attach and detach broadcasts and acts only for devices on UsbConnection's
 * supported list. An attach calls startUsbAction(true) on the reader. A detach calls reconnect and
 * then startUsbAction(false), but only when the reader's current service is a UsbConnection and
 * the detached device's name matches the current request.
 */
package app.ble.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

class UsbAttachReceiver extends BroadcastReceiver {
	/**
	 * The weak reference keeps a registered receiver from holding the reader reachable; once the
	 * reader is collected, broadcasts are ignored.
	 */
	private WeakReference<KdcReader> readerRef;

	UsbAttachReceiver(KdcReader r) {
		readerRef = new WeakReference<>(r);
	}

    @Override
	public void onReceive(Context context, Intent intent) {
		final KdcReader reader = readerRef.get();
		final String action = intent.getAction();
		if (reader != null) {
			final ReaderService service = reader.getReaderService();
            final DeviceInfo request = reader.getCurrentDevice();

			// The USB host classes and extras used below exist only from API 12.
			if (Build.VERSION.SDK_INT >= 12) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				// Search for the supported Devices only
				if (device != null && UsbConnection.isSupported(device)) {
					if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
						Log.d("AcmeBroadcastReceiver", "ACTION_USB_DEVICE_ATTACHED: " + device.getDeviceName());
						reader.startUsbAction(true);
					} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
						Log.d("AcmeBroadcastReceiver", "ACTION_USB_DEVICE_DETACHED: " + device.getDeviceName());
						if (request != null
								&& service instanceof UsbConnection) {
							// Comparing device names makes detaching some other supported device
							// leave the current connection untouched.
							if (device.getDeviceName().equals(request.getDeviceName())) {
								reader.reconnect();
								reader.startUsbAction(false);
							}
						} else {
							Log.i("AcmeBroadcastReceiver", "Usb connection is not established yet.");
						}
					}
				}
			}
		}
	}
}
