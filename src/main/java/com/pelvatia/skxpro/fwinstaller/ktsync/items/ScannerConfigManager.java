/*
 * Wraps a single USB-host KdcReader in one shared instance and turns its configuration API into
 * RxJava streams keyed by text names. Reader callbacks are passed on to registered
 * ProtocolObserver listeners, and BarcodeSettings changes arrive through the java.util.Observer
 * update hook and are copied onto the reader. Reads go through one cold Observable per setting,
 * built by selectValue; the get and load methods concatenate the streams for the requested keys
 * and zip them with those keys into a map. Writes go the other way: each apply or save method maps
 * every key to a private setter, guards it with a connection check and chains the commands with
 * concatWith, so they reach the reader one at a time on the io scheduler. Values travel as text:
 * booleans as "true" or "false", enum settings as their ordinal, and plain numbers in decimal.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.items;

import android.content.Context;

import androidx.core.util.Pair;

import com.pelvatia.skxpro.fwinstaller.ktsync.BarcodeSettings;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import app.ble.smart.AesKeySize;
import app.ble.smart.AffixPosition;
import app.ble.smart.AutoOffSeconds;
import app.ble.smart.AutoOffTime;
import app.ble.smart.AutoOffTimeout;
import app.ble.smart.BarcodeOption;
import app.ble.smart.BarcodeScanMode;
import app.ble.smart.BeepType;
import app.ble.smart.Brightness;
import app.ble.smart.BuzzerSettings;
import app.ble.smart.CardReadResult;
import app.ble.smart.DeviceInfo;
import app.ble.smart.KdcDeviceInfo;
import app.ble.smart.DeviceProfile;
import app.ble.smart.ConnectionType;
import app.ble.smart.DeviceStatus;
import app.ble.smart.EncryptionType;
import app.ble.smart.ExecutionMode;
import app.ble.smart.FrameType;
import app.ble.smart.HidAutoLock;
import app.ble.smart.HidInterval;
import app.ble.smart.HidKeyboard;
import app.ble.smart.InputMode;
import app.ble.smart.KdcReader;
import app.ble.smart.Language;
import app.ble.smart.LicenseStandard;
import app.ble.smart.MemoryOperation;
import app.ble.smart.MemoryType;
import app.ble.smart.MinuteInterval;
import app.ble.smart.OutputFormat;
import app.ble.smart.OutputMode;
import app.ble.smart.BeepVolume;
import app.ble.smart.ReadMode;
import app.ble.smart.ReaderType;
import app.ble.smart.Region;
import app.ble.smart.StoredDataListener;
import app.ble.smart.RfModuleType;
import app.ble.smart.ScanLength;
import app.ble.smart.ScanOptionSet;
import app.ble.smart.ScanResult;
import app.ble.smart.StatusBit;
import app.ble.smart.StatusFlags;
import app.ble.smart.StatusItemType;
import app.ble.smart.StoreMode;
import app.ble.smart.SymbologyConfig;
import app.ble.smart.TagMemoryType;
import app.ble.smart.TerminatorKey;
import app.ble.smart.UhfPowerLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Holds the single reader for the process. release disposes that reader and drops every listener,
 * but the instance and its setting streams stay. The next getInstance call builds a new reader for
 * them, and that is enough because each stream reads the device field only when it is subscribed,
 * not when it is built.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ScannerConfigManager implements Observer {
    private static final String TAG = ScannerConfigManager.class.getSimpleName();

    // Created lazily and assigned only inside getInstance while the lock on the class is held; it
    // is never set back to null, not even by release.
    private static ScannerConfigManager instance = null;
    // A weak reference does not stop the context from being collected, so applyReadingBeep checks
    // get() for null before it loads the sound resource. It is replaced by every initDevice call,
    // including the rebuild after release.
    private WeakReference<Context> contextRef;
    // The reader that every command goes to. It is null after release until getInstance builds a
    // new one. Code that may run in that window copies the field into a local before testing it.
    // The plain getters and setters dereference it directly and depend on a connection check made
    // just before them by selectValue or selectByCondition.
    private KdcReader device;

    // Each stream below is cold. It is built once in initSettingFields and never cached, so every
    // subscription queries the reader again, emits exactly one item and completes. The
    // map-building readers depend on that single item to keep each value lined up with its key
    // name.
    private Observable<String> serialNumber;
    private Observable<String> firmwareVersion;
    private Observable<String> firmwareBuild;
    private Observable<String> btMacAddress;
    private Observable<String> btFirmwareVersion;
    private Observable<Integer> storedDataNum;
    private Observable<Integer> memoryLeft;
    private Observable<Integer> batteryLevel;
    private Observable<Integer> extendedBatteryLevel;
    private Observable<Integer> securityLevel;
    private Observable<Integer> readingTimeout;
    private Observable<Boolean> scanIfConnect;
    private Observable<Integer> minBarcodeLength;
    private Observable<Integer> autoTriggerMode;
    private Observable<Integer> rereadDelay;
    // The three partialDisp streams share position and length with partialPosition and
    // partialLength below, because both pairs of getters query the same reader values; only the
    // two action streams read different reader values.
    private Observable<Integer> partialDispPosition;
    private Observable<Integer> partialDispLength;
    private Observable<Integer> partialDispAction;
    private Observable<Boolean> illumination;
    // Integer streams from here on mostly carry enum ordinals rather than counts. The setters turn
    // the text back into a constant with values()[n], so a value read through these streams can be
    // written back unchanged.
    private Observable<Integer> barcodeScanMode;
    private Observable<Integer> barcodeOption;
    private Observable<Integer> barcodeFormat;
    private Observable<Integer> barcodeTerminator;
    private Observable<Boolean> duplicatedBarcode;
    private Observable<Boolean> ageVerify;
    private Observable<String> editPrefix;
    private Observable<String> editSuffix;
    private Observable<Integer> aimId;
    private Observable<Integer> partialPosition;
    private Observable<Integer> partialLength;
    private Observable<Integer> partialAction;
    private Observable<Integer> deviceProfile;
    private Observable<Boolean> btAutoConnect;
    private Observable<Boolean> btAutoReconnect;
    private Observable<Boolean> powerOn;
    private Observable<Integer> powerOnTime;
    private Observable<Boolean> powerOff;
    private Observable<Boolean> beepWarning;
    private Observable<Integer> powerOffTime;
    private Observable<Boolean> powerOffMsg;
    private Observable<Boolean> wakeupNull;
    private Observable<Boolean> connectionToggle;
    private Observable<Boolean> btDisconnectButton;
    private Observable<Integer> hidAutoLock;
    private Observable<Integer> hidKeyboard;
    private Observable<Integer> hidDelay;
    private Observable<Integer> hidInterval;
    private Observable<Integer> hidControlChar;
    private Observable<Integer> msrFormat;
    // barcodeTerminator and msrTerminator are both ordinals of TerminatorKey, so the same number
    // selects the same constant in either setting.
    private Observable<Integer> msrTerminator;
    // Holds an EncryptionType ordinal, but callers never see the number: getMsrSettings reports it
    // as "true" or "false", and setMsrEncrypt accepts boolean text.
    private Observable<Integer> msrEncrypt;
    private Observable<Boolean> msrErrorBeep;
    private Observable<Integer> msrAesLength;
    private Observable<Integer> msrCardType;
    private Observable<Boolean> msrSentinel;
    private Observable<Integer> msrPartialPosition;
    private Observable<Integer> msrPartialLength;
    private Observable<Integer> msrPartialAction;
    private Observable<Boolean> nfcPower;
    private Observable<Integer> nfcFormat;
    private Observable<Boolean> nfcUidOnly;
    // Text read from the reader. No applier has a key for it, so callers can read it through
    // getUhfSettings but cannot change it.
    private Observable<String> uhfId;
    private Observable<Boolean> uhfEnablePower;
    // An enum ordinal. It is the value used for uhf_power_level when a caller passes
    // isMultiplePower as false; uhfPowerLevelValue below is used when the flag is true.
    private Observable<Integer> uhfPowerLevel;
    private Observable<Boolean> uhfEnableHopping;
    private Observable<Integer> uhfReadTagMode;
    private Observable<Integer> uhfReadMode;
    private Observable<Integer> uhfDataType;
    private Observable<Integer> uhfRegion;
    private Observable<Integer> uhfReadingTimeout;
    private Observable<Boolean> uhfDuplicateCheck;
    private Observable<Integer> uhfModuleType;
    // The numeric power level, used by getUhfSettings and applyUhfSettings in place of the
    // uhfPowerLevel ordinal when isMultiplePower is true.
    private Observable<Integer> uhfPowerLevelValue;
    private Observable<Boolean> autoEraseMemory;
    private Observable<Integer> sleepTimeout;
    private Observable<Boolean> beepSound;
    private Observable<Boolean> powerOnBeep;
    private Observable<Boolean> beepOnConnect;
    private Observable<Boolean> beepOnScan;
    private Observable<Boolean> highVolume;
    // Readable through both getPowerSettings and getDeviceSettings, but writable only through
    // applyDeviceSettings.
    private Observable<Boolean> mfiMode;
    private Observable<Boolean> mfiAuth;
    private Observable<Boolean> vibrator;
    private Observable<Boolean> portStatus;
    private Observable<Boolean> menuBarcode;
    private Observable<Boolean> autoMenuExit;
    private Observable<Boolean> scrolling;
    private Observable<Integer> displayFormat;
    private Observable<Integer> brightness;
    private Observable<Integer> language;
    private Observable<Integer> kdcMode;
    // These three capability flags are read-only. Two of them combine a support or capability
    // query with an attachment query, so they are true only when both hold.
    private Observable<Boolean> nfcInstalled;
    private Observable<Boolean> uhfAttached;
    private Observable<Boolean> msricAttached;
    private Observable<String> firmwareVersionFromInfo;

    // The list is synchronized, but the notify methods still lock it explicitly because iterating
    // a synchronized list requires holding its monitor. addListener and removeListener take the
    // same lock, so they wait while a notification is running on another thread.
    private final List<ProtocolObserver> listeners = Collections.synchronizedList(new ArrayList<>());

    // Runs once, under getInstance's lock. The setting streams do not capture the reader built
    // here; they look up the device field at subscription time. That is why a later initDevice
    // call is enough after release.
    private ScannerConfigManager(Context context) {
        initDevice(context);
        initSettingFields();
    }

    // Returns the shared instance and creates it on the first call. Later calls ignore the context
    // unless release has cleared the reader; in that case a new reader is built with the context
    // passed now. Callers must therefore pass a usable context even when they expect the instance
    // to exist already.
    public static ScannerConfigManager getInstance(Context context) {
        synchronized (ScannerConfigManager.class) {
            ScannerConfigManager current = instance;
            if (current == null) {
                instance = new ScannerConfigManager(context);
            } else if (current.device == null) {
                current.initDevice(context);
            }
        }
        return instance;
    }

    // Exposes the raw reader, which is null between release and the next getInstance call. Code
    // that calls it directly skips the connection checks that the methods of this class make
    // before each reader call.
    public KdcReader getDevice() {
        return device;
    }

    // Builds a fresh reader in USB host mode, gives it the context, initializes it and routes each
    // of its callbacks into the matching notify method, so listeners receive every event through
    // this instance. The callbacks capture this instance, not a particular reader, so a reader
    // built after release reports to the same listener list.
    private void initDevice(Context context) {
        (device = new KdcReader()).changeConnectionMode(ConnectionType.USB_HOST);
        device.setContext(context);
        // Listeners are attached only after this call, so any callback the reader raises during
        // initialize finds no listener set and is not forwarded.
        device.initialize(context, false);
        device.setConnectionStateListener((info, state) -> notifyConnectionStateChanged(info, state));
        device.setDataListener(data -> notifyDataReceived(data));
        device.setBarcodeListener(data -> notifyBarcodeReceived(data));
        device.setMsrListener(data -> notifyMsrReceived(data));
        device.setNfcListener(data -> notifyNfcReceived(data));
        device.setUhfListener(data -> notifyUhfReceived(data));
        // Reader errors reach listeners as a CardReadResult through onResponse; there is no
        // error-specific method on the listener side in this class.
        device.setErrorListener(error -> notifyError(error));
        device.setDeviceStateListener((info, state) -> notifyDeviceStateChanged(info, state));
        device.setGpsListener(data -> notifyGpsReceived(data));
        this.contextRef = new WeakReference<>(context);
    }

    // Each field reads its value from the reader when connected, otherwise it emits the default.
    private void initSettingFields() {
        // Evaluated again for every subscription, so each read sees the connection state at that
        // moment, not the state when the streams were built.
        ValueSupplier<Boolean> connected = () -> isConnected();
        // The default for text settings. The String getters also replace a null from the reader
        // with "", so a disconnected reader and a missing value look the same to callers.
        ValueSupplier<String> defStr = () -> "";
        // Integer defaults are -1 for both plain numbers and enum ordinals, so defInt and
        // defaultInt behave the same. When disconnected, callers see "-1", except the battery
        // levels, which getDeviceStatus turns into "0".
        ValueSupplier<Integer> defInt = () -> -1;
        // Boolean settings read as false when no reader is connected, which cannot be told apart
        // from a connected reader that reports false.
        ValueSupplier<Boolean> defBool = () -> Boolean.FALSE;
        ValueSupplier<Integer> defaultInt = () -> -1;

        // The order of these assignments does not matter: nothing is read from the reader until a
        // stream is subscribed. Each lambda calls a private getter of this class, so the getter
        // runs only after the connected check has passed.
        this.serialNumber = selectValue(connected, () -> getSerialNumber(), defStr);
        this.firmwareVersion = selectValue(connected, () -> getFirmwareVersion(), defStr);
        this.firmwareBuild = selectValue(connected, () -> getFirmwareBuild(), defStr);
        this.btMacAddress = selectValue(connected, () -> getBtMacAddress(), defStr);
        this.btFirmwareVersion = selectValue(connected, () -> getBtFirmwareVersion(), defStr);
        this.storedDataNum = selectValue(connected, () -> getStoredDataNum(), defInt);
        this.memoryLeft = selectValue(connected, () -> getMemoryLeft(), defInt);
        this.batteryLevel = selectValue(connected, () -> getBatteryLevel(), defInt);
        this.extendedBatteryLevel = selectValue(connected, () -> getExtendedBatteryLevel(), defInt);
        this.securityLevel = selectValue(connected, () -> getSecurityLevel(), defInt);
        this.readingTimeout = selectValue(connected, () -> getReadingTimeout(), defInt);
        this.scanIfConnect = selectValue(connected, () -> isScanIfConnect(), defBool);
        this.minBarcodeLength = selectValue(connected, () -> getMinBarcodeLength(), defInt);
        this.autoTriggerMode = selectValue(connected, () -> getAutoTriggerMode(), defInt);
        this.rereadDelay = selectValue(connected, () -> getRereadDelay(), defaultInt);
        // partialDispPosition and partialDispLength call the same reader methods as
        // partialPosition and partialLength, so the two pairs always report the same numbers.
        this.partialDispPosition = selectValue(connected, () -> getPartialDispPosition(), defInt);
        this.partialDispLength = selectValue(connected, () -> getPartialDispLength(), defInt);
        this.partialDispAction = selectValue(connected, () -> getPartialDispAction(), defaultInt);
        this.illumination = selectValue(connected, () -> isIllumination(), defBool);
        this.barcodeScanMode = selectValue(connected, () -> getBarcodeScanMode(), defaultInt);
        this.barcodeOption = selectValue(connected, () -> getBarcodeOption(), defaultInt);
        this.barcodeFormat = selectValue(connected, () -> getBarcodeFormat(), defaultInt);
        this.barcodeTerminator = selectValue(connected, () -> getBarcodeTerminator(), defaultInt);
        this.duplicatedBarcode = selectValue(connected, () -> isDuplicatedBarcode(), defBool);
        this.ageVerify = selectValue(connected, () -> isAgeVerify(), defBool);
        this.editPrefix = selectValue(connected, () -> getEditPrefix(), defStr);
        this.editSuffix = selectValue(connected, () -> getEditSuffix(), defStr);
        this.aimId = selectValue(connected, () -> getAimId(), defaultInt);
        this.partialPosition = selectValue(connected, () -> getPartialPosition(), defInt);
        this.partialLength = selectValue(connected, () -> getPartialLength(), defInt);
        this.partialAction = selectValue(connected, () -> getPartialAction(), defaultInt);
        this.deviceProfile = selectValue(connected, () -> getDeviceProfile(), defaultInt);
        this.btAutoConnect = selectValue(connected, () -> isBtAutoConnect(), defBool);
        this.btAutoReconnect = selectValue(connected, () -> isBtAutoReconnect(), defBool);
        this.powerOn = selectValue(connected, () -> isPowerOn(), defBool);
        this.powerOnTime = selectValue(connected, () -> getPowerOnTime(), defaultInt);
        this.powerOff = selectValue(connected, () -> isPowerOff(), defBool);
        this.beepWarning = selectValue(connected, () -> isBeepWarning(), defBool);
        this.powerOffTime = selectValue(connected, () -> getPowerOffTime(), defaultInt);
        this.powerOffMsg = selectValue(connected, () -> isPowerOffMsg(), defBool);
        this.wakeupNull = selectValue(connected, () -> isWakeupNull(), defBool);
        this.connectionToggle = selectValue(connected, () -> isConnectionToggle(), defBool);
        this.btDisconnectButton = selectValue(connected, () -> isBtDisconnectButton(), defBool);
        this.hidAutoLock = selectValue(connected, () -> getHidAutoLock(), defaultInt);
        this.hidKeyboard = selectValue(connected, () -> getHidKeyboard(), defaultInt);
        this.hidDelay = selectValue(connected, () -> getHidDelay(), defaultInt);
        this.hidInterval = selectValue(connected, () -> getHidInterval(), defaultInt);
        this.hidControlChar = selectValue(connected, () -> getHidControlChar(), defaultInt);
        this.msrFormat = selectValue(connected, () -> getMsrFormat(), defaultInt);
        this.msrTerminator = selectValue(connected, () -> getMsrTerminator(), defaultInt);
        this.msrEncrypt = selectValue(connected, () -> getMsrEncrypt(), defaultInt);
        this.msrErrorBeep = selectValue(connected, () -> isMsrErrorBeep(), defBool);
        this.msrAesLength = selectValue(connected, () -> getMsrAesLength(), defaultInt);
        this.msrCardType = selectValue(connected, () -> getMsrCardType(), defaultInt);
        this.msrSentinel = selectValue(connected, () -> isMsrSentinel(), defBool);
        this.msrPartialPosition = selectValue(connected, () -> getMsrPartialPosition(), defInt);
        this.msrPartialLength = selectValue(connected, () -> getMsrPartialLength(), defInt);
        this.msrPartialAction = selectValue(connected, () -> getMsrPartialAction(), defaultInt);
        this.nfcPower = selectValue(connected, () -> isNfcPower(), defBool);
        this.nfcFormat = selectValue(connected, () -> getNfcFormat(), defaultInt);
        this.nfcUidOnly = selectValue(connected, () -> isNfcUidOnly(), defBool);
        this.uhfId = selectValue(connected, () -> getUhfId(), defStr);
        this.uhfEnablePower = selectValue(connected, () -> isUhfPowerEnabled(), defBool);
        this.uhfPowerLevel = selectValue(connected, () -> getUhfPowerLevel(), defaultInt);
        this.uhfEnableHopping = selectValue(connected, () -> isUhfHoppingEnabled(), defBool);
        this.uhfReadTagMode = selectValue(connected, () -> getUhfReadTagMode(), defaultInt);
        this.uhfReadMode = selectValue(connected, () -> getUhfReadMode(), defaultInt);
        this.uhfDataType = selectValue(connected, () -> getUhfDataType(), defaultInt);
        this.uhfRegion = selectValue(connected, () -> getUhfRegion(), defaultInt);
        this.uhfReadingTimeout = selectValue(connected, () -> getUhfReadingTimeout(), defInt);
        this.uhfDuplicateCheck = selectValue(connected, () -> isUhfDuplicateCheck(), defBool);
        this.uhfModuleType = selectValue(connected, () -> getUhfModuleType(), defaultInt);
        this.uhfPowerLevelValue = selectValue(connected, () -> getUhfPowerLevelValue(), defInt);
        this.autoEraseMemory = selectValue(connected, () -> isAutoEraseMemory(), defBool);
        this.sleepTimeout = selectValue(connected, () -> getSleepTimeout(), defaultInt);
        this.beepSound = selectValue(connected, () -> isBeepSound(), defBool);
        this.powerOnBeep = selectValue(connected, () -> isPowerOnBeep(), defBool);
        this.beepOnConnect = selectValue(connected, () -> isBeepOnConnect(), defBool);
        this.beepOnScan = selectValue(connected, () -> isBeepOnScan(), defBool);
        this.highVolume = selectValue(connected, () -> isHighVolume(), defBool);
        this.mfiMode = selectValue(connected, () -> isMfiMode(), defBool);
        this.mfiAuth = selectValue(connected, () -> isMfiAuth(), defBool);
        this.vibrator = selectValue(connected, () -> isVibrator(), defBool);
        this.portStatus = selectValue(connected, () -> isPortStatus(), defBool);
        this.menuBarcode = selectValue(connected, () -> isMenuBarcode(), defBool);
        this.autoMenuExit = selectValue(connected, () -> isAutoMenuExit(), defBool);
        this.scrolling = selectValue(connected, () -> isScrolling(), defBool);
        this.displayFormat = selectValue(connected, () -> getDisplayFormat(), defaultInt);
        this.brightness = selectValue(connected, () -> getBrightness(), defaultInt);
        this.language = selectValue(connected, () -> getLanguage(), defaultInt);
        this.kdcMode = selectValue(connected, () -> getKdcMode(), defaultInt);
        this.nfcInstalled = selectValue(connected, () -> isNfcInstalled(), defBool);
        this.uhfAttached = selectValue(connected, () -> isUhfAttached(), defBool);
        this.msricAttached = selectValue(connected, () -> isMsricAttached(), defBool);
        this.firmwareVersionFromInfo = selectValue(connected, () -> getFirmwareVersionFromInfo(), defStr);
    }

    // Duplicates are not filtered. Adding the same observer twice delivers every event to it twice
    // until it has been removed twice.
    public void addListener(ProtocolObserver obj) {
        synchronized (listeners) {
            listeners.add(obj);
        }
    }

    // List.remove drops only the first entry that equals the argument. Because it takes the list's
    // lock, it waits for any notification running on another thread to finish.
    public void removeListener(ProtocolObserver obj) {
        synchronized (listeners) {
            listeners.remove(obj);
        }
    }

    //==============================================================================================
    // Listener notifications
    //==============================================================================================
    private void notifyConnectionStateChanged(DeviceInfo info, int state) {
        // Dispatch runs under the list lock, on whichever thread the reader uses for its callback.
        // The lock is reentrant, so a listener that adds or removes listeners from inside its
        // callback modifies the list during iteration and gets a ConcurrentModificationException;
        // such changes have to be made outside the callback. A listener that throws stops delivery
        // to the listeners after it.
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onConnectionStateChanged(info, state);
            }
        }
    }

    private void notifyDeviceStateChanged(DeviceInfo info, int state) {
        // Device state changes are reported apart from connection state changes, even though both
        // carry a DeviceInfo and an int state.
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onDeviceStateChanged(info, state);
            }
        }
    }

    private void notifyDataReceived(ScanResult data) {
        // Forwards the reader's data listener. Barcode, MSR, NFC, UHF and GPS events come in
        // through their own listeners and the methods below.
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onDataReceived(data);
            }
        }
    }

    private void notifyBarcodeReceived(ScanResult data) {
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onBarcodeReceived(data);
            }
        }
    }

    private void notifyMsrReceived(ScanResult data) {
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onMsrReceived(data);
            }
        }
    }

    private void notifyNfcReceived(ScanResult data) {
        // NFC reads and the UHF reads below both end in onTagReceived, so the callback by itself
        // does not say which module produced the data.
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onTagReceived(data);
            }
        }
    }

    private void notifyUhfReceived(ScanResult data) {
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onTagReceived(data);
            }
        }
    }

    private void notifyGpsReceived(ScanResult data) {
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onGpsReceived(data);
            }
        }
    }

    private void notifyError(CardReadResult error) {
        // The CardReadResult from the reader's error listener is passed on unchanged.
        synchronized (listeners) {
            for (ProtocolObserver listener : listeners) {
                listener.onResponse(error);
            }
        }
    }

    //==============================================================================================
    // Readiness checks
    //==============================================================================================
    private Boolean isConnected() {
        // The reader is copied into a local first, so a concurrent release that nulls the field
        // cannot cause a null dereference between the check and the isConnected call. The result
        // is boxed because selectValue takes its condition as a ValueSupplier of Boolean.
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The Predicate behind applyPowerSettings, so it receives the setting's text. It returns true
    // only when a reader exists and reports a connection; then the setter runs, and otherwise the
    // command emits false without parsing the text.
    private boolean isPowerReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind applyBarcodeSettings, with the same connection test as isPowerReady.
    private boolean isBarcodeReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind applyHidSettings. If it returns false, none of the HID enum ordinals
    // are parsed, so malformed text causes no error while the reader is disconnected.
    private boolean isHidReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind the text keys of applyMsrSettings. The flag command in that method does
    // not use it; applyMsrFlags checks the connection itself.
    private boolean isMsrReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind applyNfcSettings, with the same connection test as the other ready
    // checks.
    private boolean isNfcReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind saveConfigValues, with the same connection test as the other ready
    // checks.
    private boolean isScannerReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind saveSupplementValues, which recognises only the kdc_mode key.
    private boolean isKdcReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind applyDeviceSettings, with the same connection test as the other ready
    // checks.
    private boolean isSystemReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    // The predicate behind applyUhfSettings. It also guards the region applier that does not
    // contact the reader, which therefore emits false when disconnected and true when connected.
    private boolean isUhfReady(String target) {
        KdcReader reader = this.device;
        return reader != null && reader.isConnected();
    }

    //==============================================================================================
    // Getters
    //==============================================================================================
    private String getSerialNumber() {
        // Called only from the serialNumber stream after isConnected has passed, so the device is
        // dereferenced without a null check. A null from the reader becomes "" because RxJava 2
        // turns a null onNext into a NullPointerException error, which would fail the whole map
        // read.
        String target = device.getSerialNumber();
        return target == null ? "" : target;
    }

    private String getFirmwareVersion() {
        // Replaces null with "" for the same reason as getSerialNumber. This is the reader's own
        // version query, shared by getPowerSettings and getDeviceStatus.
        String target = device.getFirmwareVersion();
        return target == null ? "" : target;
    }

    private String getFirmwareBuild() {
        // The firmware build is the reader's revision value. It can be read through both
        // getDeviceStatus and getFirmwareSettings.
        String target = device.getRevision();
        return target == null ? "" : target;
    }

    private String getBtMacAddress() {
        // Replaces null with "", like the other text getters, so the stream always emits a
        // non-null item.
        String target = device.getBtMacAddress();
        return target == null ? "" : target;
    }

    // The Bluetooth firmware version is requested only when the device info reports Bluetooth.
    // Without device info, or without Bluetooth, the result is "".
    private String getBtFirmwareVersion() {
        KdcDeviceInfo info = device.getDeviceInfo();
        String target;
        if (info != null && info.hasBluetooth()) {
            target = device.getBtFirmwareVersion();
        } else {
            target = null;
        }
        return target == null ? "" : target;
    }

    // This version comes from the device info, not from the reader's own firmware version query
    // used by getFirmwareVersion.
    private String getFirmwareVersionFromInfo() {
        KdcDeviceInfo info = device.getDeviceInfo();
        return info != null ? info.getFirmwareVersion() : "";
    }

    private String getEditPrefix() {
        // The prefix is returned as text, not as a number or ordinal, and getBarcodeSettings
        // passes it through without mapping.
        String target = device.getPrefix();
        return target == null ? "" : target;
    }

    private String getEditSuffix() {
        String target = device.getSuffix();
        return target == null ? "" : target;
    }

    private String getUhfId() {
        // Replaces a null UHF id with "", like the other text getters.
        String target = device.getUhfId();
        return target == null ? "" : target;
    }

    private Integer getStoredDataNum() {
        // Counts are passed on as the reader returns them, with no conversion. A -1 default
        // appears only through selectValue when no reader is connected.
        return device.getStoredDataNum();
    }

    private Integer getMemoryLeft() {
        return device.getMemoryLeft();
    }

    private Integer getBatteryLevel() {
        return device.getBatteryLevel();
    }

    private Integer getExtendedBatteryLevel() {
        return device.getExtendedBatteryLevel();
    }

    private Integer getSecurityLevel() {
        return device.getSecurityLevel();
    }

    private Integer getReadingTimeout() {
        return device.getReadingTimeout();
    }

    private Boolean isScanIfConnect() {
        return device.isScanIfConnect();
    }

    private Integer getMinBarcodeLength() {
        return device.getMinBarcodeLength();
    }

    private Integer getAutoTriggerMode() {
        return device.getAutoTriggerMode();
    }

    private Integer getRereadDelay() {
        // Enum settings are reported as the ordinal of the reader's value, or -1 when the reader
        // returns null, so a connected reader without a value looks the same as a disconnected
        // one. The matching setter inverts this with values()[n]; for example, an ordinal of 3
        // read here selects the same constant when "3" is written back.
        ScanLength target = device.getRereadDelay();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getPartialDispPosition() {
        // Queries the reader's partial position, the same call getPartialPosition makes; only the
        // action has a separate display variant.
        return device.getPartialPosition();
    }

    private Integer getPartialDispLength() {
        return device.getPartialLength();
    }

    private Integer getPartialDispAction() {
        // Queries the reader's display-specific action, which is a different value from the one
        // getPartialAction reads.
        MemoryOperation target = device.getPartialDispAction();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isIllumination() {
        return device.isIllumination();
    }

    private Integer getBarcodeScanMode() {
        BarcodeScanMode target = device.getBarcodeScanMode();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getBarcodeOption() {
        StoreMode target = device.getBarcodeOption();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getBarcodeFormat() {
        OutputMode target = device.getBarcodeFormat();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getBarcodeTerminator() {
        TerminatorKey target = device.getBarcodeTerminator();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isDuplicatedBarcode() {
        return device.isDuplicatedBarcode();
    }

    private Boolean isAgeVerify() {
        return device.isAgeVerify();
    }

    private Integer getAimId() {
        AffixPosition target = device.getAimId();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getPartialPosition() {
        return device.getPartialPosition();
    }

    private Integer getPartialLength() {
        return device.getPartialLength();
    }

    private Integer getPartialAction() {
        MemoryOperation target = device.getPartialAction();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getDeviceProfile() {
        DeviceProfile target = device.getDeviceProfile();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isBtAutoConnect() {
        return device.isBtAutoConnect();
    }

    private Boolean isBtAutoReconnect() {
        return device.isBtAutoReconnect();
    }

    private Boolean isPowerOn() {
        return device.isPowerOn();
    }

    private Integer getPowerOnTime() {
        // Power-on time is an AutoOffTimeout, while power-off time below is an AutoOffTime. The
        // setters use the same two enums, so each ordinal has to be read against its own enum.
        AutoOffTimeout target = device.getPowerOnTime();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isPowerOff() {
        return device.isPowerOff();
    }

    private Boolean isBeepWarning() {
        return device.isBeepWarning();
    }

    private Integer getPowerOffTime() {
        AutoOffTime target = device.getPowerOffTime();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isPowerOffMsg() {
        return device.isPowerOffMsg();
    }

    private Boolean isWakeupNull() {
        return device.isWakeupNull();
    }

    private Boolean isConnectionToggle() {
        return device.isConnectionToggle();
    }

    private Boolean isBtDisconnectButton() {
        return device.isBtDisconnectButton();
    }

    private Integer getHidAutoLock() {
        HidAutoLock target = device.getHidAutoLock();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getHidKeyboard() {
        HidKeyboard target = device.getHidKeyboard();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getHidDelay() {
        AutoOffSeconds target = device.getHidDelay();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getHidInterval() {
        HidInterval target = device.getHidInterval();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getHidControlChar() {
        InputMode target = device.getHidControlChar();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getMsrFormat() {
        FrameType target = device.getMsrFormat();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getMsrTerminator() {
        TerminatorKey target = device.getMsrTerminator();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getMsrEncrypt() {
        // Reports the ordinal. getMsrSettings later turns it into text, and the setter direction
        // uses booleans instead of this number.
        EncryptionType target = device.getMsrEncryption();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isMsrErrorBeep() {
        return device.isMsrErrorBeep();
    }

    private Integer getMsrAesLength() {
        AesKeySize target = device.getMsrAesLength();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getMsrCardType() {
        LicenseStandard target = device.getMsrCardType();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isMsrSentinel() {
        return device.isMsrSentinel();
    }

    private Integer getMsrPartialPosition() {
        // MSR partial position and length are plain numbers, read without conversion and written
        // back through Integer.parseInt.
        return device.getMsrPartialPosition();
    }

    private Integer getMsrPartialLength() {
        return device.getMsrPartialLength();
    }

    private Integer getMsrPartialAction() {
        MemoryOperation target = device.getMsrPartialAction();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isNfcPower() {
        return device.isNfcPower();
    }

    private Integer getNfcFormat() {
        OutputFormat target = device.getNfcFormat();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isNfcUidOnly() {
        return device.isNfcUidOnly();
    }

    private Boolean isUhfPowerEnabled() {
        return device.isUhfPowerEnabled();
    }

    private Integer getUhfPowerLevel() {
        // Used for uhf_power_level only when isMultiplePower is false; getUhfPowerLevelValue gives
        // the numeric level otherwise.
        UhfPowerLevel target = device.getUhfPowerLevel();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isUhfHoppingEnabled() {
        return device.isUhfHoppingEnabled();
    }

    private Integer getUhfReadTagMode() {
        ReaderType target = device.getUhfTagReadMode();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getUhfReadMode() {
        ReadMode target = device.getUhfReadMode();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getUhfDataType() {
        TagMemoryType target = device.getUhfDataType();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getUhfRegion() {
        Region target = device.getUhfRegion();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getUhfReadingTimeout() {
        return device.getUhfReadingTimeout();
    }

    private Boolean isUhfDuplicateCheck() {
        return device.isUhfDuplicateCheck();
    }

    private Integer getUhfModuleType() {
        RfModuleType target = device.getUhfModuleType();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getUhfPowerLevelValue() {
        // A plain number, chosen for uhf_power_level by getUhfSettings and applyUhfSettings when
        // isMultiplePower is true.
        return device.getUhfPowerLevelValue();
    }

    private Boolean isAutoEraseMemory() {
        return device.isAutoEraseMemory();
    }

    private Integer getSleepTimeout() {
        MinuteInterval target = device.getSleepTimeout();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isBeepSound() {
        return device.isBeepSound();
    }

    private Boolean isPowerOnBeep() {
        return device.isPowerOnBeep();
    }

    private Boolean isBeepOnConnect() {
        return device.isBeepOnConnect();
    }

    private Boolean isBeepOnScan() {
        return device.isBeepOnScan();
    }

    private Boolean isHighVolume() {
        return device.isHighVolume();
    }

    private Boolean isMfiMode() {
        return device.isMfiMode();
    }

    private Boolean isMfiAuth() {
        return device.isMfiAuth();
    }

    private Boolean isVibrator() {
        return device.isVibrator();
    }

    private Boolean isPortStatus() {
        return device.isPortStatus();
    }

    private Boolean isMenuBarcode() {
        return device.isMenuBarcode();
    }

    private Boolean isAutoMenuExit() {
        return device.isAutoMenuExit();
    }

    private Boolean isScrolling() {
        return device.isScrolling();
    }

    private Integer getDisplayFormat() {
        StatusItemType target = device.getDisplayFormat();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getBrightness() {
        Brightness target = device.getBrightness();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getLanguage() {
        Language target = device.getLanguage();
        return target != null ? target.ordinal() : -1;
    }

    private Integer getKdcMode() {
        ExecutionMode target = device.getKdcMode();
        return target != null ? target.ordinal() : -1;
    }

    private Boolean isNfcInstalled() {
        // True only when the reader both supports NFC and reports the module as attached. The &&
        // operator skips the attachment query when support is absent.
        return device.isNfcSupported() && device.isNfcAttached();
    }

    private Boolean isUhfAttached() {
        // True only when the reader is module capable and reports UHF as attached; the attachment
        // query is skipped when the capability is missing.
        return device.isModuleCapable() && device.isUhfAttached();
    }

    private Boolean isMsricAttached() {
        // Decided by the attachment query alone, with no separate capability query as in the two
        // checks above.
        return device.isMsricAttached();
    }

    //==============================================================================================
    // Setters
    //==============================================================================================
    private Boolean setPowerOnTime(String target) {
        // The text must be a decimal ordinal within AutoOffTimeout.values(); for example, "2"
        // selects the third constant. Text that does not parse throws NumberFormatException, and
        // an out-of-range number such as "-1" throws ArrayIndexOutOfBoundsException. Inside
        // selectByCondition either exception fails the applier's Completable and stops the
        // commands chained after it.
        int targetValue = Integer.parseInt(target);
        AutoOffTimeout targetEnum = AutoOffTimeout.values()[targetValue];
        return device.setPowerOnTime(targetEnum);
    }

    private Boolean setWakeupNull(String target) {
        // Boolean.parseBoolean accepts "true" in any letter case and treats everything else, null
        // included, as false. A mistyped value therefore switches the setting off instead of
        // failing the chain.
        return device.setWakeupNull(Boolean.parseBoolean(target));
    }

    private Boolean setBeepWarning(String target) {
        return device.setBeepWarning(Boolean.parseBoolean(target));
    }

    private Boolean setConnectionToggle(String target) {
        return device.setConnectionToggle(Boolean.parseBoolean(target));
    }

    private Boolean setBtAutoReconnect(String target) {
        return device.setBtAutoReconnect(Boolean.parseBoolean(target));
    }

    private Boolean setBtAutoConnect(String target) {
        return device.setBtAutoConnect(Boolean.parseBoolean(target));
    }

    private Boolean setPowerOffTime(String target) {
        int targetValue = Integer.parseInt(target);
        // Same ordinal rule as setPowerOnTime, but indexed into AutoOffTime, so the valid range is
        // that enum's size.
        AutoOffTime targetEnum = AutoOffTime.values()[targetValue];
        return device.setPowerOffTime(targetEnum);
    }

    private Boolean setPowerOff(String target) {
        return device.setPowerOff(Boolean.parseBoolean(target));
    }

    private Boolean setPowerOn(String target) {
        return device.setPowerOn(Boolean.parseBoolean(target));
    }

    private Boolean setBtDisconnectButton(String target) {
        return device.setBtDisconnectButton(Boolean.parseBoolean(target));
    }

    private Boolean setDeviceProfile(String target) {
        int targetValue = Integer.parseInt(target);
        // The profile is an ordinal of DeviceProfile, which matches what getDeviceProfile reports,
        // so a value read with getPowerSettings can be passed back unchanged.
        DeviceProfile targetEnum = DeviceProfile.values()[targetValue];
        return device.setDeviceProfile(targetEnum);
    }

    private Boolean setPowerOffMsg(String target) {
        return device.setPowerOffMsg(Boolean.parseBoolean(target));
    }

    private Boolean setPartialAction(String target) {
        int targetValue = Integer.parseInt(target);
        MemoryOperation targetEnum = MemoryOperation.values()[targetValue];
        return device.setPartialAction(targetEnum);
    }

    private Boolean setAgeVerify(String target) {
        return device.setAgeVerify(Boolean.parseBoolean(target));
    }

    private Boolean setPartialLength(String target) {
        // A plain number passed on as parsed; this method makes no range check, so any limit is
        // left to the reader.
        int targetValue = Integer.parseInt(target);
        return device.setPartialLength(targetValue);
    }

    private Boolean setAimId(String target) {
        int targetValue = Integer.parseInt(target);
        AffixPosition targetEnum = AffixPosition.values()[targetValue];
        return device.setAimId(targetEnum);
    }

    private Boolean setBarcodeFormat(String target) {
        int targetValue = Integer.parseInt(target);
        OutputMode targetEnum = OutputMode.values()[targetValue];
        return device.setBarcodeFormat(targetEnum);
    }

    private Boolean setBarcodeOption(String target) {
        int targetValue = Integer.parseInt(target);
        StoreMode targetEnum = StoreMode.values()[targetValue];
        return device.setBarcodeOption(targetEnum);
    }

    private Boolean setBarcodeTerminator(String target) {
        int targetValue = Integer.parseInt(target);
        TerminatorKey targetEnum = TerminatorKey.values()[targetValue];
        return device.setBarcodeTerminator(targetEnum);
    }

    private Boolean setPartialPosition(String target) {
        int targetValue = Integer.parseInt(target);
        // Position and length are plain numbers, unlike partial_action, which is an ordinal of
        // MemoryOperation.
        return device.setPartialPosition(targetValue);
    }

    private Boolean setDuplicatedBarcode(String target) {
        return device.setDuplicatedBarcode(Boolean.parseBoolean(target));
    }

    private Boolean setEditPrefix(String target) {
        // The text goes to the reader unchanged, with no parsing, so an empty or null value is
        // passed through as it is.
        return device.setPrefix(target);
    }

    private Boolean setEditSuffix(String target) {
        return device.setSuffix(target);
    }

    private Boolean setHidKeyboard(String target) {
        int targetValue = Integer.parseInt(target);
        HidKeyboard targetEnum = HidKeyboard.values()[targetValue];
        return device.setHidKeyboard(targetEnum);
    }

    private Boolean setHidInterval(String target) {
        int targetValue = Integer.parseInt(target);
        HidInterval targetEnum = HidInterval.values()[targetValue];
        return device.setHidInterval(targetEnum);
    }

    private Boolean setHidControlChar(String target) {
        int targetValue = Integer.parseInt(target);
        InputMode targetEnum = InputMode.values()[targetValue];
        return device.setHidControlChar(targetEnum);
    }

    private Boolean setHidDelay(String target) {
        int targetValue = Integer.parseInt(target);
        AutoOffSeconds targetEnum = AutoOffSeconds.values()[targetValue];
        return device.setHidDelay(targetEnum);
    }

    private Boolean setHidAutoLock(String target) {
        int targetValue = Integer.parseInt(target);
        HidAutoLock targetEnum = HidAutoLock.values()[targetValue];
        return device.setHidAutoLock(targetEnum);
    }

    private Boolean setMsrTerminator(String target) {
        int targetValue = Integer.parseInt(target);
        TerminatorKey targetEnum = TerminatorKey.values()[targetValue];
        return device.setMsrTerminator(targetEnum);
    }

    private Boolean setMsrPartialPosition(String target) {
        return device.setMsrPartialPosition(Integer.parseInt(target));
    }

    private Boolean setMsrCardType(String target) {
        int targetValue = Integer.parseInt(target);
        LicenseStandard targetEnum = LicenseStandard.values()[targetValue];
        return device.setMsrCardType(targetEnum);
    }

    private Boolean setMsrAesLength(String target) {
        int targetValue = Integer.parseInt(target);
        AesKeySize targetEnum = AesKeySize.values()[targetValue];
        return device.setMsrAesLength(targetEnum);
    }

    private Boolean setMsrFormat(String target) {
        int targetValue = Integer.parseInt(target);
        FrameType targetEnum = FrameType.values()[targetValue];
        return device.setMsrFormat(targetEnum);
    }

    private Boolean setMsrSentinel(String target) {
        return device.setMsrSentinel(Boolean.parseBoolean(target));
    }

    private Boolean setMsrPartialAction(String target) {
        int targetValue = Integer.parseInt(target);
        MemoryOperation targetEnum = MemoryOperation.values()[targetValue];
        return device.setMsrPartialAction(targetEnum);
    }

    // "true" selects the second encryption type, "false" the first.
    private Boolean setMsrEncrypt(String target) {
        int targetValue = Boolean.parseBoolean(target) ? 1 : 0;
        EncryptionType targetEnum = EncryptionType.values()[targetValue];
        return device.setMsrEncryption(targetEnum);
    }

    private Boolean setMsrErrorBeep(String target) {
        return device.setMsrErrorBeep(Boolean.parseBoolean(target));
    }

    private Boolean setMsrPartialLength(String target) {
        return device.setMsrPartialLength(Integer.parseInt(target));
    }

    private Boolean setNfcFormat(String target) {
        int targetValue = Integer.parseInt(target);
        OutputFormat targetEnum = OutputFormat.values()[targetValue];
        return device.setNfcFormat(targetEnum);
    }

    private Boolean setNfcUidOnly(String target) {
        return device.setNfcUidOnly(Boolean.parseBoolean(target));
    }

    private Boolean setNfcPower(String target) {
        return device.setNfcPower(Boolean.parseBoolean(target));
    }

    private Boolean setScanIfConnect(String target) {
        return device.setScanIfConnect(Boolean.parseBoolean(target));
    }

    // Written from boolean text but read back as a number: loadConfigValues reports "true" only
    // when the reader returns 1.
    private Boolean setAutoTriggerMode(String target) {
        return device.setAutoTriggerMode(Boolean.parseBoolean(target));
    }

    private Boolean setSecurityLevel(String target) {
        // Security level, minimum barcode length and reading timeout are plain numbers: any int is
        // passed to the reader, and only non-numeric text fails.
        return device.setSecurityLevel(Integer.parseInt(target));
    }

    private Boolean setMinBarcodeLength(String target) {
        return device.setMinBarcodeLength(Integer.parseInt(target));
    }

    private Boolean setBarcodeScanMode(String target) {
        int targetValue = Integer.parseInt(target);
        // Unlike the other enum setters, this one matches modes by getCode() rather than by
        // ordinal. A number that matches no mode returns false without contacting the reader
        // instead of throwing; only non-numeric text still throws NumberFormatException.
        for (BarcodeScanMode mode : BarcodeScanMode.values()) {
            if (mode.getCode() == targetValue) {
                return device.setBarcodeScanMode(mode);
            }
        }
        return Boolean.FALSE;
    }

    private Boolean setRereadDelay(String target) {
        int targetValue = Integer.parseInt(target);
        ScanLength targetEnum = ScanLength.values()[targetValue];
        return device.setRereadDelay(targetEnum);
    }

    private Boolean setReadingTimeout(String target) {
        // A plain number passed on as parsed, with no unit conversion in this class.
        return device.setReadingTimeout(Integer.parseInt(target));
    }

    private Boolean setIllumination(String target) {
        return device.setIllumination(Boolean.parseBoolean(target));
    }

    private Boolean setKdcMode(String target) {
        int targetValue = Integer.parseInt(target);
        ExecutionMode targetEnum = ExecutionMode.values()[targetValue];
        return device.setKdcMode(targetEnum);
    }

    private Boolean setPowerOnBeep(String target) {
        return device.setPowerOnBeep(Boolean.parseBoolean(target));
    }

    private Boolean setPortStatus(String target) {
        return device.setPortStatus(Boolean.parseBoolean(target));
    }

    private Boolean setSleepTimeout(String target) {
        int targetValue = Integer.parseInt(target);
        MinuteInterval targetEnum = MinuteInterval.values()[targetValue];
        return device.setSleepTimeout(targetEnum);
    }

    private Boolean setLanguage(String target) {
        int targetValue = Integer.parseInt(target);
        Language targetEnum = Language.values()[targetValue];
        return this.device.setLanguage(targetEnum);
    }

    private Boolean setBeepOnConnect(String target) {
        return device.setBeepOnConnect(Boolean.parseBoolean(target));
    }

    private Boolean setAutoEraseMemory(String target) {
        return device.setAutoEraseMemory(Boolean.parseBoolean(target));
    }

    private Boolean setBeepSound(String target) {
        return device.setBeepSound(Boolean.parseBoolean(target));
    }

    private Boolean setAutoMenuExit(String target) {
        return device.setAutoMenuExit(Boolean.parseBoolean(target));
    }

    private Boolean setHighVolume(String target) {
        return device.setHighVolume(Boolean.parseBoolean(target));
    }

    private Boolean setMfiMode(String target) {
        return device.setMfiMode(Boolean.parseBoolean(target));
    }

    private Boolean setScrolling(String target) {
        return device.setScrolling(Boolean.parseBoolean(target));
    }

    private Boolean setBrightness(String target) {
        int targetValue = Integer.parseInt(target);
        Brightness targetEnum = Brightness.values()[targetValue];
        return device.setBrightness(targetEnum);
    }

    private Boolean setBeepOnScan(String target) {
        return device.setBeepOnScan(Boolean.parseBoolean(target));
    }

    private Boolean setMenuBarcode(String target) {
        return device.setMenuBarcode(Boolean.parseBoolean(target));
    }

    private Boolean setVibrator(String target) {
        return device.setVibrator(Boolean.parseBoolean(target));
    }

    private Boolean setDisplayFormat(String target) {
        int targetValue = Integer.parseInt(target);
        StatusItemType targetEnum = StatusItemType.values()[targetValue];
        return device.setDisplayFormat(targetEnum);
    }

    private Boolean setUhfRegion(String target) {
        int targetValue = Integer.parseInt(target);
        Region targetEnum = Region.values()[targetValue];
        // Reached only when applyUhfSettings is given isMultipleRegion; otherwise the region key
        // is answered without calling the reader.
        return device.setUhfRegion(targetEnum);
    }

    private Boolean setUhfEnableHopping(String target) {
        // Key names and reader method names differ here: uhf_enable_hopping maps to setUhfHopping
        // and uhf_enable_power to setUhfPower.
        return device.setUhfHopping(Boolean.parseBoolean(target));
    }

    private Boolean setUhfEnablePower(String target) {
        return device.setUhfPower(Boolean.parseBoolean(target));
    }

    private Boolean setUhfReadMode(String target) {
        int targetValue = Integer.parseInt(target);
        ReadMode targetEnum = ReadMode.values()[targetValue];
        return device.setUhfReadMode(targetEnum);
    }

    private Boolean setUhfPowerLevelValue(String target) {
        // Takes the level as a plain number; setUhfPowerLevel below takes an ordinal of
        // UhfPowerLevel instead.
        return device.setUhfPowerLevelValue(Integer.parseInt(target));
    }

    private Boolean setUhfPowerLevel(String target) {
        int targetValue = Integer.parseInt(target);
        UhfPowerLevel targetEnum = UhfPowerLevel.values()[targetValue];
        return device.setUhfPowerLevel(targetEnum);
    }

    private Boolean setUhfDuplicateCheck(String target) {
        return device.setUhfDuplicateCheck(Boolean.parseBoolean(target));
    }

    private Boolean setUhfDataType(String target) {
        int targetValue = Integer.parseInt(target);
        TagMemoryType targetEnum = TagMemoryType.values()[targetValue];
        return device.setUhfDataType(targetEnum);
    }

    private Boolean setUhfReadTagMode(String target) {
        int targetValue = Integer.parseInt(target);
        ReaderType targetEnum = ReaderType.values()[targetValue];
        return device.setUhfTagReadMode(targetEnum);
    }

    private Boolean setUhfReadingTimeout(String target) {
        return device.setUhfReadingTimeout(Integer.parseInt(target));
    }

    //==============================================================================================
    // Actions
    //==============================================================================================
    private Boolean resetDevice() {
        // Devices that report isPosDevice get resetExtended, all others reset. The pause after the
        // reset blocks the io thread, so the Single completes no sooner than half a second after
        // the reset command was sent. The result is true even when no reader was connected.
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            if (this.device.isPosDevice()) {
                this.device.resetExtended();
            } else {
                this.device.reset();
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // An interrupt only cuts the pause short; the stack trace is printed and the
                // method still returns true.
                e.printStackTrace();
            }
        }
        return Boolean.TRUE;
    }

    private Boolean clearData(MemoryType memoryType) {
        // prepareClear is sent before clearMemory for the requested type. The result only shows
        // whether a connected reader existed: it is true once both calls have returned without
        // throwing, and false when no reader was connected.
        KdcReader reader = this.device;
        boolean result;
        if (reader != null && reader.isConnected()) {
            this.device.prepareClear();
            this.device.clearMemory(memoryType);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    // Maps the reading-beep setting from BarcodeSettings onto the reader: 1 selects a tone, 2 a
    // sound resource, and any other value, 0 included, selects no beep.
    private void applyReadingBeep(int readingBeep) {
        if (readingBeep == 1) {
            device.setBeepType(BeepType.TONE);
            device.setTone(92);
        } else if (readingBeep == 2) {
            // If the context has been collected, this branch does nothing, so the reader keeps its
            // previous beep type instead of switching to NONE.
            Context context = contextRef.get();
            if (context != null) {
                device.setBeepType(BeepType.SOUND);
                device.setSoundResource(context, com.pelvatia.skxpro.fwinstaller.R.raw.beep);
            }
        } else {
            device.setBeepType(BeepType.NONE);
        }
    }

    //==============================================================================================
    // Emitter factories
    //==============================================================================================
    private <O> Observable<O> observe(ValueSupplier<O> supplier) {
        // A cold single-item stream: the supplier runs at each subscription, on the scheduler
        // chosen by subscribeOn. Observable.create turns a thrown runtime exception into onError,
        // and RxJava 2 turns a null result into a NullPointerException error.
        return Observable.create(emitter -> {
            emitter.onNext(supplier.get());
            emitter.onComplete();
        });
    }

    // The condition is tested at subscription, and then exactly one of the two suppliers runs. For
    // example, when isConnected is false the serialNumber stream emits "" without calling
    // getSerialNumber, which would otherwise dereference a device field that may be null.
    private <O> Observable<O> selectValue(ValueSupplier<Boolean> condition, ValueSupplier<O> ifTrue, ValueSupplier<O> ifFalse) {
        return Observable.create(emitter -> {
            emitter.onNext(condition.get() ? ifTrue.get() : ifFalse.get());
            emitter.onComplete();
        });
    }

    // Tests the predicate and then applies one of the two functions to the same input, emitting a
    // single item. The appliers pass a ready check, the setter and a function that returns false,
    // so while disconnected the text is never parsed and a malformed value causes no error.
    // Exceptions from any of the three become onError.
    private <I, O> Observable<O> selectByCondition(Predicate<I> condition, Function<I, O> ifTrue, Function<I, O> ifFalse, I input) {
        return Observable.create(emitter -> {
            if (condition.test(input)) {
                emitter.onNext(ifTrue.apply(input));
            } else {
                emitter.onNext(ifFalse.apply(input));
            }
            emitter.onComplete();
        });
    }

    // A Maybe ends with onSuccess, so the onComplete that follows is ignored. Without a connected
    // reader only onComplete runs and the Maybe completes empty. The other Maybe emitters below
    // use the same pattern.
    private void eraseStoredData(MaybeEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            emitter.onSuccess(this.device.eraseStoredData());
        }
        emitter.onComplete();
    }

    private void readDeviceProfile(MaybeEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            // The Maybe's value is the Boolean result of readProfile, not profile data.
            emitter.onSuccess(this.device.readProfile());
        }
        emitter.onComplete();
    }

    private void writeDateTime(MaybeEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            if (this.device.isPosDevice()) {
                // On devices that report isPosDevice the extended date call returns a status code,
                // and only 0 counts as success; other devices set the current date and time
                // through a call whose Boolean is emitted directly.
                emitter.onSuccess(this.device.setDateTimeExtended() == 0);
            } else {
                emitter.onSuccess(this.device.setDateTimeNow());
            }
        }
        emitter.onComplete();
    }

    // POS information (serial number and versions) exists only in the extended protocol. On the
    // plain protocol, or when disconnected, nothing is emitted.
    private void readStatusState(MaybeEmitter<DeviceStatus> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected() && this.device.isPosDevice()) {
            emitter.onSuccess(this.device.getExtendedConfig());
        }
        emitter.onComplete();
    }

    private void writeBuzzerState(boolean enabled, MaybeEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            if (this.device.isPosDevice()) {
                // The current buzzer settings are read first and written back with every field
                // unchanged except the enabled flag, so mode, frequency, duration, repeat and
                // interval are kept. A status of 0 counts as success.
                BuzzerSettings settings = this.device.getBuzzerSettings();
                emitter.onSuccess(this.device.setBuzzerSettings(settings.getMode(), settings.getFrequency(),
                        settings.getDuration(), settings.getRepeat(), enabled, settings.getInterval()) == 0);
            } else {
                // For other devices the switch becomes a volume change, HIGH for enabled and NONE
                // otherwise. True is reported without checking any result from the reader.
                this.device.setBeepVolume(enabled ? BeepVolume.HIGH : BeepVolume.NONE);
                emitter.onSuccess(Boolean.TRUE);
            }
        }
        emitter.onComplete();
    }

    private void readSymbologyConfig(MaybeEmitter<SymbologyConfig> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            // Emits the reader's symbology configuration, the same type that saveConfig later
            // passes to writeSymbologyConfig.
            emitter.onSuccess(this.device.getSymbologyConfig());
        }
        emitter.onComplete();
    }

    private void readSymbologyOptions(MaybeEmitter<BarcodeOption> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            // The BarcodeOption read here is the type that storeSymbologyOptions later passes to
            // sendCommand.
            emitter.onSuccess(this.device.getCommand());
        }
        emitter.onComplete();
    }

    // The device info is fetched on each call and passed along with the config; sendCommand
    // below does the same.
    private void writeSymbologyConfig(SymbologyConfig config, MaybeEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            KdcReader current = this.device;
            emitter.onSuccess(current.setSymbologyConfig(config, current.getDeviceInfo()));
        }
        emitter.onComplete();
    }

    private void sendCommand(BarcodeOption command, MaybeEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            KdcReader current = this.device;
            emitter.onSuccess(current.sendCommand(command, current.getDeviceInfo()));
        }
        emitter.onComplete();
    }

    private void connectDeviceEmitter(DeviceInfo deviceInfo, ObservableEmitter<Boolean> emitter) {
        // A null deviceInfo emits nothing, so the Single built on this fails instead of returning
        // false. Otherwise connect is called with no earlier connection or null check, on whatever
        // reader the field holds at subscription.
        if (deviceInfo != null) {
            emitter.onNext(device.connect(deviceInfo));
        }
        emitter.onComplete();
    }

    // Scan options are read only while connected; otherwise no item is emitted and the Single
    // built on it fails with NoSuchElementException, as connectDevice does.
    private void readScanOptions(ObservableEmitter<ScanOptionSet> emitter) {
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            emitter.onNext(this.device.getScanOptions());
        }
        emitter.onComplete();
    }

    // Emits false when disconnected, otherwise the result of setScanOptions.
    private void writeScanOptions(ScanOptionSet options, ObservableEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        boolean result = false;
        if (reader != null && reader.isConnected()) {
            result = this.device.setScanOptions(options);
        }
        emitter.onNext(result);
        emitter.onComplete();
    }

    // Starts reading the stored records on the reader's own thread; the listener then receives
    // start, progress and finish or the failure count. Emits false when no reader is connected.
    private void startStoredDataSync(StoredDataListener listener, ObservableEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        boolean result = false;
        if (reader != null && reader.isConnected()) {
            this.device.getStoredDataSingle(listener);
            result = true;
        }
        emitter.onNext(result);
        emitter.onComplete();
    }

    private void disconnectDevice(ObservableEmitter<Boolean> emitter) {
        // Always emits true, even when there was nothing to disconnect, so the Single from
        // disconnect only reports that the request ran.
        KdcReader reader = this.device;
        if (reader != null && reader.isConnected()) {
            this.device.disconnect();
        }
        emitter.onNext(Boolean.TRUE);
        emitter.onComplete();
    }

    // Emits one Boolean per StatusBit in declaration order and always the same number of items:
    // when the reader is disconnected or returns no flags, every item is false. getMsrFlags
    // depends on this order to pair each item with a name.
    private void readMsrFlags(ObservableEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        StatusFlags deviceFlags;
        if (reader != null && reader.isConnected()) {
            deviceFlags = this.device.getMsrFlags();
        } else {
            deviceFlags = null;
        }
        for (StatusBit bit : StatusBit.values()) {
            emitter.onNext(deviceFlags != null && deviceFlags.isFlagSet(bit));
        }
        emitter.onComplete();
    }

    // Read-modify-write: it starts from the reader's current flags, so bits missing from the map
    // keep their value, then sets each mapped bit and writes the whole set back. It emits false,
    // and writes nothing, when the reader is disconnected or returns no flags.
    private void applyMsrFlags(Map<StatusBit, Boolean> settings, ObservableEmitter<Boolean> emitter) {
        KdcReader reader = this.device;
        boolean result = false;
        if (reader != null && reader.isConnected()) {
            StatusFlags deviceFlags = this.device.getMsrFlags();
            if (deviceFlags != null) {
                for (StatusBit key : settings.keySet()) {
                    Boolean keyValue = settings.get(key);
                    // A null value in the map is treated as false instead of causing an unboxing
                    // NullPointerException.
                    deviceFlags.setFlag(key, keyValue != null ? keyValue : false);
                }
                result = this.device.setMsrFlags(deviceFlags);
            }
        }
        emitter.onNext(result);
        emitter.onComplete();
    }

    //==============================================================================================
    // Public operations
    //==============================================================================================
    public void release() {
        // Disposes the reader and clears every listener. The instance stays cached: getInstance
        // sees the null reader and builds a new one, but listeners must be registered again.
        // Streams subscribed before that rebuild find no reader and emit their defaults.
        KdcReader reader = this.device;
        if (reader != null) {
            reader.dispose();
        }
        this.device = null;
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public Single<Boolean> factoryReset() {
        // first(FALSE) turns the one-item Observable into a Single. The default applies only to an
        // empty source, and observe never completes empty, so the result is true unless an
        // exception ends the stream with an error.
        return observe(() -> resetDevice()).subscribeOn(Schedulers.io()).first(Boolean.FALSE);
    }

    public Single<Boolean> clearMemory(MemoryType memoryType) {
        // Both clear calls run on an io thread; false means no connected reader existed when the
        // command ran.
        return observe(() -> clearData(memoryType)).subscribeOn(Schedulers.io()).first(Boolean.FALSE);
    }

    // Clears all of the reader's memory.
    public Single<Boolean> clearMemory() {
        return clearMemory(MemoryType.ALL);
    }

    public Single<ScanOptionSet> loadScanOptions() {
        return Single.fromObservable(Observable.create(this::readScanOptions).subscribeOn(Schedulers.io()));
    }

    public Single<Boolean> saveScanOptions(ScanOptionSet options) {
        // writeScanOptions always emits one item, so this Single does not fail when the reader is
        // disconnected.
        return Single.fromObservable(
                Observable.<Boolean>create(emitter -> writeScanOptions(options, emitter)).subscribeOn(Schedulers.io()));
    }

    // Starts the sync of the stored records; the Single tells whether it could start.
    public Single<Boolean> syncStoredData(StoredDataListener listener) {
        return Single.fromObservable(
                Observable.<Boolean>create(emitter -> startStoredDataSync(listener, emitter)).subscribeOn(Schedulers.io()));
    }

    public Single<Boolean> connectDevice(DeviceInfo deviceInfo) {
        // The connect call runs on an io thread, and the Single's value is the reader's own
        // connect result.
        return Single.fromObservable(
                Observable.<Boolean>create(emitter -> connectDeviceEmitter(deviceInfo, emitter))
                        .subscribeOn(Schedulers.io()));
    }

    public Single<Boolean> disconnect() {
        return Single.fromObservable(Observable.create(this::disconnectDevice).subscribeOn(Schedulers.io()));
    }

    public Maybe<Boolean> eraseStoredRecords() {
        // Maybe-based operations complete empty when no reader is connected, so subscribers need
        // an onComplete handler to learn that nothing was done.
        return Maybe.create(this::eraseStoredData).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> observeProfile() {
        // Completes empty while disconnected; otherwise it yields readProfile's result.
        return Maybe.create(this::readDeviceProfile).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> syncClock() {
        // Completes empty while disconnected; otherwise it yields whether the clock was set, using
        // the extended call on devices that report isPosDevice.
        return Maybe.create(this::writeDateTime).subscribeOn(Schedulers.io());
    }

    public Maybe<DeviceStatus> observeStatus() {
        return Maybe.create(this::readStatusState).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> setBuzzer(boolean enabled) {
        // The enabled flag is applied differently for the two protocols; see writeBuzzerState. The
        // Maybe completes empty when no reader is connected.
        return Maybe.<Boolean>create(emitter -> writeBuzzerState(enabled, emitter)).subscribeOn(Schedulers.io());
    }

    public Maybe<SymbologyConfig> loadConfig() {
        // Yields the reader's symbology configuration, or completes empty while disconnected.
        return Maybe.create(this::readSymbologyConfig).subscribeOn(Schedulers.io());
    }

    public Maybe<BarcodeOption> loadSymbologyOptions() {
        return Maybe.create(this::readSymbologyOptions).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> saveConfig(SymbologyConfig config) {
        return Maybe.<Boolean>create(emitter -> writeSymbologyConfig(config, emitter)).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> storeSymbologyOptions(BarcodeOption command) {
        return Maybe.<Boolean>create(emitter -> sendCommand(command, emitter)).subscribeOn(Schedulers.io());
    }

    //==============================================================================================
    // Setting appliers
    //==============================================================================================
    public Completable applyPowerSettings(Map<String, String> settings) {
        // Builds one command for each recognised key and chains them with concatWith, so they run
        // one after another in the map's iteration order, each subscribed only after the previous
        // one completes. Unknown keys are skipped without notice. When no key is recognised the
        // method returns null instead of a Completable, so callers must check for null.
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "power_on_time":
                    applier = this::setPowerOnTime;
                    break;
                case "wakeup_null":
                    applier = this::setWakeupNull;
                    break;
                case "beep_warning":
                    applier = this::setBeepWarning;
                    break;
                case "connection_toggle":
                    applier = this::setConnectionToggle;
                    break;
                case "bt_auto_reconnect":
                    applier = this::setBtAutoReconnect;
                    break;
                case "bt_auto_connect":
                    applier = this::setBtAutoConnect;
                    break;
                case "power_off_time":
                    applier = this::setPowerOffTime;
                    break;
                case "power_off":
                    applier = this::setPowerOff;
                    break;
                case "power_on":
                    applier = this::setPowerOn;
                    break;
                case "bt_disconnect_button":
                    applier = this::setBtDisconnectButton;
                    break;
                case "device_profile":
                    applier = this::setDeviceProfile;
                    break;
                case "power_off_msg":
                    applier = this::setPowerOffMsg;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                // The ready check, the parse and the reader call all happen at subscription, not
                // here. While the reader is disconnected the command emits false and its text is
                // never parsed.
                Observable<Boolean> command = selectByCondition(this::isPowerReady, applier, value -> Boolean.FALSE, settings.get(key));
                // The first command starts the chain; each later one is appended, which keeps the
                // map's iteration order.
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        // Completable.fromObservable ignores the Boolean each setter returns, so a value the
        // reader rejects still completes. Only an exception, such as an ordinal out of range,
        // fails the Completable, and it also skips every command after the failing one.
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    public Completable applyBarcodeSettings(Map<String, String> settings) {
        // Uses the same chaining as applyPowerSettings, guarded by isBarcodeReady. edit_prefix and
        // edit_suffix are sent as raw text, the partial position and length as numbers, and the
        // remaining keys as booleans or enum ordinals.
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "partial_action":
                    applier = this::setPartialAction;
                    break;
                case "age_verify":
                    applier = this::setAgeVerify;
                    break;
                case "partial_length":
                    applier = this::setPartialLength;
                    break;
                case "aim_id":
                    applier = this::setAimId;
                    break;
                case "barcode_format":
                    applier = this::setBarcodeFormat;
                    break;
                case "barcode_option":
                    applier = this::setBarcodeOption;
                    break;
                case "barcode_terminator":
                    applier = this::setBarcodeTerminator;
                    break;
                case "partial_position":
                    applier = this::setPartialPosition;
                    break;
                case "duplicated_barcode":
                    applier = this::setDuplicatedBarcode;
                    break;
                case "edit_prefix":
                    applier = this::setEditPrefix;
                    break;
                case "edit_suffix":
                    applier = this::setEditSuffix;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isBarcodeReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    public Completable applyHidSettings(Map<String, String> settings) {
        // All five HID keys are enum ordinals, so each value must lie within its enum's range, or
        // the chain fails at that key and the keys after it are not sent.
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "hid_keyboard":
                    applier = this::setHidKeyboard;
                    break;
                case "hid_interval":
                    applier = this::setHidInterval;
                    break;
                case "hid_control_char":
                    applier = this::setHidControlChar;
                    break;
                case "hid_delay":
                    applier = this::setHidDelay;
                    break;
                case "hid_auto_lock":
                    applier = this::setHidAutoLock;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isHidReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    // Text settings are chained first and flagSettings, when it is given, last, so the flag bits
    // are written after the other MSR values. With a null flagSettings and no recognised text key,
    // the method returns null.
    public Completable applyMsrSettings(Map<String, String> settings, Map<StatusBit, Boolean> flagSettings) {
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "msr_terminator":
                    applier = this::setMsrTerminator;
                    break;
                case "msr_partial_position":
                    applier = this::setMsrPartialPosition;
                    break;
                case "msr_card_type":
                    applier = this::setMsrCardType;
                    break;
                case "msr_aes_length":
                    applier = this::setMsrAesLength;
                    break;
                case "msr_format":
                    applier = this::setMsrFormat;
                    break;
                case "msr_sentinel":
                    applier = this::setMsrSentinel;
                    break;
                case "msr_partial_action":
                    applier = this::setMsrPartialAction;
                    break;
                case "msr_encrypt":
                    applier = this::setMsrEncrypt;
                    break;
                case "msr_error_beep":
                    applier = this::setMsrErrorBeep;
                    break;
                case "msr_partial_length":
                    applier = this::setMsrPartialLength;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isMsrReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        if (flagSettings != null) {
            // Not wrapped in selectByCondition: applyMsrFlags checks the connection itself and
            // emits false when no reader is connected.
            Observable<Boolean> flagCommand = Observable.create(emitter -> applyMsrFlags(flagSettings, emitter));
            commands = commands != null ? commands.concatWith(flagCommand) : flagCommand;
        }
        // The flag command runs on the same io thread as the text commands, because subscribeOn
        // applies to the whole concatenated chain.
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    public Completable applyNfcSettings(Map<String, String> settings) {
        // nfc_format is an OutputFormat ordinal; nfc_uid_only and nfc_power are boolean text.
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "nfc_format":
                    applier = this::setNfcFormat;
                    break;
                case "nfc_uid_only":
                    applier = this::setNfcUidOnly;
                    break;
                case "nfc_power":
                    applier = this::setNfcPower;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isNfcReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    public Completable saveConfigValues(Map<String, String> settings) {
        // barcode_scan_mode goes through the code lookup in setBarcodeScanMode and so never fails
        // on an unknown number, only on non-numeric text. reread_delay is a ScanLength ordinal,
        // and the other keys are numbers or booleans.
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "scan_if_connect":
                    applier = this::setScanIfConnect;
                    break;
                case "auto_trigger_mode":
                    applier = this::setAutoTriggerMode;
                    break;
                case "security_level":
                    applier = this::setSecurityLevel;
                    break;
                case "min_barcode_length":
                    applier = this::setMinBarcodeLength;
                    break;
                case "barcode_scan_mode":
                    applier = this::setBarcodeScanMode;
                    break;
                case "reread_delay":
                    applier = this::setRereadDelay;
                    break;
                case "reading_timeout":
                    applier = this::setReadingTimeout;
                    break;
                case "illumination":
                    applier = this::setIllumination;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isScannerReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    public Completable saveSupplementValues(Map<String, String> settings) {
        // Only kdc_mode is recognised. Map keys are unique, so at most one command is built, and a
        // map without kdc_mode returns null.
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            if (!key.equals("kdc_mode")) {
                applier = null;
            } else {
                applier = this::setKdcMode;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isKdcReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    public Completable applyDeviceSettings(Map<String, String> settings) {
        // mfi_mode can be written only here, although getPowerSettings also reads it.
        // sleep_timeout, language, brightness and display_format are enum ordinals; the other keys
        // are boolean text.
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "power_on_beep":
                    applier = this::setPowerOnBeep;
                    break;
                case "port_status":
                    applier = this::setPortStatus;
                    break;
                case "sleep_timeout":
                    applier = this::setSleepTimeout;
                    break;
                case "language":
                    applier = this::setLanguage;
                    break;
                case "beep_on_connect":
                    applier = this::setBeepOnConnect;
                    break;
                case "auto_erase_memory":
                    applier = this::setAutoEraseMemory;
                    break;
                case "beep_sound":
                    applier = this::setBeepSound;
                    break;
                case "auto_menu_exit":
                    applier = this::setAutoMenuExit;
                    break;
                case "high_volume":
                    applier = this::setHighVolume;
                    break;
                case "mfi_mode":
                    applier = this::setMfiMode;
                    break;
                case "scrolling":
                    applier = this::setScrolling;
                    break;
                case "brightness":
                    applier = this::setBrightness;
                    break;
                case "beep_on_scan":
                    applier = this::setBeepOnScan;
                    break;
                case "menu_barcode":
                    applier = this::setMenuBarcode;
                    break;
                case "vibrator":
                    applier = this::setVibrator;
                    break;
                case "display_format":
                    applier = this::setDisplayFormat;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isSystemReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    // isMultiplePower selects the numeric power setter instead of the enum one, and should match
    // the flag given to getUhfSettings so that a value read back is written in the same form.
    // Without isMultipleRegion the region key is still chained as a command but does not contact
    // the reader.
    public Completable applyUhfSettings(Map<String, String> settings, boolean isMultiplePower, boolean isMultipleRegion) {
        Observable<Boolean> commands = null;
        for (String key : settings.keySet()) {
            Function<String, Boolean> applier;
            switch (key) {
                case "uhf_region":
                    if (isMultipleRegion) {
                        applier = this::setUhfRegion;
                    } else {
                        // This applier ignores its text and returns true. Behind isUhfReady it
                        // still emits true when connected and false when not, so the region text
                        // is never parsed in this case.
                        applier = value -> Boolean.TRUE;
                    }
                    break;
                case "uhf_enable_hopping":
                    applier = this::setUhfEnableHopping;
                    break;
                case "uhf_enable_power":
                    applier = this::setUhfEnablePower;
                    break;
                case "uhf_read_mode":
                    applier = this::setUhfReadMode;
                    break;
                case "uhf_power_level":
                    if (isMultiplePower) {
                        // With isMultiplePower the text is a plain level number; without it, the
                        // same key's text must be an ordinal of UhfPowerLevel.
                        applier = this::setUhfPowerLevelValue;
                    } else {
                        applier = this::setUhfPowerLevel;
                    }
                    break;
                case "uhf_duplicate_check":
                    applier = this::setUhfDuplicateCheck;
                    break;
                case "uhf_data_type":
                    applier = this::setUhfDataType;
                    break;
                case "uhf_read_tag_mode":
                    applier = this::setUhfReadTagMode;
                    break;
                case "uhf_reading_timeout":
                    applier = this::setUhfReadingTimeout;
                    break;
                default:
                    applier = null;
                    break;
            }
            if (applier != null) {
                Observable<Boolean> command = selectByCondition(this::isUhfReady, applier, value -> Boolean.FALSE, settings.get(key));
                commands = commands != null ? commands.concatWith(command) : command;
            }
        }
        return commands != null ? Completable.fromObservable(commands).subscribeOn(Schedulers.io()) : null;
    }

    //==============================================================================================
    // Setting readers: each result maps the requested key to its value as text
    //==============================================================================================
    public Single<Map<String, String>> getPowerSettings(List<String> keys) {
        // Each recognised key adds its name to names and one single-item stream to values, in the
        // same order. zipWith pairs the n-th value with the n-th name as Pair(value, key), and
        // toMap uses second as the key and first as the value. For example, keys [power_on, x,
        // power_off_time] on a disconnected reader give the map {power_on=false,
        // power_off_time=-1}. When no key is recognised, the method returns null.
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "power_on_time":
                    value = powerOnTime.map(number -> Integer.toString(number));
                    break;
                case "wakeup_null":
                    value = wakeupNull.map(flag -> Boolean.toString(flag));
                    break;
                case "beep_warning":
                    value = beepWarning.map(flag -> Boolean.toString(flag));
                    break;
                case "connection_toggle":
                    value = connectionToggle.map(flag -> Boolean.toString(flag));
                    break;
                case "firmware_version":
                    value = firmwareVersion;
                    break;
                case "bt_auto_reconnect":
                    value = btAutoReconnect.map(flag -> Boolean.toString(flag));
                    break;
                case "bt_auto_connect":
                    value = btAutoConnect.map(flag -> Boolean.toString(flag));
                    break;
                case "mfi_mode":
                    value = mfiMode.map(flag -> Boolean.toString(flag));
                    break;
                case "power_off_time":
                    value = powerOffTime.map(number -> Integer.toString(number));
                    break;
                case "power_off":
                    value = powerOff.map(flag -> Boolean.toString(flag));
                    break;
                case "power_on":
                    value = powerOn.map(flag -> Boolean.toString(flag));
                    break;
                case "bt_disconnect_button":
                    value = btDisconnectButton.map(flag -> Boolean.toString(flag));
                    break;
                case "device_profile":
                    value = deviceProfile.map(number -> Integer.toString(number));
                    break;
                case "power_off_msg":
                    value = powerOffMsg.map(flag -> Boolean.toString(flag));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                // concatWith subscribes each stream only after the previous one completes, so the
                // values arrive in request order. Because every stream emits exactly one item,
                // they stay aligned with names.
                values = values != null ? values.concatWith(value) : value;
            }
        }
        // Zipping with a list stops at the shorter of the two sides; here both have the same
        // length because each added stream emits exactly one item.
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        // A key repeated in the request is queried twice but stored once, and toMap keeps the
        // later value. firmware_version and mfi_mode can be read here but have no setter in
        // applyPowerSettings.
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    public Single<Map<String, String>> getBarcodeSettings(List<String> keys) {
        // Uses the same key-to-value pairing as getPowerSettings. edit_prefix and edit_suffix are
        // already text and pass through without mapping.
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "partial_action":
                    value = partialAction.map(number -> Integer.toString(number));
                    break;
                case "age_verify":
                    value = ageVerify.map(flag -> Boolean.toString(flag));
                    break;
                case "partial_length":
                    value = partialLength.map(number -> Integer.toString(number));
                    break;
                case "aim_id":
                    value = aimId.map(number -> Integer.toString(number));
                    break;
                case "barcode_format":
                    value = barcodeFormat.map(number -> Integer.toString(number));
                    break;
                case "barcode_option":
                    value = barcodeOption.map(number -> Integer.toString(number));
                    break;
                case "barcode_terminator":
                    value = barcodeTerminator.map(number -> Integer.toString(number));
                    break;
                case "partial_position":
                    value = partialPosition.map(number -> Integer.toString(number));
                    break;
                case "duplicated_barcode":
                    value = duplicatedBarcode.map(flag -> Boolean.toString(flag));
                    break;
                case "edit_prefix":
                    value = editPrefix;
                    break;
                case "edit_suffix":
                    value = editSuffix;
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    public Single<Map<String, String>> getHidSettings(List<String> keys) {
        // Every HID value is an enum ordinal as text, and "-1" when the reader is disconnected or
        // returns no value.
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "hid_keyboard":
                    value = hidKeyboard.map(number -> Integer.toString(number));
                    break;
                case "hid_interval":
                    value = hidInterval.map(number -> Integer.toString(number));
                    break;
                case "hid_control_char":
                    value = hidControlChar.map(number -> Integer.toString(number));
                    break;
                case "hid_delay":
                    value = hidDelay.map(number -> Integer.toString(number));
                    break;
                case "hid_auto_lock":
                    value = hidAutoLock.map(number -> Integer.toString(number));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // Takes an array rather than a list but pairs keys and values the same way. Firmware, MAC and
    // serial values come through their String streams unchanged and read "" while disconnected.
    public Single<Map<String, String>> getDeviceStatus(String[] keys) {
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "bt_firmware_version":
                    value = btFirmwareVersion;
                    break;
                case "extended_battery_level":
                    // For example, a reading of 85 becomes "85". Only -1 is replaced with "0"; any
                    // other value, including another negative one, is passed through as it is.
                    value = extendedBatteryLevel.map(level -> level != -1 ? Integer.toString(level) : "0");
                    break;
                case "firmware_version":
                    value = firmwareVersion;
                    break;
                case "battery_level":
                    value = batteryLevel.map(level -> level != -1 ? Integer.toString(level) : "0");
                    break;
                case "bt_mac_address":
                    value = btMacAddress;
                    break;
                case "serial_number":
                    value = serialNumber;
                    break;
                case "stored_data_num":
                    value = storedDataNum.map(number -> Integer.toString(number));
                    break;
                case "firmware_build":
                    value = firmwareBuild;
                    break;
                case "memory_left":
                    value = memoryLeft.map(number -> Integer.toString(number));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    public Single<Map<String, String>> getWirelessStatus(String[] keys) {
        // All three flags read "false" while disconnected, so a missing module and a missing
        // connection look the same here.
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "msric_attached":
                    value = msricAttached.map(flag -> Boolean.toString(flag));
                    break;
                case "nfc_installed":
                    value = nfcInstalled.map(flag -> Boolean.toString(flag));
                    break;
                case "uhf_attached":
                    value = uhfAttached.map(flag -> Boolean.toString(flag));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    public Single<Map<String, String>> getMsrSettings(String[] keys) {
        // msr_encrypt is reported as boolean text rather than as an ordinal, matching the boolean
        // text that setMsrEncrypt takes; the other non-boolean keys are numbers or ordinals.
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "msr_terminator":
                    value = msrTerminator.map(number -> Integer.toString(number));
                    break;
                case "msr_partial_position":
                    value = msrPartialPosition.map(number -> Integer.toString(number));
                    break;
                case "msr_card_type":
                    value = msrCardType.map(number -> Integer.toString(number));
                    break;
                case "msr_aes_length":
                    value = msrAesLength.map(number -> Integer.toString(number));
                    break;
                case "msr_format":
                    value = msrFormat.map(number -> Integer.toString(number));
                    break;
                case "msr_sentinel":
                    value = msrSentinel.map(flag -> Boolean.toString(flag));
                    break;
                case "msr_partial_action":
                    value = msrPartialAction.map(number -> Integer.toString(number));
                    break;
                case "msr_encrypt":
                    // For example, an ordinal equal to EncryptionType.AES.ordinal() gives "true",
                    // while any other ordinal, or the -1 returned while disconnected, gives
                    // "false".
                    value = msrEncrypt.map(number -> Boolean.toString(number == EncryptionType.AES.ordinal()));
                    break;
                case "msr_error_beep":
                    value = msrErrorBeep.map(flag -> Boolean.toString(flag));
                    break;
                case "msr_partial_length":
                    value = msrPartialLength.map(number -> Integer.toString(number));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // The flag names are paired in order with the values of StatusBit.
    public Single<Map<String, String>> getMsrFlags(String[] keys) {
        // Unlike the other readers, the keys are not filtered, and the method never returns null.
        // zip stops at the shorter side: with fewer keys than StatusBit values only the first
        // flags appear, and with more keys the extra names are dropped. While disconnected, every
        // named flag reads "false".
        List<String> names = Arrays.asList(keys);
        return Observable.create(this::readMsrFlags).map(flag -> Boolean.toString(flag)).zipWith(names, Pair::create)
                .toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io());
    }

    public Single<Map<String, String>> getNfcSettings(String[] keys) {
        // Takes the keys as an array, while applyNfcSettings takes a map; the key names match
        // between the two.
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "nfc_format":
                    value = nfcFormat.map(number -> Integer.toString(number));
                    break;
                case "nfc_uid_only":
                    value = nfcUidOnly.map(flag -> Boolean.toString(flag));
                    break;
                case "nfc_power":
                    value = nfcPower.map(flag -> Boolean.toString(flag));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // Reads the scanner group written by saveConfigValues, using the same key names. While
    // disconnected, numbers read "-1" and booleans "false".
    public Single<Map<String, String>> loadConfigValues(List<String> keys) {
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "scan_if_connect":
                    value = scanIfConnect.map(flag -> Boolean.toString(flag));
                    break;
                case "auto_trigger_mode":
                    // While the reader is disconnected, autoTriggerMode emits -1, which gives
                    // "false" like any value other than 1.
                    value = autoTriggerMode.map(number -> number == 1 ? "true" : "false");
                    break;
                case "security_level":
                    value = securityLevel.map(number -> Integer.toString(number));
                    break;
                case "min_barcode_length":
                    value = minBarcodeLength.map(number -> Integer.toString(number));
                    break;
                case "barcode_scan_mode":
                    value = barcodeScanMode.map(number -> Integer.toString(number));
                    break;
                case "reread_delay":
                    value = rereadDelay.map(number -> Integer.toString(number));
                    break;
                // The three partial display keys can be read here, but saveConfigValues has no
                // setter for them.
                case "partial_disp_action":
                    value = partialDispAction.map(number -> Integer.toString(number));
                    break;
                case "partial_disp_length":
                    value = partialDispLength.map(number -> Integer.toString(number));
                    break;
                case "reading_timeout":
                    value = readingTimeout.map(number -> Integer.toString(number));
                    break;
                case "illumination":
                    value = illumination.map(flag -> Boolean.toString(flag));
                    break;
                case "partial_disp_position":
                    value = partialDispPosition.map(number -> Integer.toString(number));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // Only kdc_mode is recognised. Each occurrence in the array queries the reader again, though
    // the map keeps a single entry.
    public Single<Map<String, String>> loadSupplementValues(String[] keys) {
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            if (!key.equals("kdc_mode")) {
                value = null;
            } else {
                value = kdcMode.map(number -> Integer.toString(number));
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // mfi_auth is reported here but has no setter in applyDeviceSettings. mfi_mode is also
    // readable through getPowerSettings.
    public Single<Map<String, String>> getDeviceSettings(List<String> keys) {
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "power_on_beep":
                    value = powerOnBeep.map(flag -> Boolean.toString(flag));
                    break;
                case "port_status":
                    value = portStatus.map(flag -> Boolean.toString(flag));
                    break;
                case "sleep_timeout":
                    value = sleepTimeout.map(number -> Integer.toString(number));
                    break;
                case "language":
                    value = language.map(number -> Integer.toString(number));
                    break;
                case "beep_on_connect":
                    value = beepOnConnect.map(flag -> Boolean.toString(flag));
                    break;
                case "auto_erase_memory":
                    value = autoEraseMemory.map(flag -> Boolean.toString(flag));
                    break;
                case "beep_sound":
                    value = beepSound.map(flag -> Boolean.toString(flag));
                    break;
                case "auto_menu_exit":
                    value = autoMenuExit.map(flag -> Boolean.toString(flag));
                    break;
                case "high_volume":
                    value = highVolume.map(flag -> Boolean.toString(flag));
                    break;
                case "mfi_auth":
                    value = mfiAuth.map(flag -> Boolean.toString(flag));
                    break;
                case "mfi_mode":
                    value = mfiMode.map(flag -> Boolean.toString(flag));
                    break;
                case "scrolling":
                    value = scrolling.map(flag -> Boolean.toString(flag));
                    break;
                case "brightness":
                    value = brightness.map(number -> Integer.toString(number));
                    break;
                case "beep_on_scan":
                    value = beepOnScan.map(flag -> Boolean.toString(flag));
                    break;
                case "menu_barcode":
                    value = menuBarcode.map(flag -> Boolean.toString(flag));
                    break;
                case "vibrator":
                    value = vibrator.map(flag -> Boolean.toString(flag));
                    break;
                case "display_format":
                    value = displayFormat.map(number -> Integer.toString(number));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // firmware_build reads the reader's revision, while firmware_version_from_info reads the
    // device info; uhf_module_type is an RfModuleType ordinal.
    public Single<Map<String, String>> getFirmwareSettings(List<String> keys) {
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "firmware_version_from_info":
                    value = firmwareVersionFromInfo;
                    break;
                case "firmware_build":
                    value = firmwareBuild;
                    break;
                case "uhf_module_type":
                    value = uhfModuleType.map(number -> Integer.toString(number));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // isMultiplePower chooses between the numeric level and the enum ordinal for uhf_power_level,
    // matching the choice in applyUhfSettings. uhf_id is text that can be read but not written.
    public Single<Map<String, String>> getUhfSettings(List<String> keys, boolean isMultiplePower) {
        List<String> names = new ArrayList<>();
        Observable<String> values = null;
        for (String key : keys) {
            Observable<String> value;
            switch (key) {
                case "uhf_region":
                    value = uhfRegion.map(number -> Integer.toString(number));
                    break;
                case "uhf_enable_hopping":
                    value = uhfEnableHopping.map(flag -> Boolean.toString(flag));
                    break;
                case "uhf_enable_power":
                    value = uhfEnablePower.map(flag -> Boolean.toString(flag));
                    break;
                case "uhf_id":
                    value = uhfId;
                    break;
                case "uhf_read_mode":
                    value = uhfReadMode.map(number -> Integer.toString(number));
                    break;
                case "uhf_power_level":
                    // Both branches emit text, so callers cannot tell from the value alone which
                    // form they got; they must remember the flag they passed.
                    if (isMultiplePower) {
                        value = uhfPowerLevelValue.map(number -> Integer.toString(number));
                    } else {
                        value = uhfPowerLevel.map(number -> Integer.toString(number));
                    }
                    break;
                case "uhf_duplicate_check":
                    value = uhfDuplicateCheck.map(flag -> Boolean.toString(flag));
                    break;
                case "uhf_data_type":
                    value = uhfDataType.map(number -> Integer.toString(number));
                    break;
                case "uhf_read_tag_mode":
                    value = uhfReadTagMode.map(number -> Integer.toString(number));
                    break;
                case "uhf_reading_timeout":
                    value = uhfReadingTimeout.map(number -> Integer.toString(number));
                    break;
                default:
                    value = null;
                    break;
            }
            if (value != null) {
                names.add(key);
                values = values != null ? values.concatWith(value) : value;
            }
        }
        Observable<Pair<String, String>> pairs = values != null ? values.zipWith(names, Pair::create) : null;
        return pairs != null ? pairs.toMap(pair -> pair.second, pair -> pair.first).subscribeOn(Schedulers.io()) : null;
    }

    // Observer callback for BarcodeSettings: the message names the setting that changed, and the
    // matching value is copied from the settings object to the reader. "sync_model" pushes all of
    // them at once: the five attach flags, then both delimiters, then the reading beep. Changes
    // from other Observable types, or those arriving while no reader exists, are dropped.
    @Override
    public void update(java.util.Observable observable, Object message) {
        if (observable instanceof BarcodeSettings && device != null) {
            BarcodeSettings settings = (BarcodeSettings) observable;
            // The message must be a String key; any other type fails this cast, and a null key
            // makes the switch throw NullPointerException. Unknown keys fall through to the
            // default branch and change nothing.
            String key = (String) message;
            switch (key) {
                case "sync_model":
                    // Runs on the thread that notified the observers, not on an io thread, so
                    // these reader calls happen synchronously inside notifyObservers.
                    device.setAttachType(settings.isAttachType());
                    device.setAttachSerial(settings.isAttachSerial());
                    device.setAttachTimestamp(settings.isAttachTimestamp());
                    device.setAttachLocation(settings.isAttachLocation());
                    device.setAttachQuantity(settings.isAttachQuantity());
                    device.setDataDelimiter(settings.getDataDelimiter());
                    device.setRecordDelimiter(settings.getRecordDelimiter());
                    applyReadingBeep(settings.getReadingBeep());
                    break;
                case "attach_location":
                    device.setAttachLocation(settings.isAttachLocation());
                    break;
                case "reading_beep":
                    applyReadingBeep(settings.getReadingBeep());
                    break;
                case "attach_type":
                    device.setAttachType(settings.isAttachType());
                    break;
                case "record_delimiter":
                    device.setRecordDelimiter(settings.getRecordDelimiter());
                    break;
                case "attach_serial":
                    device.setAttachSerial(settings.isAttachSerial());
                    break;
                case "attach_quantity":
                    device.setAttachQuantity(settings.isAttachQuantity());
                    break;
                case "attach_timestamp":
                    device.setAttachTimestamp(settings.isAttachTimestamp());
                    break;
                case "data_delimiter":
                    device.setDataDelimiter(settings.getDataDelimiter());
                    break;
                default:
                    break;
            }
        }
    }

    // A zero-argument supplier used by selectValue and observe. get declares no checked
    // exceptions, so a supplier can fail only with an unchecked one, which Observable.create turns
    // into onError.
    @FunctionalInterface
    interface ValueSupplier<O> {
        O get();
    }
}
