/*
 * Drives KdcReader over Bluetooth LE and classic links on Robolectric, with ReaderStandIn
 * answering the reader's commands and ShadowReaderBluetooth supplying a bonded device of the
 * chosen type. Each test builds its reader through reader(), whose listeners append to the lists
 * links, states and scans. It then pumps the main looper with await until a state or a scan shows
 * up. The state codes checked are 3 for a ready link, 8 for a failed setup, 0 for a requested stop
 * and 4 for a lost link. Besides plain connects, the tests cover a mode switch, an LE drop with
 * and without a pending write, and a pulled USB cable.
 */
package app.ble.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderBluetooth;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader SDK over Bluetooth: KdcReader → KdcDeviceAgent → LeSmartConnection (GATT UART) or BluetoothConnection
 * (RFCOMM) → the reader stand-in on Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderConnection.class, ShadowReaderBluetooth.Socket.class, ShadowReaderBluetooth.Gatt.class},
        application = Application.class)
public class KdcReaderBluetoothTest {

    // The same application object is handed to ReaderStandIn, the pairing helper and each reader.
    private final Context context = RuntimeEnvironment.getApplication();
    // Copy-on-write lists let the test thread read them while listener callbacks, which may run on
    // threads other than the test's, append to them. JUnit makes a new instance per test, so the
    // lists start empty each time.
    private final List<DeviceInfo<?>> links = new CopyOnWriteArrayList<>();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<String> scans = new CopyOnWriteArrayList<>();

    // Each call makes a fresh KdcReader. Every state callback adds its device to links and its
    // code to states, so the same index pairs a device with its state.
    private KdcReader reader() {
        KdcReader reader = new KdcReader();
        reader.setContext(context);
        reader.setConnectionStateListener((device, state) -> {
            links.add(device);
            states.add(state);
        });
        reader.setBarcodeListener(data -> scans.add(data.getData()));
        return reader;
    }

    // Runs the main looper and Robolectric's clock (the LE setup waits 1000 ms of it) until the condition holds.
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The 20 s ceiling is on the wall clock. On timeout await just returns, and the assertion
        // after it reports the failure; several of them put the states list in their message.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round advances Robolectric's clock by 100 ms, so the 1000 ms LE wait passes
            // after about ten rounds. The 20 ms sleep gives threads outside the main looper real
            // time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // Connects to the bonded reader, reads its information and receives a scan pushed by the reader.
    private void connectReadAndScan(int type, ConnectionType mode) throws Exception {
        // Both values set here are read back below: "V" as the firmware version and "bTV" as the
        // Bluetooth firmware version.
        ReaderStandIn standIn = ReaderStandIn.attach(context).set("V", "2.91.SKX.T").set("bTV", "BT1.07");
        // The device type decides the link: LE ends as BLUETOOTH_SMART and classic as
        // BLUETOOTH_CLASSIC, as the two tests below pass.
        ShadowReaderBluetooth.pair(context, "SKXPRO[000001]", type);
        KdcReader reader = reader();
        reader.connect(reader.getDevices("BondedBluetooth").get(0));
        // Waiting for 8 as well ends the wait early on a failed setup, and the next assertion then
        // prints the states seen.
        await(() -> states.contains(3) || states.contains(8));

        assertTrue(states.toString(), states.contains(3));
        assertEquals(mode, reader.getConnectionMode());
        assertTrue(reader.isConnected());
        KdcDeviceInfo info = reader.getDeviceInfo();
        // The serial number is not set in this test, so it is the value ReaderStandIn reports by
        // default; the other tests expect the same value.
        assertEquals("00m0000001", info.getSerialNumber());
        assertEquals("2.91.SKX.T", info.getFirmwareVersion());
        assertEquals("BT1.07", reader.getBtFirmwareVersion());

        // The reader pushes this scan unprompted, and it reaches the app only through the barcode
        // listener that reader() registers.
        standIn.pushScan(6, "4901234567894");
        await(() -> !scans.isEmpty());
        assertEquals("4901234567894", scans.get(0));
    }

    @Test
    public void connectsOverBluetoothLe() throws Exception {
        connectReadAndScan(BluetoothDevice.DEVICE_TYPE_LE, ConnectionType.BLUETOOTH_SMART);
    }

    @Test
    public void connectsOverClassicBluetooth() throws Exception {
        connectReadAndScan(BluetoothDevice.DEVICE_TYPE_CLASSIC, ConnectionType.BLUETOOTH_CLASSIC);
    }

