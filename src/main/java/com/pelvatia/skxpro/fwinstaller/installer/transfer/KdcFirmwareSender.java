/*
 * Flashes a firmware image in 256-byte lines, each framed in a 261-byte packet with a checksum and
 * line number, and reports each stage to a TransferCallback. sendFirmware wakes the device and
 * reads a boot version ('V') and an application tag ('I','B'). It checks the '$$KDC' header at
 * 0x1400 and writes the code size and checksum into that header in the caller's array. Those
 * versions decide whether sending starts at offset 0x1400 or at zero. After entering transfer
 * mode, it sends each line until the device accepts it, resending on 'C' or 'O' with a bounded
 * allowance, and ends with an 'R' packet.
 */
package com.pelvatia.skxpro.fwinstaller.installer.transfer;

import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.FlashError;
import com.pelvatia.skxpro.fwinstaller.installer.serial.UsbSerialDriver;
import com.pelvatia.skxpro.fwinstaller.installer.util.ChecksumUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class KdcFirmwareSender implements FirmwareSender {
    private WeakReference<UsbSerialDriver> port;
    /**
     * Scratch list for the two version reads. Each read clears it before and after use, so nothing
     * carries over between calls.
     */
    private ArrayList<Byte> responseBuffer = new ArrayList<>();

    private TransferCallback listener;
    /**
     * Set to 3 when sendFirmware starts and restored by an 'X' reply. From 3, four resends are
     * allowed and the fifth rejection aborts.
     */
    private int retryCount = 3;

    public KdcFirmwareSender() {
        port = new WeakReference<>(null);
    }

    /**
     * Writes 'I' then 'B', waits 100 ms and always performs ten reads, collecting every byte. The
     * result drops the last received byte and the leading 'v', so v12 plus one trailing byte
     * yields "12". Getting no bytes, or no leading 'v', yields null.
     */
    private String readVersionTag() throws IOException, InterruptedException {
        final int READ_TIMEOUT = 100;
        byte[] readBuffer = new byte[512];

        UsbSerialDriver driver = port.get();

        String msg = "I";
        driver.write(msg.getBytes(), READ_TIMEOUT);
        msg = "B";
        driver.write(msg.getBytes(), READ_TIMEOUT);

        Thread.sleep(100);
        responseBuffer.clear();

        int waitCheck = 10;
        while (waitCheck-- > 0) {
            Arrays.fill(readBuffer, (byte) 0);
            int readSize = driver.read(readBuffer, READ_TIMEOUT);

            if (readSize > 0) {
                for (int i = 0; i < readSize; ++i) {
                    responseBuffer.add(readBuffer[i]);
                }
            }
        }

        String version = null;
        if (responseBuffer.size() > 0) {
            for (int i = 0; i < responseBuffer.size(); ++i) {
                readBuffer[i] = responseBuffer.get(i);
            }

            String resMsg = new String(readBuffer, 0, responseBuffer.size() - 1);

            if (resMsg.startsWith("v")) {
                version = resMsg.substring(1);
            }
        }

        responseBuffer.clear();

        return version;
    }

    /**
     * Writes 'V' and collects bytes over up to 30 reads until a read ends with '@' (0x40). The
     * version is everything before that final '@', or null if it never arrives.
     */
    private String readFirmwareVersion() throws IOException {
        final int RETRY_COUNT = 30;
        final int READ_TIMEOUT = 100;
        byte[] readBuffer = new byte[512];
        UsbSerialDriver driver = port.get();

        String msg = "V";
        driver.write(msg.getBytes(), READ_TIMEOUT);
        responseBuffer.clear();

        boolean complete = false;
        for (int i = 0; i < RETRY_COUNT; ++i) {
            Arrays.fill(readBuffer, (byte) 0);
            int readSize = driver.read(readBuffer, READ_TIMEOUT);

            if (readSize > 0) {
                for (int idx = 0; idx < readSize; ++idx)
                    responseBuffer.add(readBuffer[idx]);

                if (readBuffer[readSize - 1] == 0x40) {
                    complete = true;
                    break;
                }
            }
        }

        String version = null;
        if (complete) {
            for (int idx = 0; idx < responseBuffer.size(); ++idx)
                readBuffer[idx] = responseBuffer.get(idx);

            version = new String(readBuffer, 0, responseBuffer.size() - 1); // without '@'
        }

        responseBuffer.clear();

        return version;
    }

    /**
     * Same handshake as in the other senders: writes 'W', then makes up to 30 reads looking for a
     * trailing '@'. port must already hold a driver.
     */
    private boolean waitForAck() throws IOException {
        final int RETRY_COUNT = 30;
        final int READ_TIMEOUT = 100;
        byte[] readBuffer = new byte[512];
        UsbSerialDriver driver = port.get();

        // Sending magic character "W" and waiting for ACK
        String msg = "W";
        driver.write(msg.getBytes(), READ_TIMEOUT);

        for (int i = 0; i < RETRY_COUNT; ++i) {
            Arrays.fill(readBuffer, (byte) 0);
            int readSize = driver.read(readBuffer, READ_TIMEOUT);

            if (readSize > 0 && readBuffer[readSize - 1] == '@') // found ACK
                return true;
        }

        return false;
    }

    @Override
    public void clearListener() {
        listener = null;
    }

    @Override
    public void setListener(TransferCallback flashListener) {
        listener = flashListener;
    }

    /**
     * Blocks the calling thread through the whole exchange, including fixed sleeps. Each failure
     * path calls onError and returns, and onComplete follows the reconcile write. There is no
     * empty-buffer check, so fwData must hold at least 0x140E bytes. Otherwise the header access
     * throws an unchecked exception that the IOException and InterruptedException catch does not
     * handle.
     */
    @Override
    public void sendFirmware(byte[] fwData) {
        final int RETRY_COUNT = 30;
        final int READ_TIMEOUT = 100;
        byte[] readBuffer = new byte[512];
        
        UsbSerialDriver driver = port.get();

        int i;
        int bytesRead = 0;
        // Reset for each transfer so resends from an earlier run do not count against this one.
        retryCount = 3; // default retry count

        if (driver == null || fwData == null) {
            if (listener != null) {
                listener.onError(FlashError.NULL_POINTER);
            }
            return;
        }

        int bSize = fwData.length;
        // Total lines reported to onProgress. For example, 20480 bytes give 20480/256+1 = 81, one
        // more than the 80 lines actually sent when the size is an exact multiple of 256.
        int bFileSize = bSize / 256 + 1;

        if (listener != null) {
            listener.onPrepare();
        }

        try {
            driver.drain(); // Clear all buffers

            if (waitForAck() == false) {
                if (listener != null) {
                    listener.onError(FlashError.NOT_RESPONSE);
                }
                return;
            }

            // step 1. check boot code version
            String bootVersion = readFirmwareVersion();
            // Without a boot version the transfer stops. The application tag read next may be
            // null, which only forces a full download.
            if (bootVersion == null) {
                if (listener != null) {
                    listener.onError(FlashError.FIRMWARE_VERSION);
                }
                return;
            }

            // Its result feeds only the start-offset decision below.
            String appVersion = readVersionTag();

            // check given firmware has correct validation
            // header at 0x1400: "$$KDC" marker, 2-byte version at 0x1406,
            // code size at 0x1408 and checksum at 0x140C
            byte[] bValidation = new byte[5];
            byte[] bCmp = ("$" + "$" + "K" + "D" + "C").getBytes();

            System.arraycopy(fwData, 0x1400, bValidation, 0, 5);
            if (!Arrays.equals(bValidation, bCmp)) {
                if (listener != null) {
                    listener.onError(FlashError.VALIDATION_FAIL);
                }
                return;
            }

            //calcuate the code size
            int codeSize = bSize - 0x1400 - 0x10; // total size minus the data before the code

            //calcuate  checksum
            short checksum = ChecksumUtil.checksum(fwData, 0x1410, bSize);

            //substitute the size and checksum fields
            fwData[0x1408] = (byte) (codeSize & 0xFF);
            // With the lines around it, stores the size little-endian. With bSize 0x6000, the code
            // size is 0x6000-0x1410 = 0x4BF0, written as F0 4B 00 00 at 0x1408-0x140B.
            fwData[0x1409] = (byte) ((codeSize >> 8) & 0xFF);
            fwData[0x140A] = (byte) ((codeSize >> 16) & 0xFF);
            fwData[0x140B] = (byte) ((codeSize >> 24) & 0xFF);
            // These writes change the caller's array, so the patched header is also what the line
            // loop sends from offset 0x1400.
            fwData[0x140C] = (byte) (checksum & 0xFF);
            fwData[0x140D] = (byte) ((checksum >> 8) & 0xFF);

            //verison check
            byte[] bCheck = new byte[2];
            // The two bytes at 0x1406 are decoded with the platform default charset and compared
            // as text with the tag from readVersionTag.
            System.arraycopy(fwData, 0x1406, bCheck, 0, 2);
            String chkString = new String(bCheck);

            // In bootloader or with the same app version, start at offset 0x1400 (line 20)
            int sofarcnt;
            int lineNumber = 20;

            if (appVersion != null
                    && (bootVersion.startsWith("Bootloader") || chkString.compareTo(appVersion) == 0)
            ) {
                sofarcnt = 0x1400;
            } else {
                lineNumber = 0;
                sofarcnt = 0;
            }

            String msg = null;

            // A second wake-up handshake comes after the version exchange and before transfer
            // mode.
            if (waitForAck() == false) {
                if (listener != null) {
                    listener.onError(FlashError.NOT_RESPONSE);
                }
                return;
            }

            // enter transfer mode
            msg = "I";
            driver.write(msg.getBytes(), READ_TIMEOUT);
            msg = "T";
            driver.write(msg.getBytes(), READ_TIMEOUT);

            // Reply to 'I','T': a first byte of 'C' aborts and 'X' proceeds. After 30 reads with
            // neither, the code continues.
            for (i = 0; i < RETRY_COUNT; ++i) {
                Arrays.fill(readBuffer, (byte) 0);
                bytesRead = driver.read(readBuffer, READ_TIMEOUT);

                if (readBuffer[0] == 'C') {
                    if (listener != null) {
                        listener.onError(FlashError.FAIL_ACK);
                    }
                    return;
                } else if (readBuffer[0] == 'X') {
                    break;
                }
            }

            // Two 'H' bytes and a one-second pause come before the first packet; that sleep is one
            // reason InterruptedException is caught.
            msg = "H";
            driver.write(msg.getBytes(), READ_TIMEOUT);

            msg = "H";
            driver.write(msg.getBytes(), READ_TIMEOUT);
            Thread.sleep(1000);

            if (listener != null) {
                listener.onTransferStart();
            }

            // Packet layout: bytes 0-1 hold the checksum low/high, byte 2 the command, bytes 3-4
            // the line number low/high, and bytes 5-260 up to 256 data bytes, zero-padded.
            byte[] bDownload = new byte[261];

            while (sofarcnt < bSize) {
                Arrays.fill(bDownload, (byte) 0);
                // fill setup command
                bDownload[2] = 'W'; // flash write command
                bDownload[3] = (byte) (lineNumber % 256); //lowByte
                bDownload[4] = (byte) (lineNumber / 256); //highByte

                System.arraycopy(
                        fwData,
                        sofarcnt,
                        bDownload,
                        5,
                        Math.min(bSize - sofarcnt, 256)
                );

                // Computed from index 2 with 261 as the bound, after the command, line number and
                // data are in place.
                checksum = ChecksumUtil.checksum(bDownload, 2, 261);

                bDownload[0] = (byte) (checksum & 0xFF); //checksum low
                bDownload[1] = (byte) ((checksum >> 8) & 0xFF); //checksum high

                if (driver.write(bDownload, READ_TIMEOUT) != 261) {
                    if (listener != null) {
                        listener.onError(FlashError.WRITE_FAIL);
                    }
                    return;
                }

                int waitCheck = 60;
                Arrays.fill(readBuffer, (byte) 0);
                while (waitCheck-- > 0) { // Wait for the block response
                    Arrays.fill(readBuffer, (byte) 0);
                    bytesRead = driver.read(readBuffer, READ_TIMEOUT);

                    if (bytesRead > 0) {
                        break;
                    }
                }

                if (bytesRead <= 0) {
                    if (listener != null) {
                        listener.onError(FlashError.FAIL_ACK);
                    }
                    return;
                }

                // A 'C' or 'O' reply causes a resend: continue skips the advance, so the same
                // offset and line are rebuilt and written again. Any reply other than 'C', 'O' or
                // 'X' advances without touching retryCount.
                if (readBuffer[0] == 'C' || readBuffer[0] == 'O') {
                    // resend the same line
                    if (retryCount-- < 0) {
                        if (listener != null) {
                            listener.onError(FlashError.FAIL_ACK);
                        }

                        return;
                    }

                    continue;
                } else if (readBuffer[0] == 'X') {
                    // Restoring the full allowance means the limit counts rejections since the
                    // last 'X' reply, not over the whole transfer.
                    retryCount = 3; // default retry count
                }

                if (listener != null) {
                    listener.onProgress(bFileSize, lineNumber + 1);
                }

                // The last line may hold fewer than 256 bytes, but the loop still adds 256, so
                // sofarcnt ends at or past bSize.
                sofarcnt += 256;
                lineNumber++;
            }

            // once we're done with the file download we need to send a flash reconcile
            Arrays.fill(bDownload, (byte) 0);
            // The reconcile packet uses the same layout with no data, and its line number is one
            // past the last line sent.
            bDownload[2] = 'R'; // flash reconcile command
            bDownload[3] = (byte) (lineNumber % 256); //lowByte
            bDownload[4] = (byte) (lineNumber / 256); //highByte
            checksum = ChecksumUtil.checksum(bDownload, 2, 261);

            // download the flash reconcile command
            bDownload[0] = (byte) (checksum & 0xFF); //checksum low
            bDownload[1] = (byte) ((checksum >> 8) & 0xFF); //checksum high

            // The reconcile is written once, and onComplete follows without reading a reply.
            driver.write(bDownload, READ_TIMEOUT);
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError(FlashError.EXCEPTION);
            }
            return;
        }

        if(listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void setPort(UsbSerialDriver serialPort) {
        port = new WeakReference<>(serialPort);
    }
}
