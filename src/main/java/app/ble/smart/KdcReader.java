/*
 * Drives one KDC/SKX reader over a Bluetooth classic, Bluetooth LE, USB host or service link, and
 * turns its commands, replies and pushed data into Java calls and listener events. The caller
 * calls setContext, and initialize for USB attach events, then connect; connect or
 * changeConnectionMode picks a ReaderService transport from the device subtype. That transport
 * reports state codes to onStateChanged, which queues and handles them in order. State 3 starts a
 * ConfigThread that probes the reader with configureReader, caches a KdcDeviceInfo and wakes any
 * thread blocked in connectDevice on connLock. Commands go through one single-thread executor to
 * connectionApi, so they run one at a time while the caller blocks on the Future. Data pushed by
 * the reader arrives in onWedgeData, and a short-lived thread per data type hands it to the
 * matching listener and then sets dataReady.
 */
package app.ble.smart;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The overridden callbacks onStateChanged, onScanResult, onError, onWedgeData, onDeviceEvent,
 * clear, readBytes and isAvailable let the transports and the agent call back into this object.
 * Most public getters and setters send one short command through sendCommand and read the reply
 * with a ByteUtil helper.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class KdcReader implements StateListener, ScanListener, ErrorListener, PacketHandler {
	private static final String LOG_TAG = "KDCReader";
	// Upper bound on serial-number attempts in configureReader: at most 4 reads of "M" before
	// setup fails.
	private static final int RETRY_MAX = 4;
	// connectDevice waits on connCondition while holding connLock. ConfigThread success, state 6,
	// reconnectDelayed with removeDevice, and the teardown helpers wake it through
	// signalAllLocked.
	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCondition = connLock.newCondition();
	// Picks the local feedback that onWedgeData plays for barcode data: a ToneGenerator tone, a
	// SoundPool sample, or nothing.
	private BeepType beepMode = BeepType.NONE;
	// Tone type passed to ToneGenerator.startTone for the TONE beep mode; setTone replaces it.
	private int beepTone = 92;
	// ACTIVATED gates every command path: without it sendCommand and the other senders return an
	// unanswered result. changeConnectionMode sets it. AUTO_CONNECTION_MODE lets
	// selectConnectionMode switch transports, and AUTO_BLE_RECONNECTION triggers a BLE reconnect
	// after state 4.
	private final ConnectionOptions options = new ConnectionOptions();
	private Marker marker;

	// A weak reference, so this reader does not keep the context alive. It stays empty until
	// setContext, and until then USB and BLE mode changes and USB permission checks fail.
	private WeakReference<Context> contextRef = new WeakReference<>(null);
	// Passed to the Bluetooth classic and service transports when changeConnectionMode builds
	// them.
	private boolean encrypted;
	// Starts as NONE, so the first selectConnectionMode or changeConnectionMode call always builds
	// a transport.
	private ConnectionType connectionMode = ConnectionType.NONE;
	// Set by startScan and cleared by WedgeThread. While it is set, clear() pushes an empty
	// barcode result through onWedgeData.
	private boolean scanPending;
	// The attach and delimiter setters only change this object. It reaches the agent through
	// applyConfig during configureReader.
	private OutputSettings settings = new OutputSettings();

	private enum ConnectionState {
		IDLE,
		READY
	}

	// Updated only by notifyConnectionChanged: 0, 4 and 5 give IDLE, and 3 and 6 give READY.
	private ConnectionState connectionState = ConnectionState.IDLE;
	private ServiceConnection serviceConnection;
	// The current transport. changeConnectionMode replaces it, and disconnectCurrent releases it
	// and sets it to null.
	private ReaderService connection;
	// Bound to the main looper, so listener calls posted by onError and onScanResult run on the UI
	// thread. dispose sets it to null, which stops later posts.
	private Handler handler;
	private DataListener dataListener;
	private ReplyListener replyListener;
	private ReplyListener uhfListener;
	private ResultListener resultListener;
	// Each worker field holds the latest thread of its kind. Starting a new one interrupts the
	// previous one, and dispose interrupts the ones it tracks.
	private Thread connectThread;
	private ConfigThread configThread;
	private WedgeThread wedgeThread;
	private RfidThread rfidThread;
	private MsrThread msrThread;
	private OutputThread outputThread;
	private GpsThread gpsThread;
	private EventThread eventThread;
	private StoredDataThread storedDataThread;
	private UsbActionThread usbActionThread;
	private DeviceInfo<?> currentDevice;
	// Volatile because the delivery threads write it and StoredDataThread polls it from its own
	// thread.
	private volatile boolean dataReady;
	// Set to true by disconnect and dispose, and to false by connect, connectDevice and state 4.
	// reconnectDelayed passes it to ReaderService.stop.
	private volatile boolean closing;
	private boolean available;
	// The capability cache filled by configureReader. It is null before setup and after
	// reconnectDelayed, and while it is null every capability check returns false.
	private KdcDeviceInfo deviceInfo;
	private ResponseListener responseListener;
	// Four parallel queues for onStateChanged: the entries at the same index in all four describe
	// one state event.
	private Vector<DeviceInfo> deviceQueue = new Vector<>();
	private Vector<Integer> statusQueue = new Vector<>();
	private Vector<Bundle> bundleQueue = new Vector<>();
	private Vector<ReaderService> connectionQueue = new Vector<>();
	private final ExecutorService executor;
	// BLE scan results with duplicates removed, in arrival order. getDevices("ScannedBluetooth")
	// returns a copy of it.
	private final ArrayList<DeviceInfo<BluetoothDevice>> scannedBluetoothDevices;
	private DeviceListener deviceListener;
	private UsbAttachReceiver usbReceiver;
	private WeakReference<Context> usbReceiverContextRef = new WeakReference<>(null);
	private boolean rfidEnabled;
	// RFID tag ids seen on this link, stored as both key and value. While rfidEnabled is set, a
	// repeated id is dropped in onWedgeData. States 0, 4 and 5 clear it.
	private final Map<String, String> scannedTags;
	// When non-empty, onScanResult accepts only results whose serviceUuids string equals this
	// value exactly.
	private String deviceNameFilter;
	private BtScanListener btScanListener;
	private StatusListener scanStatusListener;
	private ConnectionStateListener connectionStateListener;
	private StateListener stateListener;
	private DeviceStateListener deviceStateListener;
	private GpsListener gpsListener;

	private byte[] bytes;
	// The raw last state code, including 7 and 8. onWedgeData delivers data only while it is 3.
	private int connectionStatus = 0;
	// Created in the constructor with an empty context; setContext later calls init with the real
	// one.
	private ReaderManager connectionApi;
	private final ToneGenerator toneGenerator;
	private final SoundPool soundPool;
	// SoundPool sample id. It is 0 until setSoundResource loads a sample.
	private int soundId;

	// Returns an empty list when the device has no Bluetooth adapter. Bonded devices with no name
	// are skipped.
	public static ArrayList<BluetoothDevice> getBondedKdcDevices() {
		ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null) {
			Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
			for(BluetoothDevice device : bondedDevices) {
				if(device == null || device.getName() == null) {
					continue;
				}
				// Only bonded devices whose names start with "KDC" or "SKX" are returned, the same
				// prefixes onScanResult accepts.
				if(device.getName().startsWith("KDC") || device.getName().startsWith("SKX")) {
					list.add(device);
				}
			}
		}
		return list;
	}

	// Both options enabled here mean connect picks the transport from the device subtype and a
	// dropped BLE link reconnects by itself.
	public KdcReader() {
		options.enable(ConnectionOptions.Option.AUTO_CONNECTION_MODE);
		options.enable(ConnectionOptions.Option.AUTO_BLE_RECONNECTION);
		handler = new Handler(Looper.getMainLooper());
		// contextRef is still empty at this point, so the agent starts without a context until
		// setContext passes one.
		connectionApi = new KdcDeviceAgent(contextRef.get());
		// One worker thread: every command, packet and async send runs on it in submission order.
		executor = Executors.newSingleThreadExecutor();
		scannedBluetoothDevices = new ArrayList<>();
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		scannedTags = new HashMap<>();
		// Starts with an empty DeviceInfo, so getCurrentDevice is non-null before the first
		// connect.
		setCurrentDevice(new DeviceInfo<>());
	}

	// Returns false below API 12, without a context or UsbManager, or when the request does not
	// hold a UsbDevice; the ClassCastException for that last case is caught.
	private boolean hasUsbPermission(DeviceInfo request) {
		boolean hasPermission = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			Context context = contextRef.get();
			UsbDevice device = null;
			try {
				device = (UsbDevice) request.getDevice();
			} catch(ClassCastException cce) {
				cce.printStackTrace();
			}
			if(context != null && device != null) {
				UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				if(usbManager != null) {
					hasPermission = usbManager.hasPermission(device);
				}
			}
		}
		return hasPermission;
	}

	private boolean isDataReady() {
		return dataReady;
	}

	@SuppressWarnings("RedundantIfStatement")
	private boolean hasSecureInfo() {
		if(deviceInfo == null) {
			return false;
		}
		if(!deviceInfo.hasSecureInfo()) {
			return false;
		}
		return true;
	}

	private boolean hasModuleInfo() {
		if(deviceInfo == null) {
			return false;
		}
		if(!deviceInfo.hasModuleInfo()) {
			return false;
		}
		return true;
	}

	// These four wrappers run only inside executor tasks, so connectionApi is reached from the
	// single executor thread. sendSync reads a reply, sendPacket exchanges a packet, sendAsync
	// only writes, and sendCommandSync uses the write buffer.
	private ResponseBuffer sendSync(CommandRequest commandRequest) {
		return connectionApi.getReadBuffer(commandRequest);
	}

	private ReadResult sendPacket(ReadRequest readRequest) {
		return connectionApi.sendRequest(readRequest);
	}

	private void sendAsync(CommandRequest commandRequest) {
		connectionApi.send(commandRequest);
	}

	private ResponseBuffer sendCommandSync(CommandRequest commandRequest) {
		return connectionApi.getWriteBuffer(commandRequest);
	}

	// Reached through handler.post in onScanResult, so resultListener runs on the main thread.
	private void notifyDeviceFound(DeviceInfo scanResult) {
		if(resultListener != null) {
			resultListener.onResult(scanResult);
		}
	}

	// Reached through handler.post in onError; deviceStateListener gets the device and the raw
	// status code.
	private void notifyStatus(DeviceInfo device, int status) {
		if(deviceStateListener != null) {
			deviceStateListener.handleStatus(device, status);
		}
	}

	// Restarts the agent before waking connLock waiters, so a thread leaving connectDevice finds
	// the agent running.
	private void signalConnLock() {
		connectionApi.start();
		signalAllLocked(connLock, connCondition);
	}

	// Does nothing when auto mode is off, or when the EZVSP service link is active, so that link
	// is never replaced here. Example: subtype "SMART" selects BLUETOOTH_SMART, "USBDEVICE"
	// selects USB_HOST, and any other subtype selects BLUETOOTH_CLASSIC. changeConnectionMode
	// ignores a mode that is already active.
	private void selectConnectionMode(DeviceInfo device) {
		if(!options.isEnabled(ConnectionOptions.Option.AUTO_CONNECTION_MODE) || getConnectionMode() == ConnectionType.EZVSP) {
			return;
		}
		switch(device.getSubType()) {
			case "SMART":
				changeConnectionMode(ConnectionType.BLUETOOTH_SMART);
				break;
			case "USBDEVICE":
				changeConnectionMode(ConnectionType.USB_HOST);
				break;
			default:
				changeConnectionMode(ConnectionType.BLUETOOTH_CLASSIC);
				break;
		}
	}

	// Condition.signalAll may only be called while the lock is held, otherwise it throws
	// IllegalMonitorStateException, so the lock is taken around it.
	private void signalAllLocked(Lock lock, Condition condition) {
		lock.lock();
		try {
			condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	// Sends GbV with true for HIGH and false for every other volume, so LOW and NONE give the same
	// command.
	private boolean setVolumeLevel(BeepVolume volume) {
		return sendCommand(new CommandRequest("GbV", volume == BeepVolume.HIGH)).isValid();
	}

	// Runs configureReader off the thread that reported state 3, then reports the outcome as
	// states 7, 3 or 8. It holds only a weak reference to the reader, so a pending setup does not
	// keep a released reader alive.
	private static class ConfigThread extends Thread {
		private WeakReference<KdcReader> owner;
		private ReaderService connection;
		private DeviceInfo device;

		ConfigThread(KdcReader owner, ReaderService mConnection, DeviceInfo mDevice) {
			setName("ConfigThread");
			this.owner = new WeakReference<>(owner);
			connection = mConnection;
			device = mDevice;
		}

		@Override
		public void run() {
			KdcReader reader = owner.get();
			// Also returns when a newer state 3 interrupted this thread before it got here; in
			// that case nothing is reported.
			if(reader == null || this.connection == null || device == null || Thread.currentThread().isInterrupted()) {
				Log.i(LOG_TAG, "Reader: "+ reader + " Connection: "+ this.connection + " Device:" + device);
				return;
			}
			BluetoothDevice bleDevice = null;
			if(device.getType().equals("BLUETOOTH")) {
				try {
					bleDevice = (BluetoothDevice) device.getDevice();
				} catch(ClassCastException cce) {
					cce.printStackTrace();
				}
			}
			// State 7 goes to the listeners before the probe starts; state 3 follows only after
			// configuration succeeds.
			reader.notifyConnectionChanged(device, bleDevice, 7, null);
			boolean result = false;
			try {
				// A NullPointerException during the probe is caught and counted as a failed setup.
				result = reader.configureReader(this.connection);
			} catch(final NullPointerException npe) {
				npe.printStackTrace();
			}
			boolean notifyConnected = false;
			// An interrupt together with a closed link means the link dropped while setup ran. The
			// teardown path reports that, so no state is reported here.
			if(isInterrupted() && !this.connection.isConnected()) /* reader disconnected */ {
				Log.i(LOG_TAG, "connection closed. stored: " + this.connection + "(" + this.connection.isConnected() + ") current:" + reader.getReaderService() + "(" + reader.isConnected() + ")");
			} else if(result) {
				final KdcDeviceInfo info = reader.deviceInfo;
				Log.i(LOG_TAG, "ConfigureKDCReader success...");
				// A USB reader that has no name yet gets one built from the model and serial
				// number. Example: model "XKDC480C" and serial "AB123456789" match "KDC480" and
				// keep the last six characters, giving "KDC480[456789]". A serial shorter than six
				// characters throws IndexOutOfBoundsException, which is caught, and the name stays
				// empty.
				if(info != null && device.getType().equals("USB") && TextUtils.isEmpty(device.getKdcName())) {
					final String serial = info.getSerialNumber();
					final String model = info.getModelName();
					if(serial != null && model != null) {
						final String pattern = "KDC[0-9|X]+";
						final Matcher matcher = Pattern.compile(pattern).matcher(model);
						final String name = matcher.find() ? matcher.group() : model;
						try {
							final String sn = serial.substring(serial.length() - 6);
							device.setKdcName(name + '[' + sn + ']');
						} catch(IndexOutOfBoundsException ioob) {
							ioob.printStackTrace();
						}
					}
				}
				// Wakes a connectDevice caller before the listeners see state 3.
				reader.signalAllLocked(reader.connLock, reader.connCondition);
				notifyConnected = true;
			} else /* result == false */ {
				Log.w(LOG_TAG, "ConfigureKDCReader failed...");
				Bundle b = new Bundle();
				// The failure bundle carries an internal code and a description under these keys
				// for the state 8 report.
				b.putInt("KEY_ERROR_INTERNAL", 61954);
				b.putString("KEY_ERROR_DESCRIPTION", "Initialization Failed");
				reader.notifyConnectionChanged(device, bleDevice, 8, b);
				// Tears down without closing or removing the device, then detaches this reader
				// from the agent so no more replies are routed here.
				reader.reconnectDelayed(false, false, false);
				reader.connectionApi.setCallback(null);
			}
			if(notifyConnected) {
				reader.notifyConnectionChanged(device, bleDevice, 3, null);
			}
		}
	}

	// Synchronized with getCurrentDevice, because the state thread, ConfigThread and callers all
	// read or write the current device.
	private synchronized void setCurrentDevice(DeviceInfo<?> currentDevice) {
		this.currentDevice = currentDevice;
	}

	// Returns the checkStatus code when the link is unusable, 514 for a year outside 2000 to 2099,
	// or else the packet status. Six bytes are sent: year minus 2000, month plus one
	// (Calendar.MONTH is zero-based), day, hour, minute and second. Example: YEAR 2042 with MONTH
	// 0 gives 42 and 1 as the first two bytes.
	@SuppressWarnings("SameParameterValue")
	private int setDateTime(Calendar time) {
		int chk = checkStatus();
		if(chk != 0) {
			return chk;
		}
		byte[] aDate = new byte[6];
		int year = time.get(Calendar.YEAR);
		int month = time.get(Calendar.MONTH);
		int day = time.get(Calendar.DATE);
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		int second = time.get(Calendar.SECOND);
		if(year < 2000 || year > 2099) {
			return 514;
		}
		year -= 2000;
		aDate[0] = (byte)(year & 255);
		aDate[1] = (byte)(month + 1 & 255);
		aDate[2] = (byte)(day & 255);
		aDate[3] = (byte)(hour & 255);
		aDate[4] = (byte)(minute & 255);
		aDate[5] = (byte)(second & 255);
		// This goes through sendPacketSync, which returns a default result without sending
		// anything unless the reader is a POS device.
		ReadResult result = sendPacketSync(new ReadRequest(ByteUtil.shortToBytes((short)0x462D), aDate));
		return result.getStatus();
	}

	private void setDataReady(boolean ready) {
		dataReady = ready;
	}

	// unbindService throws IllegalArgumentException for a connection that is not bound; that
	// exception is caught, and the field is cleared in every case.
	private void unbindService() {
		Context context = contextRef.get();
		if(context != null && serviceConnection != null) {
			try {
				context.unbindService(serviceConnection);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				serviceConnection = null;
			}
		}
	}

    // Runs a USB-triggered connect off the calling thread. In scanAll mode it connects the first
    // attached supported USB reader. Otherwise it reconnects, over Bluetooth, the reader that was
    // last in use.
    private static class UsbActionThread extends Thread {
	    private final boolean scanAll;
		private final WeakReference<KdcReader> owner;

		UsbActionThread(KdcReader owner, boolean scan) {
            super("UsbActionThread");
		    this.owner = new WeakReference<>(owner);
		    scanAll = scan;
        }

	    @Override
	    public void run() {
			KdcReader connector = owner.get();
		    if(connector == null) {
			    return;
		    }
			// The current device is read before the one-second wait, so the name to match is the
			// one in use when the thread started.
			DeviceInfo current = connector.getCurrentDevice();
		    if(scanAll) {
			    // Devices are tried in list order. Each connectDevice call blocks until a setup or
			    // teardown signal; a failed attempt moves on to the next device, and success or an
			    // interrupt ends the loop.
			    for(DeviceInfo device : connector.getDevices("AttachedUsbDevice")) {
				    // report a missing USB permission and stop
				    if(!connector.hasUsbPermission(device)) {
					    // A device without permission is reported with status 62464 and ends the
					    // whole pass, so later devices are not tried.
					    if(connector.deviceStateListener != null) {
						    connector.deviceStateListener.handleStatus(device, 62464);
					    }
					    return;
				    }
					if(!isInterrupted() && !connector.connectDevice(device)) {
						continue;
					}
					break;
			    }
		    } else {
			    try {
				    Thread.sleep(1000);
			    } catch(InterruptedException e) {
				    e.printStackTrace();
				    return;
			    }
			    // Without a remembered name there is nothing to match, so no reconnect is tried.
			    if(current == null || TextUtils.isEmpty(current.getKdcName())) {
				    return;
			    }
			    ArrayList<DeviceInfo<?>> devices = connector.getDevices("BondedBluetooth");
			    for(DeviceInfo device : devices) {
				    String wantName = current.getKdcName(), name = device.getKdcName();
				    if(TextUtils.isEmpty(name)) {
					    continue;
				    }
				    // An exact name match wins. Otherwise a remembered "KDC4XX" name also matches
				    // a bonded KDC47 or KDC48 reader when the text after the first six characters
				    // is equal. Example: "KDC4XX[123456]" matches "KDC480[123456]" because both
				    // end in "[123456]".
				    if(wantName.equals(name)) {
					    connector.connectDevice(device);
					    break;
				    } else if(wantName.startsWith("KDC4XX") && (name.startsWith("KDC47") || name.startsWith("KDC48"))) {
					    if(TextUtils.equals(wantName.substring(6), name.substring(6))) {
						    connector.connectDevice(device);
						    break;
					    }
				    }
			    }
		    }
        }
    }

    // Shared teardown for disconnect and failed setup. fullReset sets closing and is passed on to
    // stop. removeDevice also stops a running USB action and wakes connectDevice waiters.
    private void reconnectDelayed(boolean quietly, boolean removeDevice, boolean fullReset) {
		long delay;
		synchronized(this) {
			closing = fullReset;
			// The link is stopped, and its cached config dropped, only when quietly is set or the
			// link is connected or ready. That forces configureReader to probe again next time.
			if(connection != null && (quietly || connection.isConnected() || connection.isReady())) {
				connection.stop(closing);
				connection.setConfig(null);
				// Waits 1500 ms after a stop and 750 ms otherwise before clearing state.
				delay = 1500L;
			} else {
				delay = 750L;
			}
		}
		// The wait runs outside the monitor, so connect and the other synchronized methods are not
		// blocked during it. An interrupt ends it early and restores the interrupt flag.
		try {
			Thread.sleep(delay);
		} catch(InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		// Clearing the cache makes every capability check return false until the next
		// configureReader.
		deviceInfo = null;
		if(removeDevice) {
			// A running USB action is interrupted only when the device is being removed.
			if(!(usbActionThread == null || !usbActionThread.isAlive())) {
				usbActionThread.interrupt();
			}
			signalAllLocked(connLock, connCondition);
		}
	}

	// Blocks the caller until the executor has run the request and read its reply. Calling it from
	// a task already running on the executor would wait on itself, because there is only one
	// worker thread. Without an agent or the ACTIVATED option, an unanswered ResponseBuffer built
	// from the request is returned.
	private ResponseBuffer sendCommand(final CommandRequest commandRequest) {
		if(connectionApi == null || !options.isEnabled(ConnectionOptions.Option.ACTIVATED)) {
			return new ResponseBuffer(commandRequest);
		}
		final Future<ResponseBuffer> future = executor.submit(() -> sendSync(commandRequest));
		try {
			// An interrupt while waiting restores the flag and returns an unanswered buffer; the
			// task may still run on the executor.
			return future.get();
		} catch(InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch(ExecutionException e) {
			e.printStackTrace();
		}
		return new ResponseBuffer(commandRequest);
	}

	// Clears dataReady first and returns an empty result unless the reader is a POS device. Packet
	// commands therefore need a cached deviceInfo that reports POS.
	private ReadResult sendPacketSync(final ReadRequest readRequest) {
		ReadResult result = new ReadResult(readRequest);
		setDataReady(false);
		if(!isPosDevice()) {
			return result;
		}
		if(connectionApi == null || !options.isEnabled(ConnectionOptions.Option.ACTIVATED)) {
			return result;
		}
		final Future<ReadResult> future = executor.submit(() -> sendPacket(readRequest));
		try {
			return future.get();
		} catch(InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch(ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Waits until the bytes have been written but reads no reply. StoredDataThread pairs this with
	// the dataReady flag to notice the data that follows.
	private void sendCommandAsync(final CommandRequest commandRequest) {
		if(connectionApi == null || !options.isEnabled(ConnectionOptions.Option.ACTIVATED)) {
			return;
		}
		final Future<?> future = executor.submit(() -> KdcReader.this.sendAsync(commandRequest));
		try {
			future.get();
		} catch(InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch(ExecutionException e) {
			e.printStackTrace();
		}
	}

	// Uses the agent's write-buffer path instead of the read path; setPrefix and setSuffix send
	// through it. It also clears dataReady before sending.
	private ResponseBuffer sendCommandWithRetry(final CommandRequest commandRequest) {
		ResponseBuffer response = new ResponseBuffer(commandRequest);
		setDataReady(false);
		if(connectionApi == null || !options.isEnabled(ConnectionOptions.Option.ACTIVATED)) {
			return response;
		}
		final Future<ResponseBuffer> future = executor.submit(() -> sendCommandSync(commandRequest));
		try {
			return future.get();
		} catch(InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch(ExecutionException e) {
			e.printStackTrace();
		}
		return response;
	}

	// Records the last state. 0, 4 and 5 map to IDLE, 3 and 6 map to READY, and other states leave
	// the tracked state unchanged. Only one listener is called: the first one set, checked in the
	// order stateListener, connectionStateListener, btScanListener.
	private void notifyConnectionChanged(final DeviceInfo device, final BluetoothDevice bleDevice,
	                                     final int connectionState, final Bundle bundle)
	{
		// The raw code is kept even for 7 and 8, which leave the IDLE/READY state unchanged,
		// because onWedgeData checks for exactly 3.
		this.connectionStatus = connectionState;
		switch(connectionState) {
			case 0:
			case 4:
			case 5:
				this.connectionState = ConnectionState.IDLE;
				break;
			case 3:
			case 6:
				this.connectionState = ConnectionState.READY;
				break;
			default:
				break;
		}
		if(stateListener != null) {
			stateListener.onStateChanged(device, connectionState, bundle);
		} else if(connectionStateListener != null) {
			connectionStateListener.onStatus(device, connectionState);
		} else if(btScanListener != null) {
			btScanListener.onDeviceFound(bleDevice, connectionState);
		}
	}

	// The device value is one below the value passed to BeepVolume.fromValue.
	private BeepVolume getVolumeLevel() {
		ResponseBuffer response = sendCommand(new CommandRequest("Gb3"));
		int value = ByteUtil.bytesToInt(response.getData());
		return BeepVolume.fromValue(value + 1);
	}

	// Package-private access to the device chosen by connect or by the link at state 3.
	synchronized DeviceInfo<?> getCurrentDevice() {
		return currentDevice;
	}

	// Returns the reply text even when the reply is not valid.
	private String readFirmwareVersion() {
		ResponseBuffer response = sendCommand(new CommandRequest("V"));
		return response.getDataAsString();
	}

	// Unlike readFirmwareVersion, an invalid reply gives null here.
	private String readModelName() {
		ResponseBuffer response = sendCommand(new CommandRequest("IDV"));
		return response.isValid() ? response.getDataAsString() : null;
	}

	// Reads stored records one at a time with command "p". Each record comes back as pushed data
	// through onWedgeData, and the delivery thread sets dataReady, which this loop polls.
	// getStoredDataSingle cancels the previous run with cancel(), and dispose does the same.
	private static class StoredDataThread extends Thread {
		private WeakReference<KdcReader> owner;
		private StoredDataListener callback;
		private volatile boolean cancelled;

		StoredDataThread(KdcReader owner, final StoredDataListener callback) {
			super("KDCGetStoredDataThread");
			this.owner = new WeakReference<>(owner);
			this.callback = callback;
		}

		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			KdcReader reader = owner.get();
			if(reader == null) {
				Log.e(LOG_TAG, "KDCReader is released already.");
				if(callback != null) {
					callback.onResult(0);
				}
				return;
			}
			if(callback != null) {
				callback.onStart();
			}
			// Counts the records delivered, so it is also the next index to request.
			int index = 0;
			try {
				// A 100 ms pause before the count query; an interrupt here ends the run with
				// onResult(0).
				Thread.sleep(100);
			} catch(InterruptedException e) {
				e.printStackTrace();
				cancel();
				if(callback != null) {
					callback.onResult(index);
				}
				return;
			}
			// Polls every 10 ms, so the wait per record is about 3 s (300 polls), or about 10 s
			// for POS readers (1000 polls).
			int maxCnt, timeoutCnt = 300;
			// The record count comes from getStoredDataNum. A count of 0 ends at once with onFinish.
			maxCnt = reader.getStoredDataNum();
			if(reader.isPosDevice()) {
				timeoutCnt = 1000;
			}
			while(!isInterrupted() && !cancelled && index < maxCnt && reader.isConnected()) {
				DebugLog.logIfEnabled(LogCategory.KDC_READER, LOG_TAG, "index: 0x" + Integer.toHexString(index));
				// Cleared before each request, so a flag left set by earlier data does not count
				// as this record.
				reader.setDataReady(false);
				reader.sendCommandAsync(new CommandRequest("p", index).withTerminator("#").withReply(false));
				int cnt = 0;
				// wait until the reply has been delivered or the wait times out
				while(!reader.isDataReady() && !cancelled) {
					cnt++;
					try {
						// Passing the limit cancels the run; the outer check then breaks and
						// onResult reports the records read so far.
						if(cnt > timeoutCnt) {
							cancel();
						}
						Thread.sleep(10);
					} catch(InterruptedException e) {
						e.printStackTrace();
						cancel();
					}
				}
				if(!reader.isDataReady() || cancelled) {
					break;
				}
				if(callback != null) {
					// Progress uses the zero-based index before the increment, so the first record
					// reports index 0 of maxCnt.
					callback.onProgress(maxCnt, index);
				}
				index++;
			}
			// onFinish is called only when every index was read. Otherwise onResult gets the
			// number of records read so far.
			if(callback != null) {
				if(index >= maxCnt) {
					callback.onFinish();
				} else {
					callback.onResult(index);
				}
			}
		}
	}

	public boolean isConnected() {
		if(connection == null) {
			return false;
		} else {
			return connection.isConnected();
		}
	}

	// 3 when the agent is closed, 5 when ACTIVATED is off, otherwise 0. The packet methods return
	// this code unchanged instead of sending.
	private int checkStatus() {
		if(this.connectionApi.isClosed()) {
			return 3;
		} else if(!options.isEnabled(ConnectionOptions.Option.ACTIVATED)) {
			return 5;
		} else {
			return 0;
		}
	}

	// Fully releases the current transport: unbind the service, detach it, end any scan, stop,
	// release, then drop the field. It then interrupts setup and signals connLock, so a blocked
	// connectDevice wakes and finds no link. changeConnectionMode calls this before installing a
	// new transport, and dispose calls it while shutting down.
	private void disconnectCurrent() {
		if(connection != null) {
			unbindService();
			connection.setService(null, null);
			if(connection instanceof CompletionCallback) {
				((CompletionCallback) connection).onComplete();
			}
			connection.stop(true);
			connection.release();
		}
		connection = null;
		if(configThread != null) {
			configThread.interrupt();
		}
		long lockedTime = System.currentTimeMillis();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "connLock cnt:" + connLock.getHoldCount());
		signalConnLock();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "The time used to send signal all " + (System.currentTimeMillis() - lockedTime) + "ms");
	}

	// Returns an empty string for null or any constant not listed.
	public static String lineEndingToString(LineEnding lineEnding) {
		if(lineEnding != null) {
			switch(lineEnding) {
				case LF:
				    return "\n";
				case CR:
				    return "\r";
				case CRnLF:
				    return "\r\n";
				case TAB:
				    return "\t";
				default:
					break;
			}
		}
		return "";
	}

	// Same empty-string fallback as lineEndingToString for null or unlisted separators.
	public static String delimiterToString(Separator dlm) {
		if(dlm != null) {
			switch(dlm) {
				case TAB:
				    return "\t";
				case SPACE:
				    return " ";
				case COMMA:
				    return ",";
				case SEMICOLON:
				    return ";";
				default:
					break;
			}
		}
		return "";
	}

	// Reads and caches what the reader supports. Returns false if the link drops, the agent is
	// missing, or no known model is found. Many steps recheck isConnected because the link can drop
	// while a command is waiting.
	private boolean configureReader(final ReaderService connection) {
		Log.i(LOG_TAG, "ConfigureKDCReader SDK V3.06.01");
		if(connectionApi == null) {
			return false;
		}
		// The agent is stopped and re-pointed at this reader and the current link before any
		// command, so probe replies are routed here.
		connectionApi.stop();
		connectionApi.setCallback(this);
		connectionApi.setService(this.connection);
		if(this.connection != null) {
			// A cached config from an earlier setup on the same link is reused and skips the
			// probe. A cached UNKNOWN model is dropped so the probe runs.
			deviceInfo = this.connection.getConfig();
			if(deviceInfo != null) {
				if(deviceInfo.getModel() != KdcModel.UNKNOWN) {
					DebugLog.logIfEnabled(LogCategory.KDC_READER, LOG_TAG, "get Cached KDCDeviceInfo ");
					this.connectionApi.applyConfig(deviceInfo, settings);
					return true;
				} else {
					DebugLog.logIfEnabled(LogCategory.KDC_READER, LOG_TAG, "get Cached KDCDeviceInfo but invalid.");
					this.connection.setConfig(null);
				}
			}
		}
		DebugLog.logIfEnabled(LogCategory.KDC_READER, LOG_TAG, "getSerialNumber");
		boolean validSn = false;
		// Each attempt rechecks the link and ACTIVATED. A null serial just retries. A serial must
		// match only letters and digits (Pattern.matches tests the whole string), so "A1B2" passes
		// and "A1-B2" does not.
		for(int retry = 0; retry < RETRY_MAX; retry++) {
			if(!connection.isConnected() || !options.isEnabled(ConnectionOptions.Option.ACTIVATED)) {
				Log.i(LOG_TAG, "isConnected: " + isConnected() + " " +connection.isConnected() + " activate: "+ options.isEnabled(ConnectionOptions.Option.ACTIVATED));
				return false;
			}
			final String serialNumber = readSerialNumber();
			if(Thread.currentThread().isInterrupted()) {
				return false;
			}
			if(serialNumber != null) {
				String matcher = "^[0-9a-zA-Z]+";
				if(Pattern.matches(matcher, serialNumber)) {
					validSn = true;
					deviceInfo = new KdcDeviceInfo(serialNumber);
					String ic = getIc();
					if(Thread.currentThread().isInterrupted()) {
						return false;
					} else if(deviceInfo.verifyIc(ic)) {
						break;
					} else if(deviceInfo.getModel() != KdcModel.UNKNOWN) {
						break;
					} else {
						validSn = false;
						Log.e(LOG_TAG, "Detected as unknown device");
					}
				} else {
					Log.e(LOG_TAG, "Invalid Serial Number: " + serialNumber);
					validSn = false;
				}
				if(!validSn) {
					deviceInfo = null;
				}
			}
		}
		// After four failed attempts deviceInfo is null, so setup fails here.
		if(deviceInfo == null || deviceInfo.getModel() == KdcModel.UNKNOWN) {
            return false;
		}
		Log.i(LOG_TAG, "Found model name: " + deviceInfo.getModelName() + " S/N: " + deviceInfo.getSerialNumber());
		connectionApi.applyConfig(deviceInfo, settings);
		if(!isPosDevice()) {
			Log.i(LOG_TAG, "Non POS device");
			if(!connection.isConnected()) {
				return false;
			}
			String firmwareVersion = readFirmwareVersion();
			deviceInfo.setFirmwareVersion(firmwareVersion == null ? "" : firmwareVersion);
			if(!connection.isConnected()) {
				return false;
			}
			// Non-POS readers are switched to packet output with "w", and the cached mode is set
			// to match.
			OutputMode packetMode = OutputMode.PACKET_DATA;
			setBarcodeFormat(packetMode);
			if(deviceInfo.isCardCapable()) {
				if(!connection.isConnected()) {
					return false;
				}
				// The card-reader module is recorded as enabled only if the "GnIQ" query answers.
				deviceInfo.setRfEnabled(isNfcAttached());
			}
			if(deviceInfo.isPacketCapable() || deviceInfo.hasSecureInfo()) {
				if(!connection.isConnected()) {
					return false;
				}
				setMsrFormat(FrameType.PACKET);
			}
			deviceInfo.setPacketMode(packetMode);
			if(deviceInfo.hasStorage()) {
				if(!connection.isConnected()) {
					return false;
				}
				// On readers with storage, GRFS is turned on when the GRQN query reports success.
				if(isGrqn()) {
					setGrfs(true);
				}
			}
			if(deviceInfo.isModuleCapable()) {
				if(!connection.isConnected()) {
					return false;
				}
				deviceInfo.setAuxMode(isUhfAttached());
				if(deviceInfo.hasModuleInfo()) {
					deviceInfo.setOutputFormat(getNfcFormat());
					deviceInfo.setModuleType(getUhfModuleType());
				}
			}
			// Each command in FEATURE_COMMANDS is sent as a probe, and a valid reply marks that
			// feature as present.
			for(String command : KdcDeviceInfo.FEATURE_COMMANDS) {
				if(!connection.isConnected()) {
					return false;
				}
				if(sendCommand(new CommandRequest(command)).isValid()) {
					deviceInfo.addFeature(command);
				}
			}
			Log.i(LOG_TAG, "Non POS device init done");
		} else {
			Log.i(LOG_TAG, "POS device");
		}
		// For Bluetooth readers the name and address come from the platform device chosen at
		// connect. They are set to empty strings when the current device is not Bluetooth.
		if(deviceInfo.isBluetooth()) {
			boolean btInfoSet = false;
			DeviceInfo<?> current = getCurrentDevice();
			if(current != null && current.getType().equals("BLUETOOTH")) {
				BluetoothDevice device = (BluetoothDevice) current.getDevice();
				deviceInfo.setBtName(device.getName());
				deviceInfo.setBtAddress(device.getAddress());
				if(!isPosDevice()) {
					if(!connection.isConnected()) {
						return false;
					}
					deviceInfo.setBtVersion(getBtFirmwareVersion());
				}
				btInfoSet = true;
			}
			if(!btInfoSet) {
				deviceInfo.setBtName("");
				deviceInfo.setBtAddress("");
				deviceInfo.setBtVersion("");
			}
		}
		// Caching the result on the link lets the next state 3 on that link skip the probe.
		if(this.connection != null) {
			this.connection.setConfig(deviceInfo);
		}
		return true;
	}

	// Replaces any current link. disconnect always runs first, even when device is null, in
	// which case the method then returns false.
	public boolean connect(DeviceInfo<?> device) {
		// The previous device is kept only when a live link exists, so the extra pause below
		// applies only after dropping a connected Bluetooth link.
		ReaderService hasConnection = connection;
		DeviceInfo<?> prevRequest = null;
		if(hasConnection != null && hasConnection.isConnected()) {
			prevRequest = getCurrentDevice();
		}
		disconnect();
		// Waits 1.5 s more only when the dropped link was Bluetooth.
		if(prevRequest != null && prevRequest.getType().equals("BLUETOOTH")) {
			try {
				Thread.sleep(1500);
			} catch(InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		if(device == null) {
			return false;
		}
		// disconnect set closing to true; it is cleared before the new link starts.
		synchronized(this) {
			closing = false;
		}
		// A USB device without permission is reported to deviceStateListener with status 62464 and is not
		// connected.
		if(device.getSubType().equals("USBDEVICE")) {
			if(!hasUsbPermission(device)) {
				if(deviceStateListener != null) {
					deviceStateListener.handleStatus(device, 62464);
				}
				return false;
			}
		}
		boolean result = false;
		// Mode change, current device and link start happen under one monitor, so reconnectDelayed
		// cannot stop the link in between. The result is the transport's answer to the connect
		// request; setup then continues through onStateChanged.
		synchronized(this) {
			this.selectConnectionMode(device);
			this.setCurrentDevice(device);
			if(this.connection != null) {
				result = this.connection.connect(device);
			}
		}
		return result;
	}

	// Starts a link and blocks, with no timeout, until a setup or teardown path signals
	// connCondition. connLock is held from the send to the await, so a link that fails or is set
	// up at once cannot signal before this thread waits. Returns true only if the link is still
	// scanning after the wake.
	private boolean connectDevice(DeviceInfo device) {
		synchronized(this) {
			// Any current link is stopped and its cached config dropped, so the new link goes
			// through a full configureReader.
			if(connection != null) {
				connection.stop(true);
				connection.setConfig(null);
			}
			closing = false;
			selectConnectionMode(device);
			final ReaderService connection = this.connection;
			if(connection == null) {
				Log.i(LOG_TAG, "connection is null");
				return false;
			}
			connLock.lock();
			boolean sent = false;
			try {
				sent = connection.connect(device);
			} finally {
				// The lock is released here only when the connect request failed. On success it
				// stays held until await releases it.
				if(!sent) {
					connLock.unlock();
				}
			}
			if(!sent) {
				return false;
			}
		}
		try {
			// await releases connLock while waiting and takes it again before returning. An
			// interrupt restores the flag and falls through to the check.
			connCondition.await();
		} catch(InterruptedException ie) {
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		} finally {
			connLock.unlock();
		}
		// Reads the connection field after waking, which a teardown may have replaced or cleared.
		return (connection == null || !connection.isConnected()) ? false : true;
	}

	@SuppressWarnings("UnusedReturnValue")
	public int changeConnectionMode(ConnectionType connectionMode) {
		ConnectionType mode = getConnectionMode();
		ReaderService value;
		int result = 0;
		if(mode != connectionMode) {
			value = null;
			switch(connectionMode) {
				case EZVSP:
					value = new KdcServiceConnection(this, null, encrypted);
					// The service link turns ACTIVATED off, so the command methods return
					// unanswered results while it is active.
					options.disable(ConnectionOptions.Option.ACTIVATED);
					break;
				case USB_HOST:
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						Context context = contextRef.get();
						if(context != null && context.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
							value = new UsbConnection(context, this, null, this);
							options.enable(ConnectionOptions.Option.ACTIVATED);
							break;
						}
					}
					result = 61952;
					break;
				case BLUETOOTH_CLASSIC:
					value = new BluetoothConnection(this, null, encrypted);
					options.enable(ConnectionOptions.Option.ACTIVATED);
					break;
				case BLUETOOTH_SMART:
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						Context context = contextRef.get();
						if(context == null || !context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
							result = 61952;
						} else {
							value = new LeSmartConnection(context, this, null, this, this);
							options.enable(ConnectionOptions.Option.ACTIVATED);
							break;
						}
					} else {
						result = 61952;
					}
					break;
				default:
					result = 61952;
			}
			// The old link is torn down only after the new transport was built, and
			// disconnectCurrent nulls the field before the new one is stored.
			if(result == 0) {
				Log.i(LOG_TAG, "New Connection Mode : " + connectionMode);
				disconnectCurrent();
				this.connectionMode = connectionMode;
				this.connection = value;
			}
		}
		return result;
	}

	// Returns the cached device text without querying the reader; getDeviceData(true) queries it.
	public String getFirmwareVersion() {
		return getDeviceData(false);
	}

	// Clears the result listener and name filter and ends any running scan on transports that
	// accept completion.
	public void resetScanState() {
		resultListener = null;
		deviceNameFilter = null;
		if(connection instanceof CompletionCallback) {
			((CompletionCallback) connection).onComplete();
		}
	}

	// Handles state 4: interrupts setup, wakes connLock waiters and clears closing.
	private void disconnectAndReset() {
		if(configThread != null) {
			configThread.interrupt();
		}
		long lockedTime = System.currentTimeMillis();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "connLock cnt:" + connLock.getHoldCount());
		signalConnLock();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "The time used to send signal all " + (System.currentTimeMillis() - lockedTime) + "ms");
		synchronized(this) {
			closing = false;
		}
	}

	// Handles state 0: same as disconnectAndReset but leaves closing unchanged.
	private void resetConnection() {
		if(configThread != null) {
			configThread.interrupt();
		}
		long lockedTime = System.currentTimeMillis();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "connLock cnt:" + connLock.getHoldCount());
		signalConnLock();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "The time used to send signal all " + (System.currentTimeMillis() - lockedTime) + "ms");
	}

	// Handles state 5: only restarts the agent and wakes connLock waiters.
	private void releaseConnLock() {
		long lockedTime = System.currentTimeMillis();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "connLock cnt:" + connLock.getHoldCount());
		signalConnLock();
		DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, LOG_TAG, "The time used to send signal all " + (System.currentTimeMillis() - lockedTime) + "ms");
	}

	public KdcDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	// With refresh it reads "V", updates the cache and returns the reply, or "" when the reply is
	// null. Without refresh it returns the cached text, or "" before setup.
	public String getDeviceData(boolean refresh) {
		String value = "";
		if(refresh) {
			String newData = readFirmwareVersion();
			if(deviceInfo != null && newData != null) {
				deviceInfo.setFirmwareVersion(newData);
			}
			return newData != null ? newData : value;
		}
		return deviceInfo != null ? deviceInfo.getText() : value;
	}

	// Queries the reader only after setup. An empty or null reply keeps the cached serial, and ""
	// is returned before setup.
	public String getSerialNumber() {
		if(deviceInfo != null) {
			final String serialNumber = readSerialNumber();
			if(serialNumber != null && !serialNumber.isEmpty()) {
				deviceInfo.setSerialNumber(serialNumber);
			}
		}
		return deviceInfo != null ? deviceInfo.getSerialNumber() : "";
	}

	private String readSerialNumber() {
		ResponseBuffer response = sendCommand(new CommandRequest("M"));
		return response.isValid() ? response.getDataAsString() : null;
	}

	public boolean setPowerOff(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bT4", setFlag)));
		return response.isValid();
	}

	public Language getLanguage() {
		ResponseBuffer response = sendCommand(new CommandRequest("GYG"));
		// Like most numeric getters here, it turns the reply bytes into an int with bytesToInt and
		// maps it through the enum's factory.
		int value = ByteUtil.bytesToInt(response.getData());
		return Language.fromValue(value);
	}

	public boolean isAutoMenuExit() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnEG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setSleepTimeout(final MinuteInterval minuteInterval) {
		ResponseBuffer response = sendCommand((new CommandRequest("bT71", minuteInterval.getMinutes())).withTerminator("#"));
		return response.isValid();
	}

	// Sends the ReaderType ordinal; returns false without sending when modules are unsupported or
	// the type is null.
	public boolean setUhfTagReadMode(final ReaderType readerType) {
		if(isModuleCapable() && readerType != null) {
			ResponseBuffer response = sendCommand((new CommandRequest("GRRS", readerType.ordinal())));
			return response.isValid();
		} else {
			return false;
		}
	}

	public boolean setPowerOffMsg(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bT6", setFlag)));
		return response.isValid();
	}

	public int getMemoryLeft() {
		ResponseBuffer response = sendCommand(new CommandRequest("Gx"));
		return ByteUtil.bytesToInt(response.getData());
	}

	public boolean isPortStatus() {
		ResponseBuffer response = sendCommand(new CommandRequest("GX2"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setPowerOnTime(AutoOffTimeout autoOffTimeout) {
		ResponseBuffer response = sendCommand(new CommandRequest("bTO1", autoOffTimeout.ordinal()).withTerminator("#"));
		return response.isValid();
	}

	// ACTIVE sends only GRUsS true. SINGLE and MULTIPLE send GRUsS false and then GROS with true
	// for MULTIPLE. Example: SINGLE sends GRUsS false, then GROS false. If the first command
	// fails, the second is not sent.
	public boolean setUhfReadMode(ReadMode readMode) {
		if(isModuleCapable() && readMode != null) {
			boolean result = sendCommand((new CommandRequest("GRUsS", (readMode == ReadMode.ACTIVE)))).isValid();
			if(result && readMode != ReadMode.ACTIVE) {
				boolean multitag = false;
				if(readMode == ReadMode.MULTIPLE) {
					multitag = true;
				}
				result = sendCommand((new CommandRequest("GROS", multitag))).isValid();
			}
			return result;
		} else {
			return false;
		}
	}

	public boolean setBtDisconnectButton(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bTdS", setFlag)));
		return response.isValid();
	}

	public AutoOffTime getPowerOffTime() {
		ResponseBuffer response = sendCommand(new CommandRequest("GHTG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return AutoOffTime.fromMinutes(value);
	}

	// bT0 returns one flag word read by several getters: bit 1 isBtAutoConnect, 4 isPowerOn, 8
	// isPowerOff, 16 isBeepWarning, 32 isPowerOffMsg, 64 isWakeupNull, 128 isConnectionToggle.
	// Each of them sends its own bT0.
	public boolean isBeepWarning() {
		ResponseBuffer response = sendCommand(new CommandRequest("bT0"));
		return ByteUtil.hasBit(response.getData(), 16);
	}

	public boolean setBarcodeOption(StoreMode configFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GMOS", configFlag.ordinal())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setUhfReadingTimeout(int timeout) {
		if(!isModuleCapable()) {
			return false;
		} else {
			// Clamped to 0..65535, so -5 sends 0 and 70000 sends 65535.
			if(timeout < 0) {
				timeout = 0;
			} else if(timeout > 65535) {
				timeout = 0xFFFF;
			}
			ResponseBuffer response = sendCommand((new CommandRequest("GRUtS", timeout)).withTerminator("#"));
			return response.isValid();
		}
	}

	public boolean setConnectionToggle(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bT8", setFlag)));
		return response.isValid();
	}

	public InputMode getHidControlChar() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnCG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return InputMode.fromOrdinal(value);
	}

	public boolean isBtAutoReconnect() {
		ResponseBuffer response = sendCommand(new CommandRequest("bTRG"));
		return ByteUtil.isSuccess(response.getData());
	}

	// Returns -1 without sending when the reader has neither a barcode module nor secure info; the
	// other MSR methods use the same gate.
	public int getMsrPartialLength() {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return -1;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GnMPLG"));
			return ByteUtil.bytesToInt(response.getData());
		}
	}

	public boolean setUhfRegion(Region regionState) {
		if(hasModuleInfo() && regionState != null) {
			// Region changes get a 5 s reply timeout.
			ResponseBuffer response = sendCommand((new CommandRequest("GRUCS", regionState.getCode())).withTerminator("#").withTimeout(5000));
			return response.isValid();
		} else {
			return false;
		}
	}

	public boolean setBtAutoConnect(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bTHA", setFlag)));
		return response.isValid();
	}

	public AutoOffSeconds getHidDelay() {
		ResponseBuffer response = sendCommand(new CommandRequest("GndBG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return AutoOffSeconds.fromSeconds(value);
	}

	public int getAutoTriggerMode() {
		ResponseBuffer response = sendCommand(new CommandRequest("GtGM"));
		// Returns -1 unless the reply is exactly 4 bytes, which are read little-endian.
		return response.getData() == null || response.getData().length != 4 ? -1 : ByteUtil.bytesToIntLe(response.getData());
	}

	// Call before connecting: USB and BLE mode changes, USB permission checks and device listing
	// all read this context.
	public void setContext(Context context) {
		contextRef = new WeakReference<>(context);
		if(connectionApi != null) {
			connectionApi.init(context);
		}
	}

	public void startScan() {
		// Marks a scan as pending before sending "D"; the next barcode delivery or clear() ends
		// it.
		scanPending = true;
		sendCommandAsync(new CommandRequest("D"));
	}

	public boolean setWakeupNull(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bTW", setFlag)));
		return response.isValid();
	}

	public HidInterval getHidInterval() {
		ResponseBuffer response = sendCommand(new CommandRequest("GndCG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return HidInterval.fromValue(value);
	}

	public boolean isBeepOnConnect() {
		ResponseBuffer response = sendCommand(new CommandRequest("GbCG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public void setDataDelimiter(Separator delimiter) {
		settings.terminator = delimiter;
	}

	public int getDateTimeAsInt() {
		final int chk = checkStatus();
		if(chk != 0) {
			return chk;
		}
		// Returns only the packet status, not the time read.
		ReadResult response = sendPacketSync(new ReadRequest(ByteUtil.shortToBytes((short) 0x410B)));
		return response.getStatus();
	}

	public boolean setScanIfConnect(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GC", setFlag)));
		return response.isValid();
	}

	public HidKeyboard getHidKeyboard() {
		ResponseBuffer response = sendCommand(new CommandRequest("GHKG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return HidKeyboard.fromValue(value);
	}

	public boolean isBeepOnScan() {
		ResponseBuffer response = sendCommand(new CommandRequest("GbSG"));
		return ByteUtil.isSuccess(response.getData());
	}

	// The cached packet mode is updated even when the command fails.
	public boolean setBarcodeFormat(OutputMode packetMode) {
		int mode = packetMode.ordinal();
		final ResponseBuffer response = sendCommand((new CommandRequest("w", mode)).withTerminator("#"));
		if(deviceInfo != null) {
			deviceInfo.setPacketMode(packetMode);
		}
		return response.isValid();
	}

	public boolean finishSync() {
		ResponseBuffer response = sendCommand(new CommandRequest("GS1"));
		return response.isValid();
	}

	public boolean setIllumination(boolean enabled) {
		ResponseBuffer response = sendCommand((new CommandRequest("GL", enabled)));
		return response.isValid();
	}

	public String getAtmegaVersion() {
		final KdcModel model = deviceInfo != null ? deviceInfo.getModel() : null;
		// Only SKXPRO and SKX5 answer this query; other models, or no setup, give null.
		if(model == KdcModel.SKXPRO || model == KdcModel.SKX5) {
			ResponseBuffer response = sendCommand(new CommandRequest("Ib"));
			return response.getDataAsString();
		}
		return null;
	}

	public boolean isBeepSound() {
		ResponseBuffer response = sendCommand(new CommandRequest("Gb2"));
		return ByteUtil.isSuccess(response.getData());
	}

	// Sends the length and the text; a null prefix throws NullPointerException.
	public boolean setPrefix(String prefix) {
		int len = prefix.length();
		ResponseBuffer response = sendCommandWithRetry((new CommandRequest("GESP", len, prefix)));
		return response.isValid();
	}

	public boolean setDuplicatedBarcode(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnDS", setFlag)));
		return response.isValid();
	}

	public boolean isPowerOffMsg() {
		ResponseBuffer response = sendCommand(new CommandRequest("bT0"));
		return ByteUtil.hasBit(response.getData(), 32);
	}

	public boolean setU(MessageFormat qType) {
		// The ordinal is sent as decimal text, not as a number.
		ResponseBuffer response = sendCommand((new CommandRequest("U", Integer.toString(qType.ordinal())).withTerminator("#")));
		return response.isValid();
	}

	public int setDateTimeExtended() {
		// Uses the POS packet path, whereas setDateTimeNow sends "C" through the normal command
		// path.
		return setDateTime(Calendar.getInstance());
	}

	public boolean setHighVolume(boolean setFlag) {
		return setVolumeLevel(setFlag ? BeepVolume.HIGH : BeepVolume.LOW);
	}

	public String getRevision() {
		ResponseBuffer response = sendCommand(new CommandRequest("Iv"));
		return response.getDataAsString();
	}

	public boolean isWakeupNull() {
		ResponseBuffer response = sendCommand(new CommandRequest("bT0"));
		return ByteUtil.hasBit(response.getData(), 64);
	}

	public void setDataListener(DataListener dataListener) {
		this.dataListener = dataListener;
	}

	public boolean setDateTimeNow() {
		return writeDate(new Date(System.currentTimeMillis()));
	}

	public boolean setNfcPower(boolean enable) {
		ResponseBuffer response = sendCommand((new CommandRequest("GONS", enable)));
		return response.isValid();
	}

	@SuppressWarnings("SpellCheckingInspection")
	public boolean isBtDisconnectButton() {
		ResponseBuffer response = sendCommand(new CommandRequest("bTdG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setSuffix(String suffix) {
		int len = suffix.length();
		ResponseBuffer response = sendCommandWithRetry((new CommandRequest("GESS", len, suffix)));
		return response.isValid();
	}

	public boolean setNfcUidOnly(boolean enable) {
		ResponseBuffer response = sendCommand((new CommandRequest("GfS", enable)));
		return response.isValid();
	}

	public boolean isBtAutoConnect() {
		ResponseBuffer response = sendCommand(new CommandRequest("bT0"));
		return ByteUtil.hasBit(response.getData(), 1);
	}

	public boolean setBarcodeTerminator(TerminatorKey terminatorKey) {
		ResponseBuffer response = sendCommand((new CommandRequest("GTS", terminatorKey.ordinal())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setMsrErrorBeep(boolean setFlag) {
		// Same gate as the other MSR setters: false without sending unless a barcode module or
		// secure info is cached.
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GnMBS", setFlag)).withTerminator("#"));
			return response.isValid();
		}
	}

	public ExecutionMode getKdcMode() {
		ResponseBuffer response = sendCommand(new CommandRequest("GKG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return ExecutionMode.fromValue(value);
	}

	public boolean setBrightness(Brightness brightness) {
		ResponseBuffer response = sendCommand((new CommandRequest("bTc", brightness.getCode())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setMsrSentinel(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnMIS", setFlag)).withTerminator("#"));
		return response.isValid();
	}

	public boolean isMsricAttached() {
		return deviceInfo != null && deviceInfo.isFeatureEnabled();
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isNfcSupported() {
		return deviceInfo != null && deviceInfo.isCardCapable();
	}

	public boolean setLanguage(Language language) {
		ResponseBuffer response = sendCommand((new CommandRequest("GY", language.getCode())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setMenuBarcode(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnBS", setFlag)));
		return response.isValid();
	}

	public HidAutoLock getHidAutoLock() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnOLG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return HidAutoLock.fromValue(value);
	}

	public boolean isScanIfConnect() {
		ResponseBuffer response = sendCommand(new CommandRequest("GC2"));
		// Success here means the reply holds the character '1', not the isSuccess test the other
		// getters use.
		return ByteUtil.hasCharAt(response.getData(), '1');
	}

	public boolean reset() {
		// A reset can take long, so the reply wait is raised to 60 s.
		ResponseBuffer response = sendCommand(new CommandRequest("F").withTimeout(60000));
		return response.isValid();
	}

	public boolean setAutoEraseMemory(boolean setFlag) {
		if(!hasStorage()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GRNS", setFlag)));
			return response.isValid();
		}
	}

	// Returns NONE unless the cache reports both MRZ and OCR support; KDC30 and KDC30i stay NONE.
	// For KDCEX the fitted modules decide: an MRZ module alone gives MRZ. Unlisted models query
	// "IDV", and a name starting with "BD" gives MRZ.
	public MrzMode getMrzMode(final KdcDeviceInfo info) {
		MrzMode mrzMode = MrzMode.MRZ_MODE_NONE;
		if(info != null && info.isMrzSupported() && info.isOcrSupported()) {
			switch(info.getModel()) {
				case KDC30:
				case KDC30i:
					break;
				case KDC300:
				case KDC420:
				case KDC425:
				case KDC350C:
				case KDC350C2:
				case KDC350C2KT:
				case KDC350C2CDMA:
				case KDC350C2WiFi:
				case KDC450:
				case KDC425R2:
				case KDC421:
				case KDC450UHF:
					mrzMode = MrzMode.MRZ_MODE_OCR;
					break;
				case KDCEX:
					if(info.isOcrModule() && info.isMrzModule()) {
						mrzMode = MrzMode.MRZ_MODE_OCR_MRZ;
					} else if(info.isOcrModule()) {
						mrzMode = MrzMode.MRZ_MODE_OCR;
					} else if(info.isMrzModule()) {
						mrzMode = MrzMode.MRZ_MODE_MRZ;
					}
					break;
				default:
					final String modelName = readModelName();
					if(modelName != null && modelName.startsWith("BD")) {
						mrzMode = MrzMode.MRZ_MODE_MRZ;
					}
					break;
			}
		}
		return mrzMode;
	}

	public boolean isDuplicatedBarcode() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnDG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public void setGpsListener(GpsListener gpsListener) {
		this.gpsListener = gpsListener;
	}

	public boolean setGrfs(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GRFS", setFlag)));
		return response.isValid();
	}

	public LicenseStandard getMsrCardType() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnMYG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return LicenseStandard.forOrdinal(value);
	}

	public boolean isHighVolume() {
		return getVolumeLevel() == BeepVolume.HIGH;
	}

	public boolean setPowerOffTime(AutoOffTime autoOffTime) {
		ResponseBuffer response = sendCommand((new CommandRequest("GHTS", autoOffTime.getMinutes())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setPowerOnBeep(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GbPS", setFlag)));
		return response.isValid();
	}

	public EncryptionType getMsrEncryption() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnMEG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return EncryptionType.forOrdinal(value);
	}

	public boolean isNfcPower() {
		ResponseBuffer response = sendCommand(new CommandRequest("GONG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setHidControlChar(InputMode inputMode) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnCS", inputMode.ordinal())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setScrolling(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnsS", setFlag)));
		return response.isValid();
	}

	public FrameType getMsrFormat() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnMDG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return FrameType.forOrdinal(value);
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isMfiAuth() {
		ResponseBuffer response = sendCommand(new CommandRequest("bTi"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setHidDelay(AutoOffSeconds delay) {
		ResponseBuffer response = sendCommand((new CommandRequest("GndBS", delay.getSeconds())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setUhfDuplicateCheck(boolean enabled) {
		if(!isModuleCapable()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GRUdS", enabled)));
			return response.isValid();
		}
	}

	public StatusFlags getMsrFlags() {
		final ResponseBuffer response = sendCommand(new CommandRequest("GnMTG"));
		return new StatusFlags(response.getData());
	}

	public boolean isNfcUidOnly() {
		ResponseBuffer response = sendCommand(new CommandRequest("GfG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setHidInterval(HidInterval interval) {
		ResponseBuffer response = sendCommand((new CommandRequest("GndCS", interval.getCode())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setUhfPower(boolean enabled) {
		if(!hasModuleInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GRUPS", enabled)));
			return response.isValid();
		}
	}

	public AesKeySize getMsrAesLength() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnMSG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return AesKeySize.forOrdinal(value);
	}

	public boolean isMsrErrorBeep() {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GnMBG"));
			return ByteUtil.isSuccess(response.getData());
		}
	}

	public boolean setHidKeyboard(HidKeyboard ghkMode) {
		ResponseBuffer response = sendCommand((new CommandRequest("GHKS", ghkMode.getCode())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setUhfHopping(boolean enabled) {
		if(!isModuleCapable()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GRUhS", enabled)));
			return response.isValid();
		}
	}

	public int getExtendedBatteryLevel() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnS1"));
		return ByteUtil.bytesToInt(response.getData());
	}

	public boolean isNfcAttached() {
		if(!isNfcSupported()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GnIQ"));
			return response.isValid();
		}
	}

	public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
		this.connectionStateListener = connectionStateListener;
	}

	@TargetApi(12)
	public int initialize(Context context, boolean register) {
		int result = 61952;
		if(context == null) {
			return 61952;
		}
		int sdk = Build.VERSION.SDK_INT;
		if(sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			result = 0;
			Context receiverContext = usbReceiverContextRef.get();
			if(receiverContext != null && usbReceiver != null) {
				receiverContext.unregisterReceiver(usbReceiver);
			}
			usbReceiver = null;
			if(register) {
				usbReceiverContextRef = new WeakReference<>(context);
				IntentFilter USBFilter = new IntentFilter();
				USBFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				USBFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				usbReceiver = new UsbAttachReceiver(this);
				if(sdk > Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(usbReceiver, USBFilter, Context.RECEIVER_EXPORTED);
				} else {
					context.registerReceiver(usbReceiver, USBFilter);
				}
				options.enable(ConnectionOptions.Option.AUTO_USB_RECONNECTION);
			} else {
				options.disable(ConnectionOptions.Option.AUTO_USB_RECONNECTION);
			}
		}
		return result;
	}

	public int getMinBarcodeLength() {
		ResponseBuffer response = sendCommand(new CommandRequest("l"));
		return ByteUtil.bytesToInt(response.getData());
	}

	public boolean setAgeVerify(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GVAS", setFlag)));
		return response.isValid();
	}

	public void setDeviceStateListener(DeviceStateListener deviceStateListener) {
		this.deviceStateListener = deviceStateListener;
	}

	public boolean setVibrator(boolean enabled) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnVS", enabled)));
		return response.isValid();
	}

	public String getIc() {
		ResponseBuffer response = sendCommand(new CommandRequest("IC"));
		return response.getDataAsString();
	}

	public boolean isMsrSentinel() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnMIG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setKdcMode(ExecutionMode gkMode) {
		ResponseBuffer response = sendCommand((new CommandRequest("GKS", gkMode.getValue())).withTerminator("#"));
		return response.isValid();
	}

	public boolean eraseStoredData() {
		// Erasing gets a 30 s reply timeout.
		ResponseBuffer response = sendCommand(new CommandRequest("E").withTimeout(30000));
		return response.isValid();
	}

	public ScanLength getRereadDelay() {
		ResponseBuffer response = sendCommand(new CommandRequest("GRDG"));
        int value = ByteUtil.bytesToInt(response.getData());
        return ScanLength.fromId(value);
    }

	public boolean hasBarcodeModule() {
		return deviceInfo != null && deviceInfo.isPacketCapable();
	}

	public void setErrorListener(DeviceListener deviceListener) {
		this.deviceListener = deviceListener;
	}

	public boolean prepareClear() {
		ResponseBuffer response = sendCommand(new CommandRequest("GS0"));
		return response.isValid();
	}

	public int getStoredDataNum() {
		ResponseBuffer response = sendCommand(new CommandRequest("N"));
		return ByteUtil.bytesToInt(response.getData());
	}

	public boolean isMenuBarcode() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnBG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setHidAutoLock(HidAutoLock gnolgMode) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnOLS", gnolgMode.getCode())).withTerminator("#"));
		return response.isValid();
	}

	// Events are dropped unless they parse and a device listener is set. A new event interrupts
	// the previous event thread.
	@Override
	public void onDeviceEvent(CardReadResult deviceReadResult) {
		if(deviceReadResult.parseEventData()) {
			if(deviceListener == null) {
				return;
			}
			if(eventThread != null) {
				eventThread.interrupt();
			}
			eventThread = new EventThread(this, deviceReadResult);
			eventThread.start();
		}
	}

	public void setBeepType(BeepType beepMode) {
		// null is stored as NONE so the switch in onWedgeData never sees null.
		this.beepMode = beepMode == null ? BeepType.NONE : beepMode;
	}

	public MemoryOperation getPartialAction() {
		ResponseBuffer response = sendCommand(new CommandRequest("GEGT"));
		int value = ByteUtil.bytesToInt(response.getData());
		return MemoryOperation.fromOrdinal(value);
	}

	public boolean isCameraScanner() {
		return deviceInfo != null && deviceInfo.isOcrSupported();
	}

	public boolean setMsrCardType(LicenseStandard licenseStandard) {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GnMYS", String.valueOf(licenseStandard.ordinal()))).withTerminator("#"));
			return response.isValid();
		}
	}

	// Clears dataReady first, so the flag turns true only after this data reaches a listener. Null
	// data, or data arriving while the last state is not 3, is dropped.
	@Override
	public void onWedgeData(ScanResult wedgeData) {
		setDataReady(false);
		if(wedgeData == null) {
			Log.e(LOG_TAG, "wedgeData is null.");
			return;
		} else if(connectionStatus != 3) {
			Log.e(LOG_TAG, "KDC Device is not connected.");
			return;
		}
		boolean linked = false;
		switch(wedgeData.dataType) {
			case BARCODE:
				if(scanStatusListener != null) {
					if(wedgeThread != null) {
						wedgeThread.interrupt();
					}
					// The local beep plays only when the agent is a KdcDeviceAgent and the barcode
					// carries data, so the empty result from clear() stays silent. The tone lasts
					// 150 ms.
					if(connectionApi instanceof KdcDeviceAgent && wedgeData.data != null) {
						switch(beepMode) {
							case TONE:
								try {
									if(toneGenerator != null) {
										toneGenerator.stopTone();
										toneGenerator.startTone(beepTone, 150);
									}
								} catch(RuntimeException e) {
									e.printStackTrace();
								}
								break;
							case SOUND:
								if(soundPool != null) {
									soundPool.stop(soundId);
									soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
								}
								break;
							default:
								break;
						}
					}
					wedgeThread = new WedgeThread(this, wedgeData);
					wedgeThread.start();
					linked = true;
				}
				break;
		    case NFC:
		    case UHF_LIST:
		    	// When RFID reading is on, a tag id already seen on this link returns here, before
		    	// dataListener could receive it.
		    	if(rfidEnabled && wedgeData.getNfcTag() == CardType.RFID) {
				    String uuid = wedgeData.getNfcData();
				    if(uuid != null) {
					    if(scannedTags.containsKey(uuid)) {
                            return;
					    }
					    scannedTags.put(uuid, uuid);
				    }
			    }
			    // UHF lists go to uhfListener and NFC data to replyListener. RfidThread picks the
			    // same listener again when it runs.
			    if((wedgeData.dataType == DeviceType.UHF_LIST ? uhfListener : replyListener) != null) {
					if(rfidThread != null) {
						rfidThread.interrupt();
					}
					rfidThread = new RfidThread(this, wedgeData);
					rfidThread.start();
					linked = true;
				}
				break;
			case MSR:
				if(responseListener != null) {
					if(msrThread != null) {
						msrThread.interrupt();
					}
					msrThread = new MsrThread(this, wedgeData);
					msrThread.start();
					linked = true;
				}
				break;
			case GPS:
				if(gpsListener != null) {
					if(gpsThread != null) {
						gpsThread.interrupt();
					}
					gpsThread = new GpsThread(this, wedgeData);
					gpsThread.start();
					linked = true;
				}
				break;
			default:
				break;
		}
		// Data that no typed listener took goes to dataListener.
		if(!linked && dataListener != null) {
			if(outputThread != null) {
				outputThread.interrupt();
			}
			outputThread = new OutputThread(this, wedgeData);
			outputThread.start();
		}
	}

	// Each delivery thread is one-shot: it calls one listener on its own thread and then sets
	// dataReady, which StoredDataThread waits for. An interrupt from a newer thread of the same
	// kind does not stop a listener call already running.
	private static class EventThread extends Thread {
		private WeakReference<KdcReader> owner;
		private CardReadResult data;

		EventThread(KdcReader owner, final CardReadResult data) {
			this.owner = new WeakReference<>(owner);
			this.data = data;
		}

		@Override
		public void run() {
			KdcReader connector = owner.get();
			if(connector == null) {
				return;
			}
			if(connector.deviceListener != null) {
				connector.deviceListener.onDeviceEvent(data);
			}
			connector.setDataReady(true);
		}
	}

	private static class OutputThread extends Thread {
		private WeakReference<KdcReader> owner;
		private ScanResult data;

		OutputThread(KdcReader owner, final ScanResult data) {
			this.owner = new WeakReference<>(owner);
			this.data = data;
		}

		@Override
		public void run() {
			KdcReader connector = owner.get();
			if(connector == null) {
				return;
			}
			if(connector.dataListener != null) {
				connector.dataListener.onScanResult(data);
			}
			connector.setDataReady(true);
		}
	}

	private static class WedgeThread extends Thread {
		private WeakReference<KdcReader> owner;
		private ScanResult data;

		WedgeThread(KdcReader owner, final ScanResult data) {
			this.owner = new WeakReference<>(owner);
			this.data = data;
		}

		@Override
		public void run() {
			KdcReader connector = owner.get();
			if(connector == null) {
				return;
			}
			// Receiving a barcode ends a pending scan; barcode data that carries GPS data is also
			// passed to gpsListener.
			connector.scanPending = false;
			if(connector.scanStatusListener != null) {
				connector.scanStatusListener.onStatus(data);
			}
			if(data.gpsData != null && connector.gpsListener != null) {
				connector.gpsListener.onData(data);
			}
			connector.setDataReady(true);
		}
	}

	private static class RfidThread extends Thread {
		private WeakReference<KdcReader> owner;
		private ScanResult data;

		RfidThread(KdcReader owner, final ScanResult data) {
			this.owner = new WeakReference<>(owner);
			this.data = data;
		}

		@Override
		public void run() {
			KdcReader connector = owner.get();
			if(connector == null) {
				return;
			}
			ReplyListener listener = data.dataType == DeviceType.UHF_LIST ? connector.uhfListener : connector.replyListener;
			if(listener != null) {
				listener.onReply(data);
			}
			connector.setDataReady(true);
		}
	}

	private static class MsrThread extends Thread {
		private WeakReference<KdcReader> owner;
		private ScanResult data;

		MsrThread(KdcReader owner, final ScanResult data) {
			this.owner = new WeakReference<>(owner);
			this.data = data;
		}

		@Override
		public void run() {
			KdcReader connector = owner.get();
			if(connector == null) {
				return;
			}
			if(connector.responseListener != null) {
				connector.responseListener.onResponse(data);
			}
			connector.setDataReady(true);
		}
	}

	private static class GpsThread extends Thread {
		private WeakReference<KdcReader> owner;
		private ScanResult data;

		GpsThread(KdcReader owner, final ScanResult data) {
			this.owner = new WeakReference<>(owner);
			this.data = data;
		}

		@Override
		public void run() {
			KdcReader connector = owner.get();
			if(connector == null) {
				return;
			}
			if(connector.gpsListener != null) {
				connector.gpsListener.onData(data);
			}
			connector.setDataReady(true);
		}
	}

	public TerminatorKey getMsrTerminator() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnMkG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return TerminatorKey.findByOrdinal(value);
	}

	public int getPartialLength() {
		ResponseBuffer response = sendCommand(new CommandRequest("GEGL"));
		return ByteUtil.bytesToInt(response.getData());
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isGrqn() {
		ResponseBuffer response = sendCommand(new CommandRequest("GRQN"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setMsrEncryption(EncryptionType encryptionType) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnMES", encryptionType.ordinal())).withTerminator("#"));
		return response.isValid();
	}

	// Posted to the main thread; after dispose the handler is null and errors are dropped.
	@Override
	public void onError(final DeviceInfo device, final int status) {
		if(handler != null) {
			handler.post(() -> notifyStatus(device, status));
		}
	}

	public AffixPosition getAimId() {
		ResponseBuffer response = sendCommand(new CommandRequest("GEGA"));
		int value = ByteUtil.bytesToInt(response.getData());
		return AffixPosition.forCode(value);
	}

	public MemoryOperation getMsrPartialAction() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnMPTG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return MemoryOperation.fromOrdinal(value);
	}

	public boolean isAutoEraseMemory() {
		if(!hasStorage()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GRNG"));
			return ByteUtil.isSuccess(response.getData());
		}
	}

	public void setMsrListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	// Each event is appended to the queues and then the queues are drained. A second call, nested
	// or concurrent, can take entries queued by another call, and a call that finds them taken
	// returns on ArrayIndexOutOfBoundsException, which Vector.remove throws for an empty list. The
	// connection queued is the current field at arrival, not the transport that raised the event.
	@Override
	public void onStateChanged(DeviceInfo info, final int connectionState, Bundle bundle) {
		Log.i(LOG_TAG, "ConnectionChangedEx (" + connectionState + ")");
		// events are queued and handled in arrival order
		deviceQueue.add(info);
		statusQueue.add(connectionState);
		connectionQueue.add(connection);
		bundleQueue.add(bundle);
		while(!statusQueue.isEmpty()) {
			boolean notify = true;
			int queuedConnectionState;
			ReaderService queuedConnection;
			DeviceInfo queuedDevice;
			Bundle queuedBundle;
			try {
				queuedConnectionState = statusQueue.remove(0);
				queuedConnection = connectionQueue.remove(0);
				queuedDevice = deviceQueue.remove(0);
				queuedBundle = bundleQueue.remove(0);
			} catch(ArrayIndexOutOfBoundsException efe) {
				return;
			}
			BluetoothDevice device = null;
			if(queuedDevice != null && queuedDevice.getType().equals("BLUETOOTH")) {
				try {
					device = (BluetoothDevice) queuedDevice.getDevice();
				} catch(ClassCastException cce) {
					cce.printStackTrace();
				}
			}
			switch(queuedConnectionState) {
				case 3:
					if(queuedConnection != null) {
						// State 3 starts setup on a new ConfigThread, interrupting any older one,
						// and is not reported here; ConfigThread reports 7 and then 3 or 8.
						setCurrentDevice(queuedConnection.getDeviceInfo());
					}
					if(configThread != null) {
						configThread.interrupt();
					}
					configThread = new ConfigThread(this, queuedConnection, queuedDevice);
					configThread.start();
					notify = false;
					break;
				case 0:
				case 4:
				case 5:
				    // States 0, 4 and 5 detach the agent, drop the cached config and clear the
				    // RFID duplicate filter before the state-specific teardown.
				    connectionApi.setCallback(null);
					if(queuedConnection != null) {
						queuedConnection.setConfig(null);
					}
					scannedTags.clear();
					rfidEnabled = false;
					if(queuedConnectionState == 0) {
						resetConnection();
					} else if(queuedConnectionState == 4) {
						disconnectAndReset();
					} else {
						releaseConnLock();
					}
					break;
				case 6:
					// State 6 configures on this thread and then wakes connLock waiters whether
					// setup succeeded or not.
					configureReader(queuedConnection);
					signalAllLocked(connLock, connCondition);
					break;
				default:
					break;
			}
			if(notify) {
				notifyConnectionChanged(queuedDevice, device, queuedConnectionState, queuedBundle);
				// After state 4 is reported, a BLE transport is asked to reconnect the same device
				// when auto BLE reconnection is enabled.
				if(queuedConnectionState == 4 && this.options.isEnabled(ConnectionOptions.Option.AUTO_BLE_RECONNECTION)) {
					ReaderService current = connection;
					if(current instanceof LeSmartConnection) {
						current.connect(queuedDevice, true);
					}
				}
			}
		}
	}

	public DeviceProfile getDeviceProfile() {
		ResponseBuffer payload = sendCommand(new CommandRequest("GtGD"));
		int value = ByteUtil.bytesToInt(payload.getData());
		return DeviceProfile.findByCode(value);
	}

	// Same result as getMsrPartialLength, including -1 when MSR is unsupported.
	public int getGnmplgOrDefault() {
		return getMsrPartialLength();
	}

	@SuppressWarnings("RedundantIfStatement")
	public boolean hasStorage() {
		if(deviceInfo == null) {
			return false;
		}
		if(!deviceInfo.hasStorage()) {
			return false;
		}
		return true;
	}

	public boolean setMsrFormat(FrameType frameType) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnMDS", frameType.ordinal())).withTerminator("#"));
		return response.isValid();
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	public int getMsrPartialPosition() {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return -1;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GnMPOG"));
			return ByteUtil.bytesToInt(response.getData());
		}
	}

	public boolean isGrfg() {
		ResponseBuffer response = sendCommand(new CommandRequest("GRFG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setMsrFlags(StatusFlags statusFlags) {
		// The flag bytes are sent as hex text.
		String hexString = ByteUtil.toHexString(statusFlags.getFlags());
		ResponseBuffer response = sendCommand((new CommandRequest("GnMTS", hexString)).withTerminator("#"));
		return response.isValid();
	}

	// Accepts only devices named with a KDC or SKX prefix and, when a filter is set, an exact
	// serviceUuids match. Duplicates are found with BluetoothDevice.equals, and each new result is
	// posted to the main thread.
	@Override
	public void onScanResult(String deviceType, String subtype, String deviceName, BluetoothDevice bleDevice, String serviceUuids) {
		if(bleDevice.getName() == null) {
			return;
		} else if(!bleDevice.getName().startsWith("KDC") && !bleDevice.getName().startsWith("SKX")) {
			return;
		} else if(deviceNameFilter != null && !deviceNameFilter.isEmpty() && (serviceUuids == null || !deviceNameFilter.contentEquals(serviceUuids))) {
			return;
		}
		boolean bFound = false;
		for(DeviceInfo<BluetoothDevice> scanResult : scannedBluetoothDevices) {
			if(scanResult.getDevice().equals(bleDevice)) {
				bFound = true;
				break;
			}
		}
		if(!bFound) {
			final DeviceInfo<BluetoothDevice> scanResult = new DeviceInfo<>();
			scanResult.setType(deviceType);
			scanResult.setSubType(subtype);
			scanResult.setDevice(bleDevice);
			scannedBluetoothDevices.add(scanResult);
			if(handler != null) {
				handler.post(() -> notifyDeviceFound(scanResult));
			}
		}
	}

	// Returns a new list for "BondedBluetooth", "AttachedUsbDevice" or "ScannedBluetooth", and an
	// empty list for any other type.
	public ArrayList<DeviceInfo<?>> getDevices(String deviceType) {
		ArrayList<DeviceInfo<?>> results = new ArrayList<>();
		switch(deviceType) {
			case "BondedBluetooth":
			    for(BluetoothDevice device : getBondedKdcDevices()) {
				    results.add(new DeviceInfo<>(device));
			    }
			    break;
			case "AttachedUsbDevice":
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					Context context = contextRef.get();
					UsbManager usbManager = null;
					Collection<UsbDevice> values = new ArrayList<>();
					if(context != null) {
						PackageManager packageManager = context.getPackageManager();
						// USB devices are listed only with a context and the USB host feature.
						// Each supported one is tagged USBDEVICE, so connect checks its
						// permission. From API 21 its product name becomes the name that
						// UsbActionThread and ConfigThread use.
						if(packageManager != null && packageManager.hasSystemFeature("android.hardware.usb.host")) {
							usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
						}
					}
					if(usbManager != null) {
                        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
                        if(deviceMap != null) {
	                        values = deviceMap.values();
                        }
                    }
					for(UsbDevice usbDevice : values) {
						if(UsbConnection.isSupported(usbDevice)) {
							final DeviceInfo<UsbDevice> scanResult = new DeviceInfo<>(usbDevice);
							scanResult.setSubType("USBDEVICE");
							scanResult.setDeviceName(usbDevice.getDeviceName());
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								String productName = usbDevice.getProductName();
								if(productName != null && !productName.isEmpty()) {
									scanResult.setKdcName(productName);
								}
							}
							results.add(scanResult);
						}
					}
				}
				break;
			case "ScannedBluetooth":
				results.addAll(scannedBluetoothDevices);
			    break;
			default:
				break;
		}
		return results;
	}

	public int getPartialPosition() {
		ResponseBuffer response = sendCommand(new CommandRequest("GEGO"));
		return ByteUtil.bytesToInt(response.getData());
	}

	@SuppressWarnings("RedundantIfStatement")
	public boolean isPosDevice() {
		if(deviceInfo == null) {
			return false;
		}
		if(!deviceInfo.isPos()) {
			return false;
		}
		return true;
	}

	ReaderService getReaderService() {
		return connection;
	}

	public boolean setMsrAesLength(AesKeySize keySize) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnMSS", keySize.ordinal())).withTerminator("#"));
		return response.isValid();
	}

	@Override
	public byte[] readBytes() {
		return bytes;
	}

	public BarcodeOption getCommand() {
		if(deviceInfo != null) {
			// The reply length is 8 bytes for OCR readers and 4 otherwise. Returns null before
			// setup or on an invalid reply.
			final ResponseBuffer response = sendCommand(new CommandRequest("o").withLength(deviceInfo.isOcrSupported() ? 8 : 4));
			if(response.isValid()) {
				return new BarcodeOption(response.getData());
			}
		}
		return null;
	}

	public MemoryOperation getPartialDispAction() {
		ResponseBuffer response = sendCommand(new CommandRequest("Gpt2"));
		int value = ByteUtil.bytesToInt(response.getData());
		return MemoryOperation.fromOrdinal(value);
	}

	public boolean isPowerOn() {
		ResponseBuffer response = sendCommand(new CommandRequest("bT0"));
		return ByteUtil.hasBit(response.getData(), 4);
	}

	public boolean setMinBarcodeLength(int lValue) {
		ResponseBuffer response = sendCommand((new CommandRequest("L", lValue)).withTerminator("#").withTimeout(10000));
		return response.isValid();
	}

	// A pending scan is ended by pushing an empty barcode result through onWedgeData, which still
	// requires state 3 to deliver it.
	@Override
	public void clear() {
		if(scanPending) {
			final ScanResult result = new ScanResult();
			result.dataType = DeviceType.BARCODE;
			onWedgeData(result);
		}
	}

	public BarcodeScanMode getBarcodeScanMode() {
		ResponseBuffer response = sendCommand(new CommandRequest("GtsG"));
		int value = ByteUtil.toInt(response.getData());
		return BarcodeScanMode.fromValue(value);
	}

	public String getCcg2Version() {
		final KdcModel model = deviceInfo != null ? deviceInfo.getModel() : null;
		if(model == KdcModel.SKXPRO || model == KdcModel.SKX5) {
			ResponseBuffer response = sendCommand(new CommandRequest("Id"));
			return response.getDataAsString();
		}
		return null;
	}

	@SuppressWarnings("SpellCheckingInspection")
	public boolean isPowerOnBeep() {
		ResponseBuffer response = sendCommand(new CommandRequest("GbPG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setRereadDelay(ScanLength grdMode) {
		ResponseBuffer response = sendCommand((new CommandRequest("GRDS", String.valueOf(grdMode.ordinal()))).withTerminator("#"));
		return response.isValid();
	}

	public int getBatteryLevel() {
		ResponseBuffer response = sendCommand(new CommandRequest("B"));
		return ByteUtil.bytesToInt(response.getData());
	}

	public boolean isScrolling() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnsG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public void setNfcListener(ReplyListener replyListener) {
		this.replyListener = replyListener;
	}

	public void setUhfListener(ReplyListener uhfListener) {
		this.uhfListener = uhfListener;
	}

	public void disconnect() {
		// Full teardown: sets closing, stops the link, removes the device and wakes waiters. It
		// blocks the caller for 750 to 1500 ms.
		reconnectDelayed(false, true, true);
	}

	// Drops the link of a detached USB device without the full close of disconnect, and wakes a
	// connect that waits on it.
	void reconnect() {
		// Unlike disconnect, quietly stops the link even when it is neither connected nor ready.
		reconnectDelayed(true, true, false);
	}

	public DeviceStatus getDeviceConfig() {
		final DeviceStatus config = new DeviceStatus();
		// Returns the checkStatus code, or 1 when the reply is missing or shorter than 12 bytes.
		// The reply status sits at byte 10. The six settings at bytes 12 to 17 are read only when
		// the status is 0 and the reply is at least 18 bytes long. Example: a 15-byte reply with
		// status 0 returns only the status.
		final int chk = checkStatus();
		if(chk != 0) {
			config.setRetCode(chk);
			return config;
		}
		byte[] response = sendPacketSync(new ReadRequest(ByteUtil.shortToBytes((short) 0x4622))).getData();
		if(response == null) {
			config.setRetCode(1);
			return config;
		} else if(response.length < 12) {
			config.setRetCode(1);
			return config;
		}
		config.setRetCodeFromBytes(response, 10);
		if(config.getRetCode() != 0) {
			return config;
		}
		if(response.length < 18) {
			return config;
		}
		config.setBarcodeType((short) response[12]);
		config.setKeyToneVolume((short) response[13]);
		config.setBeepVolume((short) response[14]);
		config.setBeepSoundFlag((short) response[15]);
		config.setBeepPowerOn((short) response[16]);
		config.setBeepConnection((short) response[17]);
		return config;
	}

	public int getReadingTimeout() {
		ResponseBuffer response = sendCommand(new CommandRequest("t"));
		return ByteUtil.bytesToInt(response.getData());
	}

	public boolean isIllumination() {
		ResponseBuffer response = sendCommand(new CommandRequest("GL2"));
		return ByteUtil.hasCharAt(response.getData(), '1');
	}

	public boolean setPartialAction(MemoryOperation memoryOperation) {
		ResponseBuffer response = sendCommand((new CommandRequest("GEST", memoryOperation.ordinal())).withTerminator("#"));
		return response.isValid();
	}

	// Closing is set first, so a link stopped during teardown is fully closed. The executor is
	// shut down, and after that it rejects new tasks, so the reader cannot be used again after
	// dispose. Callbacks still queued on the handler are removed before every listener is cleared.
	public void dispose() {
		Context context = usbReceiverContextRef.get();
		DebugLog.logIfEnabled(LogCategory.KDC_READER, LOG_TAG, "Dispose");
		synchronized(this) {
			closing = true;
		}
		if(context != null && usbReceiver != null) {
			context.unregisterReceiver(usbReceiver);
		}
		if(usbActionThread != null && usbActionThread.isAlive()) {
			usbActionThread.interrupt();
		}
		if(connectThread != null && connectThread.isAlive()) {
			connectThread.interrupt();
		}
		if(storedDataThread != null) {
			if(storedDataThread.isAlive()) {
				storedDataThread.interrupt();
			}
			storedDataThread.cancel();
		}
		disconnectCurrent();
		if(connectionApi != null) {
			connectionApi.release();
		}
		if(toneGenerator != null) {
			toneGenerator.release();
		}
		if(soundPool != null) {
			soundPool.release();
		}
		if(executor != null && !executor.isShutdown()) {
			executor.shutdownNow();
		}
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
		serviceConnection = null;
		marker = null;
		btScanListener = null;
		connectionStateListener = null;
		stateListener = null;
		scanStatusListener = null;
		dataListener = null;
		responseListener = null;
		replyListener = null;
		uhfListener = null;
		gpsListener = null;
		deviceListener = null;
	}

	public BeepVolume getBeepVolume() {
		// Sends two commands: a sound-off reply gives NONE without reading the level.
		if(isBeepSound()) {
			return getVolumeLevel();
		} else {
			return BeepVolume.NONE;
		}
	}

	public int getSecurityLevel() {
		ResponseBuffer response = sendCommand(new CommandRequest("z"));
		return ByteUtil.bytesToInt(response.getData());
	}

	@SuppressWarnings("SpellCheckingInspection")
	public boolean isUhfDuplicateCheck() {
		if(!isModuleCapable()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GRUdG"));
			return ByteUtil.isSuccess(response.getData());
		}
	}

	public boolean setPartialLength(int length) {
		ResponseBuffer response = sendCommand((new CommandRequest("GESL", length)).withTerminator("#"));
		return response.isValid();
	}

	public MinuteInterval getSleepTimeout() {
		ResponseBuffer response = sendCommand(new CommandRequest("bT70"));
		int value = ByteUtil.bytesToInt(response.getData());
		return MinuteInterval.fromMinutes(value);
	}

	public StatusItemType getDisplayFormat() {
		ResponseBuffer response = sendCommand(new CommandRequest("GnTG"));
		int value = ByteUtil.bytesToInt(response.getData());
		return StatusItemType.findByCode(value);
	}

	public boolean isUhfAttached() {
		if(!isModuleCapable()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GRUQ"));
			return response.isValid();
		}
	}

	public boolean setMsrPartialAction(MemoryOperation memoryOperation) {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GnMPTS", memoryOperation.ordinal())).withTerminator("#"));
			return response.isValid();
		}
	}

	public void setAttachQuantity(boolean enabled) {
		settings.attachQuantity = enabled;
	}

	public AutoOffTimeout getPowerOnTime() {
		ResponseBuffer response = sendCommand(new CommandRequest("bTO0"));
		int value = ByteUtil.bytesToIntLe(response.getData());
		return AutoOffTimeout.fromOrdinal(value);
	}

	// Any running read is interrupted and cancelled first. The callback runs on the worker thread,
	// not the main thread.
	public void getStoredDataSingle(final StoredDataListener callback) {
		DebugLog.logIfEnabled(LogCategory.KDC_READER, LOG_TAG, "GetStoredDataSingle");
		if(storedDataThread != null) {
			if(storedDataThread.isAlive()) {
				storedDataThread.interrupt();
			}
			storedDataThread.cancel();
		}
		storedDataThread = new StoredDataThread(this, callback);
		storedDataThread.start();
	}

	@SuppressWarnings("SpellCheckingInspection")
	public boolean isUhfPowerEnabled() {
		if(!hasModuleInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand(new CommandRequest("GRUPG"));
			return ByteUtil.isSuccess(response.getData());
		}
	}

	public boolean setMsrPartialLength(int length) {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GnMPLS", length)).withTerminator("#"));
			return response.isValid();
		}
	}

	public void setAttachLocation(boolean enabled) {
		settings.attachLocation = enabled;
	}

	public String getBtFirmwareVersion() {
		ResponseBuffer response = sendCommand(new CommandRequest("bTV"));
		return response.getDataAsString();
	}

	public SymbologyConfig getSymbologyConfig() {
		SymbologyConfig scanResultConfig = null;
		if(deviceInfo != null) {
			// The reply length follows the OCR flag as in getCommand; the MRZ mode from getMrzMode
			// may send one more query.
			ResponseBuffer response = sendCommand(new CommandRequest("s").withLength(deviceInfo.isOcrSupported() ? 8 : 4));
			MrzMode mrzMode = getMrzMode(deviceInfo);
			if(response.isValid()) {
				scanResultConfig = new SymbologyConfig(response.getData(), deviceInfo, mrzMode);
			}
		}
		return scanResultConfig;
	}

	public boolean isUhfHoppingEnabled() {
		// Returns false without sending when modules are unsupported.
		return isModuleCapable() ? ByteUtil.isSuccess(sendCommand(new CommandRequest("GRUhG")).getData()) : false;
	}

	public boolean setMsrPartialPosition(int position) {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GnMPOS", position)).withTerminator("#"));
			return response.isValid();
		}
	}

	public void setAttachSerial(boolean enabled) {
		settings.attachSerial = enabled;
	}

	public String getBtMacAddress() {
		ResponseBuffer response = sendCommand(new CommandRequest("bT9"));
		return response.getDataAsString();
	}

	public OutputFormat getNfcFormat() {
		OutputFormat securityLevel = null;
		// Returns null without sending when modules are unsupported, and null on an invalid reply.
		if(isModuleCapable()) {
			ResponseBuffer response = sendCommand(new CommandRequest("GRUDG"));
			if(response.isValid()) {
				securityLevel = OutputFormat.findByOrdinal(ByteUtil.bytesToInt(response.getData()));
			}
		}
		return securityLevel;
	}

	public boolean isModuleCapable() {
		return deviceInfo != null && deviceInfo.isModuleCapable();
	}

	public boolean setPartialPosition(int value) {
		ResponseBuffer response = sendCommand((new CommandRequest("GESO", value)).withTerminator("#"));
		return response.isValid();
	}

	public void setAttachTimestamp(boolean enabled) {
		settings.attachTimestamp = enabled;
	}

	public StoreMode getBarcodeOption() {
		ResponseBuffer response = sendCommand(new CommandRequest("GMOG"));
		return StoreMode.fromId(ByteUtil.bytesToInt(response.getData()));
	}

	public TagMemoryType getUhfDataType() {
		TagMemoryType memoryType = null;
		if(isModuleCapable()) {
			ResponseBuffer response = sendCommand(new CommandRequest("GRUMG"));
			if(response.isValid()) {
				memoryType = TagMemoryType.findByOrdinal(ByteUtil.bytesToInt(response.getData()));
			}
		}
		return memoryType;
	}

	public boolean isVibrator() {
		return ByteUtil.isSuccess(sendCommand(new CommandRequest("GnVG")).getData());
	}

	// The previous sample is unloaded before the new one is loaded; on the first call the id is
	// still 0.
	public void setSoundResource(Context context, int resId) {
		if(soundPool != null) {
			soundPool.unload(soundId);
			soundId = soundPool.load(context, resId, 1);
		}
	}

	public void setAttachType(boolean enabled) {
		settings.attachType = enabled;
	}

	public DeviceInfo<?> getConnectedDevice() {
		// Returns null when no link is connected, even if a current device is remembered.
		return isConnected() ? getCurrentDevice() : null;
	}

	public String getUhfId() {
		String returnValue = null;
		if(hasModuleInfo()) {
			ResponseBuffer response = sendCommand(new CommandRequest("GRUq"));
			if(response.isValid()) {
				returnValue = response.getDataAsString();
			}
		}
		return returnValue;
	}

	public boolean isConnectionToggle() {
		final ResponseBuffer response = sendCommand(new CommandRequest("bT0"));
		return ByteUtil.hasBit(response.getData(), 128);
	}

	public void setTone(int beepTone) {
		this.beepTone = beepTone;
	}

	public boolean setAutoMenuExit(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnES", setFlag)));
		return response.isValid();
	}

	public ConnectionType getConnectionMode() {
		return connectionMode;
	}

	public RfModuleType getUhfModuleType() {
		if(isModuleCapable()) {
			final ResponseBuffer response = sendCommand(new CommandRequest("GRUm"));
			if(response.isValid()) {
				return RfModuleType.findByOrdinal(ByteUtil.toInt(response.getData()));
			}
		}
		return null;
	}

	/**
	 * Request Encryption data
	 * @param requestRawData Raw data to encrypt, as hex text
	 * @return Encrypted data or null
	 */
	public String encryptData(final String requestRawData) {
		// Returns null unless secure info is cached and the input is non-empty, even-length hex of
		// at most 514 characters (257 bytes). The payload is the byte count as four hex digits, a
		// semicolon, then the data: "0A1B" becomes "0002;0A1B". The reply may take up to 10 s.
		if(!hasSecureInfo()) {
			return null;
		}
		final int MAX_RAW_DATA_SIZE = 514;
		final String pattern = "[0-9a-fA-F]+";
		if(requestRawData == null || requestRawData.isEmpty() || requestRawData.length() % 2 != 0 || requestRawData.length() > MAX_RAW_DATA_SIZE || !requestRawData.matches(pattern)) {
			return null;
		}
		String payload = String.format(Locale.US, "%s;%s", String.format(Locale.US, "%04X", (requestRawData.length() / 2) & 0xFFFF), requestRawData);
		final ResponseBuffer response = sendCommand((new CommandRequest("GnIA", payload)).withTerminator("#").withTimeout(10000));
		return response.isValid() ? response.getDataAsString() : null;
	}

	public void setRecordDelimiter(LineEnding lineEnding) {
		settings.lineEnding = lineEnding;
	}

	public boolean setPortStatus(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GX", setFlag)));
		return response.isValid();
	}

	public UhfPowerLevel getUhfPowerLevel() {
		UhfPowerLevel powerLevel = null;
		if(isModuleCapable()) {
			boolean isV2;
			// deviceInfo is non-null here because isModuleCapable already checked it, so the
			// fallback type is not used on this path.
			final RfModuleType moduleType = deviceInfo != null ? deviceInfo.getModuleType() : RfModuleType.MODULE_DETACHED;
			switch(moduleType) {
				case MODULE_0_5W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
					isV2 = true;
					break;
				default:
					isV2 = false;
					break;
			}
			// For the three listed module types, GRUIG returns the index with 18 added, so a value
			// of 20 maps to UhfPowerLevel value 2 and anything below 18 gives null. Other types read
			// GRUAG directly.
			if(isV2) {
				final ResponseBuffer response = sendCommand(new CommandRequest("GRUIG"));
				if(response.isValid()) {
					int value = ByteUtil.toInt(response.getData());
					if(value >= 18) {
						powerLevel = UhfPowerLevel.fromValue(value - 18);
					}
				}
			} else {
				final ResponseBuffer response = sendCommand(new CommandRequest("GRUAG"));
				if(response.isValid()) {
					powerLevel = UhfPowerLevel.fromValue(ByteUtil.bytesToInt(response.getData()));
				}
			}
		}
		return powerLevel;
	}

	public boolean setMsrTerminator(TerminatorKey terminatorKey) {
		if(!hasBarcodeModule() && !hasSecureInfo()) {
			return false;
		} else {
			ResponseBuffer response = sendCommand((new CommandRequest("GnMkS", terminatorKey.ordinal())).withTerminator("#"));
			return response.isValid();
		}
	}

	public boolean setReadingTimeout(int timeoutInMills) {
		// Clamped to 100..10000 ms, so 50 sends 100 and 20000 sends 10000; the reply wait is 5 s.
		if(timeoutInMills < 100) {
			timeoutInMills = 100;
		} else if(timeoutInMills > 10000) {
			timeoutInMills = 10000;
		}
		ResponseBuffer response = sendCommand(new CommandRequest("T", timeoutInMills).withTimeout(5000).withTerminator("#"));
		return response.isValid();
	}

	public boolean setBtAutoReconnect(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bTRS", setFlag)));
		return response.isValid();
	}

	public OutputMode getBarcodeFormat() {
		OutputMode packetMode = null;
		final ResponseBuffer response = sendCommand(new CommandRequest("GnF"));
		if(response.isValid()) {
			packetMode = OutputMode.fromId(ByteUtil.bytesToInt(response.getData()));
		}
		return packetMode;
	}

	// Returns the power on the GRUIG scale, or -1 when modules are unsupported or a reply is
	// invalid. For MODULE_0_5W_TYPE1, MODULE_1_0W_TYPE1 and MODULE_1_0W_TYPE2 it reads GRUAG and
	// adds 18, so 2 gives 20. Every other type, including a missing type, returns GRUIG unchanged.
	public int getUhfPowerLevelValue() {
		int value = -1;
		if(isModuleCapable()) {
			boolean isV2;
			final RfModuleType moduleType = deviceInfo != null ? deviceInfo.getModuleType() : RfModuleType.MODULE_DETACHED;
			switch(moduleType) {
				case MODULE_0_5W_TYPE1:
				case MODULE_1_0W_TYPE1:
				case MODULE_1_0W_TYPE2:
				    isV2 = false;
				    break;
				default:
					isV2 = true;
					break;
			}
			if(isV2) {
				final ResponseBuffer response = sendCommand(new CommandRequest("GRUIG"));
				if(response.isValid()) {
					value = ByteUtil.toInt(response.getData());
				}
			} else {
				final ResponseBuffer response = sendCommand(new CommandRequest("GRUAG"));
				if(response.isValid()) {
					value = ByteUtil.bytesToInt(response.getData()) + 18;
				}
			}
		}
		return value;
	}

	public boolean setAimId(AffixPosition affixPosition) {
		ResponseBuffer response = sendCommand((new CommandRequest("GESA", affixPosition.getCode())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setSecurityLevel(int value) {
		ResponseBuffer response = sendCommand((new CommandRequest("Z", value)).withTerminator("#"));
		return response.isValid();
	}

	public boolean setAutoTriggerMode(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GtSM", setFlag)));
		return response.isValid();
	}

	public String getPrefix() {
		ResponseBuffer response = sendCommand(new CommandRequest("GEGP"));
		String s = response.getDataAsString();
		// A valid reply with no data gives ""; an invalid reply returns whatever getDataAsString
		// gave.
		return response.isValid() ? s != null ? s : "" : s;
	}

	public ReaderType getUhfTagReadMode() {
		ReaderType readerType = null;
		if(isModuleCapable()) {
			ResponseBuffer response = sendCommand(new CommandRequest("GRRG"));
			if(response.isValid()) {
				final int ordinal = ByteUtil.bytesToInt(response.getData());
				readerType = ReaderType.fromOrdinal(ordinal);
			}
		}
		return readerType;
	}

	public boolean setDeviceProfile(DeviceProfile profile) {
		ResponseBuffer response = sendCommand(new CommandRequest("GtSD", profile.ordinal()).withTerminator("#"));
		return response.isValid();
	}

	public boolean setDisplayFormat(StatusItemType timeMode) {
		ResponseBuffer response = sendCommand((new CommandRequest("GnTS", timeMode.getCode())).withTerminator("#"));
		return response.isValid();
	}

	ReaderService getConnectionRef() {
		return connection;
	}

	public boolean setBeepOnConnect(boolean setFlag) {
		final ResponseBuffer response = sendCommand((new CommandRequest("GbCS", setFlag)));
		return response.isValid();
	}

	public MessageFormat getUMode() {
		ResponseBuffer response = sendCommand(new CommandRequest("u"));
		return MessageFormat.fromOrdinal(ByteUtil.bytesToInt(response.getData()));
	}

	// Interrupts a running USB action before starting the new one, so only the newest one keeps
	// going.
	void startUsbAction(boolean scanAll) {
		if(!(this.usbActionThread == null || !this.usbActionThread.isAlive())) {
			this.usbActionThread.interrupt();
		}
		this.usbActionThread = new UsbActionThread(this, scanAll);
		this.usbActionThread.start();
	}

	// The reverse of setUhfReadMode. Returns null when modules are unsupported or a reply is invalid.
	public ReadMode getUhfReadMode() {
		if(isModuleCapable()) {
			ResponseBuffer response = sendCommand(new CommandRequest("GRUsG"));
			if(response.isValid()) {
				if(ByteUtil.bytesToInt(response.getData()) != 0) {
					return ReadMode.ACTIVE;
				} else {
					ResponseBuffer response2 = sendCommand(new CommandRequest("GROG"));
					if(response2.isValid()) {
						return ByteUtil.bytesToInt(response2.getData()) != 0 ? ReadMode.MULTIPLE : ReadMode.SINGLE;
					}
				}
			}
		}
		return null;
	}

	public void setBarcodeListener(StatusListener statusListener) {
		this.scanStatusListener = statusListener;
	}

	public boolean setSymbologyConfig(SymbologyConfig scanResultConfig, KdcDeviceInfo deviceConfig) {
		if(deviceConfig == null) {
			return false;
		}
		// The symbology block is encoded as hex from the given device config, and the reply may
		// take up to 10 s.
		return sendCommand((new CommandRequest("S", scanResultConfig.formatHex(deviceConfig))).withTerminator("#").withTimeout(10000)).isValid();
	}

	public boolean setBeepOnScan(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("GbSS", setFlag)));
		return response.isValid();
	}

	public String getSuffix() {
		ResponseBuffer response = sendCommand(new CommandRequest("GEGS"));
		String s = response.getDataAsString();
		return response.isValid() ? s != null ? s : "" : s;
	}

	public int getUhfReadingTimeout() {
		int status = -1;
		if(!isModuleCapable()) {
			return status;
		}
		final ResponseBuffer response = sendCommand(new CommandRequest("GRUtG"));
		if(response.isValid()) {
			status = ByteUtil.bytesToInt(response.getData());
		}
		return status;
	}

	public boolean sendCommand(BarcodeOption outputData, KdcDeviceInfo deviceConfig) {
		if(deviceConfig == null) {
			return false;
		}
		// This overload sends the barcode options as hex with "O", with a 10 s timeout.
		return sendCommand((new CommandRequest("O", outputData.toHexString(deviceConfig))).withTerminator("#").withTimeout(10000)).isValid();
	}

	public boolean writeDate(Date date) {
		return sendCommand(new CommandRequest("C", date)).isValid();
	}

	public boolean setBeepSound(boolean setFlag) {
		return sendCommand(new CommandRequest("Gb", setFlag)).isValid();
	}

	public TerminatorKey getBarcodeTerminator() {
		final ResponseBuffer response = sendCommand(new CommandRequest("GTG"));
		return TerminatorKey.parseOrdinal(response.getDataAsString());
	}

	public Region getUhfRegion() {
		// Returns null without sending when module info is absent.
		return hasModuleInfo() ? Region.fromCode(ByteUtil.bytesToInt(sendCommand((new CommandRequest("GRUCG")).withTimeout(5000)).getData())) : null;
	}

	public boolean setBarcodeScanMode(BarcodeScanMode scanRead) {
		ResponseBuffer response = sendCommand((new CommandRequest("GtsS", scanRead.getCode())).withTerminator("#"));
		return response.isValid();
	}

	public boolean setUhfDataType(final TagMemoryType tagMemory) {
		if(!isModuleCapable()) {
			return false;
		} else if(tagMemory == null) {
			return false;
		} else {
			final CommandRequest commandRequest = (new CommandRequest("GRUMS", tagMemory.ordinal())).withTerminator("#");
			final ResponseBuffer response = sendCommand(commandRequest);
			return response.isValid();
		}
	}

	@SuppressWarnings("UnusedReturnValue")
	public boolean setPowerOn(boolean setFlag) {
		return sendCommand(new CommandRequest("bT3", setFlag)).isValid();
	}

	public Brightness getBrightness() {
		final ResponseBuffer response = sendCommand(new CommandRequest("bTcG"));
		return Brightness.fromValue(ByteUtil.bytesToInt(response.getData()));
	}

	@SuppressWarnings("SpellCheckingInspection")
	public boolean isAgeVerify() {
		final ResponseBuffer response = sendCommand(new CommandRequest("GVAG"));
		return ByteUtil.isSuccess(response.getData());
	}

	// Returns the checkStatus code when the link is unusable, otherwise the packet status. Six
	// bytes are sent: the low byte of part and mode, then a 1 or 0 for each of the four flags.
	// Example: resetExtended sends 0, 0, 0, 0, 1, 0.
	public int sendDeviceCommand(final short devicePart, final short requestMode, boolean isEraseCompanyName, boolean isBootUpMode, boolean isEraseConfigFlag, boolean isEraseBtName) {
		int chk = checkStatus();
		if(chk != 0) {
			return chk;
		}
		byte[] command = new byte[6];
		command[0] = (byte)(devicePart & 0xff);
		command[1] = (byte)(requestMode & 0xff);
		command[2] = (byte)(isEraseCompanyName ? 1 : 0);
		command[3] = (byte)(isBootUpMode ? 1 : 0);
		command[4] = (byte)(isEraseConfigFlag ? 1 : 0);
		command[5] = (byte)(isEraseBtName ? 1 : 0);
		ReadResult response = sendPacketSync(new ReadRequest(ByteUtil.shortToBytes((short) 0x4621), command));
		return response.getStatus();
	}

	public boolean setUhfPowerLevel(UhfPowerLevel powerLevel) {
		if(!hasModuleInfo()) {
			return false;
		} else if(powerLevel == null) {
			return false;
		} else {
			RfModuleType moduleType = deviceInfo != null ? deviceInfo.getModuleType() : RfModuleType.MODULE_DETACHED;
			boolean isV2;
			switch(moduleType) {
				case MODULE_0_5W_TYPE2:
				case MODULE_1_0W_TYPE3:
				case MODULE_1_0W_TYPE4:
					isV2 = true;
					break;
				default:
					isV2 = false;
					break;
			}
			ResponseBuffer response;
			// Mirrors getUhfPowerLevel. The listed types send the ordinal plus 18 through GRUIS;
			// other types send the bare ordinal through GRUAS.
			if(isV2) {
				// Example: on a listed type, ordinal 2 sends 20 through GRUIS; on other types it
				// sends 2 through GRUAS.
				final int value = powerLevel.ordinal() + 18;
				response = sendCommand((new CommandRequest("GRUIS", value)).withTerminator("#").withTimeout(5000));
				return response.isValid();
			} else {
				response = sendCommand((new CommandRequest("GRUAS", powerLevel.ordinal())).withTerminator("#").withTimeout(5000));
				return response.isValid();
			}
		}
	}

	public boolean setBeepWarning(final boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bT5", setFlag)));
		return response.isValid();
	}

	// Offsets in the reply: status at 10, a 10-byte serial at 12, 12-byte loader, firmware,
	// application and Bluetooth versions at 22, 34, 46 and 70, MSR and NFC flags at 82 and 84,
	// public key from 85, a 14-byte name at 87, track option at 101 and the RKL byte at 106.
	// Shorter replies stop early: below 87 bytes only the status is set, below 108 only up to the
	// flags, below 109 without the RKL byte.
	public DeviceStatus getExtendedConfig() {
		final DeviceStatus config = new DeviceStatus();
		final int chk = checkStatus();
		if(chk != 0) {
			config.setRetCode(chk);
			return config;
		}
		byte[] response = sendPacketSync(new ReadRequest(ByteUtil.shortToBytes((short) 0x4620))).getData();
		if(response == null) {
			config.setRetCode(1);
			return config;
		} else if(response.length < 12) {
			config.setRetCode(1);
			return config;
		}
		config.setRetCodeFromBytes(response, 10);
		if(config.getRetCode() != 0 || response.length < 87) {
			return config;
		}
		final int atSerial = 12;
		// One 13-byte buffer is reused for each text field, with a terminating 0 at index 12.
		byte[] work = new byte[13];
		int length = 10;
		System.arraycopy(response, atSerial, work, 0, length);
		work[12] = 0;
		config.setSerialNumber(work);
		final int atLoader = 22;
		length = 12;
		System.arraycopy(response, atLoader, work, 0, length);
		work[12] = 0;
		config.setLoaderVersion(work);
		final int atFirmware = 34;
		length = 12;
		System.arraycopy(response, atFirmware, work, 0, length);
		work[12] = 0;
		config.setFirmwareVersion(work);
		final int atApplication = 46;
		length = 12;
		System.arraycopy(response, atApplication, work, 0, length);
		work[12] = 0;
		config.setApplicationVersion(work);
		final int atBtVersion = 70;
		length = 12;
		System.arraycopy(response, atBtVersion, work, 0, length);
		work[12] = 0;
		config.setBluetoothVersion(work);
		final int atFlags = 82;
		config.setMsrEnabled((short) response[atFlags]);
		config.setNfcEnabled((short) response[atFlags + 2]);
		if(response.length < 108) {
			return config;
		}
		config.setKdcPublicKey(response, 85);
		final int atBtName = 87;
		byte[] nameWork = new byte[15];
		length = 14;
		System.arraycopy(response, atBtName, nameWork, 0, length);
		nameWork[length] = 0;
		config.setBtName(nameWork);
		final int atDefaultOption = 101;
		config.setTrack1NullAllow((short) response[atDefaultOption]);
		if(response.length < 109) {
			return config;
		}
		config.setRklPubKey((short) response[106]);
		return config;
	}

	@SuppressWarnings("SpellCheckingInspection")
	public boolean isPowerOff() {
		final ResponseBuffer response = sendCommand(new CommandRequest("bT0"));
		return ByteUtil.hasBit(response.getData(), 8);
	}

	public void setBeepVolume(BeepVolume volume) {
		// NONE only turns the sound off. Any other volume turns the sound on and then sets the
		// level, where only HIGH sends true.
		if(volume == BeepVolume.NONE) {
			setBeepSound(false);
		} else {
			setBeepSound(true);
			setVolumeLevel(volume);
		}
	}

	// Takes a value on the GRUIG scale. For MODULE_0_5W_TYPE1, MODULE_1_0W_TYPE1 and
	// MODULE_1_0W_TYPE2 it subtracts 18 and sends the result through GRUAS: 20 sends 2, and 17
	// returns false without sending. Every other type sends the value unchanged through GRUIS.
	public boolean setUhfPowerLevelValue(int powerValue) {
		if(!hasModuleInfo()) {
			return false;
		}
		boolean isV2;
		final RfModuleType moduleType = deviceInfo != null ? deviceInfo.getModuleType() : RfModuleType.MODULE_DETACHED;
		switch(moduleType) {
			case MODULE_0_5W_TYPE1:
			case MODULE_1_0W_TYPE1:
			case MODULE_1_0W_TYPE2:
				isV2 = false;
				break;
			default:
				isV2 = true;
				break;
		}
		ResponseBuffer response;
		if(isV2) {
			response = this.sendCommand((new CommandRequest("GRUIS", powerValue)).withTerminator("#").withTimeout(5000));
			return response.isValid();
		} else {
			int adjustValue = powerValue - 18;
			if(adjustValue >= 0) {
				response = this.sendCommand((new CommandRequest("GRUAS", adjustValue)).withTerminator("#").withTimeout(5000));
				return response.isValid();
			} else {
				return false;
			}
		}
	}

	public boolean supportsMsr() {
		// True when either the barcode module or secure info is cached, the same gate the MSR
		// methods check.
		return hasBarcodeModule() || hasSecureInfo();
	}

	// Age verification reads the licence barcode, which needs the 2D (camera) engine.
	public boolean supportsAgeVerify() {
		return isCameraScanner();
	}

	// Application data (step, compliance, quantity) comes only from readers that send it.
	public boolean isAppDataSupported() {
		return deviceInfo != null && deviceInfo.hasUnknownDump();
	}

	// The supplement screen sets the application mode, so it needs a reader with application data.
	public boolean supportsSupplement() {
		return isAppDataSupported();
	}

	public boolean isMfiMode() {
		ResponseBuffer response = sendCommand(new CommandRequest("bTMG"));
		return ByteUtil.isSuccess(response.getData());
	}

	public boolean setMfiMode(boolean setFlag) {
		ResponseBuffer response = sendCommand((new CommandRequest("bTMS", setFlag)));
		return response.isValid();
	}

	// The format is kept in deviceInfo, where the NFC and UHF data are printed from.
	public boolean setNfcFormat(OutputFormat outputFormat) {
		if(!isModuleCapable()) {
			return false;
		}
		ResponseBuffer response = sendCommand((new CommandRequest("GRUDS", outputFormat.ordinal())).withTerminator("#"));
		if(response.isValid() && deviceInfo != null) {
			deviceInfo.setOutputFormat(outputFormat);
		}
		return response.isValid();
	}

	// The reply is one number with bit n set for ScanOption n. Returns null on an invalid reply.
	public ScanOptionSet getScanOptions() {
		ResponseBuffer response = sendCommand(new CommandRequest("GSOG"));
		return response.isValid() ? new ScanOptionSet(ByteUtil.bytesToInt(response.getData())) : null;
	}

	public boolean setScanOptions(ScanOptionSet scanOptionSet) {
		ResponseBuffer response = sendCommand((new CommandRequest("GSOS", scanOptionSet.getBits())).withTerminator("#"));
		return response.isValid();
	}

	// ALL is the only memory type; it erases the stored records as eraseStoredData ("E") does.
	public boolean clearMemory(MemoryType memoryType) {
		return eraseStoredData();
	}

	// Reads the POS config block (0x4622); true when the reader answered with status 0.
	public boolean readProfile() {
		return getDeviceConfig().getRetCode() == 0;
	}

	// Device command 0x4621 for the whole reader (part 0, mode 0) that erases only the config
	// flags: company name, boot-up mode and Bluetooth name stay.
	public int resetExtended() {
		return sendDeviceCommand((short) 0, (short) 0, false, false, true, false);
	}

	// The buzzer block follows the status at byte 12: mode, frequency (2 bytes), duration
	// (2 bytes), repeat, enabled (1 or 0), interval. Returns null without a full reply with
	// status 0.
	public BuzzerSettings getBuzzerSettings() {
		if(checkStatus() != 0) {
			return null;
		}
		ReadResult result = sendPacketSync(new ReadRequest(ByteUtil.shortToBytes((short) 0x4623)));
		byte[] response = result.getData();
		// A missing reply, one shorter than 20 bytes, or a non-zero status gives null.
		if(response == null || response.length < 20 || result.getStatus() != 0) {
			return null;
		}
		// Frequency and duration are big-endian: bytes 0x0F and 0xA0 at 13 and 14 give 4000. The
		// enabled byte at 18 is not passed to BuzzerSettings.
		return new BuzzerSettings(response[12] & 0xff, (response[13] & 0xff) << 8 | response[14] & 0xff,
				(response[15] & 0xff) << 8 | response[16] & 0xff, response[17] & 0xff, response[19] & 0xff);
	}

	// Writes the buzzer block in the layout getBuzzerSettings reads (0x4624) and returns the status.
	public int setBuzzerSettings(int mode, int frequency, int duration, int repeat, boolean enabled, int interval) {
		int chk = checkStatus();
		// Returns the checkStatus code without sending when the link is unusable.
		if(chk != 0) {
			return chk;
		}
		byte[] block = new byte[8];
		block[0] = (byte)(mode & 0xff);
		// Frequency and duration are split high byte first, so 4000 becomes 0x0F, 0xA0; bits above
		// 16 are dropped.
		block[1] = (byte)(frequency >> 8 & 0xff);
		block[2] = (byte)(frequency & 0xff);
		block[3] = (byte)(duration >> 8 & 0xff);
		block[4] = (byte)(duration & 0xff);
		block[5] = (byte)(repeat & 0xff);
		block[6] = (byte)(enabled ? 1 : 0);
		block[7] = (byte)(interval & 0xff);
		ReadResult result = sendPacketSync(new ReadRequest(ByteUtil.shortToBytes((short) 0x4624), block));
		return result.getStatus();
	}
}
