/*
 * Sends a firmware image in 64-byte blocks over a USB serial port, reporting each stage to a
 * TransferCallback. sendFirmware wakes the device with 'W' until it answers '@' and requests
 * loading mode with 'I','a'. It then sends the block count as one byte, writes each block, and
 * waits for a reply before the next. The block count comes from the image length rather than from
 * the constructor. The static helper decodeHexPayload extracts data bytes from Intel HEX text
 * without touching the port.
 */
package com.pelvatia.skxpro.fwinstaller.installer.transfer;

import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.FlashError;
import com.pelvatia.skxpro.fwinstaller.installer.serial.UsbSerialDriver;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class LegacyFirmwareSender implements FirmwareSender {
    private TransferCallback listener = null;
    /**
     * Held weakly, so a driver no longer referenced elsewhere reads back as null and sendFirmware
     * reports NULL_POINTER.
     */
    private WeakReference<UsbSerialDriver> port;

    public LegacyFirmwareSender() {
        port = new WeakReference<>(null);
    }

    /**
     * Reads Intel HEX lines ending in CR LF from the start of the array, with the length at
     * characters 1-2, the record type at 7-8 and data from 9. Type 00 data is appended in file
     * order and the address field is ignored. Type 01 ends the parse, and other types are skipped.
     * Each line must fit the 60-byte buffer, and the input must contain a type 01 record.
     */
    public static ArrayList<Byte> decodeHexPayload(byte[] hexData) {
        ArrayList<Byte> flashData = new ArrayList<Byte>();
        byte[] lineData = new byte[60];
        int sourceIndex;
        byte value, lineIndex;

        sourceIndex = 0;
        lineIndex = 0;

        while (true) {
            lineData[lineIndex++] = hexData[sourceIndex++];

            if (hexData[sourceIndex] == 0x0D) { // end of line
                sourceIndex += 2; // skip CR and LF

                // Example: characters '0','1' give 0*16+1 = 1, the end-of-file type.
                value = (byte) (hexDigitValue(lineData[7]) * 16 + hexDigitValue(lineData[8])); // record type

                if (value == 1) { // end of file record
                    break;
                }

                if (value == 0) { // Data record
                    int length = hexDigitValue(lineData[1]) * 16 + hexDigitValue(lineData[2]); // Data length

                    for (int i = 0; i < length * 2; i += 2) {
                        // Example: a length of 0x10 reads 32 characters, 9 through 40, into 16
                        // bytes. The line's checksum field is not read.
                        value = (byte) (hexDigitValue(lineData[i + 9]) * 16 + hexDigitValue(lineData[i + 10]));
                        flashData.add(value);
                    }
                }

                lineIndex = 0; // clear buffer
            }
        }

        return flashData;
    }

    /**
     * Writes 'W' and polls up to 30 reads for one ending in '@'. port must already hold a driver.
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
     * Runs on the calling thread and blocks on reads; each failure calls onError once and returns.
     * There is no empty-buffer check here, so an empty image still sends one all-zero block.
     */
    @Override
    public void sendFirmware(byte[] fwData) {
        final int RETRY_COUNT = 30;
        final int READ_TIMEOUT = 100;

        int i;
        int bytesRead = 0, count;
        int bSize;

        UsbSerialDriver driver = port.get();

        byte[] readBuffer = new byte[512];

        if (driver == null || fwData == null) {
            if (listener != null) {
                listener.onError(FlashError.NULL_POINTER);
            }
            return;
        }

        bSize = fwData.length;

        if (listener != null) {
            listener.onPrepare();
        }

        try {
            driver.drain(); // Clear buffer

            if (waitForAck() == false) {
                if (listener != null) {
                    listener.onError(FlashError.NOT_RESPONSE);
                }
                return;
            }

            // Going to start loading mode
            driver.write("I".getBytes(), READ_TIMEOUT);
            driver.write("a".getBytes(), READ_TIMEOUT);

            // A last byte of 'C' aborts and 'X' proceeds. After 30 reads with neither, the code
            // continues to the block count.
            for (i = 0; i < RETRY_COUNT; ++i) {
                Arrays.fill(readBuffer, (byte) 0);
                bytesRead = driver.read(readBuffer, READ_TIMEOUT);

                if (bytesRead <= 0)
                    continue;

                if (readBuffer[bytesRead - 1] == 'C') {
                    if (listener != null) {
                        listener.onError(FlashError.FAIL_ACK);
                    }
                    return;
                } else if (readBuffer[bytesRead - 1] == 'X') {
                    break;
                } else {
                    continue;
                }
            }

            // Example: 1000 bytes give 1000/64+1 = 16 blocks, the last holding 40 bytes and 24
            // zeros. 1024 bytes give 17 blocks, the last all zeros.
            int blockCount = (bSize / 64) + 1;

            // Firmware download
            driver.write(new byte[]{(byte) blockCount}, READ_TIMEOUT); // number of blocks
            // The count went out as one byte, so from 16320 bytes (256 blocks) on, only its low 8
            // bits reach the device. This reply is judged by its first byte.
            for (i = 0; i < RETRY_COUNT; ++i) {
                Arrays.fill(readBuffer, (byte) 0);
                bytesRead = driver.read(readBuffer, READ_TIMEOUT);

                if (bytesRead <= 0)
                    continue;

                if (readBuffer[0] == 'C') {
                    if (listener != null) {
                        listener.onError(FlashError.FAIL_ACK);
                    }
                    return;
                } else if (readBuffer[0] == 'X') {
                    break;
                } else {
                    continue;
                }
            }

            if (listener != null) {
                listener.onTransferStart();
            }

            byte[] bDownload = new byte[64];

            for (i = 0; i < blockCount; ++i) {
                count = Math.min(bSize - i * 64, 64);
                Arrays.fill(bDownload, (byte) 0);

                System.arraycopy(fwData, i * 64, bDownload, 0, count);

                // Each block is written at the full 64 bytes, padding included.
                if (driver.write(bDownload, READ_TIMEOUT) != 64) {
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

                // Any other first byte counts as acceptance.
                if (readBuffer[0] == 'C') {
                    if (listener != null) {
                        listener.onError(FlashError.FAIL_ACK);
                    }

                    return;
                }

                if (listener != null) {
                    // Reported as (total blocks, blocks done).
                    listener.onProgress(blockCount, i + 1);
                }
            }

            // drain the remaining response
            int clearCheck = 10;
            // After the last block, up to ten reads clear one pending reply. The result is ignored
            // and does not affect completion.
            while (clearCheck-- > 0) {
                Arrays.fill(readBuffer, (byte) 0);
                if (driver.read(readBuffer, READ_TIMEOUT) > 0) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(FlashError.EXCEPTION);
            }
            return;
        }

        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void setPort(UsbSerialDriver serialPort) {
        port = new WeakReference<>(serialPort);
    }

    /**
     * Maps '0'-'9' to 0-9 and 'A'-'F' to 10-15: for 'C', 67-48 = 19, minus 7 gives 12.
     */
    private static byte hexDigitValue(byte digit) {
        digit -= '0';
        if (digit <= 9)
            return digit;
        digit -= 7;
        return digit;
    }
}
