/*
 * Drives the reader sync screen. As a ProtocolObserver it receives reader events from the shared
 * ScannerConfigManager, turns barcodes, tags, card tracks, NFC ids and GPS data into text, and
 * routes each message through logMessage to the on-screen list, a file writer or the settings'
 * sync queue. Connection status codes update statusText and, on connect, post a clock sync and a
 * one-time firmware check to a Handler. onSaveClick runs a stored-data sync whose listener opens
 * the file writer at start and closes it at the end. attachSettings and attachView must be called
 * before events arrive; onCleared unregisters, releases the manager and disposes subscriptions.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableField;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig;
import com.pelvatia.skxpro.fwinstaller.installer.version.VersionChecker;
import com.pelvatia.skxpro.fwinstaller.ktsync.DataDestination;
import com.pelvatia.skxpro.fwinstaller.ktsync.BarcodeSettings;
import com.pelvatia.skxpro.fwinstaller.ktsync.file.ProductTypeMatcher;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.ble.smart.BeepVolume;
import app.ble.smart.CardReadResult;
import app.ble.smart.CardType;
import app.ble.smart.ComplianceState;
import app.ble.smart.KdcDeviceInfo;
import app.ble.smart.DeviceInfo;
import app.ble.smart.DeviceType;
import app.ble.smart.KdcReader;
import app.ble.smart.ScanResult;
import app.ble.smart.StoredDataListener;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceSyncViewModel extends SyncBaseViewModel {

    private static final String TAG = DeviceSyncViewModel.class.getSimpleName();

    /**
     * Shared instance from getInstance; this model registers itself as a listener in the
     * constructor.
     */
    private ScannerConfigManager deviceManager;

    /**
     * Holds the Rx subscriptions this model starts; once it is disposed in onCleared,
     * startListening and startConnecting add nothing.
     */
    private CompositeDisposable disposables;
    private Disposable listenSubscription;
    private Disposable connectSubscription;
    /**
     * Checked in onConnectionStateChanged together with isRetryPending before retryConnection is
     * called; null or disposed means no reconnect subscription is live.
     */
    private Disposable reconnectSubscription;

    /**
     * Set by attachView; most UI calls are skipped while it is null.
     */
    private SyncView view;

    /**
     * Set at the end of checkFirmwareVersion whatever its outcome, so the check runs only for the
     * first connection in this model's life.
     */
    private boolean initialized = false;

    public ObservableField<String> statusText = new ObservableField<>("Disconnected");

    /**
     * Backing list for the on-screen log; foreground messages are appended by logMessage and
     * removed only by onClearClick.
     */
    public ObservableArrayList<TextItem> logEntries = new ObservableArrayList<>();

    /**
     * Last device reported as connecting or connected.
     */
    private DeviceInfo currentDevice;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that built this
     * model.
     */
    private Handler handler;
    /**
     * Set by attachSettings; read without null checks by logMessage and the reader callbacks.
     */
    private BarcodeSettings settings;

    /**
     * Open only between a save session's onStart and its onResult or onFinish; logMessage writes
     * to it for FILE and EMAIL.
     */
    private Writer fileWriter;
    private String filePath;
    /**
     * Non-null while a stored-data sync is running; onSaveClick refuses to start another, and
     * onFileOpenResult clears it when the sync cannot start.
     */
    private StoredDataListener fileSession;

    public DeviceSyncViewModel(Application application) {
        super(application);

        deviceManager = ScannerConfigManager.getInstance(application);
        deviceManager.addListener(this);

        disposables = new CompositeDisposable();
        handler = new Handler();
    }




    /**
     * Walks the attached USB devices and reports whether one has a single fixed vendor and product
     * id pair; false when the context or the USB service is unavailable.
     */
    private boolean isUsbReaderAttached() {

        Context appContext = getApplication().getApplicationContext();
        if (appContext == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            if (device.getVendorId() == 7232 && device.getProductId() == 1088) {
                return true;
            }
        }
        return false;
    }

    /**
     * False whenever no device is connected; missing KdcDeviceInfo pass a null model to the
     * matcher.
     */
    private boolean isAltDeviceType() {
        KdcReader device = deviceManager.getDevice();

        boolean checker = false;

        if(device != null && device.isConnected()) {
            KdcDeviceInfo params = device.getDeviceInfo();
            checker = ProductTypeMatcher.isAltProduct(params != null ? params.getModel() : null);
        }
        return checker;
    }
    /**
     * Same shape as isAltDeviceType, but asks the matcher whether the connected model is supported
     * at all; false with no connected device.
     */
    private boolean isDeviceTypeSupported() {
        KdcReader device = deviceManager.getDevice();

        boolean checker = false;

        if(device != null && device.isConnected()) {
            KdcDeviceInfo params = device.getDeviceInfo();
            checker = ProductTypeMatcher.isSupportedProduct(params != null ? params.getModel() : null);
        }
        return checker;
    }


    /**
     * Builds text from len bytes starting at offset; byte values of zero or below, including every
     * byte above 127 since Java bytes are signed, become spaces. With option 1 the loop starts at
     * index 1, so the result has len - 1 characters, and PREFIXES[demoType] is placed in front.
     * Example: bytes {0x02, 'h', 'i'}, len 3, option 1, demoType 2 gives PREFIXES[2] + "hi".
     */
    private String bytesToText(byte[] data, int offset, int len, int option, int demoType) {
        StringBuilder stringBuilder = new StringBuilder();

        // with option 1 the first byte selects a prefix instead of being printed
        int pos = (option == 1) ? 1 : 0;

        for (int ii = pos; ii < len; ii++) {
            stringBuilder.append((data[offset + ii] > 0) ? ((char) data[offset + ii]) : ' ');
        }

        // A demoType outside PREFIXES throws ArrayIndexOutOfBoundsException, which parseCardData
        // catches and turns into null.
        if (option == 1) {
            stringBuilder.insert(0, ProductTypeMatcher.PREFIXES[demoType]);
        }

        return stringBuilder.toString();
    }

    /**
     * Decodes the barcode bytes with the platform default charset and sends them to the configured
     * destination; null data logs nothing.
     */
    private void logRawData(CardReadResult result) {

        if (result.getBarcodeData() != null) {
            String message = new String(result.getBarcodeData());
            logMessage(message, settings.getDataDestination());
        }
    }

    /**
     * Joins the tracks that are present as labelled lines, e.g. track1 and track3 give "track1
     * [..]\n" followed by "track3 [..]". With no tracks the empty string is still listed, since
     * logMessage rejects only null. INTERNAL means it is shown but never written.
     */
    private void logTrackData(CardReadResult result) {
        String[] data = new String[3];
        data[0] = result.getTrack1String();
        data[1] = result.getTrack2String();
        data[2] = result.getTrack3String();

        StringBuilder stringBuilder = new StringBuilder();

        if (data[0] != null) {
            stringBuilder.append("track1 [")
                         .append(data[0])
                         .append("]\n");
        }

        if (data[1] != null) {
            stringBuilder.append("track2 [")
                         .append(data[1])
                         .append("]\n");
        }

        if (data[2] != null) {
            stringBuilder.append("track3 [")
                         .append(data[2])
                         .append("]");
        }

        logMessage(stringBuilder.toString(), DataDestination.INTERNAL);
    }

    /**
     * While in the background, messages go only to settings.syncQueue and are neither written nor
     * listed. Otherwise FILE writes only when connection params exist, EMAIL writes only to an
     * open writer, and INTERNAL writes nothing. Every foreground message is also added to
     * logEntries. A view must be attached before this runs.
     */
    private void logMessage(String message, DataDestination destination) {

        // A null message or destination is dropped silently, so a result without a value leaves no
        // entry.
        if (message == null || destination == null) {
            return;
        }

        if (view.isInBackground()) {
            settings.syncQueue.offer(message);
        } else {
            switch (destination) {
                case INTERNAL:
                default:
                    break;
                case FILE:
                    // During a save session the open writer takes the message; otherwise it is
                    // appended directly to the per-serial file that buildFilePath names. Without
                    // device info nothing is written, but the message is still listed.
                    String serialNumber;
                    KdcReader device = deviceManager.getDevice();
                    KdcDeviceInfo params = device != null ? device.getDeviceInfo() : null;
                    if (params != null) {
                        serialNumber = params.getSerialNumber();
                        if (fileWriter != null) {
                            try {
                                Log.d(TAG, "Write data into file");
                                fileWriter.write(message);
                            } catch (IOException e) {
                                // A failed write is only printed; the message still reaches the
                                // list below.
                                e.printStackTrace();
                            }
                        } else {
                            ProductTypeMatcher.appendToFile(getApplication(), ProductTypeMatcher.buildFilePath(serialNumber), message);
                        }
                    }
                    break;
                case EMAIL:
                    if (fileWriter != null) {
                        try {
                            Log.d(TAG, "Write data into file");
                            fileWriter.write(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

            }
            // Reached for every destination, so the list shows each foreground message even when
            // writing failed or was skipped.
            TextItem item = new TextItem(message);
            addLogEntry(item);
        }
    }

    /**
     * The NFC uid follows the configured destination, unlike track and entered-text results, which
     * are only listed.
     */
    private void logResult(CardReadResult result) {
        String message = result.getNfcUid();
        logMessage(message, settings.getDataDestination());
    }

    private void logText(CardReadResult result) {
        String message = result.getValueEnteredString();
        logMessage(message, DataDestination.INTERNAL);
    }

    /**
     * Rx callbacks for startErase: progress is shown on subscribe, and success, error or
     * completion each hide it, so the dialog closes whichever way the erase ends.
     */
    private void onEraseStarted(Disposable disposable) {
        if (view != null) {
            view.showProgress(R.string.dialog_erasing);
        }
    }

    private void onResult(Boolean aBoolean) {
        if (view != null) {
            view.hideProgress();
        }
    }

    private void onFailure(Throwable ex) {
        ex.printStackTrace();

        if (view != null) {
            view.hideProgress();
        }

    }

    private void onFinished() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * On an error or a false result the sync never started, so the writer and session are cleared;
     * otherwise onSaveClick would keep reporting a sync in progress.
     */
    private void onFileOpenResult(Boolean aBoolean, Throwable error) {
        if (error != null || !aBoolean) {
            fileWriter = null;
            fileSession = null;

            if (error != null) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Posted on each connect. A device that reports keeping its own time is only read; any other
     * connected device has its clock set to now. Expects the manager to return a device.
     */
    private void syncDeviceTime() {
        KdcReader device = deviceManager.getDevice();
        KdcDeviceInfo params = device.getDeviceInfo();

        if (device.isConnected()) {
            if (params != null && params.keepsDeviceTime()) {
                device.getDateTimeAsInt();
            } else {
                device.setDateTimeNow();
            }

        }
    }

    /**
     * Picks the required revision, atmega and ccg2 ids (entry 1 of each FirmwareConfig array) by
     * device type, swapping the ccg2 id for serials the version checker matches. Each reported
     * version is trimmed and compared as a string; the first component whose required id sorts
     * after it flags an update, e.g. required "0302" against reported "0301 " gives a positive
     * compareTo. Unsupported devices skip all of this, including the beep settings.
     */
    private void checkFirmwareVersion() {

        boolean needToUpdate = false;
        KdcReader device = deviceManager.getDevice();
        KdcDeviceInfo params = device.getDeviceInfo();

        // Stays empty without device info; the serial checks below may then throw, and the catches
        // keep the default ccg2 id.
        String number = "";
        if (params != null) {
            number = params.getSerialNumber();
        }

        if (isDeviceTypeSupported()) {
            String requiredRevision;
            String requiredAtmega;
            String requiredCcg2;

            if (isAltDeviceType()) {
                requiredRevision = FirmwareConfig.m285Revisions[1];
                requiredAtmega = FirmwareConfig.atmegaFirmwareIds[1];
                requiredCcg2 = FirmwareConfig.ccg2FirmwareIds[1];

                try {
                    if (VersionChecker.matchesAltSerial(number)) {
                        requiredCcg2 = FirmwareConfig.ccg2_0311Ids[1];
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException ex) {
                    ex.printStackTrace();
                }
            } else {
                requiredRevision = FirmwareConfig.m285RevisionsB[1];
                requiredAtmega = FirmwareConfig.atmega5147Ids[1];
                requiredCcg2 = FirmwareConfig.ccg2FirmwareIdsB[1];

                try {
                    if (VersionChecker.matchesSerial(number)) {
                        requiredCcg2 = FirmwareConfig.ccg2_0311Ids[1];
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            // A missing revision is not treated as outdated; checking moves on to the next
            // component.
            String version = device.getRevision();
            if (version != null) {
                needToUpdate = (requiredRevision.compareTo(version.trim()) > 0);
            } else {
                needToUpdate = false;
            }

            if (!needToUpdate) {
                version = device.getAtmegaVersion();
                if (version != null) {
                    needToUpdate = (requiredAtmega.compareTo(version.trim()) > 0);
                }
            }

            if (!needToUpdate) {
                version = device.getCcg2Version();
                if (version != null) {
                    needToUpdate = (requiredCcg2.compareTo(version.trim()) > 0);
                }
            }

            if (needToUpdate) {
                if (view != null) {
                    view.showUpdateRequired();
                }
            } else {
                // Only runs when nothing is outdated. A reading beep above 0 turns the device
                // buzzer off; 0 or less sets HIGH, but only when the buzzer is currently NONE, so
                // a chosen non-zero level is kept.
                int beep = settings.getReadingBeep();
                BeepVolume buzzerMode = device.getBeepVolume();

                if (beep > 0) {
                    if (buzzerMode != BeepVolume.NONE) {
                        device.setBeepVolume(BeepVolume.NONE);
                    }
                } else if(buzzerMode == BeepVolume.NONE){
                    device.setBeepVolume(BeepVolume.HIGH);
                }
            }

        }

        initialized = true;
    }

    /**
     * Only MIFARE types are parsed; others return null, so onTagReceived falls back to
     * getRecord. Any index past the end returns null through the catch.
     */
    private String parseCardData(byte[] rawData, CardType cardType) {
        if (rawData == null || cardType == null) {
            return null;
        }

        String result = null;

        try {
            if (cardType == CardType.MIFARE_1K || cardType == CardType.MIFARE_4K ||
                    cardType == CardType.MIFARE_UL || cardType == CardType.MIFARE_UL_C ||
                    cardType == CardType.MIFARE_DESFIRE) {
                int recordType = -1;
                int length = -1;
                int headerLength = 0;
                int pos;
                int padding = 0;
                int id = 0;
                short paddingFlag = 0;
                byte[] ndefRecord = null;

                // block of type 3; a length byte of 255 means a two-byte length follows
                byte first = rawData[0];
                // Any other first byte leaves ndefRecord null, so the method returns null.
                if (first == 3) {
                    byte second = rawData[1];
                    int tmpLen = second & 0xFF;

                    pos = 2;
                    if (tmpLen == 255) {
                        byte[] recordSize = new byte[2];

                        pos = 4;
                        // Bytes 2 and 3 hold the long length, so data starts at index 4 instead of
                        // 2.
                        System.arraycopy(rawData, 2, recordSize, 0, 2);
                        int recordLength = ProductTypeMatcher.toInt(recordSize);
                        tmpLen = recordLength;
                    }

                    // Clamps a declared length that runs past the buffer. Example: 10 bytes
                    // starting 3, 20 give pos 2 and a copy of 8 bytes.
                    if (rawData.length < pos + tmpLen) {
                        tmpLen = rawData.length - pos;
                    }
                    ndefRecord = new byte[tmpLen];
                    System.arraycopy(rawData, pos, ndefRecord, 0, tmpLen);
                }

                if (ndefRecord != null) {
                    // Bit 4 selects a one-byte length, bit 3 adds a padding byte, and bits 0-2
                    // become the option for bytesToText. Example: 0xD1 gives recordType 1, paddingFlag
                    // 0 and headerLength 1.
                    recordType = (ndefRecord[0] & 0x10) >> 4;
                    paddingFlag = (short)((ndefRecord[0] & 0x08) >> 3);
                    headerLength = ndefRecord[0] & 0x07;
                    // Count of bytes skipped before the text, together with any padding.
                    id = ndefRecord[1] & 0xFF;

                    // A one-byte length at index 2, or a four-byte length at indexes 2 to 5.
                    if (recordType == 1) {
                        length = ndefRecord[2] & 0xFF;
                        pos = 3;
                    } else {
                        byte[] recordSize = new byte[4];
                        System.arraycopy(ndefRecord, 2, recordSize, 0, 4);
                        length = ProductTypeMatcher.toInt(recordSize);
                        pos = 6;
                    }



                    if (paddingFlag == 1) {
                        // The padding byte's value is read and added to the skip, not just its
                        // presence.
                        padding = ndefRecord[pos++];
                    }

                    pos += id + padding;

                    // Example with 0xD1, id 1 and length 5: pos goes to 3 then 4, and the byte at
                    // 4 both picks the prefix and is skipped by bytesToText because option is 1.
                    int demoType = ndefRecord[pos];

                    // Keeps bytesToText inside the record when the declared length is too long.
                    int textLength = Math.min(length, ndefRecord.length - pos);
                    result = bytesToText(ndefRecord, pos, textLength, headerLength, demoType);
                }
            }
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            arrayIndexOutOfBoundsException.printStackTrace();
        }

        return result;
    }




    /**
     * Chooses among the attached USB devices: with a name, the first entry whose device name
     * equals it; with null, the first entry. A null or empty list does nothing. The connect
     * subscription is tracked in disposables and errors are only printed.
     */
    public void connectDevice(String name) {

        KdcReader device = deviceManager.getDevice();
        ArrayList<DeviceInfo<?>> list = device.getDevices("AttachedUsbDevice");
        DeviceInfo<?> deviceInfo = null;
        if (list == null || list.isEmpty()) {
            return;
        }

        if (name != null) {
            for (DeviceInfo<?> tmp : list) {
                if (tmp.getDeviceName().equals(name)) {
                    deviceInfo = tmp;
                    break;
                }
            }
        } else {
            deviceInfo = list.get(0);
        }
        disposables.add(deviceManager.connectDevice(deviceInfo).subscribe(result -> {}, Throwable::printStackTrace));
    }

    /**
     * Disconnects through the manager; the result is ignored and errors are printed.
     */
    public void listenForDevices() {
        disposables.add(deviceManager.disconnect().subscribe(result -> {}, Throwable::printStackTrace));
    }

    /**
     * Does nothing unless erase is enabled in settings. Results are observed on the main thread so
     * the progress callbacks can touch the view.
     */
    public void startErase() {
        if (settings.isEraseMemory()) {
            disposables.add(deviceManager.eraseStoredRecords()
                                        .doOnSubscribe(this::onEraseStarted)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(this::onResult, this::onFailure, this::onFinished));
        }
    }

    public boolean isDeviceConnected() {
        KdcReader device = deviceManager.getDevice();
        return (device != null && device.isConnected());
    }

    public boolean hasAttachedDevices() {
        KdcReader device = deviceManager.getDevice();
        ArrayList<DeviceInfo<?>> list = device.getDevices("AttachedUsbDevice");
        // A null or empty list both count as no attached devices.
        return ((list != null) && (list.size() > 0));
    }

    @Override
    public void onDataReceived(ScanResult result) {
        if (result != null && result.getDataText() != null) {
            logMessage(result.getDataText(), DataDestination.INTERNAL);
        }
    }

    /**
     * Maps reader status codes to status text. 0 and 4 also tell the view the connection closed, 2
     * records the device and calls startConnecting, 7 calls startListening then startConnecting,
     * 1, 5 and 8 only set text, and any other code is treated as a connection.
     */
    @Override
    public void onConnectionStateChanged(DeviceInfo<?> deviceInfo, int statusCode) {

        String message = "";

        switch (statusCode) {
            case 0:
                if (view != null) {
                    view.onConnectionClosed();
                }

                if ((reconnectSubscription == null || reconnectSubscription.isDisposed()) && !isRetryPending()) {
                    retryConnection();
                }

                message = "Disconnected";
                break;
            default:
                // any other status means the device is connected
                String extra = "";

                // Unrecognised subtypes are labelled as BLE.
                switch (deviceInfo.getSubType()) {
                    default:
                        extra = "[BLE]";
                        break;
                    case "CLASSIC":
                        extra = "[Bluetooth]";
                        break;
                    case "USBDEVICE":
                        extra = "[USB]";
                        break;
                }

                currentDevice = deviceInfo;
                message = deviceInfo.getKdcName() + " " + extra + " Connected";
                // Posted rather than run inline, so both run after this callback returns, on the
                // handler's thread; the firmware check is posted only until initialized is set.
                handler.post(this::syncDeviceTime);

                if (!initialized) {
                    handler.post(this::checkFirmwareVersion);
                }
                break;
            case 2:
                message = "Connecting to " + deviceInfo.getDeviceName();
                currentDevice = deviceInfo;
                startConnecting();
                break;
            case 1:
                message = "Listening..";
                break;
            case 4:
                message = "Connection Lost";

                if (view != null) {
                    view.onConnectionClosed();
                }

                if ((reconnectSubscription == null || reconnectSubscription.isDisposed()) && !isRetryPending()) {
                    retryConnection();
                }
                break;
            case 5:

                if (reconnectSubscription == null || reconnectSubscription.isDisposed()) {
                    isRetryPending();
                }

                message = "Connection Failed";
                break;
            case 7:
                message = "Initializing a device";

                startListening();
                startConnecting();

                break;
            case 8:
                message = "Initializing Failed";
                break;
        }

        if (!message.isEmpty()) {
            setStatus(message);
        }
    }

    @Override
    public void onTagReceived(ScanResult result) {
        if (result != null) {

            String data = "";

            if (result.getDataType() == DeviceType.UHF_LIST) {
                data += result.getRecord();
            } else {
                CardType cardType = result.getNfcTag();
                String parseData = parseCardData(result.getNfcRawData(), cardType);

                if (parseData != null) {
                    if (result.getNfcUidReversed() != null) {
                        data += result.getNfcUidReversed();
                    }

                    if (data.length() != 0) {
                        data += " ";
                    }

                    data += parseData;

                    if (result.getNfcTag() != null && result.getNfcTag().getLabel() != null) {
                        if (data.length() != 0) {
                            data += " ";
                        }

                        data += result.getNfcTag().getLabel();
                    }
                } else {
                    data += result.getRecord();
                }
            }

            logMessage(data, settings.getDataDestination());
        }
    }

    @Override
    public void onDeviceStateChanged(DeviceInfo<?> deviceInfo, int statusCode) {
        if (statusCode == 62464) {
            if (view != null) {
                view.onUsbDeviceAttached((UsbDevice)deviceInfo.getDevice());
            }
        }
    }

    @Override
    public void onBarcodeReceived(ScanResult result) {

        if (result != null && result.getRecord() != null) {
            if (result.getCompliance() == ComplianceState.NONCOMPLIANT && !settings.isSyncNonCompliant()) {
                Log.d(TAG, "Non compliant application data");

                return;
            }

            if (settings.isFeedbackVibrator()) {
                if (view != null) {
                    view.vibrate();
                }
            }

            // isInBackground is called on view directly, so a view must be attached here.
            if (settings.isDemoEnable() && !view.isInBackground()) {
                if (view != null) {
                    view.showDemoPage(result, settings.getDemoType());
                }
            }

            logMessage(result.getRecord(), settings.getDataDestination());
        }
    }

    @Override
    public void onMsrReceived(ScanResult result) {
        if (result != null && result.getMsrData() != null) {
            result.getMsrData();

            logMessage(result.getMsrData(), DataDestination.INTERNAL);
        }
    }

    @Override
    public void onGpsReceived(ScanResult result) {
        if (result != null && result.getGpsData() != null) {
            logMessage(result.getGpsData(), DataDestination.INTERNAL);
        }
    }

    public void onAboutClick(View v) {
        if (view != null) {
            view.showAbout();
        }
    }

    @Override
    public void onResponse(CardReadResult result) {
        if (result != null) {
            switch (result.getEventCode()) {
                case 259:
                    logTrackData(result);
                    break;
                case 270:
                    logText(result);
                    break;
                case 268:
                    logResult(result);
                    break;
                case 267:
                    logRawData(result);
                    break;
            }
        }
    }

    public void onClearClick(View view) {
        logEntries.clear();
    }

    /**
     * Tells the view whether the connected model is supported and whether the fixed USB reader is
     * attached, in that order.
     */
    public void onFirmwareClick(View view) {
        if (this.view != null) {
            this.view.openFirmwareUpdate(isDeviceTypeSupported(), isUsbReaderAttached());
        }
    }

    /**
     * Gives haptic feedback on the clicked view, then starts a factory reset tracked in
     * disposables.
     */
    public void onResetClick(View view) {
        view.performHapticFeedback(0, 2);

        disposables.add(deviceManager.factoryReset().subscribe());

    }

    public void onSdkClick(View view) {
        if (this.view != null) {
            this.view.showSdkPage();
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        if (settings != null) {
            settings.deleteObserver(deviceManager);
        }

        if (deviceManager != null) {
            deviceManager.removeListener(this);
            deviceManager.release();
        }

        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public void onSettingsClick(View v) {
        if (view != null) {
            view.showSettings();
        }
    }

    /**
     * A second click while a session exists only tells the view a sync is in progress. Otherwise a
     * new listener is built and syncStoredData started; onFileOpenResult clears the session if the
     * start fails.
     */
    public void onSaveClick(View v) {
        if (fileSession != null) {
            if (view != null) {
                view.showSyncInProgress();
            }
        } else {
            fileSession = new StoredDataListener() {

                // Id from the first onProgress call with a non-zero id; 0 means none has been
                // seen.
                private int fileId = 0;

                @Override
                public void onResult(int result) {
                    ProductTypeMatcher.closeWriter(fileWriter);

                    fileWriter = null;

                    KdcReader device = deviceManager.getDevice();
                    if (device != null && device.isConnected()) {
                        device.finishSync();
                    }

                    fileSession = null;
                }

                @Override
                public void onStart() {
                    int result = 0;
                    if (settings.getDataDestination() != DataDestination.INTERNAL) {
                        String serialNumber;
                        KdcReader device = deviceManager.getDevice();
                        KdcDeviceInfo params = device != null ? device.getDeviceInfo() : null;
                        if (params != null) {
                            serialNumber = params.getSerialNumber();
                            filePath = ProductTypeMatcher.buildFilePath(serialNumber);

                            fileWriter = ProductTypeMatcher.openWriter(getApplication(), filePath);
                            if (fileWriter == null) {
                                result = 1;
                            }
                        }
                    }

                    if (view != null) {
                        view.onFileOpened(result);
                    }
                }

                @Override
                public void onFinish() {
                    ProductTypeMatcher.closeWriter(fileWriter);

                    fileWriter = null;

                    KdcReader device = deviceManager.getDevice();
                    if (device != null && device.isConnected()) {
                        device.finishSync();
                    }

                    fileSession = null;

                    // Posted so the saved notice runs on the handler's thread after cleanup.
                    handler.post(this::notifyFileSaved);
                }

                @Override
                public void onProgress(int id, int count) {
                    if (fileId == 0) {
                        fileId = id;
                    }
                }

                private void notifyFileSaved() {
                    if (view != null) {
                        view.onFileSaved(fileId, filePath, settings.getDataDestination());
                    }
                }

            };

            disposables.add(deviceManager.syncStoredData(fileSession).subscribe(this::onFileOpenResult));
        }

    }

    /**
     * Registers the manager as an observer of the new settings before calling notifySyncModel.
     * Must run before reader events, since they read settings without a null check.
     */
    public void attachSettings(BarcodeSettings params) {
        settings = params;

        settings.addObserver(deviceManager);
        settings.notifySyncModel();
    }

    public void setStatus(String status) {
        statusText.set(status);
    }

    public void attachView(SyncView newView) {
        this.view = newView;
    }

    public void addLogEntry(TextItem label) {
        logEntries.add(label);
    }

    /**
     * Adds the stored subscription to disposables only when it exists and the container is still
     * live.
     */
    public void startListening() {
        if (!disposables.isDisposed() && listenSubscription != null) {
             disposables.add(listenSubscription);
        }
    }

    /**
     * Same rule for the connect subscription.
     */
    public void startConnecting() {
        if (!disposables.isDisposed() && connectSubscription != null) {
             disposables.add(connectSubscription);
        }
    }

    private boolean retryConnection() {
        return false;
    }

    private boolean isRetryPending() {
        return false;
    }

    /**
     * Lets a ViewModelProvider construct this model with the Application; the requested class is
     * not checked.
     */
    public static class DeviceSyncViewModelFactory implements ViewModelProvider.Factory {

        private final Application application;

        public DeviceSyncViewModelFactory(Application application) {
            this.application = application;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> aClass) {
            return (T) new DeviceSyncViewModel(application);
        }
    }
}
