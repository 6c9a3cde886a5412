/*
 * Turns raw bytes from a reader transport into scan results and runs request/response commands
 * against the same device. The transport calls onDataReceived, which hands each chunk to one of
 * two parsers: a byte-by-byte state parser for wedge frames and terminator-ended replies, or a
 * length-framed parser when the configuration reports a streamed device. Command methods put the
 * agent in COMMAND_STATE, write through the transport while holding cmdLock, and wait on cmdCond;
 * the parser stores the reply in response under responseLock, sets result and signals. applyConfig
 * supplies the config and options read during parsing and formatting, setCallback the listener
 * that receives decoded frames and events, and setService the transport, which is also told to
 * send incoming data here.
 */
package app.ble.smart;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KdcDeviceAgent implements ReaderManager, CommandSink {
    /**
     * Upper bound for one frame; a wedge frame whose declared length plus two exceeds it is
     * discarded before any of its payload is stored.
     */
    private static final int RX_BUFFER_CAPACITY = 4195328;

    /**
     * Holds the bytes of the frame currently being assembled. Both parsers use its size as the
     * position inside the frame, so a reset means the next byte is treated as the start of a new
     * frame.
     */
    private final RxBuffer rxBuffer = new RxBuffer(RX_BUFFER_CAPACITY);
    /**
     * Guards the hand-off of response between the thread delivering data and the thread that
     * issued the command.
     */
    private final Object responseLock = new Object();
    /**
     * A command caller holds this lock while writing and then waits on cmdCond, which releases it;
     * the parser must take the same lock to signal, so a reply arriving right after the write
     * cannot signal before the caller is waiting.
     */
    private final ReentrantLock cmdLock = new ReentrantLock();
    private final Condition cmdCond = cmdLock.newCondition();
    private final FrameHeader frameHeader = new FrameHeader();

    /**
     * Chooses how parseCommandStream treats each byte; in parseFramedStream it decides whether an
     * 'S' message completes a command or is dropped.
     */
    private ReaderState state = ReaderState.IDLE_STATE;
    /**
     * Outcome written by the parsers and read by callers after their wait ends; entering
     * COMMAND_STATE resets it to NONE, so NONE after a wait means no reply arrived.
     */
    private CommandResult result = CommandResult.NONE;
    private KdcDeviceInfo config;
    private OutputSettings options;
    private ScanResult tag;
    /**
     * Smallest buffer size at which a terminator byte ends a reply in the command parser;
     * getReadBuffer sets it from the request and clears it to zero afterwards.
     */
    private int minLength;
    /**
     * Total length of the framed-stream message being assembled, header bytes included, read from
     * bytes 2 and 3.
     */
    private int expectedLength;
    /**
     * Reply bytes from the last completed command, cleared by callers before and after use.
     */
    private byte[] response;
    /**
     * Listener, context and transport are held weakly, so the agent does not keep them alive; once
     * the listener is collected, decoded frames and events are not delivered anywhere.
     */
    private WeakReference<PacketHandler> listener;
    private WeakReference<Context> contextRef;
    private WeakReference<ReaderService> transportRef;
    /**
     * Set by release and only read back by isClosed.
     */
    private boolean closed;

    // =================================================================================
    // Frame
    // =================================================================================

    private static class FrameHeader {
        /**
         * Describes the frame started by the last start byte seen in the command parser.
         * frameStarted is only cleared by the constructor, so after the first start byte it stays
         * true for the life of the agent.
         */
        private boolean frameStarted;
        private boolean frameExt;
        /**
         * Declared frame length from bytes 1 to 3; zero until those bytes have arrived.
         */
        private int frameLen;
        private boolean frameFlag;

        FrameHeader() {
            frameStarted = false;
            frameExt = false;
            frameFlag = false;
            frameLen = 0;
        }

        int getLength() {
            return frameLen;
        }

        /**
         * Maps the start byte to a frame kind: 0x03 gives a plain frame, 0xAA an extended one
         * (two-byte inner length, NFC parsing) and 0x07 a flagged one, which createTag treats as a
         * UHF list. Any other byte keeps the previous flags but still clears the length.
         */
        void setFrameType(byte b) {
            switch (b) {
                case 0x03:
                    frameStarted = true;
                    frameExt = false;
                    frameFlag = false;
                    break;
                case ((byte) 0xAA):
                    frameStarted = true;
                    frameExt = true;
                    frameFlag = false;
                    break;
                case 0x07:
                    frameStarted = true;
                    frameExt = false;
                    frameFlag = true;
                    break;
                default:
                    break;
            }

            // Clearing the length makes the wedge parser wait for bytes 1 to 3 of the new frame
            // before it tests for completion.
            frameLen = 0;
        }

        boolean isExtended() {
            return frameExt;
        }

        boolean isStarted() {
            return frameStarted;
        }

        boolean isFlagged() {
            return frameFlag;
        }

        void setLength(int len) {
            frameLen = len;
        }
    }

    // =================================================================================
    // Enums
    // =================================================================================

    private enum ReaderState {
        /**
         * IDLE waits for a start byte, WEDGE assembles an unsolicited frame, COMMAND collects a
         * reply to a written command.
         */
        IDLE_STATE,
        WEDGE_STATE,
        COMMAND_STATE
    }

    private enum CommandResult {
        NONE,
        SUCCESS,
        FAIL
    }

    // =================================================================================
    // Constructor
    // =================================================================================

    KdcDeviceAgent(Context ctx) {
        // The transport stays empty until setService, so commands write nothing before then.
        contextRef = new WeakReference<>(ctx);
        transportRef = new WeakReference<>(null);
    }

    // =================================================================================
    // State Management
    // =================================================================================

    private void setState(ReaderState newState) {
        // Only a real change has effects: moving into COMMAND_STATE clears result, while calling
        // it again in COMMAND_STATE keeps the current result. wakeUpDevice relies on this by
        // switching back to COMMAND_STATE after the parser went idle, so a later NONE shows that
        // no further reply came.
        if (newState != state) {
            state = newState;
            if (state == ReaderState.COMMAND_STATE) {
                setResult(CommandResult.NONE);
            }
        }
    }

    private void setResult(CommandResult result) {
        this.result = result;
    }

    private boolean isTransportReady() {
        ReaderService t = transportRef.get();
        // Ready only when a transport is attached and reports a connection; release makes this
        // false by dropping the transport.
        return t != null && t.isConnected();
    }

    // =================================================================================
    // Data Parsing
    // =================================================================================

    private ScanResult readTag() {
        // Decodes the frame now in rxBuffer into a ScanResult. Byte 0 is the start byte, bytes 1
        // to 3 the frame length, byte 4 (and 5 when wide) an inner length, then the type byte read
        // by createTag, the payload, and four timestamp bytes. For a plain frame whose byte 4 is
        // 10, len is 11, the payload starts at offset 6 and is 11 - 6 = 5 bytes long, and the
        // timestamp is read from offsets 11 to 14.
        ScanResult tag = createTag();
        int slen = -1;
        int len;

        try {
            // the length field at offset 4 is one or two bytes wide
            if (tag.getDataType() == DeviceType.UHF_LIST) {
                // UHF lists take their size from the frame header instead of an inner length
                // field, and their data starts at offset 4.
                len = frameHeader.getLength() - 3;
            } else {
                if (config.useExtended() || (frameHeader.isExtended()) || config.usesAltFraming()) {
                    byte[] lenBytes = rxBuffer.copyBytes(4, 2);
                    len = ByteUtil.bytesToInt(lenBytes);
                    slen = lenBytes.length;
                } else {
                    byte[] lenBytes = rxBuffer.copyBytes(4, 1);
                    len = ByteUtil.bytesToInt(lenBytes) + 1;
                    slen = lenBytes.length;
                }
            }

            if (tag.getDataType() == DeviceType.UHF_LIST) {
                tag.dataLength = len;
                tag.rawData = rxBuffer.copyBytes(4, tag.dataLength);
                tag.parseUhfData(config);
            } else {
                // Subtracting the payload offset 1 + slen + 4 from the inner length leaves the
                // payload size; with a known compliance state two more bytes are excluded.
                tag.dataLength = len - (1 + slen + 4);

                if (tag.getCompliance() != ComplianceState.UNKNOWN) {
                    tag.dataLength -= 2;
                }

                tag.rawData = rxBuffer.copyBytes(1 + slen + 4, tag.dataLength);
                if (tag.rawData != null)
                    tag.data = new String(tag.rawData);

                // The four bytes after the payload are taken as seconds and scaled to milliseconds
                // for Date.
                tag.timestamp = new Date(ByteUtil.bytesToLong(rxBuffer.copyBytes(1 + slen + 4 + tag.dataLength, 4)) * 1000L);

                PacketHandler l = listener.get();
                if (l != null) {
                    // MSR parsing gets its extra input from the listener rather than from the
                    // frame.
                    tag.parseMsrData(l.isAvailable(), l.readBytes());
                }

                if (frameHeader.isExtended()) {
                    tag.parseNfcData(config);
                }

                tag.parseGpsData();
                tag.parseKeyEvent();
            }

            formatOutput(tag);
        } catch (Exception e) {
            e.printStackTrace();
            tag.dataType = DeviceType.UNKNOWN;
        }

        return tag;
    }

    /**
     * Feeds bytes one at a time; every byte is appended before the state is examined, so the byte
     * that triggers a decision is already at the end of rxBuffer.
     */
    private void parseCommandStream(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            rxBuffer.append(b);

            if (DebugLog.isEnabled(LogCategory.KDC_READER_READ))
                Log.d("KDCDeviceAgent", String.format("Received: [%s][%d][%d:0x%x]", state, rxBuffer.size(), b, b));

            switch (state) {
                case IDLE_STATE:
                    // Only the three start bytes open a frame; setState runs first so the frame
                    // type is recorded once the agent is in WEDGE_STATE.
                    if (b == (byte) 0xAA || b == 0x03 || b == 0x07) {
                        setState(ReaderState.WEDGE_STATE);
                        frameHeader.setFrameType(b);
                    } else {
                        // Discarding the non-start byte keeps rxBuffer starting with a start byte
                        // whenever the wedge branch runs. A 0x21 here also clears the listener's
                        // pending data.
                        rxBuffer.reset();
                        if (b == 0x21) {
                            PacketHandler l = listener.get();
                            if (l != null)
                                l.clear();
                            Log.w("KDCDeviceAgent", "===== Invalid input =====");
                        }
                    }
                    break;
                case WEDGE_STATE:
                    if (frameHeader.isStarted()) {
                        // At four bytes the header length in bytes 1 to 3 is complete and is read
                        // once.
                        if (rxBuffer.size() == 4) {
                            int headerLen;

                            // 24-bit big-endian length in bytes 1..3
                            headerLen = ((rxBuffer.byteAt(1) & 0xff) << 16) | ((rxBuffer.byteAt(2) & 0xff) << 8) | (rxBuffer.byteAt(3) & 0xff);
                            // A frame needs headerLen + 2 bytes in total, so one that could not
                            // fit is dropped and the parser waits for a new start byte.
                            if (headerLen + 2 > RX_BUFFER_CAPACITY) {
                                Log.w("KDCDeviceAgent", "===== frame length exceeds buffer: " + headerLen);
                                rxBuffer.reset();
                                frameHeader.setLength(0);
                                setState(ReaderState.IDLE_STATE);
                                break;
                            }
                            frameHeader.setLength(headerLen);
                        }

                        if (frameHeader.getLength() > 0) {
                            // With a header length of 20, the tag is decoded when the 21st byte
                            // arrives and delivered on the 22nd; the value of that last byte is
                            // not checked. The decoded tag waits in the tag field between the two
                            // steps.
                            if (rxBuffer.size() == frameHeader.getLength() + 1) {
                                tag = readTag();
                            } else if (rxBuffer.size() >= frameHeader.getLength() + 2) {
                                if (DebugLog.isEnabled(LogCategory.KDC_READER_READ)) {
                                    if(rxBuffer.size() > frameHeader.getLength() + 2)
                                        Log.w("KDCDeviceAgent", "===== drop extra data: " + (rxBuffer.size()-frameHeader.getLength()-2));
                                }
                                // The buffer is cleared before delivery, so after the return to
                                // idle the next byte is again tested as a possible start byte.
                                rxBuffer.reset();

                                PacketHandler l = listener.get();
                                if (l != null)
                                    l.onWedgeData(tag);

                                setState(ReaderState.IDLE_STATE);
                            }
                        }
                    }
                    break;
                case COMMAND_STATE:
                    // Only 0x40 (success) and 0x21 (failure) can end a reply; all other bytes
                    // accumulate.
                    if (b == 0x21 || b == 0x40) {
                        // A complete wedge frame that arrives while a command is pending is
                        // decoded and delivered here, and the agent stays in COMMAND_STATE waiting
                        // for the real reply; without a listener the frame is discarded.
                        if(rxBuffer.size() > 4 &&
                            (rxBuffer.byteAt(0) == (byte) 0xAA || rxBuffer.byteAt(0) == 0x03 || rxBuffer.byteAt(0) == 0x07)) {
                            int len = ((rxBuffer.byteAt(1) & 0xff) << 16) | ((rxBuffer.byteAt(2) & 0xff) << 8) | (rxBuffer.byteAt(3) & 0xff);
                            if (len + 2 <= rxBuffer.size()) {
                                Log.w("KDCDeviceAgent", "data in command state " + rxBuffer.size() + " " + len);
                                PacketHandler l = listener.get();
                                if (l != null) {
                                    frameHeader.setFrameType(rxBuffer.byteAt(0));
                                    frameHeader.setLength(len);
                                    tag = readTag();
                                    l.onWedgeData(tag);
                                }
                                rxBuffer.reset();
                                break;
                            }
                        }

                        // A terminator counts only when it is the last byte of the current chunk
                        // and the buffer holds at least minLength bytes; with minLength 10, a 0x40
                        // arriving as the fifth byte is kept as data.
                        if (length != i + 1 || minLength > rxBuffer.size())
                            break;

                        // State and result are set before the response is stored and the waiter is
                        // woken, so the caller sees them once its wait returns.
                        setState(ReaderState.IDLE_STATE);
                        setResult(b == 0x40 ? CommandResult.SUCCESS : CommandResult.FAIL);

                        byte[] resp = null;
                        synchronized (responseLock) {
                            // The reply excludes the terminator: a buffer holding "OK@" yields a
                            // two-byte response, and a lone terminator yields null.
                            if (rxBuffer.size() > 1) {
                                resp = rxBuffer.copyBytes(0, rxBuffer.size() - 1);
                            }
                            response = resp;
                        }
                        rxBuffer.reset();
                        notifyCmdLock();
                    }
                    break;
            }
        }
    }

    /**
     * Assembles messages made of 0x02, a kind byte, a two-byte total length and the rest of the
     * message; the buffer size selects which header byte is expected next. The loop index advances
     * inside each case, by one for header bytes and by the copied count for the body.
     */
    private void parseFramedStream(byte[] data, int length) {
        byte[] buffer;
        if (DebugLog.isEnabled(LogCategory.KDC_READER_READ)) {
            for (int i = 0; i < length; i++) {
                Log.d("KDCDeviceAgent", "Received: " + String.format("[%d][%d:%x]", i, data[i], data[i]));
            }
            Log.d("KDCDeviceAgent", String.format("[State: %s][Length: %d]", state, length));
        }

        for (int i = 0; i < length; ) {
            switch (rxBuffer.size()) {
                case 0:
                    // Anything before a 0x02 is skipped one byte at a time.
                    if (data[i] == 2) {
                        rxBuffer.append(data[i]);
                    } else {
                        DebugLog.logIfEnabled(LogCategory.KDC_READER, "KDCDeviceAgent", String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", data[i], data[i]));
                        rxBuffer.reset();
                    }
                    i++;
                    break;
                case 1:
                    // 'S' marks a reply to a command; other accepted kinds ('E') are passed to the
                    // listener as device events.
                    if (data[i] == 'S' || data[i] == 'E') {
                        rxBuffer.append(data[i]);
                    } else {
                        Log.w("KDCDeviceAgent", String.format(Locale.US, "Invalid Data Received(1) [%d:0x%x]", data[i], data[i]));
                        rxBuffer.reset();
                    }
                    i++;
                    break;
                case 2:
                    rxBuffer.append(data[i]);
                    i++;
                    break;
                case 3:
                    buffer = new byte[2];
                    rxBuffer.append(data[i]);
                    buffer[0] = rxBuffer.byteAt(2);
                    buffer[1] = rxBuffer.byteAt(3);
                    // ByteUtil converts bytes 2 and 3 into the message length, which includes the
                    // four header bytes.
                    expectedLength = ByteUtil.bytesToInt(buffer);
                    i++;
                    break;
                default:
                    // Copies as much of the body as this chunk holds: with expectedLength 16, four
                    // bytes buffered and 20 input bytes left, 12 are copied and the remaining 8
                    // are read as the next message. When nothing is missing, one input byte is
                    // skipped to keep the loop moving.
                    int num = Math.min(length - i, expectedLength - rxBuffer.size());
                    DebugLog.logIfEnabled(LogCategory.KDC_READER, "KDCDeviceAgent", "Index: " + i + " lenOfMessage: " + expectedLength + " rxBuffer.size(): " + rxBuffer.size() + " num: " + num);

                    if (num > 0) {
                        rxBuffer.write(data, i, rxBuffer.size(), num);
                        i += num;
                    } else {
                        i++;
                    }

                    // rxBuffer.isValid decides whether a complete message is kept; one that fails
                    // is dropped along with its length.
                    if (rxBuffer.size() == expectedLength) {
                        if (!rxBuffer.isValid()) {
                            rxBuffer.reset();
                            expectedLength = 0;
                            break;
                        }

                        if (state == ReaderState.COMMAND_STATE) {
                            // An 'S' message finishes the pending command; the whole message,
                            // header included, becomes the response.
                            if (rxBuffer.byteAt(1) == 'S') {
                                setState(ReaderState.IDLE_STATE);
                                setResult(CommandResult.SUCCESS);

                                synchronized (responseLock) {
                                    response = rxBuffer.copyBytes(0, expectedLength);
                                }

                                rxBuffer.reset();
                                expectedLength = 0;
                                notifyCmdLock();
                                break;
                            }

                            // Other kinds arriving during a command go to the listener while the
                            // command keeps waiting.
                            byte[] result = rxBuffer.copyBytes(0, rxBuffer.size());
                            rxBuffer.reset();
                            expectedLength = 0;

                            PacketHandler packetHandler = listener.get();
                            if (packetHandler != null)
                                packetHandler.onDeviceEvent(new CardReadResult(result, result.length));

                            break;
                        }

                        if (state == ReaderState.IDLE_STATE) {
                            // Without a pending command a reply has no receiver and is dropped.
                            if (rxBuffer.byteAt(1) == 'S') {
                                Log.w("KDCDeviceAgent", "Response message is not acceptable in the idle state.");
                                rxBuffer.reset();
                                expectedLength = 0;
                                break;
                            }

                            byte[] result = rxBuffer.copyBytes(0, rxBuffer.size());
                            rxBuffer.reset();
                            expectedLength = 0;

                            PacketHandler l = listener.get();
                            if (l != null) {
                                l.onDeviceEvent(new CardReadResult(result, result.length));
                            }

                            break;
                        }

                        // Reached only in WEDGE_STATE, which this parser never enters itself; the
                        // message is discarded.
                        rxBuffer.reset();
                        expectedLength = 0;
                        Log.w("KDCDeviceAgent", "This received data cannot be processed in [" + state + "].");
                        break;
                    }

                    // A declared length below four can never be matched, since the header alone is
                    // four bytes; a length of 2 leaves size 4 greater than 2, and the message is
                    // discarded here.
                    if (rxBuffer.size() > expectedLength) {
                        Log.e("KDCDeviceAgent", "The size of rxBuffer can not be larger than length of message. reset.");
                        rxBuffer.reset();
                        expectedLength = 0;
                    }
                    break;
            }
        }
    }

    // =================================================================================
    // Tag / Barcode Creation
    // =================================================================================

    private ScanResult createTag() {
        // Chooses the data type from the type byte that sits just before the payload: offset 6
        // when the inner length is two bytes wide, otherwise 5. Without a config the tag keeps its
        // default type, and a flagged frame is a UHF list whatever its bytes are.
        ScanResult tag = new ScanResult();
        int header;

        if (config == null)
            return tag;

        if (frameHeader.isFlagged()) {
            tag.dataType = DeviceType.UHF_LIST;
            tag.nfcTag = CardType.RFID;
            return tag;
        }

        if (config.useExtended() || frameHeader.isExtended()) {
            header = rxBuffer.byteAt(6);
        } else {
            header = rxBuffer.byteAt(5);
        }

        // Alternative framing also uses a two-byte inner length, matching the offset readTag uses.
        if (config.usesAltFraming()) {
            header = rxBuffer.byteAt(6);
        }

        if (tag.isValidSymbolChar(config.useExtended(), header)) {
            tag.dataType = DeviceType.BARCODE;

            // The symbology tables are indexed by the type byte directly; an index outside the
            // table gives UNDEFINED instead of failing the frame.
            try {
                if (config.useExtended()) {
                    tag.barcodeSymbology = ScanResult.symbologiesExtended[header];
                } else {
                    tag.barcodeSymbology = ScanResult.symbologiesNormal[header];
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                tag.barcodeSymbology = BarcodeSymbology.UNDEFINED;
            }
        } else if (tag.isFunctionChar(header)) {
            tag.dataType = DeviceType.NFC;
            // The NFC table is indexed relative to 112, so a type byte of 112 selects the first
            // entry.
            tag.nfcTag = ScanResult.nfcTagTable[header - 112];
        } else if (tag.isTildeChar(header)) {
            tag.dataType = DeviceType.MSR;
        } else if (tag.isEndMarker(header)) {
            tag.dataType = DeviceType.MSR;
            // The end-marker type is MSR data flagged as encrypted.
            tag.encrypted = true;
        } else if (tag.isTerminatorChar(config.useExtended(), header)) {
            tag.dataType = DeviceType.GPS;
        } else if (tag.isQuestionChar(header)) {
            tag.dataType = DeviceType.KEY_EVENT;
        } else {
            tag.dataType = DeviceType.UNKNOWN;

            // For unknown types, bytes 1 to 3 give the frame length, and the two bytes at offsets
            // length - 2 and length - 1 are passed to parseBarcode: a length of 20 reads offsets
            // 18 and 19. The bounds check skips this when those bytes are not buffered.
            if (config.hasUnknownDump()) {
                int firstIndex = 1;
                int lastIndex = ByteUtil.bytesToInt(rxBuffer.copyBytes(firstIndex, 3));
                int size = 2;
                int offset = lastIndex + firstIndex - 3;

                if (offset >= 0 && offset + size <= rxBuffer.size()) {
                    byte[] msr = rxBuffer.copyBytes(offset, size);

                    tag.parseBarcode(config.useExtended(), header, msr, size);
                }
            }
        }

        return tag;
    }

    // =================================================================================
    // Output Formatting
    // =================================================================================

    private void formatOutput(ScanResult tag) {
        // Builds tag.record as optional serial prefix, optional type name, the body for the data
        // type, then optional location, timestamp and quantity, each joined by the configured
        // terminator, followed by the line ending. Options and config must already be applied.
        StringBuilder sb = new StringBuilder();

        String terminator = KdcReader.delimiterToString(options.terminator);

        if (options.attachSerial) {
            sb.append(config.getPrefix());
            sb.append(terminator);
        }
        if (options.attachType) {
            switch (tag.dataType) {
                case BARCODE:
                    sb.append(tag.barcodeSymbology);
                    sb.append(terminator);
                    break;
                case UHF_LIST:
                case NFC:
                    sb.append(tag.nfcTag);
                    sb.append(terminator);
                    break;
                default:
                    break;
            }
        }

        switch (tag.dataType) {
            case UHF_LIST:
                ArrayList<String> uhfList = tag.getUhfList();
                // For RSSI-bearing memory types each EPC is preceded by its RSSI as two uppercase
                // hex digits, so 200 becomes "C8"; entries are separated by the terminator with
                // none after the last.
                if (tag.getUhfDataType() == TagMemoryType.RSSI_EPC || tag.getUhfDataType() == TagMemoryType.RSSI_PC_EPC) {
                    ArrayList<Integer> rssiList = tag.getUhfRssiList();
                    for (int i = 0; i < uhfList.size(); i++) {
                        sb.append(String.format(Locale.ENGLISH, "%02X", rssiList.get(i)));
                        sb.append(uhfList.get(i));
                        if (uhfList.size() > i + 1) {
                            sb.append(terminator);
                        }
                    }
                } else {
                    for (int i = 0; i < uhfList.size(); i++) {
                        sb.append(uhfList.get(i));
                        if (uhfList.size() > i + 1) {
                            sb.append(terminator);
                        }
                    }
                }
                break;
            case NFC:
                // The terminator goes between UID and data only when both exist.
                if (tag.getNfcUidReversed() != null) {
                    sb.append(tag.getNfcUidReversed());
                    if (tag.getNfcData() != null) {
                        sb.append(terminator);
                    }
                }
                if (tag.getNfcData() != null) {
                    sb.append(tag.nfcData);
                }
                break;
            case MSR:
                sb.append(tag.getMsrData());
                break;
            default:
                sb.append(tag.getDataText());
                break;
        }

        if (options.attachLocation && tag.gpsData != null) {
            sb.append(terminator);
            sb.append(tag.gpsData);
        }
        if (options.attachTimestamp && tag.timestamp != null) {
            sb.append(terminator);
            // The timestamp uses Date's default text form.
            sb.append(tag.timestamp);
        }
        // Quantity is added only for tags with a known compliance state, the same condition under
        // which readTag shortened the payload by two bytes.
        if ((tag.getCompliance() != ComplianceState.UNKNOWN) && options.attachQuantity) {
            sb.append(terminator);
            sb.append(tag.getQuantity());
        }

        String lineEnding = KdcReader.lineEndingToString(options.lineEnding);
        sb.append(lineEnding);

        tag.record = sb.toString();
    }

    // =================================================================================
    // Command Lock
    // =================================================================================

    private void notifyCmdLock() {
        // Signalling requires holding cmdLock; signalAll wakes every waiter, and a signal sent
        // while nobody waits has no effect.
        DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, "KDCDeviceAgent", "cmdLock cnt:" + cmdLock.getHoldCount());

        cmdLock.lock();
        try {
            cmdCond.signalAll();
        } finally {
            cmdLock.unlock();
        }
    }

    // =================================================================================
    // Device Commands
    // =================================================================================

    private boolean wakeUpDevice() {
        // Returns false without a transport, and true at once, without sending anything, when the
        // transport reports no support.
        ReaderService t = transportRef.get();
        if (t == null) {
            return false;
        }

        if (!t.isSupported()) {
            return true;
        }

        boolean ret = false;
        int cnt = 0;

        // Entering COMMAND_STATE makes the reply to each "W" go through the terminator logic and
        // clears any old result.
        rxBuffer.reset();
        setState(ReaderState.COMMAND_STATE);

        cmdLock.lock();
        try {
            if (isTransportReady()) {
                // Five zero bytes are written before the first "W".
                byte message[] = new byte[5];
                Arrays.fill(message, (byte) 0x00);
                t.write(message, 10);
            }

            // Up to six "W" writes, each followed by a wait of up to 500 ms; cnt counts the writes
            // the transport accepted.
            int nRetryCount = 6;
            do {
                if (isTransportReady()) {
                    DebugLog.logIfEnabled(LogCategory.KDC_READER, "KDCDeviceAgent", "WakeupKDC");
                    if (t.write("W".getBytes(), 10)) {
                        cnt++;
                    }

                    long start = System.currentTimeMillis();
                    boolean ok = cmdCond.await(500, TimeUnit.MILLISECONDS);
                    DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, "KDCDeviceAgent", "cmdCond ret:" + ok + " " + (System.currentTimeMillis() - start) + "ms");
                }

                // If three "W"s were accepted when a success arrives, up to two more replies are
                // waited for, stopping early once a wait ends with result still NONE.
                if (result == CommandResult.SUCCESS) {
                    ret = true;
                    // wait out the replies to the extra wakeup bytes that were sent
                    while (cnt > 1 && isTransportReady()) {
                        cnt--;
                        setState(ReaderState.COMMAND_STATE);
                        long start = System.currentTimeMillis();
                        boolean ok = cmdCond.await(500, TimeUnit.MILLISECONDS);
                        DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, "KDCDeviceAgent", "cmdCond ret:" + ok + " " + (System.currentTimeMillis() - start) + "ms");
                        if (result == CommandResult.NONE) {
                            break;
                        }
                    }
                } else if (result == CommandResult.FAIL) {
                    setState(ReaderState.COMMAND_STATE);
                }

                nRetryCount--;
            } while (isTransportReady() && nRetryCount > 0 && !ret);
        } catch (IOException | RemoteException | NullPointerException e) {
            e.printStackTrace();
            ret = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            ret = false;
        } finally {
            cmdLock.unlock();
        }

        // The agent ends idle whatever happened.
        setState(ReaderState.IDLE_STATE);
        return ret;
    }

    /**
     * Sends two "W" bytes 10 ms apart without waiting for replies or changing state; returns true
     * unless the transport is missing or a write throws.
     */
    private boolean pingDevice() {
        ReaderService t = transportRef.get();
        if (t == null) {
            return false;
        }

        try {
            for (int i = 0; i < 2; i++) {
                if (isTransportReady()) {
                    t.write("W".getBytes(), 10);
                    Thread.sleep(10);
                }
            }
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }

    /**
     * Writes one command and blocks until the parser signals or the timeout passes; a timeout of
     * -1 waits with no limit. A null command or unready transport returns at once, leaving state
     * and result as the caller set them. Exceptions from the transport or the wait propagate after
     * result has been set to FAIL.
     */
    private void writeCommand(byte[] buff, long timeout, long delay) throws IOException, RemoteException, InterruptedException {
        ReaderService t = transportRef.get();
        if (buff == null || !isTransportReady()) {
            return;
        }

        // Streamed devices keep partly assembled framed data; other modes drop leftover bytes so
        // the reply starts in an empty buffer.
        if (config == null || !config.isStreamed()) {
            rxBuffer.reset();
        }

        if (DebugLog.isEnabled(LogCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < buff.length; i++) {
                Log.d("KDCDeviceAgent", String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, buff[i], buff[i]));
            }
        }

        // Locking before the write means the parser cannot signal until await has released the
        // lock.
        cmdLock.lock();
        boolean ok = false;
        try {
            setState(ReaderState.COMMAND_STATE);
            expectedLength = 0;
            // A rejected write skips the wait, leaving ok false.
            if (t.write(buff, delay)) {
                if (timeout == -1) {
                    cmdCond.await();
                    ok = true;
                } else {
                    long start = System.currentTimeMillis();
                    ok = cmdCond.await(timeout, TimeUnit.MILLISECONDS);
                    DebugLog.logIfEnabled(LogCategory.KDC_READER_LOCK, "KDCDeviceAgent", "cmdCond ret:" + ok + " " + (System.currentTimeMillis() - start) + "ms");
                }
            }
        } finally {
            // A timeout, rejected write or exception turns the result into FAIL; after a signal
            // the parser's result stands, which stays NONE if the wakeup came from start rather
            // than a reply.
            if (!ok) {
                setResult(CommandResult.FAIL);
            }
            cmdLock.unlock();
        }

        if (result != CommandResult.SUCCESS) {
            Log.w("KDCDeviceAgent", "========== Command failed ============");
        }
    }

    // =================================================================================
    // Interface Methods
    // =================================================================================

    @Override
    public void send(CommandRequest req) {
        // Writes a command without entering COMMAND_STATE or waiting for a reply; transport errors
        // are logged and dropped. After an optional wakeup the buffer is reset so leftovers of the
        // wakeup exchange are not read as part of later data.
        ReaderService t = transportRef.get();
        byte[] data = req.getCommand();

        if (req.needsWakeup()) {
            wakeUpDevice();
            rxBuffer.reset();
        }

        if (DebugLog.isEnabled(LogCategory.KDC_READER_WRITE)) {
            for (int i = 0; i < data.length; i++) {
                Log.d("KDCDeviceAgent", String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, data[i], data[i]));
            }
        }

        try {
            if (isTransportReady()) {
                t.write(data, req.getDelay());
            }
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public ResponseBuffer getReadBuffer(CommandRequest req) {
        // The timeout is 3000 ms, or 10000 ms for streamed devices, unless the request gives a
        // non-zero value: a request timeout of 500 gives 500, and -1 waits with no limit.
        boolean awakened = true;
        long timeOut = 3000;

        if (config != null && config.isStreamed()) {
            timeOut = 10000;
        }

        if (req.getTimeout() != 0) {
            timeOut = req.getTimeout();
        }

        int delay = req.getDelay();

        if (req.needsWakeup()) {
            awakened = wakeUpDevice();
        }

        synchronized (responseLock) {
            // Clearing first keeps a reply from an earlier exchange from being returned for this
            // request.
            response = null;
        }
        // After a wakeup the agent is idle, so this call clears result to NONE; if the wakeup
        // failed nothing is written and the response is therefore marked invalid.
        setState(ReaderState.COMMAND_STATE);

        if (awakened) {
            minLength = req.getMinLength();
            try {
                writeCommand(req.getCommand(), timeOut, delay);
            } catch (IOException | RemoteException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            Log.w("KDCDeviceAgent", "========== Wakeup kdc failed ============");
        }

        ResponseBuffer resp = new ResponseBuffer(req);
        // The response is valid only on SUCCESS, but bytes from a failure reply are still
        // returned; taking them under responseLock and clearing the field hands them to the
        // returned buffer alone.
        resp.setValid(result == CommandResult.SUCCESS);

        synchronized (responseLock) {
            resp.setData(response);
            response = null;
        }

        minLength = 0;
        // Still being in COMMAND_STATE means no terminating reply arrived, so partial bytes are
        // dropped and the agent returns to idle.
        if (state == ReaderState.COMMAND_STATE) {
            rxBuffer.reset();
            setState(ReaderState.IDLE_STATE);
        }

        return resp;
    }

    /**
     * Like getReadBuffer but always attempts a wakeup and ignores its outcome, writes the
     * request's payload rather than its command, and defaults to 3000 ms whatever the device mode;
     * transport errors only reset the buffer. minLength is left as is, which is zero outside
     * getReadBuffer.
     */
    @Override
    public ResponseBuffer getWriteBuffer(CommandRequest req) {
        wakeUpDevice();
        synchronized (responseLock) {
            response = null;
        }
        rxBuffer.reset();
        setState(ReaderState.COMMAND_STATE);

        long timeOut = req.getTimeout();
        int delay = req.getDelay();
        if (timeOut == 0)
            timeOut = 3000;

        try {
            writeCommand(req.getPayload(), timeOut, delay);
        } catch (IOException | RemoteException e) {
            rxBuffer.reset();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            rxBuffer.reset();
        }

        ResponseBuffer resp = new ResponseBuffer(req);
        resp.setValid(result == CommandResult.SUCCESS);
        synchronized (responseLock) {
            resp.setData(response);
            response = null;
        }

        if (state == ReaderState.COMMAND_STATE) {
            rxBuffer.reset();
            setState(ReaderState.IDLE_STATE);
        }

        return resp;
    }

    /**
     * The config selects the parser in onDataReceived and the frame layout in createTag and
     * readTag; the options only drive formatOutput.
     */
    @Override
    public void applyConfig(KdcDeviceInfo cfg, OutputSettings opt) {
        this.config = cfg;
        this.options = opt;
    }

    @Override
    public void setCallback(PacketHandler cb) {
        // The listener is held weakly, so the caller must keep its own reference for callbacks to
        // continue.
        listener = new WeakReference<>(cb);
    }

    @Override
    public void setService(ReaderService svc) {
        // The agent registers itself as the transport's data listener, so incoming bytes reach
        // onDataReceived.
        transportRef = new WeakReference<>(svc);
        if (svc != null) {
            svc.setDataListener(this);
        }
    }

    /**
     * Pings instead of waking, then waits a fixed 10000 ms regardless of the request; a transport
     * error or interruption discards any response.
     */
    @Override
    public ReadResult sendRequest(ReadRequest req) {
        ReadResult resp = new ReadResult(req);

        pingDevice();
        setState(ReaderState.COMMAND_STATE);

        try {
            writeCommand(req.getBytes(), 10000, req.getDelay());
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
            synchronized (responseLock) {
                response = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            synchronized (responseLock) {
                response = null;
            }
        }

        synchronized (responseLock) {
            resp.setData(response);
            response = null;
        }

        resp.setValid(result == CommandResult.SUCCESS);

        if (state == ReaderState.COMMAND_STATE) {
            rxBuffer.reset();
            setState(ReaderState.IDLE_STATE);
        }

        return resp;
    }

    @Override
    public void onDataReceived(byte[] data, int size) {
        // Until applyConfig provides a streamed config, all data goes to the byte-by-byte command
        // parser.
        if (config != null && config.isStreamed()) {
            parseFramedStream(data, size);
        } else {
            parseCommandStream(data, size);
        }
    }

    @Override
    public void init(Context ctx) {
        contextRef = new WeakReference<>(ctx);
    }

    /**
     * Wakes any thread blocked in writeCommand; it then returns with result as the parser left it.
     */
    @Override
    public void start() {
        notifyCmdLock();
    }

    /**
     * Drops partly received bytes; the parser state is left as is.
     */
    @Override
    public void stop() {
        rxBuffer.reset();
    }

    /**
     * Dropping the transport makes later commands return without writing; the listener stays
     * registered.
     */
    @Override
    public void release() {
        closed = true;
        transportRef = new WeakReference<>(null);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isConnected() {
        return isTransportReady();
    }
}
