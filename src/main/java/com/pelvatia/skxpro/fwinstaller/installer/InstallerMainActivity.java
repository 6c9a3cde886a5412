/*
 * Detects one specific USB serial device, reads its identity and version strings with short text
 * commands, and flashes firmware images bundled as app assets, one item at a time in priority
 * order. USB attach and permission broadcasts lead to openDevice, which queues loadDeviceInfo on a
 * worker thread. Its result is posted to onDeviceConnected on the main thread, which may build the
 * queue through queueFlashItems. Each item is read and sent by flashItem on the worker, and a
 * FlashCallback posts progress, errors and completion back to the main thread, where
 * onFlashFinished starts the next item or waits for the device to reconnect. The three item lists,
 * currentItem and the version strings are shared by both threads, and the one-permit commandLock
 * keeps device queries, HID commands and port closing from overlapping.
 */
package com.pelvatia.skxpro.fwinstaller.installer;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.SKXProApplication;
import com.pelvatia.skxpro.fwinstaller.installer.firmware.FirmwareInfo;
import com.pelvatia.skxpro.fwinstaller.installer.main.InstallerMainFragment;
import com.pelvatia.skxpro.fwinstaller.installer.serial.CdcAcmSerialDriver;
import com.pelvatia.skxpro.fwinstaller.installer.serial.UsbSerialDriver;
import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.ConnectionState;
import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.FlashError;
import com.pelvatia.skxpro.fwinstaller.installer.transfer.BlockFirmwareSender;
import com.pelvatia.skxpro.fwinstaller.installer.transfer.FirmwareSender;
import com.pelvatia.skxpro.fwinstaller.installer.transfer.KdcFirmwareSender;
import com.pelvatia.skxpro.fwinstaller.installer.transfer.LegacyFirmwareSender;
import com.pelvatia.skxpro.fwinstaller.installer.transfer.TransferCallback;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Receives the fragment's toggle and upgrade callbacks. The two toggles only set flags that later
 * steps read. Upgrade requests go through onUpgradeRequested.
 */
public class InstallerMainActivity extends AppCompatActivity implements InstallerMainFragment.InstallerMainListener {
    private static final String TAG = InstallerMainActivity.class.getSimpleName();

    private TextView statusText;
    private InstallerMainFragment upgradeFragment;
    /**
     * Dedicated looper thread for blocking serial work. Opening after an attach, loadDeviceInfo
     * and flashItem all run here, not on the UI thread.
     */
    private HandlerThread workerThread;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the main looper.
     * FlashCallback also posts through it, which lets the attach receiver cancel pending
     * completion work.
     */
    private Handler mainHandler;
    private Handler workerHandler;
    private UsbSerialDriver usbTransport;
    private UsbDevice usbDevice;
    /**
     * Set by onSilentModeToggled. When true, upgrades start without the final confirmation dialog,
     * and a fresh connection with selected items starts flashing by itself.
     */
    private boolean autoUpgrade;
    /**
     * Seeded from the hid_mode launch extra and changed by onHidModeToggled. When true,
     * applyHidModeIfNeeded sends the HID command sequence on back press and after the queue
     * drains.
     */
    private boolean hidMode;
    /**
     * One accumulation buffer reused by every reader and by sendHidModeCommands. Each clears it
     * before and after use, so two of them must not run at the same time.
     */
    private final ArrayList<Byte> responseBytes = new ArrayList<>();
    /**
     * Single permit guarding the serial port. loadDeviceInfo holds it for its whole query run, and
     * disconnectDevice and HID commands take it. openDevice reports the port as busy instead of
     * reopening while it is taken.
     */
    private final Semaphore commandLock = new Semaphore(1);
    /**
     * Sender for the item being flashed. Its listener is cleared before it is replaced and on
     * destroy, so an old callback cannot act on the activity.
     */
    private FirmwareSender flasher;
    /**
     * This and the next five strings are reset to empty by disconnectDevice. Empty means not read,
     * and onDeviceConnected disconnects when any of them is empty.
     */
    private String serialNumber = "";
    private String modelName = "";
    private String firmwareVersion = "";
    private String revision = "";
    private String atmegaVersion = "";
    private String ccg2Version = "";
    private ProgressDialog waitDialog;
    private ProgressDialog progressDialog;
    private AlertDialog warningDialog;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Weak self-reference handed to callbacks and posted lambdas, so queued work does not keep a
     * destroyed activity alive.
     */
    private WeakReference<InstallerMainActivity> activityRef;
    private boolean agingMode;
    /**
     * Set when a FlashCallback is built and cleared when that item finishes. If it is still
     * non-null on reconnect, an item was cut off mid-transfer.
     */
    public FirmwareInfo currentItem;
    /**
     * Aging cycle counters and per-bucket sums of transfer time in ms, read only by
     * showAgingResult.
     */
    private int totalCount;
    private int successCount;
    private long kdcTotalMs;
    private long atmegaTotalMs;
    private long pdTotalMs;

