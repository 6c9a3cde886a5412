/*
 * Connects KdcReader over USB to ReaderStandIn and sets the beep volume to HIGH, then NONE. After
 * each step it checks the commands ReaderStandIn received and the volume that getBeepVolume
 * reports.
 */
package app.ble.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The buzzer volume as the app sets it after a sync (NONE or HIGH), on the reader stand-in over USB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class, application = Application.class)
public class KdcReaderBuzzerTest {

    @Test
    public void noneSwitchesTheBuzzerOffWhateverItsLevel() throws Exception {
        ReaderStandIn standIn = ReaderStandIn.attach(RuntimeEnvironment.getApplication());
        List<Integer> states = new CopyOnWriteArrayList<>();
        KdcReader reader = new KdcReader();
        reader.setContext(RuntimeEnvironment.getApplication());
        reader.setConnectionStateListener((device, state) -> states.add(state));
        reader.connect(reader.getDevices("AttachedUsbDevice").get(0));
        // Waits at most 1000 rounds of 20 ms, about 20 s. idle only runs tasks already posted to
        // the main looper and does not advance the clock.
        for (int i = 0; i < 1000 && !states.contains(3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(states.contains(3));

        reader.setBeepVolume(BeepVolume.HIGH);
        assertTrue(standIn.received("Gb1") && standIn.received("GbV1"));
        assertEquals(BeepVolume.HIGH, reader.getBeepVolume());

        // NONE only turns the buzzer off; the level stays high on the reader but reads as NONE.
        reader.setBeepVolume(BeepVolume.NONE);
        assertTrue(standIn.received("Gb0"));
        // number counts how often a command arrived: exactly one "Gb3" over the whole test,
        // counting the connect and both volume changes.
        assertEquals(1, standIn.number("Gb3"));
        assertEquals(BeepVolume.NONE, reader.getBeepVolume());
    }
}
