package com.pelvatia.skxpro.fwinstaller.installer.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.FlashError;
import com.pelvatia.skxpro.fwinstaller.installer.serial.UsbSerialDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LegacyFirmwareSenderTest {

    /** Answers the interface loader: '@' to W, 'X' to "I a", to the block count and to each block. */
    static class LoaderPort extends UsbSerialDriver {
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int blockCount = -1;
        String command = "";

        LoaderPort() {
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
            if (buffer.length == 64) {
                blocks.write(buffer, 0, 64);
                replies.add(new byte[]{'X'});
            } else if (command.equals("Ia")) {
                blockCount = buffer[0] & 0xFF;
                command = "";
                replies.add(new byte[]{'X'});
            } else {
                command += (char) buffer[0];
                if (command.equals("W")) { replies.add(new byte[]{'@'}); command = ""; }
                if (command.equals("Ia")) replies.add(new byte[]{'X'});
            }
            return buffer.length;
        }
    }

    @Test
    public void sendsHexPayloadInPaddedBlocks() {
        String hex = ":0300300002337A1E\r\n:00000001FF\r\n";
        byte[] payload = LegacyFirmwareSender.decodeHexPayload(hex.getBytes(StandardCharsets.US_ASCII))
                .stream().collect(ByteArrayOutputStream::new, ByteArrayOutputStream::write, (a, b) -> { })
                .toByteArray();
        LoaderPort port = new LoaderPort();
        final FlashError[] error = {null};
        final int[] progress = {0, 0};
        LegacyFirmwareSender sender = new LegacyFirmwareSender();
        sender.setPort(port);
        sender.setListener(new TransferCallback() {
            @Override public void onPrepare() { }
            @Override public void onTransferStart() { }
            @Override public void onProgress(int total, int current) { progress[0] = total; progress[1] = current; }
            @Override public void onError(FlashError errorNo) { error[0] = errorNo; }
            @Override public void onComplete() { progress[0] = -progress[0]; }
        });

        sender.sendFirmware(payload);

        assertNull(error[0]);
        assertEquals(1, port.blockCount);
        assertEquals(-1, progress[0]);
        byte[] expected = new byte[64];
        expected[0] = 0x02; expected[1] = 0x33; expected[2] = 0x7A;
        assertArrayEquals(expected, port.blocks.toByteArray());
    }
}
