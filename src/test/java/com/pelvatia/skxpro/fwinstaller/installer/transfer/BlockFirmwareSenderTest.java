package com.pelvatia.skxpro.fwinstaller.installer.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbDevice;

import androidx.core.util.Pair;

import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.FlashError;
import com.pelvatia.skxpro.fwinstaller.installer.serial.UsbSerialDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlockFirmwareSenderTest {

    /** Answers the Power Delivery loader: '@' to W, 'X' to "I c", to the row count and to each 129-byte row. */
    static class PdLoaderPort extends UsbSerialDriver {
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        final ByteArrayOutputStream rows = new ByteArrayOutputStream();
        int rowCount = -1;
        String command = "";

        PdLoaderPort() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override public boolean open(UsbDevice usbDevice) { return true; }
        @Override public void close() { }
        @Override public void drain() { replies.clear(); }

        @Override
        public int read(byte[] buffer, int timeoutMillis) {
            byte[] reply = replies.poll();
            if (reply == null) return 0;
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }

        @Override
        public int write(byte[] buffer, int timeoutMillis) {
            if (buffer.length == 129) {
                rows.write(buffer, 0, 129);
            } else if (command.equals("Ic")) {
                rowCount = buffer[0] & 0xFF;
                command = "";
            } else {
                command += (char) buffer[0];
                if (command.equals("W")) { replies.add(new byte[]{'@'}); command = ""; }
                if (!command.equals("Ic")) return buffer.length;
            }
            replies.add(new byte[]{'X'});
            return buffer.length;
        }
    }

    @Test
    public void flashesTheCyacdImageOfTheAssetsRowByRow() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("CCG2_0310.cyacd");
        byte[] image = new byte[in.available()];
        in.read(image);
        Pair<ArrayList<Byte>, Integer> decoded = BlockFirmwareSender.decodeHexRecords(image);
        byte[] payload = new byte[decoded.first.size()];
        for (int i = 0; i < payload.length; i++) payload[i] = decoded.first.get(i);

        PdLoaderPort port = new PdLoaderPort();
        final FlashError[] error = {null};
        final boolean[] complete = {false};
        BlockFirmwareSender sender = new BlockFirmwareSender(decoded.second);
        sender.setPort(port);
        sender.setListener(new TransferCallback() {
            @Override public void onPrepare() { }
            @Override public void onTransferStart() { }
            @Override public void onProgress(int total, int current) { }
            @Override public void onError(FlashError errorNo) { error[0] = errorNo; }
            @Override public void onComplete() { complete[0] = true; }
        });

        sender.sendFirmware(payload);

        assertNull(error[0]);
        assertEquals(true, complete[0]);
        assertEquals(11, port.rowCount);
        assertEquals(11 * 129, payload.length);
        assertEquals((byte) 0xFF, port.rows.toByteArray()[10 * 129]);
        assertArrayEquals(payload, port.rows.toByteArray());
    }
}
