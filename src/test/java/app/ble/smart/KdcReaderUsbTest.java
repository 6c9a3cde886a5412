package app.ble.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader SDK on its USB path: KdcReader → KdcDeviceAgent → UsbConnection → CDC port → the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class, application = Application.class)
public class KdcReaderUsbTest {

    private final List<Integer> states = new CopyOnWriteArrayList<>();

    // Connects to the attached reader as the app does and waits until the link reports 3 (ready) or 8 (setup failed).
    private KdcReader connect() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        KdcReader reader = new KdcReader();
        reader.setContext(context);
        reader.setConnectionStateListener((device, state) -> states.add(state));
        List<DeviceInfo<?>> devices = reader.getDevices("AttachedUsbDevice");
        assertEquals(1, devices.size());
        reader.connect(devices.get(0));
        long end = System.currentTimeMillis() + 20000;
        while (!states.contains(3) && !states.contains(8) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reader;
    }

    @Test
    public void readsRecordCountFromTheReader() throws Exception {
        ReaderStandIn standIn = ReaderStandIn.attach(RuntimeEnvironment.getApplication());
        standIn.addRecord(6, "4006381333931").addRecord(6, "9780201379624");

        KdcReader reader = connect();

        assertTrue(states.contains(3));
        // The port is set to 115200 8N1: one stop bit is coded 0 in the CDC line coding.
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, standIn.lineCoding());
        assertEquals("00m0000001", reader.getDeviceInfo().getSerialNumber());
        assertEquals(2, reader.getStoredDataNum());
        assertTrue(standIn.received("N"));
    }

    @Test
    public void setupFailsWhenTheReaderRefusesItsSerialNumber() throws Exception {
        ReaderStandIn standIn = ReaderStandIn.attach(RuntimeEnvironment.getApplication());
        standIn.fail("M");

        connect();

        assertTrue(states.contains(8));
        assertFalse(states.contains(3));
        // configureReader asks for the serial number 4 times, then gives up before any setup command.
        assertEquals(4, Collections.frequency(standIn.commands(), "M"));
        assertFalse(standIn.received("V"));
    }

    @Test
    public void uhfListReadWhileACommandWaitsReachesTheListenerWithItsFrequency() throws Exception {
        ReaderStandIn standIn = ReaderStandIn.attach(RuntimeEnvironment.getApplication());
        KdcReader reader = connect();
        List<ScanResult> reads = new CopyOnWriteArrayList<>();
        reader.setUhfListener(reads::add);

        // One EPC in binary format, read on channel 0x0386 (902), sent just before the answer to "N".
        standIn.pushFrameBeforeNextReply(0x07, 0, "\u0000\u0007\u00ff\u0003\u0086\u00e2\u0080\u0011\u0044");
        reader.getStoredDataNum();
        for (int i = 0; i < 100 && reads.isEmpty(); i++) {
            Thread.sleep(20);
        }

        assertEquals(1, reads.size());
        assertEquals(Collections.singletonList("E2801144"), reads.get(0).getUhfList());
        Parcel parcel = Parcel.obtain();
        reads.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals(new double[]{902}, parcel.readBundle(getClass().getClassLoader()).getDoubleArray("_uhfFrequencyList"), 0);
    }
}