    /**
     * Finishes the activity on the in-app close broadcast, which usbPermissionReceiver sends when
     * USB permission is denied.
     */
    private final BroadcastReceiver appCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Handles the reply to requestUsbPermission and acts only on the expected vendor and product
     * IDs. A grant opens the device right here on the main thread. A denial shows a toast and
     * broadcasts the close action, restricted to this package.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelvatia.skxpro.USB_PERMISSION".equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device.getVendorId() == 7232 && device.getProductId() == 1081) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        openDevice(device);
                    } else {
                        Toast.makeText(context, R.string.error_usb_permission, Toast.LENGTH_LONG).show();
                        Intent appCloseIntent = new Intent("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE");
                        appCloseIntent.setPackage(getPackageName());
                        context.sendBroadcast(appCloseIntent);
                    }
                }
            }
        }
    };

    /**
     * Ignores all USB events unless the application is in INSTALLER mode. Attaching the expected
     * device opens it on the worker after 500 ms. On detach, the port is disconnected only when
     * the detached device's name matches the open one, so other USB devices are left alone.
     */
    private final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (((SKXProApplication) getApplication()).getMode() != SKXProApplication.AppMode.INSTALLER) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && device.getVendorId() == 7232 && device.getProductId() == 1081) {
                    // Drops every pending main-thread post, including a delayed completion message
                    // from showFinishDialog. A device that comes back is then handled by the
                    // connect path instead.
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.post(() -> dismissDialog(waitDialog));
                    workerHandler.postDelayed(() -> openDevice(device), 500L);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String deviceName = device != null ? device.getDeviceName() : null;
                String currentDeviceName = usbDevice != null ? usbDevice.getDeviceName() : null;
                if (deviceName != null && currentDeviceName != null && deviceName.compareTo(currentDeviceName) == 0) {
                    disconnectDevice();
                }
            }
        }
    };

    /**
     * Queue of items still to flash, sorted by priority, so index 0 is the next item after
     * queueFlashItems. A completed transfer removes its item, while an error leaves the item in
     * place.
     */
    public List<FirmwareInfo> pendingItems = new ArrayList<>();
    /**
     * Items finished in normal mode, which the completion dialog lists. agingItems collects the
     * same for aging runs.
     */
    public List<FirmwareInfo> completedItems = new ArrayList<>();
    public List<FirmwareInfo> agingItems = new ArrayList<>();

    /**
     * Main-thread task that closes the progress dialog and, when a message is given, shows it with
     * one button. It holds the activity weakly, so a late post does nothing after destruction.
     */
    private static class MessageRunnable implements Runnable {
        private final WeakReference<InstallerMainActivity> activityRef;
        private final String title;
        private final String message;
        private final int buttonTextRes;

        MessageRunnable(InstallerMainActivity activity, String title, String message, int buttonTextRes) {
            activityRef = new WeakReference<>(activity);
            this.title = title;
            this.message = message;
            this.buttonTextRes = buttonTextRes;
        }

        @Override
        public void run() {
            InstallerMainActivity activity = activityRef.get();
            if (activity != null) {
                activity.dismissProgressDialog();
                if (message != null) {
                    activity.showMessageDialog(activity, title, message, buttonTextRes);
                }
            }
        }
    }

    /**
     * One instance per flashed item, created on the worker in flashItem. Every callback that
     * touches the UI posts to the given handler, which is mainHandler, so all bookkeeping runs on
     * the main thread.
     */
    private static class FlashCallback implements TransferCallback {
        private long startTime = 0L;
        private long endTime = 0L;
        private final WeakReference<InstallerMainActivity> activityRef;
        private final FirmwareInfo item;
        private final Handler handler;

        FlashCallback(InstallerMainActivity activity, FirmwareInfo item, Handler handler) {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
            this.handler = handler;
            activity.currentItem = item;
        }

        /**
         * Records the start time. endTime is taken when the finish task runs on the main thread,
         * so a measured time spans from prepare to that moment.
         */
        @Override
        public void onPrepare() {
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void onError(FlashError error) {
            // FAIL_ACK and WRITE_FAIL share one message, which names the item.
            String message;
            switch (error) {
                case FIRMWARE_VERSION:
                    message = "Getting Firmware version is failed. Please turn on the device again or plug in it again.";
                    break;
                case BOOTLOADER_VERSION:
                    message = "Getting BootLoader version is failed. Please turn on the device again or plug in it again.";
                    break;
                case FAIL_ACK:
                case WRITE_FAIL:
                    message = "The " + item.getName() + " firmware update is failed. Please turn on the device again or plug in it again.";
                    break;
                case EXCEPTION:
                    message = "The firmware upgrade was aborted due to an exception. Please turn on the device again or plug in it again.";
                    break;
                case NOT_RESPONSE:
                    message = "KDC device does not response. Please try it later.";
                    break;
                default:
                    message = "An unknown error occurred. Please try it later or restart the application.";
                    break;
            }
            // The failed item stays in pendingItems and currentItem stays set. On the next
            // connect, onDeviceConnected therefore offers to retry the remaining items.
            InstallerMainActivity activity = activityRef.get();
            if (activity != null) {
                handler.post(new MessageRunnable(activity, "Warning", message, R.string.dialog_ok));
            }
        }

        @Override
        public void onTransferStart() {
        }

        /**
         * Completion is forwarded to the main thread, and no list changes happen on the sender's
         * thread.
         */
        @Override
        public void onComplete() {
            InstallerMainActivity activity = activityRef.get();
            if (activity != null) {
                handler.post(() -> onFlashFinished(activity));
            }
        }

        @Override
        public void onProgress(int total, int current) {
            // Computed in double, so 100 times current cannot overflow int. For example, current
            // 512 of total 2048 gives 25.0, truncated to 25.
            int percent = (int) (100.0d * current / total);
            InstallerMainActivity activity = activityRef.get();
            if (activity != null) {
                handler.post(() -> activity.updateProgress(percent));
            }
        }

        /**
         * Runs on the main thread. It removes the finished item from the head of the queue and
         * records it. It then waits for a reconnect, re-reads the Interface version, shows the
         * final dialog, or starts the next head item.
         */
        private void onFlashFinished(InstallerMainActivity activity) {
            activity.dismissProgressDialog();
            this.endTime = System.currentTimeMillis();
            activity.pendingItems.remove(item);
            activity.currentItem = null;
            // Durations are bucketed by item name. "SKX Interface" goes to atmegaTotalMs, "SKX
            // Power Delivery" to pdTotalMs, and every other name to kdcTotalMs. Aging items go to
            // agingItems, not completedItems, so the completion dialog does not list them.
            if (activity.agingMode) {
                // In aging mode the item records how long its transfer took
                this.item.setTransferTime((this.endTime - this.startTime));
                String name = this.item.getName();
                if (!name.equals("SKX Interface")) {
                    if (!name.equals("SKX Power Delivery")) {
                        activity.kdcTotalMs += this.item.getTransferTime();
                    } else {
                        activity.pdTotalMs += this.item.getTransferTime();
                    }
                } else {
                    activity.atmegaTotalMs += this.item.getTransferTime();
                }
                if (!activity.agingItems.contains(item)) {
                    activity.agingItems.add(item);
                }
            } else if (!activity.completedItems.contains(item)) {
                activity.completedItems.add(item);
            }
            // A verified item shows the wait-for-reconnect dialog. On reconnect, onDeviceConnected
            // finds currentItem null with items left and resumes the queue, keeping the completed
            // list.
            if (item.isVerified()) {
                showFinishDialog(activity, item.getRebootTimeout());
                return;
            }
            boolean isSkxInterface = item.getName().equals("SKX Interface");
            // While the phone reports charging or full, a finished "SKX Interface" item takes the
            // same wait-for-reconnect path as a verified item.
            if (isSkxInterface && activity.isCharging()) {
                showFinishDialog(activity, item.getRebootTimeout());
                return;
            }
            // Re-reads the ATMega version ("I","b") after an SKX Interface write. The Interface
            // menu item is reselected only if it still reports newer.
            if (isSkxInterface) {
                activity.refreshAtmegaVersion();
            }
            // The dialog text is built from completedItems before the lists are cleared, so this
            // order must be kept.
            if (activity.pendingItems.isEmpty()) {
                activity.applyHidModeIfNeeded();
                activity.showInstallComplete(activity);
                activity.completedItems.clear();
                activity.agingItems.clear();
            } else {
                // Posts the next head item to the worker. The queue is already sorted, so no
                // re-sort is needed.
                activity.startFlash(activity.pendingItems.get(0));
            }
        }

        /**
         * delay is the item's reboot timeout in milliseconds. With a value of 0 the wait dialog stays
         * until the device reconnects. With a value above 0, the dialog is replaced by a
         * completion message after that many ms and all lists are cleared.
         */
        private void showFinishDialog(InstallerMainActivity activity, int delay) {
            // Aging mode shows a cancelable dialog with no timeout, and cancelling turns aging off
            // and shows the averages. Otherwise the plain wait dialog is shown and, with a
            // positive delay, replaced later.
            if (activity != null) {
                if (activity.agingMode) {
                    activity.showCancelableWaitDialog(activity, "Upgrading " + item.getName() + " firmware is completed.\r\nPlease wait for SKX to be connected again.\r\nAging Test will stop if cancelled.", dialog -> {
                        activity.agingMode = false;
                        activity.showAgingResult();
                    });
                    return;
                }
                activity.showWaitDialog(activity, "Upgrading " + item.getName() + " firmware is completed.\r\nPlease wait for SKX to be connected again.");
                // The delayed task sits on mainHandler. If the device attaches before it fires,
                // the attach receiver removes it and the reconnect flow takes over.
                if (delay > 0) {
                    handler.postDelayed(() -> {
                        activity.dismissDialog(activity.waitDialog);
                        activity.showInstallCompleteMessage(activity, activity.getString(R.string.manual_reboot_required));
                        activity.pendingItems.clear();
                        activity.completedItems.clear();
                        activity.agingItems.clear();
                    }, delay);
                }
            }
        }
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * broadcast without keeping a registration. Any status other than charging or full, including
     * the -1 default, counts as not charging.
     */
    private boolean isCharging() {
        int status = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra("status", -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Replaces the queue with the selected items of sourceItems, sorts them and starts the first.
     * Callers that requeue the current queue pass a copy, because pendingItems is cleared first
     * and would otherwise empty the source. With resetProgress false the completed lists are kept,
     * which is used when resuming after a reconnect.
     */
    private void queueFlashItems(List<FirmwareInfo> sourceItems, boolean resetProgress) {
        pendingItems.clear();
        if (resetProgress) {
            completedItems.clear();
            agingItems.clear();
        }
        if (sourceItems == null) {
            return;
        }
        for (FirmwareInfo item : sourceItems) {
            if (item.isSelected()) {
                pendingItems.add(item);
            }
        }
        // With no selected items the queue stays empty and nothing starts.
        if (pendingItems.size() <= 0) {
            return;
        }
        // Sorts by ascending priority, so priorities 2, 0, 1 flash in the order 0, 1, 2. The sort
        // is stable, so equal priorities keep their selection order.
        Collections.sort(pendingItems, (left, right) -> {
            if (left.getPriority() > right.getPriority()) {
                return 1;
            }
            return left.getPriority() < right.getPriority() ? -1 : 0;
        });
        startFlash(pendingItems.get(0));
    }

    private void showConnectionWait() {
        Toast.makeText(this, R.string.wait_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * Work is posted only while the worker thread is alive. Once onDestroy quits it, the request
     * is dropped.
     */
    private void startFlash(FirmwareInfo item) {
        if (workerThread != null && workerThread.isAlive()) {
            workerHandler.post(() -> flashItem(item));
        }
    }

    /**
     * Returns true once the request is issued, not when it is granted, and the answer arrives
     * later through usbPermissionReceiver. A SecurityException or a missing UsbManager gives
     * false.
     */
    private boolean requestUsbPermission(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            try {
                // On API 31 and above, when the app also targets 31 or above, the flags add
                // mutability, because the system fills in the device and grant extras. Request
                // code 3 identifies this PendingIntent.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31 && getApplicationInfo().targetSdkVersion >= 31) {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                }
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 3, new Intent("com.pelvatia.skxpro.USB_PERMISSION").setPackage(getPackageName()), flags));
                return true;
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    private void showPreparingWait() {
        showWaitDialog(this, "Preparing upgrade...");
    }

    private void hideWaitDialog() {
        dismissDialog(waitDialog);
    }

    private void showWaitForDevice() {
        showWaitDialog(this, "");
    }

    /**
     * Yes on the remaining-items dialog requeues a copy of what is left and starts over with empty
     * completed lists.
     */
    private void onConfirmQueue(DialogInterface dialog, int which) {
        queueFlashItems(new ArrayList<>(pendingItems), true);
    }

    /**
     * No on the remaining-items dialog abandons the interrupted queue.
     */
    private void onCancelQueue(DialogInterface dialog, int which) {
        pendingItems.clear();
        completedItems.clear();
        agingItems.clear();
    }

    /**
     * Main-thread step after loadDeviceInfo. It checks the read data and pushes it to the
     * fragment. It then starts a new session, resumes a queue after a reconnect, shows the final
     * dialog, or asks whether to retry an interrupted queue.
     */
    private void onDeviceConnected() {
        InstallerMainActivity activity = activityRef.get();
        connectionState = ConnectionState.CONNECTED;
        statusText.setText("Connected");
        // modelName is empty when the serial number was missing or did not map to a known variant,
        // and in either case the device is dropped.
        if (modelName.isEmpty()) {
            if (activity != null) {
                Toast.makeText(activity, R.string.error_check_model_name, Toast.LENGTH_LONG).show();
            }
            disconnectDevice();
            return;
        } else if (TextUtils.isEmpty(firmwareVersion) || TextUtils.isEmpty(revision) || TextUtils.isEmpty(atmegaVersion) || TextUtils.isEmpty(ccg2Version)) {
            if (activity != null) {
                Toast.makeText(activity, R.string.error_check_firmware_version, Toast.LENGTH_LONG).show();
            }
            disconnectDevice();
            return;
        } else {
            upgradeFragment.applySettings(modelName, serialNumber, firmwareVersion, revision, atmegaVersion, ccg2Version, true, agingMode, pendingItems.isEmpty());
            // An empty queue means no upgrade is in flight.
            if (pendingItems.isEmpty()) {
                // In aging mode, each clean connect counts as one successful cycle and reruns
                // every selected menu item from scratch.
                if (agingMode) {
                    if (completedItems.isEmpty()) {
                        successCount++;
                        totalCount++;
                        queueFlashItems(upgradeFragment.getMenuItems(), true);
                    }
                } else if (completedItems.isEmpty()) {
                    // Normal mode with nothing done yet. Selected menu items start here only under
                    // autoUpgrade; otherwise the user starts them from the fragment.
                    int updatableCount = 0;
                    for (FirmwareInfo item : upgradeFragment.getMenuItems()) {
                        if (item.isSelected()) {
                            updatableCount++;
                        }
                    }
                    if (updatableCount > 0) {
                        if (autoUpgrade) {
                            queueFlashItems(upgradeFragment.getMenuItems(), true);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_upgrade_already, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Completed items with an empty queue mean the last item finished on the
                    // wait-for-reconnect path. In that case the final dialog appears here.
                    applyHidModeIfNeeded();
                    showInstallComplete(activity);
                }
                completedItems.clear();
                agingItems.clear();
                return;
            }
            // Items remain but none is in progress, because the previous item finished on the
            // wait-for-reconnect path. The rest continue, keeping the completed list.
            if (currentItem == null) {
                queueFlashItems(new ArrayList<>(pendingItems), false);
                return;
            }
            // An item was in progress when the connection dropped or the transfer failed. The user
            // is asked whether to flash the remaining items again, and the heading uses the
            // singular or plural string by count.
            StringBuilder message = new StringBuilder();
            message.append(getString(pendingItems.size() == 1 ? R.string.error_remain_item : R.string.error_remain_items));
            message.append("\n");
            for (FirmwareInfo item : pendingItems) {
                message.append(item.getName()).append(" ").append("firmware").append("\n");
            }
            warningDialog = createYesNoDialog(activity, getString(R.string.dialog_warning_title), message.toString(), (dialog, which) -> onConfirmQueue(dialog, which), (dialog, which) -> onCancelQueue(dialog, which));
            return;
        }
    }

    private void hideWaitDialogAfterLoad() {
        dismissDialog(waitDialog);
    }

    /**
     * Worker-thread query run that holds commandLock throughout. Meanwhile openDevice reports the
     * port as busy, and disconnectDevice waits until the run ends.
     */
    private void loadDeviceInfo() {
        boolean waitingForBootloader = false;
        try {
            commandLock.acquire();
            if (!pendingItems.isEmpty()) {
                waitingForBootloader = TextUtils.equals(pendingItems.get(0).getName(), "SKX Interface");
            }
            // When the next queued item is "SKX Interface", this waits 5000 ms behind a preparing
            // dialog before querying. That dialog is hidden here, so the finally block skips its
            // own hide.
            if (waitingForBootloader) {
                mainHandler.post(this::showPreparingWait);
                Thread.sleep(5000L);
                mainHandler.post(this::hideWaitDialog);
            } else {
                mainHandler.post(this::showWaitForDevice);
            }
            // Discards bytes left in the port, so the first reply is not mixed with stale data.
            usbTransport.drain();
            // Queries run in a fixed order, and onDeviceConnected is posted only if none throws. A
            // reader that times out or gets '!' returns null. A null serial number becomes an empty
            // model name, and null versions count as empty, so either way the device is
            // disconnected.
            serialNumber = readSerialNumber();
            modelName = serialToModelName(serialNumber);
            firmwareVersion = readFirmwareVersion();
            revision = readRevision();
            atmegaVersion = readAtmegaVersion();
            ccg2Version = readCcg2Version();
            mainHandler.post(this::onDeviceConnected);
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            firmwareVersion = "";
            revision = "";
            atmegaVersion = "";
            ccg2Version = "";
            mainHandler.post(this::disconnectDevice);
        } finally {
            if (!waitingForBootloader) {
                mainHandler.post(this::hideWaitDialogAfterLoad);
            }
            commandLock.release();
        }
    }

    /**
     * Main-thread UI update after disconnectDevice. The fragment receives the cleared strings with
     * the connected flag set to false.
     */
    private void onDeviceDisconnected() {
        connectionState = ConnectionState.DISCONNECTED;
        statusText.setText("Disconnected");
        dismissDialog(warningDialog);
        if (upgradeFragment != null) {
            upgradeFragment.applySettings(modelName, serialNumber, firmwareVersion, revision, atmegaVersion, ccg2Version, false, agingMode, pendingItems.isEmpty());
        }
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    private void onLowBatteryExit(DialogInterface dialog, int which) {
        finish();
    }

    private void onConfirmUpgradeList(List<FirmwareInfo> items, DialogInterface dialog, int which) {
        queueFlashItems(items, true);
    }

    private void onDialogBack(DialogInterface dialog, int which) {
        onBackPressed();
    }

    private void onDialogCancel(DialogInterface dialog) {
        onBackPressed();
    }

    private void showDownloadWait(InstallerMainActivity activity, FirmwareInfo item) {
        if (activity != null) {
            showProgressDialog(activity, "Please wait for " + item.getName() + " firmware download to complete.");
        }
    }

    /**
     * A firmware asset that cannot be read aborts the whole queue, not just the item.
     */
    private void onReadFailed(InstallerMainActivity activity) {
        dismissDialog(progressDialog);
        pendingItems.clear();
        completedItems.clear();
        agingItems.clear();
        if (activity != null) {
            Toast.makeText(activity, getString(R.string.error_read_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * HID commands are sent before leaving, blocking the main thread until commandLock is free.
     */
    @Override
    public void onBackPressed() {
        applyHidModeIfNeeded();
        super.onBackPressed();
    }

    /**
     * On first creation the fragment is built and added, with the hid_mode extra forwarded as its
     * argument. On recreation the fragment manager's restored instance is used instead. The
     * worker, handlers, serial driver and receivers are then set up, and a device scan runs only
     * when the battery reads at least 15 percent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        activityRef = new WeakReference<>(this);
        if (savedInstanceState == null) {
            Bundle fragmentArgs = null;
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                Bundle extras = launchIntent.getExtras();
                if (extras != null && extras.containsKey("hid_mode")) {
                    hidMode = extras.getBoolean("hid_mode", false);
                    fragmentArgs = new Bundle();
                    fragmentArgs.putBoolean("hid_mode", hidMode);
                }
            }
            InstallerMainFragment fragment = InstallerMainFragment.newInstance();
            upgradeFragment = fragment;
            if (fragmentArgs != null) {
                fragment.setArguments(fragmentArgs);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, upgradeFragment).commit();
        } else {
            upgradeFragment = (InstallerMainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText("SKX_A7VA_x148_031x");
        }
        statusText = findViewById(R.id.status_text);
        if (workerThread == null) {
            workerThread = new HandlerThread("FWInstallerThread");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        mainHandler = new Handler();
        usbTransport = new CdcAcmSerialDriver(this);
        registerReceiver(usbPermissionReceiver, new IntentFilter("com.pelvatia.skxpro.USB_PERMISSION"));
        registerReceiver(appCloseReceiver, new IntentFilter("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbAttachReceiver, usbFilter);
        // At 14 percent, for example, a non-cancelable dialog appears whose OK button finishes the
        // activity, and no scan runs.
        if (readBatteryLevel() < 15) {
            createOkDialog(this, getString(R.string.dialog_warning_title), getString(R.string.warning_phone_low_battery), R.string.dialog_ok, (dialog, which) -> onLowBatteryExit(dialog, which), false);
        } else {
            scanUsbDevices(true);
        }
    }

    /**
     * disconnectDevice posts onDeviceDisconnected to mainHandler, but that post is removed a few
     * steps later, so no UI update runs after destroy. The worker's queue is emptied before the
     * thread quits.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectDevice();
        if (flasher != null) {
            flasher.clearListener();
        }
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            workerThread.quit();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        try {
            unregisterReceiver(usbPermissionReceiver);
            unregisterReceiver(appCloseReceiver);
            unregisterReceiver(usbAttachReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onHidModeToggled(boolean enabled) {
        hidMode = enabled;
    }

    @Override
    public void onSilentModeToggled(boolean enabled) {
        autoUpgrade = enabled;
    }

    /**
     * All lists are cleared first, so a new request discards any interrupted queue even when it
     * then returns early.
     */
    @Override
    public void onUpgradeRequested(List<FirmwareInfo> items) {
        StringBuilder summary = new StringBuilder();
        pendingItems.clear();
        completedItems.clear();
        agingItems.clear();
        if (items == null) {
            return;
        }
        if (connectionState != ConnectionState.CONNECTED) {
            Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
            return;
        }
        int updatableCount = 0;
        for (FirmwareInfo item : items) {
            if (item.isSelected()) {
                summary.append(item.getName()).append(" firmware\n");
                updatableCount++;
            }
        }
        if (updatableCount == 0) {
            showMessageDialog(this, getString(R.string.dialog_warning_title), getString(R.string.error_upgrade_already), R.string.dialog_ok);
            return;
        }
        // Without autoUpgrade, Yes on the final warning queues the list with reset progress, and
        // No does nothing.
        if (autoUpgrade) {
            queueFlashItems(items, true);
        } else {
            warningDialog = createCancelableYesNoDialog(this, getString(R.string.dialog_final_warning_title), getString(R.string.warning_upgrade_firmware), (dialog, which) -> onConfirmUpgradeList(items, dialog, which), null, true);
        }
    }

    /**
     * Sends the HID command sequence as six single-byte writes, each with a 100 ms timeout, then
     * waits for a reply ending in '@' or '!'.
     */
    private boolean sendHidModeCommands() throws IOException {
        byte[] receiveBuffer = new byte[512];
        usbTransport.write("G".getBytes(), 100);
        usbTransport.write("n".getBytes(), 100);
        usbTransport.write("U".getBytes(), 100);
        usbTransport.write("S".getBytes(), 100);
        usbTransport.write("2".getBytes(), 100);
        usbTransport.write("#".getBytes(), 100);
        responseBytes.clear();
        // Up to 30 reads of up to 100 ms each, so about 3 seconds of silence ends in false. Only
        // the last byte of each chunk is checked.
        int remainingReads = 30;
        while (true) {
            int retries = remainingReads - 1;
            if (remainingReads <= 0) {
                return false;
            }
            Arrays.fill(receiveBuffer, (byte) 0);
            int bytesRead = usbTransport.read(receiveBuffer, 100);
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    responseBytes.add(receiveBuffer[i]);
                }
                // A reply ends with '@' on success or '!' on failure
                int terminator = bytesRead - 1;
                if (receiveBuffer[terminator] == 64) {
                    return true;
                }
                if (receiveBuffer[terminator] == 33) {
                    return false;
                }
            }
            remainingReads = retries;
        }
    }

    /**
     * Runs only when HID mode is on and a device is open. It blocks its thread until commandLock
     * is free. Its callers here are all on the main thread, where the toast can be shown. The
     * reply result is not used.
     */
    private void applyHidModeIfNeeded() {
        if (hidMode && usbDevice != null) {
            commandLock.acquireUninterruptibly();
            try {
                sendHidModeCommands();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(this, R.string.error_change_hid, Toast.LENGTH_LONG).show();
            } finally {
                commandLock.release();
            }
        }
    }

    /**
     * Accepts null and does nothing for a dialog that is not showing.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * OK and cancelling go to the given listeners, and show() returns the dialog already
     * displayed.
     */
    private AlertDialog createOkCancelDialog(Context context, String title, String message, int buttonTextRes, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonTextRes, okListener).setOnCancelListener(cancelListener).setCancelable(true).show();
    }

    private AlertDialog createOkDialog(Context context, String title, String message, int buttonTextRes, DialogInterface.OnClickListener okListener, boolean cancelable) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonTextRes, okListener).setCancelable(cancelable).show();
    }

    /**
     * Returns true when the port opens, and also when it is busy, which ends scanUsbDevices.
     * Returns false after issuing a permission request or when the open fails. Any previous port
     * is closed first, and on success the queries are queued on the worker.
     */
    private boolean openDevice(UsbDevice device) {
        boolean isOpen = false;
        if (device != null && device.getVendorId() == 7232 && device.getProductId() == 1081) {
            if (!hasUsbPermission(this, device)) {
                requestUsbPermission(this, device);
                return false;
            } else if (commandLock.availablePermits() <= 0) {
                mainHandler.post(this::showConnectionWait);
                return true;
            } else {
                disconnectDevice();
                try {
                    isOpen = usbTransport.open(device);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (isOpen) {
                    usbDevice = device;
                    workerHandler.post(this::loadDeviceInfo);
                } else {
                    disconnectDevice();
                }
            }
        }
        return isOpen;
    }

    private AlertDialog createYesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        return createCancelableYesNoDialog(context, title, message, yesListener, noListener, false);
    }

    /**
     * Waits for any running query or HID command to finish, closes the port, resets every device
     * string and posts the UI update. It is called from both the main and the worker thread.
     */
    private void disconnectDevice() {
        try {
            commandLock.acquire();
            if (usbTransport != null) {
                usbTransport.close();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        usbDevice = null;
        modelName = "";
        serialNumber = "";
        firmwareVersion = "";
        revision = "";
        atmegaVersion = "";
        ccg2Version = "";
        mainHandler.post(this::onDeviceDisconnected);
        commandLock.release();
    }

    private AlertDialog createCancelableYesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, boolean cancelable) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_yes, yesListener).setNegativeButton(R.string.dialog_no, noListener).setCancelable(cancelable).show();
    }

    /**
     * From API 21 the capacity property gives the percent directly. Older devices use level
     * divided by scale from the sticky battery broadcast, so level 150 with scale 200 gives 0.75,
     * returned as 75.
     */
    private int readBatteryLevel() {
        if (Build.VERSION.SDK_INT >= 21) {
            return ((BatteryManager) getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra("level", -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra("scale", -1) : -1;
        double batteryPercent = level;
        double batteryScale = scale;
        return (int) ((batteryPercent / batteryScale) * 100.0d);
    }

    private void showInstallComplete(Context context) {
        showInstallCompleteMessage(context, null);
    }

    /**
     * Sends "I","v" and returns the reply text without its final '@', or null. The five readers
     * share one scheme. Each writes its command and gathers chunks into responseBytes until a
     * chunk ends with '@' (success) or '!' (failure), or 30 reads of up to 100 ms pass. On success
     * the gathered bytes are copied back into the 512-byte buffer, and all but the last are
     * decoded.
     */
    private String readRevision() throws IOException {
        String version = null;
        byte[] receiveBuffer = new byte[512];
        usbTransport.write("I".getBytes(), 100);
        usbTransport.write("v".getBytes(), 100);
        responseBytes.clear();
        int readLoops = 30;
        boolean responseReceived = false;
        while (true) {
            int retries = readLoops - 1;
            if (readLoops <= 0) {
                break;
            }
            Arrays.fill(receiveBuffer, (byte) 0);
            int bytesRead = usbTransport.read(receiveBuffer, 100);
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    responseBytes.add(receiveBuffer[i]);
                }
                int terminator = bytesRead - 1;
                if (receiveBuffer[terminator] == 64) {
                    responseReceived = true;
                    break;
                } else if (receiveBuffer[terminator] == 33) {
                    break;
                }
            }
            readLoops = retries;
        }
        if (responseReceived) {
            for (int i = 0; i < responseBytes.size(); i++) {
                receiveBuffer[i] = responseBytes.get(i);
            }
            // A reply "1.2@" arriving as "1." then "2@" leaves 4 bytes in responseBytes, and the
            // result is "1.2", decoded with the platform default charset.
            version = new String(receiveBuffer, 0, responseBytes.size() - 1);
        }
        responseBytes.clear();
        return version;
    }

    /**
     * Lists completedItems under a singular or plural heading and adds extraMessage when it is
     * non-empty. OK and cancel both call onBackPressed, so closing the dialog leaves the screen,
     * after HID commands when they are enabled.
     */
    private void showInstallCompleteMessage(Context context, String extraMessage) {
        StringBuilder message = new StringBuilder();
        message.append(getString(completedItems.size() == 1 ? R.string.install_complete : R.string.install_completes));
        message.append("\n\n");
        for (FirmwareInfo item : completedItems) {
            message.append(item.getName()).append("\n");
        }
        if (extraMessage != null && !extraMessage.isEmpty()) {
            message.append("\n").append(extraMessage);
        }
        createOkCancelDialog(context, context.getString(R.string.dialog_information_title), message.toString(), R.string.dialog_ok, (dialog, which) -> onDialogBack(dialog, which), dialog -> onDialogCancel(dialog));
    }

    /**
     * Sends the single command "V" and uses the same read scheme and result as readRevision.
     */
    private String readFirmwareVersion() throws IOException {
        String version = null;
        byte[] receiveBuffer = new byte[512];
        usbTransport.write("V".getBytes(), 100);
        responseBytes.clear();
        int readLoops = 30;
        boolean responseReceived = false;
        while (true) {
            int retries = readLoops - 1;
            if (readLoops <= 0) {
                break;
            }
            Arrays.fill(receiveBuffer, (byte) 0);
            int bytesRead = usbTransport.read(receiveBuffer, 100);
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    responseBytes.add(receiveBuffer[i]);
                }
                int terminator = bytesRead - 1;
                if (receiveBuffer[terminator] == 64) {
                    responseReceived = true;
                    break;
                } else if (receiveBuffer[terminator] == 33) {
                    break;
                }
            }
            readLoops = retries;
        }
        if (responseReceived) {
            for (int i = 0; i < responseBytes.size(); i++) {
                receiveBuffer[i] = responseBytes.get(i);
            }
            version = new String(receiveBuffer, 0, responseBytes.size() - 1);
        }
        responseBytes.clear();
        return version;
    }

    /**
     * Horizontal bar with the default maximum of 100, fed percentages by updateProgress. It is not
     * cancelable, so it closes only through dismissProgressDialog or onReadFailed.
     */
    private void showProgressDialog(Context context, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sends "I","b". refreshAtmegaVersion re-reads this value after an Interface write.
     */
    private String readAtmegaVersion() throws IOException {
        String version = null;
        byte[] receiveBuffer = new byte[512];
        usbTransport.write("I".getBytes(), 100);
        usbTransport.write("b".getBytes(), 100);
        responseBytes.clear();
        int readLoops = 30;
        boolean responseReceived = false;
        while (true) {
            int retries = readLoops - 1;
            if (readLoops <= 0) {
                break;
            }
            Arrays.fill(receiveBuffer, (byte) 0);
            int bytesRead = usbTransport.read(receiveBuffer, 100);
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    responseBytes.add(receiveBuffer[i]);
                }
                int terminator = bytesRead - 1;
                if (receiveBuffer[terminator] == 64) {
                    responseReceived = true;
                    break;
                } else if (receiveBuffer[terminator] == 33) {
                    break;
                }
            }
            readLoops = retries;
        }
        if (responseReceived) {
            for (int i = 0; i < responseBytes.size(); i++) {
                receiveBuffer[i] = responseBytes.get(i);
            }
            version = new String(receiveBuffer, 0, responseBytes.size() - 1);
        }
        responseBytes.clear();
        return version;
    }

    /**
     * Overwrites waitDialog, so only the latest wait dialog can be dismissed through this field.
     */
    private void showWaitDialog(Context context, String message) {
        waitDialog = ProgressDialog.show(context, "", message);
    }

    /**
     * A null serial, or one shorter than 10 characters, gives an empty name.
     */
    private String serialToModelName(String code) {
        // The third character of the serial number tells the product variant
        if (code == null || code.length() < 10) {
            code = "";
        } else {
            code = code.substring(2, 3);
        }
        // A serial whose third character is "n", such as "abn1234567", takes the "n" case. Any
        // character without a case gives "", which onDeviceConnected treats as unknown.
        switch (code) {
            case "m":
                return "SKXPRO";
            case "n":
                return "SKX5";
            default:
                return "";
        }
    }

    /**
     * The only wait dialog the user can cancel, used by aging mode.
     */
    private void showCancelableWaitDialog(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        waitDialog = ProgressDialog.show(context, "", message);
        waitDialog.setCancelable(true);
        waitDialog.setOnCancelListener(cancelListener);
    }

    /**
     * Sends "I","d" and uses the same read scheme and result as readRevision.
     */
    private String readCcg2Version() throws IOException {
        String version = null;
        byte[] receiveBuffer = new byte[512];
        usbTransport.write("I".getBytes(), 100);
        usbTransport.write("d".getBytes(), 100);
        responseBytes.clear();
        int readLoops = 30;
        boolean responseReceived = false;
        while (true) {
            int retries = readLoops - 1;
            if (readLoops <= 0) {
                break;
            }
            Arrays.fill(receiveBuffer, (byte) 0);
            int bytesRead = usbTransport.read(receiveBuffer, 100);
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    responseBytes.add(receiveBuffer[i]);
                }
                int terminator = bytesRead - 1;
                if (receiveBuffer[terminator] == 64) {
                    responseReceived = true;
                    break;
                } else if (receiveBuffer[terminator] == 33) {
                    break;
                }
            }
            readLoops = retries;
        }
        if (responseReceived) {
            for (int i = 0; i < responseBytes.size(); i++) {
                receiveBuffer[i] = responseBytes.get(i);
            }
            version = new String(receiveBuffer, 0, responseBytes.size() - 1);
        }
        responseBytes.clear();
        return version;
    }

    /**
     * Sends "M". The result feeds serialToModelName, so a null here ends in an empty model name.
     */
    private String readSerialNumber() throws IOException {
        String serial = null;
        byte[] receiveBuffer = new byte[512];
        usbTransport.write("M".getBytes(), 100);
        responseBytes.clear();
        int readLoops = 30;
        boolean responseReceived = false;
        while (true) {
            int retries = readLoops - 1;
            if (readLoops <= 0) {
                break;
            }
            Arrays.fill(receiveBuffer, (byte) 0);
            int bytesRead = usbTransport.read(receiveBuffer, 100);
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    responseBytes.add(receiveBuffer[i]);
                }
                int terminator = bytesRead - 1;
                if (receiveBuffer[terminator] == 64) {
                    responseReceived = true;
                    break;
                } else if (receiveBuffer[terminator] == 33) {
                    break;
                }
            }
            readLoops = retries;
        }
        if (responseReceived) {
            for (int i = 0; i < responseBytes.size(); i++) {
                receiveBuffer[i] = responseBytes.get(i);
            }
            serial = new String(receiveBuffer, 0, responseBytes.size() - 1);
        }
        responseBytes.clear();
        return serial;
    }

    /**
     * False for a null context or device, or when UsbManager is unavailable.
     */
    private boolean hasUsbPermission(Context context, UsbDevice device) {
        if (context == null || device == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager != null && usbManager.hasPermission(device);
    }

    /**
     * With true, only devices that already have permission are opened, so no prompt appears. With
     * false, openDevice requests permission for each match. The loop stops at the first device for
     * which openDevice returns true, and onCreate passes true.
     */
    private void scanUsbDevices(boolean requestPermissionIfNeeded) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == 7232 && device.getProductId() == 1081 && (!requestPermissionIfNeeded || hasUsbPermission(this, device)) && openDevice(device)) {
                    return;
                }
            }
        }
    }

    /**
     * Runs on the worker thread. The item's file name names the asset. The whole
     * asset is read with a single read sized by available(), and any shortfall is treated as a
     * read failure.
     */
    private void flashItem(FirmwareInfo item) {
        AssetManager assetManager = getAssets();
        InstallerMainActivity activity = activityRef.get();
        // The progress dialog is shown before the asset is read, so a read failure goes through
        // onReadFailed, which closes it.
        mainHandler.post(() -> showDownloadWait(activity, item));
        byte[] rawBytes = null;
        byte[] payload = null;
        int readLength = 0;
        int available = 0;
        try {
            InputStream firmwareStream = assetManager.open(item.getFileName());
            try {
                available = firmwareStream.available();
                rawBytes = new byte[available];
                readLength = firmwareStream.read(rawBytes);
            } catch (Throwable ex) {
                if (firmwareStream != null) {
                    try {
                        firmwareStream.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw ex;
            }
            firmwareStream.close();
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }
        // A missing asset leaves rawBytes null and a short read leaves the lengths unequal, and in
        // both cases the queue is dropped.
        if (rawBytes == null || available != readLength) {
            mainHandler.post(() -> onReadFailed(activity));
            return;
        }
        // Detaches the previous sender, so its late callbacks no longer reach the activity or
        // finish an item.
        if (flasher != null) {
            flasher.clearListener();
        }
        int payloadIndex;
        String name = item.getName();
        // The item name selects both the decoding and the sender. SKX Interface data is
        // hex-decoded for the legacy sender. SKX data is sent raw. Power Delivery data is decoded
        // into bytes plus a record count that sizes the block sender.
        switch (name) {
            case "SKX Interface":
                try {
                    // The decoded list is unboxed into a primitive array. An empty decode or an
                    // IndexOutOfBoundsException leaves payload null.
                    ArrayList<Byte> decodedBytes = LegacyFirmwareSender.decodeHexPayload(rawBytes);
                    if (!decodedBytes.isEmpty()) {
                        payload = new byte[decodedBytes.size()];
                        payloadIndex = 0;
                        Iterator<Byte> it = decodedBytes.iterator();
                        while (it.hasNext()) {
                            payload[payloadIndex] = it.next();
                            payloadIndex++;
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
                flasher = new LegacyFirmwareSender();
                break;
            case "SKX":
                payload = rawBytes;
                flasher = new KdcFirmwareSender();
                break;
            case "SKX Power Delivery":
                int recordCount = 0;
                try {
                    Pair<ArrayList<Byte>, Integer> decodePair = BlockFirmwareSender.decodeHexRecords(rawBytes);
                    if (decodePair.first != null && decodePair.second != null) {
                        ArrayList<Byte> decodedBytes = decodePair.first;
                        // recordCount stays 0 when either half of the pair is null or decoding
                        // throws.
                        recordCount = decodePair.second;
                        if (!decodedBytes.isEmpty()) {
                            payload = new byte[decodedBytes.size()];
                            payloadIndex = 0;
                            Iterator<Byte> it = decodedBytes.iterator();
                            while (it.hasNext()) {
                                payload[payloadIndex] = it.next();
                                payloadIndex++;
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
                flasher = new BlockFirmwareSender(recordCount);
                break;
            default:
                break;
        }
        // The callback gets mainHandler so UI work happens on the main thread, while sendFirmware
        // itself runs on this worker thread.
        flasher.setListener(new FlashCallback(activity, item, mainHandler));
        flasher.setPort(usbTransport);
        flasher.sendFirmware(payload);
    }

    /**
     * Runs on the main thread from onFlashFinished, and only while connected. On an IOException
     * the previous version string is restored and the menu is left as it was.
     */
    private void refreshAtmegaVersion() {
        String savedVersion = atmegaVersion;
        if (connectionState == ConnectionState.CONNECTED) {
            try {
                atmegaVersion = readAtmegaVersion();
                for (FirmwareInfo item : upgradeFragment.getMenuItems()) {
                    if (item.getName().equals("SKX Interface")) {
                        item.setLocalVersion(atmegaVersion);
                        item.setSelected(item.isNewer());
                    }
                }
                upgradeFragment.refreshMenu();
            } catch (IOException ex) {
                ex.printStackTrace();
                atmegaVersion = savedVersion;
            }
        }
    }

    /**
     * Averages each bucket over totalCount, the number of aging cycles counted, and shows 0 when
     * there are none. For example, kdcTotalMs of 90000 over 3 cycles shows 30000 msec. The
     * pdTotalMs average appears under the CCG2 label.
     */
    private void showAgingResult() {
        long avgKdc = totalCount != 0 ? kdcTotalMs / totalCount : 0L;
        long avgAtmega = 0L;
        if (totalCount != 0) {
            avgAtmega = atmegaTotalMs / totalCount;
        }
        long avgPd = 0L;
        if (totalCount != 0) {
            avgPd = pdTotalMs / totalCount;
        }
        createOkDialog(this, "Aging Result", "KDC Average: " + avgKdc + " msec\nAtmega Average: " + avgAtmega + " msec\nCCG2 Average: " + avgPd + " msec\nTotal: " + totalCount + " , Success: " + successCount, R.string.dialog_ok, null, true);
    }

    /**
     * Shown cancelable with no click action. It is used for flash errors and for the
     * nothing-to-upgrade notice.
     */
    public AlertDialog showMessageDialog(Context context, String title, String message, int buttonTextRes) {
        return createOkDialog(context, title, message, buttonTextRes, null, true);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Does nothing when the progress dialog is not showing, so progress posts that arrive after it
     * closes have no effect.
     */
    public void updateProgress(int progress) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
        }
    }
}