    // Switching to another connection mode releases the classic link: a requested stop (0), not a lost link (4).
    @Test
    public void releasingTheClassicLinkReportsAStop() throws Exception {
        ReaderStandIn.attach(context);
        ShadowReaderBluetooth.pair(context, "SKXPRO[000001]", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        KdcReader reader = reader();
        reader.connect(reader.getDevices("BondedBluetooth").get(0));
        await(() -> states.contains(3));
        // Switching to USB_HOST while the classic link is up is what releases that link.
        reader.changeConnectionMode(ConnectionType.USB_HOST);
        await(() -> states.contains(0) || states.contains(4));

        // Only the last state counts, because the list already holds the codes from the earlier
        // connect.
        assertEquals(states.toString(), Integer.valueOf(0), states.get(states.size() - 1));
    }

    // The LE link drops (the reader went out of range): with automatic BLE reconnection KdcReader opens it again by itself.
    @Test
    public void reconnectsWhenTheLeLinkDrops() throws Exception {
        ReaderStandIn.attach(context);
        BluetoothDevice device = ShadowReaderBluetooth.pair(context, "SKXPRO[000001]", BluetoothDevice.DEVICE_TYPE_LE);
        KdcReader reader = reader();
        reader.connect(reader.getDevices("BondedBluetooth").get(0));
        await(() -> states.contains(3));
        // The first GATT client is the one the initial connect opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Calling the GATT callback directly reports a disconnect from the reader's side, without
        // the app having closed anything.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // lastIndexOf exceeds indexOf only once a second 3 follows the first, that is, once the
        // reconnected link is ready.
        await(() -> states.lastIndexOf(3) > states.indexOf(3));

        assertTrue(states.toString(), states.contains(4));
        // A second GATT client shows that the reconnect opened a new connection rather than
        // reusing the first.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertTrue(reader.isConnected());
        assertEquals("00m0000001", reader.getDeviceInfo().getSerialNumber());
    }

    // The LE link drops while a write of three pieces waits for the reader's acknowledgement: the write fails.
    @Test
    public void aWriteCutByAnLeLinkDropFails() throws Exception {
        ReaderStandIn standIn = ReaderStandIn.attach(context);
        BluetoothDevice device = ShadowReaderBluetooth.pair(context, "SKXPRO[000001]", BluetoothDevice.DEVICE_TYPE_LE);
        KdcReader reader = reader();
        reader.connect(reader.getDevices("BondedBluetooth").get(0));
        await(() -> states.contains(3));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // An array lets the lambda store the result. It starts true, so a writer that throws
        // leaves it unchanged and also fails the assertFalse below.
        boolean[] sent = {true};
        Thread writer = new Thread(() -> {
            try {
                sent[0] = reader.getConnectionRef().write(new byte[45], 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        synchronized (standIn) {   // the reader takes no bytes meanwhile, so it acknowledges none
            writer.start();
            // The 200 ms pause gives the writer time to send its first piece and wait for the
            // acknowledgement before the link drops.
            Thread.sleep(200);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            // The join stays inside the synchronized block, so the write has to end on the drop
            // alone. Leaving the block first would let ReaderStandIn take the bytes and
            // acknowledge them.
            writer.join();
        }

        assertFalse(sent[0]);
    }

    // The USB cable of a connected reader is pulled: KdcReader goes on with the bonded reader of the same name (LE here).
    @Test
    public void reconnectsToTheBondedReaderWhenTheCableIsPulled() throws Exception {
        ReaderStandIn standIn = ReaderStandIn.attach(context);
        ShadowReaderBluetooth.pair(context, "SKXPRO[000001]", BluetoothDevice.DEVICE_TYPE_LE);
        KdcReader reader = reader();
        reader.initialize(context, true);
        reader.connect(reader.getDevices("AttachedUsbDevice").get(0));
        await(() -> states.contains(3));
        // The last reported device has type "USB", so the first link is the cable, not Bluetooth.
        assertEquals("USB", links.get(links.size() - 1).getType());

        // ReaderStandIn is detached before the broadcast, so the USB side is already gone when the
        // app handles the detach event.
        standIn.detach();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, standIn.device()));
        await(() -> states.lastIndexOf(3) > states.indexOf(3));

        // Matching by name picks the bonded LE device paired above, so the mode becomes
        // BLUETOOTH_SMART.
        assertEquals(ConnectionType.BLUETOOTH_SMART, reader.getConnectionMode());
        assertEquals("SKXPRO[000001]", reader.getCurrentDevice().getKdcName());
        assertTrue(reader.isConnected());
        assertEquals("00m0000001", reader.getDeviceInfo().getSerialNumber());
    }
}
