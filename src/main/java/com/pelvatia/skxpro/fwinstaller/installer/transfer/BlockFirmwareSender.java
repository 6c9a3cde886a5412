/*
 * Sends a firmware image over a USB serial port in a fixed number of 129-byte blocks and reports
 * each stage to a TransferCallback. The port and listener are set first through setPort and
 * setListener. sendFirmware then drains the port, wakes the device with 'W' until it answers '@',
 * and requests loading mode. It then announces the block count and streams the blocks, waiting for
 * one reply after each. Results reach the caller only through the listener, since sendFirmware
 * returns nothing. The static helper decodeHexRecords turns hex text into type-prefixed record
 * bytes and does not touch the port.
 */
package com.pelvatia.skxpro.fwinstaller.installer.transfer;

import androidx.core.util.Pair;

import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.FlashError;
import com.pelvatia.skxpro.fwinstaller.installer.serial.UsbSerialDriver;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class BlockFirmwareSender implements FirmwareSender {
    /**
     * Held weakly, so once nothing else keeps the driver alive, get() returns null and
     * sendFirmware reports NULL_POINTER. The constructor starts it empty, which gives the same
     * result if sendFirmware runs before setPort.
     */
    private WeakReference<UsbSerialDriver> port;
    private TransferCallback listener;

    /**
     * Number of 129-byte blocks announced and sent. It must not exceed the blocks fwData spans (at
     * most 3 for 300 bytes), because a larger value makes the copy length for the extra blocks
     * negative.
     */
    private int blockCount;

    public BlockFirmwareSender(int blockCount) {
        this.port = new WeakReference<>(null);
        this.blockCount = blockCount;
    }

    /**
     * Expects a header line, then lines ending in CR LF, each with the record type at characters
     * 5-6, the data length at 9-10 and data from 11. Returns every record's type byte followed by
     * its data bytes, plus a record count that includes the final record. The input must contain a
     * type FF record, which ends the parse, and each line must fit the 300-byte buffer.
     */
    public static Pair<ArrayList<Byte>, Integer> decodeHexRecords(byte[] hexData) {
        ArrayList<Byte> flashData = new ArrayList<>();
        byte[] lineData = new byte[300];
        int sourceIndex;
        byte value;
        int lineIndex;

        sourceIndex = 0;
        lineIndex = 0;

        // skip the first line
        int fileIndex = 0;
        // Finds the CR that ends the header line; the +2 below then steps over CR and LF.
        while (hexData[fileIndex] != 0x0D) {
            ++fileIndex;
        }

        fileIndex += 2;

        int dataLength = 0;
        int recordCount = 0;
        byte recordType;

        while (true) {
            // Characters are copied until the next one is CR, so lineData holds one line without
            // its terminator.
            lineData[lineIndex++] = hexData[fileIndex++];

            if (hexData[fileIndex] == 0x0D) { // end of line
                fileIndex += 2; // skip CR and LF

                // Example: characters 'F','F' give 15*16+15 = 255, which as a byte is -1 and
                // matches the end check below.
                recordType = (byte) (hexDigitValue(lineData[5]) * 16 + hexDigitValue(lineData[6])); // record type

                // length
                dataLength = hexDigitValue(lineData[9]) * 16 + hexDigitValue(lineData[10]);

                sourceIndex = 0;
                // The type byte precedes each record's data in the flat output list.
                flashData.add(recordType);
                // data

                while (sourceIndex < dataLength * 2) {
                    // Each pair of hex characters becomes one byte, so a length of 3 reads
                    // characters 11 through 16.
                    value = (byte) (hexDigitValue(lineData[11 + sourceIndex]) * 16 + hexDigitValue(lineData[12 + sourceIndex]));
                    flashData.add(value);
                    sourceIndex += 2;
                }

                ++recordCount;

                // end of transmission record
                if (recordType == (byte) -1) {
                    return new Pair<>(flashData, recordCount);
                }

                // clear buffer
                lineIndex = 0;
            }
        }
    }

    /**
     * Writes 'W' and polls up to 30 reads with timeout 100, returning true when a read's last byte
     * is '@'. port must hold a driver when this runs; sendFirmware checks for that before calling
     * it.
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
     * Runs the whole exchange on the calling thread and blocks on serial reads. Each failure path
     * calls onError once and returns, and onComplete follows only after the last block's reply is
     * accepted. Only IOException is caught, so unchecked exceptions reach the caller.
     */
    @Override
    public void sendFirmware(byte[] fwData) {
        final int RETRY_COUNT = 30;
        final int READ_TIMEOUT = 100;
        final int BLOCK_SIZE = 129;

        int i;
        int bytesRead = 0, count;

        UsbSerialDriver driver = port.get();
        byte[] readBuffer = new byte[512];

        // A missing driver covers both an unset port and a collected weak reference.
        if (driver == null || fwData == null) {
            if (listener != null) {
                listener.onError(FlashError.NULL_POINTER);
            }
            return;
        }

        if (fwData.length == 0 || blockCount <= 0) {
            if (listener != null) {
                listener.onError(FlashError.EMPTY_BUFFER);
            }
            return;
        }

        int bSize = fwData.length;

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
            driver.write("c".getBytes(), READ_TIMEOUT);

            // Reply to the loading-mode request: a last byte of 'C' or '!' aborts and 'X'
            // proceeds. If 30 reads pass with neither, the code carries on to the block count.
            for (i = 0; i < RETRY_COUNT; ++i) {
                Arrays.fill(readBuffer, (byte) 0);
                bytesRead = driver.read(readBuffer, READ_TIMEOUT);

                if (bytesRead <= 0)
                    continue;

                if (readBuffer[bytesRead - 1] == 'C' || readBuffer[bytesRead - 1] == '!') {
                    if (listener != null) {
                        listener.onError(FlashError.FAIL_ACK);
                    }
                    return;
                } else if (readBuffer[bytesRead - 1] == 'X') {
                    break;
                }
            }

            // Firmware download
            driver.write(new byte[]{(byte) blockCount}, READ_TIMEOUT); // number of blocks
            // The count was sent as one byte, so only its low 8 bits reach the device (300 becomes
            // 44). This reply is judged by its first byte rather than its last.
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
                }
            }

            if (listener != null) {
                listener.onTransferStart();
            }

            byte[] bDownload = new byte[BLOCK_SIZE];

            for (i = 0; i < blockCount; ++i) {
                // Example: with 300 bytes, the blocks carry 129, 129 and 42 bytes, and the fill
                // leaves the last block's other 87 bytes zero.
                count = Math.min(bSize - i * BLOCK_SIZE, BLOCK_SIZE);
                Arrays.fill(bDownload, (byte) 0);

                // "i" contains block number. whole firmware size : "bSize",
                System.arraycopy(fwData, i * BLOCK_SIZE, bDownload, 0, count); //bDownload 로 데이터 복사

                // Every block is written at the full 129 bytes, padding included; a short write
                // aborts with WRITE_FAIL.
                if (driver.write(bDownload, READ_TIMEOUT) != BLOCK_SIZE) {
                    if (listener != null) {
                        listener.onError(FlashError.WRITE_FAIL);
                    }
                    return;
                }

                int waitCheck = 60;
                Arrays.fill(readBuffer, (byte) 0);
                // Up to 60 reads for any reply. bytesRead keeps the last read's count, which the
                // check below uses.
                while (waitCheck-- > 0) { // Wait for the block response
                    Arrays.fill(readBuffer, (byte) 0);
                    bytesRead = driver.read(readBuffer, READ_TIMEOUT);

                    if (bytesRead > 0) {
                        break;
                    }
                }

                // Any reply whose first byte is not 'C' counts as acceptance. Getting no reply
                // within the 60 reads also fails.
                if (bytesRead <= 0 || readBuffer[0] == 'C') {
                    if (listener != null) {
                        listener.onError(FlashError.FAIL_ACK);
                    }
                    return;
                }

                if (listener != null) {
                    // Reported as (total blocks, blocks done), so the last call passes equal
                    // values.
                    listener.onProgress(blockCount, i + 1);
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
     * Maps '0'-'9' to 0-9 and 'A'-'F' to 10-15: 'A' is 65, minus 48 gives 17, minus 7 gives 10.
     */
    private static byte hexDigitValue(byte digit) {
        digit -= '0';
        if (digit <= 9) return digit;
        digit -= 7;
        return digit;
    }
}
