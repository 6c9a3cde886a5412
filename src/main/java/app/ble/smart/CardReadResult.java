/*
 * Holds the decoded result of one card-reader event and carries it between Android components as a
 * Parcelable. The byte-array constructor takes a received frame, reads the command and event codes
 * from fixed header offsets, remaps two generic event codes according to the command, and keeps
 * the payload in rawData. parseEventData must then be called to split that payload into typed
 * fields: it dispatches on the event code and hands encrypted card-data sections to parseSection.
 * writeToParcel packs every field into one Bundle under string keys that readFromParcel reads
 * back, so the two key lists must stay identical.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Only the fields belonging to the event that arrived are filled by parseEventData; every other
 * field keeps its initial or reset value, so callers should pick getters by the event code.
 */
public class CardReadResult implements Parcelable {
    private short commandCode;
    private short eventCode;
    private byte[] eventData;
    /**
     * Payload bytes that follow the 12-byte frame header. Stays null when the frame had 14 bytes
     * or fewer, and every parse branch reads from this array.
     */
    private byte[] rawData;

    /**
     * Set only by the 268 branch, from the UID bytes at payload offsets 2 onward; nfcUidReversed
     * is the string taken after ByteUtil.reverse runs on the same array.
     */
    private String nfcUid;
    private String nfcUidReversed;
    private String nfcData;
    private byte[] nfcRawData;

    private short nfcType;
    private byte[] barcodeData;

    /**
     * Fixed 256-byte buffers. The 259 branch copies at most 79, 40 and 107 bytes into them
     * starting at index 0 and records no length, so the unused tail stays zero.
     */
    private byte[] track1Data = new byte[256];
    private byte[] track2Data = new byte[256];
    private byte[] track3Data = new byte[256];

    /**
     * The frame constructor's reset() overwrites this initial 1 with 0. Branches that carry an
     * encryption-spec byte then store it here, and its value picks the parseSection layout.
     */
    private short encryptionSpec = 1;
    private short encryptionType;
    private int encryptedDataSize;
    private byte[] maskedTrack1Data = new byte[256];
    private byte[] maskedTrack2Data = new byte[256];
    private byte[] maskedTrack3Data = new byte[256];
    /**
     * Sized 512 so that any encrypted length fits, because parseSection reads each length from one
     * unsigned byte (0 to 255).
     */
    private byte[] encryptedTrack1Data = new byte[512];
    private byte[] encryptedTrack2Data = new byte[512];
    private byte[] encryptedTrack3Data = new byte[512];
    private byte[] encryptedPanData = new byte[512];

    private short digestType;
    private short track1DigestLength;
    private short track2DigestLength;
    private short track3DigestLength;
    private short panDigestLength;
    /**
     * Sized 128 while parseSection reads digest lengths as unsigned bytes up to 255. A longer
     * length makes arraycopy throw, and parseSection catches that and returns false.
     */
    private byte[] track1Digest = new byte[128];
    private byte[] track2Digest = new byte[128];
    private byte[] track3Digest = new byte[128];
    private byte[] panDigest = new byte[128];

    /**
     * Kept at 0x90 unless the 259 branch (with a payload of at least 246 bytes) or the 278 branch
     * stores the byte from the payload. reset() sets the same value again.
     */
    private short posEntryMode = 0x90;

    /**
     * The 20 bytes that follow the 14-byte header of a spec-1 card-data section.
     */
    private byte[] ksnCardData;
    private short unencryptedTrack1Length;
    private short unencryptedTrack2Length;
    private short unencryptedTrack3Length;
    private short unencryptedPanLength;
    private short encryptedTrack1Length;
    private short encryptedTrack2Length;
    private short encryptedTrack3Length;
    private short encryptedPanLength;

    private short errorCode;
    private byte[] deviceSerialNumber;
    private byte[] pinBlockData;
    private byte[] ksnPinBlock;
    private byte[] valueEntered;

    private boolean autoAppSelection;
    private short numberOfAids;
    /**
     * Built by the 260 branch, one entry per count in numberOfAids, each holding an index byte, a
     * type byte and an optional data block.
     */
    private EmvApp[] emvApps;
    private TagList tagList;
    private short emvResultCode;

    private char keyPressed;

    private short batteryStatus;
    /**
     * Stays -1 until the 291 branch stores the first payload byte. reset() restores -1, so 0 is a
     * real value here.
     */
    private short emvFallbackType = -1;

    // For PayPass contactless transaction
    private short paypassUiRequestDataLength;
    private short paypassOutcomeDataLength;
    private TagList paypassDataRecord;
    private short paypassDataRecordLength;
    private TagList paypassDiscretionaryData;
    private short paypassDiscretionaryDataLength;
    /**
     * Fixed 128-byte buffers. The 283 and 284 branches reject a length byte above 128 before
     * copying, which keeps the copy inside the buffer.
     */
    private byte[] paypassUiRequestDataBuf = new byte[128];
    private byte[] paypassOutcomeDataBuf = new byte[128];
    /**
     * Filled with the 32 bytes that a spec-2 section holds after its first 41 bytes.
     */
    private byte[] ssgEncodedPanDataBuf = new byte[32];

    // For PayWave contactless transaction
    private short paywaveTransactionResult;

    /**
     * One entry per 96-byte record of a spec-2 section, each decoded by CardDataEncSpec2.parse.
     */
    private CardDataEncSpec2[] cardDataEncSpec2List;

    // IC Cash related items
    private short numberOfAccounts;
    /**
     * Filled by the 296 branch. icCashCard below is built by the 295 branch from five fixed-size
     * slices.
     */
    private CashAccount[] icCashAccounts;
    private CardData icCashCard;

    /**
     * The single payload byte of the 269 branch.
     */
    private short selectItemIdx;

    /**
     * Required by Parcelable. Unparcelling goes through the Parcel constructor, which restores
     * every field from the Bundle.
     */
    public static final Creator<CardReadResult> CREATOR = new Creator<CardReadResult>() {
        @Override
        public CardReadResult createFromParcel(Parcel in) {
            return new CardReadResult(in);
        }

        @Override
        public CardReadResult[] newArray(int size) {
            return new CardReadResult[size];
        }
    };

    /**
     * Reads a raw frame. Bytes 8-9 hold the command code, 10-11 the event code, and the payload
     * starts at 12. len is the frame length the caller counted, not b.length.
     */
    CardReadResult(byte[] b, int len) {
        reset();

        // With fewer than 14 bytes both codes stay 0, and parseEventData's default branch then
        // returns false.
        if (len >= 14) {
            byte[] data = new byte[2];
            System.arraycopy(b, 8, data, 0, 2);
            commandCode = ByteUtil.bytesToShort(data);
            System.arraycopy(b, 10, data, 0, 2);
            eventCode = ByteUtil.bytesToShort(data);

            // Remap the generic event codes by the command that produced them
            if (eventCode == 257) {
                if (commandCode == 20483) {
                    eventCode = 513;
                } else if (commandCode == 20485) {
                    eventCode = 769;
                }
            } else if (eventCode == 258) {
                if (commandCode == 20483) {
                    eventCode = 514;
                } else if (commandCode == 20485) {
                    eventCode = 770;
                }
            }

            // Example: len 20 gives a 6-byte payload copied from b[12] to b[17]. The last two
            // counted bytes are never copied, and len 14 leaves rawData null.
            len = len - 14;
            if (len > 0) {
                rawData = new byte[len];
                System.arraycopy(b, 12, rawData, 0, len);
            }
        }
    }

    /**
     * Does not call reset(). Every field, including the preallocated buffers, is replaced by what
     * the Bundle holds, and Bundle getters return 0, false or null for absent keys.
     */
    CardReadResult(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Decodes an encrypted card-data section of b starting at pos, with the layout chosen by
     * encSpec. Returns true on success. It returns false for a spec other than 1 or 2, for a
     * failed spec-2 record, or when any copy runs past the array.
     */
    private boolean parseSection(byte[] b, int pos, int encSpec) {
        int i;
        byte[] data;

        try {
            // Spec 1 starts with 14 one-byte unsigned fields: the type, four plain lengths, four
            // encrypted lengths, the digest type and four digest lengths.
            if (encSpec == 1) {
                encryptionType = (short) (b[pos++] & 0xFF);
                unencryptedTrack1Length = (short) (b[pos++] & 0xFF);
                unencryptedTrack2Length = (short) (b[pos++] & 0xFF);
                unencryptedTrack3Length = (short) (b[pos++] & 0xFF);
                unencryptedPanLength = (short) (b[pos++] & 0xFF);
                encryptedTrack1Length = (short) (b[pos++] & 0xFF);
                encryptedTrack2Length = (short) (b[pos++] & 0xFF);
                encryptedTrack3Length = (short) (b[pos++] & 0xFF);
                encryptedPanLength = (short) (b[pos++] & 0xFF);
                digestType = (short) (b[pos++] & 0xFF);
                track1DigestLength = (short) (b[pos++] & 0xFF);
                track2DigestLength = (short) (b[pos++] & 0xFF);
                track3DigestLength = (short) (b[pos++] & 0xFF);
                panDigestLength = (short) (b[pos++] & 0xFF);

                // The KSN is a fixed 20 bytes, so the variable data begins 34 bytes after the
                // section start.
                ksnCardData = new byte[20];
                System.arraycopy(b, pos, ksnCardData, 0, ksnCardData.length);
                pos += ksnCardData.length;

                // Blocks follow in header order: encrypted tracks 1-3, encrypted PAN, then digests
                // 1-3 and the PAN digest. A zero length omits its block. Example: with encrypted
                // lengths 16,0,0,8 and section start s, track 1 is s+34..s+49 and the PAN is
                // s+50..s+57.
                if (encryptedTrack1Length > 0) {
                    System.arraycopy(b, pos, encryptedTrack1Data, 0, encryptedTrack1Length);
                    pos += encryptedTrack1Length;
                }
                if (encryptedTrack2Length > 0) {
                    System.arraycopy(b, pos, encryptedTrack2Data, 0, encryptedTrack2Length);
                    pos += encryptedTrack2Length;
                }
                if (encryptedTrack3Length > 0) {
                    System.arraycopy(b, pos, encryptedTrack3Data, 0, encryptedTrack3Length);
                    pos += encryptedTrack3Length;
                }

                if (encryptedPanLength > 0) {
                    System.arraycopy(b, pos, encryptedPanData, 0, encryptedPanLength);
                    pos += encryptedPanLength;
                }

                if (track1DigestLength > 0) {
                    System.arraycopy(b, pos, track1Digest, 0, track1DigestLength);
                    pos += track1DigestLength;
                }
                if (track2DigestLength > 0) {
                    System.arraycopy(b, pos, track2Digest, 0, track2DigestLength);
                    pos += track2DigestLength;
                }
                if (track3DigestLength > 0) {
                    System.arraycopy(b, pos, track3Digest, 0, track3DigestLength);
                    pos += track3DigestLength;
                }

                // The PAN digest is the last block, so pos is not advanced after it.
                if (panDigestLength > 0) {
                    System.arraycopy(b, pos, panDigest, 0, panDigestLength);
                }

                return true;
            } else if (encSpec == 2) {
                pos += 41;

                System.arraycopy(b, pos, ssgEncodedPanDataBuf, 0, 32);
                pos += 32;

                byte[] data2 = new byte[2];

                // These two bytes come from rawData rather than b. Every caller in this class
                // passes rawData as b, so both refer to the same array.
                data2[0] = rawData[pos++];
                data2[1] = rawData[pos++];

                int len = ByteUtil.bytesToShort(data2);
                if (len > 0) {
                    // The one-byte record count is unsigned, so up to 255 records can follow.
                    len = (b[pos++] & 0xFF);
                    if (len > 0) {
                        cardDataEncSpec2List = new CardDataEncSpec2[len];
                        data = new byte[96];
                        for (i = 0; i < len; i++) {
                            // Each record is 4 skipped bytes followed by 96 bytes, copied into the
                            // one shared data buffer before parse.
                            pos += 4;

                            System.arraycopy(b, pos, data, 0, 96);
                            pos += 96;

                            cardDataEncSpec2List[i] = new CardDataEncSpec2();
                            // A failing record returns false at once, leaving the list with later
                            // slots null.
                            if (!cardDataEncSpec2List[i].parse(data)) {
                                return false;
                            }
                        }
                    }
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs before the header is read in the frame constructor. Note that encryptionSpec becomes 0,
     * not the field's initial 1.
     */
    private void reset() {
        encryptionSpec = 0;
        encryptionType = 0;

        digestType = 1;

        emvFallbackType = -1;

        posEntryMode = 0x90;
    }

    /**
     * Reads one Bundle that uses the same keys writeToParcel writes. A key renamed on one side
     * only makes its field come back as 0, false or null.
     */
    private void readFromParcel(Parcel in){
        Bundle bundle = in.readBundle(CardReadResult.class.getClassLoader());

        commandCode = bundle.getShort("_commandCode");
        eventCode = bundle.getShort("_eventCode");
        eventData = bundle.getByteArray("_eventData");
        rawData = bundle.getByteArray("_rawData");

        nfcUid = bundle.getString("_nfcUID");
        nfcUidReversed = bundle.getString("_nfcUIDReversed");
        nfcData = bundle.getString("_nfcData");
        nfcRawData = bundle.getByteArray("_nfcRawData");

        barcodeData = bundle.getByteArray("_barcodeData");
        nfcType = bundle.getShort("_nfcType");

        track1Data = bundle.getByteArray("_track1Data");
        track2Data = bundle.getByteArray("_track2Data");
        track3Data = bundle.getByteArray("_track3Data");

        pinBlockData = bundle.getByteArray("_pinblockData");
        ksnPinBlock = bundle.getByteArray("_ksnPINBlock");
        errorCode = bundle.getShort("_errorCode");

        deviceSerialNumber = bundle.getByteArray("_deviceSerialNumber");

        encryptionSpec = bundle.getShort("_encryptionSpec");
        encryptionType = bundle.getShort("_encryptionType");
        encryptedDataSize = bundle.getInt("_encryptedDataSize");
        ksnCardData = bundle.getByteArray("_ksnCardData");

        unencryptedTrack1Length = bundle.getShort("_unencryptedTrack1Length");
        unencryptedTrack2Length = bundle.getShort("_unencryptedTrack2Length");
        unencryptedTrack3Length = bundle.getShort("_unencryptedTrack3Length");
        unencryptedPanLength = bundle.getShort("_unencryptedPANLength");

        maskedTrack1Data = bundle.getByteArray("_maskedTrack1Data");
        maskedTrack2Data = bundle.getByteArray("_maskedTrack2Data");
        maskedTrack3Data = bundle.getByteArray("_maskedTrack3Data");

        encryptedTrack1Length = bundle.getShort("_encryptedTrack1Length");
        encryptedTrack2Length = bundle.getShort("_encryptedTrack2Length");
        encryptedTrack3Length = bundle.getShort("_encryptedTrack3Length");
        encryptedPanLength = bundle.getShort("_encryptedPANLength");
        encryptedTrack1Data = bundle.getByteArray("_encryptedTrack1Data");
        encryptedTrack2Data = bundle.getByteArray("_encryptedTrack2Data");
        encryptedTrack3Data = bundle.getByteArray("_encryptedTrack3Data");
        encryptedPanData = bundle.getByteArray("_encryptedPANData");

        digestType = bundle.getShort("_digestType");
        track1DigestLength = bundle.getShort("_track1DigestLength");
        track2DigestLength = bundle.getShort("_track2DigestLength");
        track3DigestLength = bundle.getShort("_track3DigestLength");
        panDigestLength = bundle.getShort("_panDigestLength");
        track1Digest = bundle.getByteArray("_track1Digest");
        track2Digest = bundle.getByteArray("_track2Digest");
        track3Digest = bundle.getByteArray("_track3Digest");
        panDigest = bundle.getByteArray("_panDigest");

        posEntryMode = bundle.getShort("_posEntryMode");
        valueEntered = bundle.getByteArray("_valueEntered");
        autoAppSelection = bundle.getBoolean("_isAutoAppSelection");
        numberOfAids = bundle.getShort("_numberOfAIDs");
        Parcelable[] apps = bundle.getParcelableArray("_emvApps");
        // getParcelableArray returns Parcelable[], so Arrays.copyOf builds an array of the
        // concrete element type. Null stays null, and the same pattern is used for the other two
        // typed arrays below.
        emvApps = apps == null ? null : Arrays.copyOf(apps, apps.length, EmvApp[].class);
        tagList = bundle.getParcelable("_tagList");
        emvResultCode = bundle.getShort("_emvResultCode");
        emvFallbackType = bundle.getShort("_emvFallbackType");

        keyPressed = bundle.getChar("_keyPressed");

        batteryStatus = bundle.getShort("_batteryStatus");

        paypassUiRequestDataLength = bundle.getShort("_paypassUIRequestDataLength");
        paypassUiRequestDataBuf = bundle.getByteArray("_paypassUIRequestData");
        paypassOutcomeDataLength = bundle.getShort("_paypassOutcomeDataLength");
        paypassOutcomeDataBuf = bundle.getByteArray("_paypassOutcomeData");
        paypassDataRecordLength = bundle.getShort("_paypassDataRecordLength");
        paypassDataRecord = bundle.getParcelable("_paypassDataRecord");
        paypassDiscretionaryDataLength = bundle.getShort("_paypassDiscretionaryDataLength");
        paypassDiscretionaryData = bundle.getParcelable("_paypassDiscretionaryData");

        paywaveTransactionResult = bundle.getShort("_paywaveTransactionResult");

        ssgEncodedPanDataBuf = bundle.getByteArray("_SSG_encodedPanData");

        Parcelable[] entries = bundle.getParcelableArray("_cardDataEncSpec2List");
        cardDataEncSpec2List = entries == null ? null : Arrays.copyOf(entries, entries.length, CardDataEncSpec2[].class);

        numberOfAccounts = bundle.getShort("_numberOfAccounts");
        Parcelable[] accounts = bundle.getParcelableArray("_icCashAccounts");
        icCashAccounts = accounts == null ? null : Arrays.copyOf(accounts, accounts.length, CashAccount[].class);
        icCashCard = bundle.getParcelable("_icCashCard");

        selectItemIdx = bundle.getShort("_selectItemIdx");
    }

    public byte[] getBarcodeData() {
        return barcodeData;
    }

    public short getEventCode() {
        return eventCode;
    }

    public String getNfcUid() {
        return nfcUid;
    }

    /**
     * The whole buffer is decoded with the platform charset. Because no track length is kept,
     * unused trailing zero bytes appear as NUL characters in the string.
     */
    public String getTrack1String() {
        return track1Data != null ? new String(track1Data) : null;
    }

    public String getTrack2String() {
        return track2Data != null ? new String(track2Data) : null;
    }

    public String getTrack3String() {
        return track3Data != null ? new String(track3Data) : null;
    }

    /**
     * Unlike the track buffers, valueEntered is allocated to the exact entered length, so this
     * string has no padding.
     */
    public String getValueEnteredString() {
        return valueEntered != null ? new String(valueEntered) : null;
    }

    /**
     * Splits rawData into typed fields according to eventCode and returns whether the payload
     * matched. Callers must run it after the frame constructor. When rawData is null, payload-free
     * codes still return true, while any branch that touches rawData throws and is caught as
     * false.
     */
    boolean parseEventData() {
        byte[] data2 = new byte[2];
        final byte[] data3 = new byte[3];
        int pos, i;
        short len;

        try {
            pos = 0;
            switch (eventCode) {
                case 259:
                    // The shortest payload accepted holds the three length bytes and the three
                    // track regions, which end at byte 237.
                    if (rawData.length < 243) {
                        return false;
                    }
                    byte track1Length = rawData[pos++];
                    byte track2Length = rawData[pos++];
                    byte track3Length = rawData[pos++];

                    // Track data sits at fixed offsets, the POS entry mode at 243
                    if (track1Length <= 79 && track2Length <= 40 && track3Length <= 107) {
                        if (track1Length > 0) {
                            try {
                                System.arraycopy(rawData, 3, track1Data, 0, track1Length);
                            } catch (Exception ex) {
                                return false;
                            }
                        }
                        if (track2Length > 0) {
                            try {
                                System.arraycopy(rawData, 83, track2Data, 0, track2Length);
                            } catch (Exception ex) {
                                return false;
                            }
                        }
                        if (track3Length > 0) {
                            try {
                                System.arraycopy(rawData, 131, track3Data, 0, track3Length);
                            } catch (Exception ex) {
                                return false;
                            }
                        }

                        // The POS entry mode is read only when the payload has at least 246 bytes.
                        // A 243-byte payload therefore parses but keeps the default 0x90.
                        if (rawData.length - 2 > 243) {
                            posEntryMode = (short) (rawData[243] & 0xFF);
                        }
                        return true;
                    } else {
                        return false;
                    }

                // These codes, including the remapped ones, carry no payload to decode.
                case 257:
                case 258:
                case 290:
                case 513:
                case 514:
                case 769:
                case 770:
                    break;

                case 291:
                    if (rawData.length < 1) {
                        return false;
                    }
                    // The byte is cast with its sign, so 0xFF is stored as -1.
                    emvFallbackType = (short) rawData[pos++];
                    break;

                case 260:
                    if (rawData.length < 2) {
                        return false;
                    }
                    // Layout: an auto-selection flag (1 means true), an app count, then per app an
                    // index byte, a type byte, a length byte and that many data bytes.
                    autoAppSelection = rawData[pos++] == 1;
                    numberOfAids = (short) rawData[pos++];
                    // The count is a signed byte, so 0x80 or more yields no apps. A data length
                    // that reads as zero or negative leaves that app's data unset.
                    if (numberOfAids > 0) {
                        emvApps = new EmvApp[numberOfAids];
                        for (i = 0; i < numberOfAids; i++) {
                            emvApps[i] = new EmvApp();
                            emvApps[i].setIndex((short) rawData[pos++]);
                            emvApps[i].setType((short) rawData[pos++]);
                            len = (short) rawData[pos++];
                            if (len > 0) {
                                byte[] data = new byte[len];
                                System.arraycopy(rawData, pos, data, 0, len);
                                pos += len;

                                emvApps[i].setData(data);
                            }
                        }
                    }
                    break;

                case 262:
                    // A payload shorter than two bytes still returns true, with errorCode left
                    // unchanged.
                    if (rawData.length >= 2) {
                        try {
                            System.arraycopy(rawData, 0, data2, 0, 2);
                        } catch (Exception ex) {
                            return false;
                        }
                        errorCode = ByteUtil.bytesToShort(data2);
                    }
                    break;

                case 263:
                    // Layout: a 16-byte PIN block, a KSN length byte at 16, then the KSN from 17.
                    if (rawData.length < 17) {
                        return false;
                    }
                    pinBlockData = new byte[16];
                    try {
                        System.arraycopy(rawData, 0, pinBlockData, 0, 16);
                    } catch (Exception ex) {
                        return false;
                    }
                    len = (short) rawData[16];
                    if (len > 0) {
                        ksnPinBlock = new byte[len];
                        System.arraycopy(rawData, 17, ksnPinBlock, 0, len);
                    }
                    break;

                // Accepted with nothing to decode.
                case 264:
                    break;

                case 267:
                    // Bytes 0-1 are not read. The barcode length is in bytes 2-3 and the data
                    // starts at 4.
                    if (rawData.length < 4) {
                        return false;
                    }
                    data2[0] = rawData[2];
                    data2[1] = rawData[3];
                    i = ByteUtil.bytesToInt(data2);
                    // Example: a 10-byte payload with length 6 stores bytes 4..9. A length of 7
                    // overruns, so no barcode is stored and the method still returns true.
                    if (i > 0 && i <= rawData.length - 4) {
                        barcodeData = new byte[i];
                        System.arraycopy(rawData, 4, barcodeData, 0, i);
                    }
                    break;

                case 268:
                    if (rawData.length < 16) {
                        return false;
                    }
                    // Layout: the NFC type at 0, the UID length at 1, a UID area from 2 to 13, the
                    // data length at 14-15, and the data from 16.
                    nfcType = (short) rawData[0];
                    len = rawData[1];
                    // The 12-byte cap keeps the UID inside bytes 2..13. A shorter UID leaves the
                    // rest of that area unread.
                    if (len > 0 && len <= 12) {
                        byte[] data = new byte[len];
                        System.arraycopy(rawData, 2, data, 0, len);
                        nfcUid = ByteUtil.bytesToString(data);
                        ByteUtil.reverse(data);
                        nfcUidReversed = ByteUtil.bytesToString(data);
                    }
                    data2[0] = rawData[14];
                    data2[1] = rawData[15];
                    i = ByteUtil.bytesToInt(data2);
                    // Data is kept only when the stated length fits in the bytes after offset 16.
                    // Otherwise nfcRawData and nfcData stay null.
                    if (i > 0 && i <= rawData.length - 16) {
                        nfcRawData = new byte[i];
                        System.arraycopy(rawData, 16, nfcRawData, 0, i);
                        nfcData = ByteUtil.bytesToString(nfcRawData);
                    }
                    break;

                case 269:
                    if (rawData.length < 1) {
                        return false;
                    }
                    // One index byte, cast with its sign.
                    selectItemIdx = (short) rawData[pos++];
                    break;

                case 270:
                    if (rawData.length < 1) {
                        return false;
                    }
                    // The length byte is signed, so 0x80 or more reads as negative and nothing is
                    // stored.
                    len = rawData[0];
                    if (len > 0 && len <= 0xFF) {
                        valueEntered = new byte[len];
                        System.arraycopy(rawData, 1, valueEntered, 0, len);
                    }
                    break;

                case 276:
                    // Layout: a 16-byte PIN block, a KSN length byte and the KSN, a 2-byte
                    // tag-list length and the tags, then an optional card-data section.
                    if (rawData.length < 22) {
                        return false;
                    }
                    pinBlockData = new byte[16];
                    System.arraycopy(rawData, 0, pinBlockData, 0, pinBlockData.length);
                    pos += 16;

                    len = (short) rawData[pos++];
                    if (len > 0) {
                        ksnPinBlock = new byte[len];
                        System.arraycopy(rawData, pos, ksnPinBlock, 0, ksnPinBlock.length);
                        pos += ksnPinBlock.length;
                    }

                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    len = ByteUtil.bytesToShort(data2);
                    if (len > 0) {
                        byte[] data = new byte[len];
                        System.arraycopy(rawData, pos, data, 0, len);
                        tagList = new TagList(data, len);
                        pos += len;
                    }

                    // The section is read only when at least three bytes remain after pos: the
                    // spec byte plus the 2-byte size.
                    if (rawData.length - 2 > pos) {
                        encryptionSpec = (short) rawData[pos];
                        pos++;
                        data2[0] = rawData[pos++];
                        data2[1] = rawData[pos++];
                        encryptedDataSize = ByteUtil.bytesToInt(data2);
                        if (encryptedDataSize > 0) {
                            // Unlike the 278 and 281 branches, this call's result is ignored, so a
                            // section that fails to parse still returns true.
                            parseSection(rawData, pos, encryptionSpec);
                        }
                    }
                    break;

                case 277:
                    if (rawData.length < 2) {
                        return false;
                    }
                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    emvResultCode = ByteUtil.bytesToShort(data2);
                    break;

                case 278:
                    // Bytes 20-75 are not read. Byte 76 is the POS entry mode, 77 the encryption
                    // spec, 78-79 the section size, and the section starts at 80.
                    if (rawData.length < 80) {
                        return false;
                    }

                    // Device Serial Number
                    deviceSerialNumber = new byte[20];
                    System.arraycopy(rawData, 0, deviceSerialNumber, 0, deviceSerialNumber.length);

                    // POS Entry Mode
                    posEntryMode = (short) (rawData[76] & 0xFF);

                    // Encryption Spec
                    encryptionSpec = (short) (rawData[77] & 0xFF);

                    // Card Data Size
                    data2[0] = rawData[78];
                    data2[1] = rawData[79];
                    encryptedDataSize = ByteUtil.bytesToInt(data2);
                    if (encryptedDataSize > 0) {
                        // A section that fails to parse makes the whole event fail.
                        if (!parseSection(rawData, 80, encryptionSpec)) {
                            return false;
                        }
                    }
                    break;

                case 281:
                case 282:
                case 286:
                    // Layout: a 2-byte tag-list length, the tags, the spec byte, a 2-byte size and
                    // the section. The minimum of 5 is the case with no tags.
                    if (rawData.length < 5) {
                        return false;
                    }

                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    len = ByteUtil.bytesToShort(data2);
                    if (len > 0) {
                        byte[] data = new byte[len];
                        System.arraycopy(rawData, pos, data, 0, len);
                        tagList = new TagList(data, len);
                        pos += len;
                    }
                    encryptionSpec = (short) (rawData[pos++] & 0xFF);
                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    encryptedDataSize = ByteUtil.bytesToInt(data2);
                    if (encryptedDataSize > 0) {
                        if (!parseSection(rawData, pos, encryptionSpec)) {
                            return false;
                        }
                    }
                    break;

                case 283:
                    if (rawData.length < 1) {
                        return false;
                    }
                    // The length byte is signed. Values above 128 are rejected so the copy fits
                    // the 128-byte buffer.
                    paypassUiRequestDataLength = (short) rawData[pos++];
                    if (paypassUiRequestDataLength > 128) {
                        return false;
                    }

                    if (paypassUiRequestDataLength > 0) {
                        System.arraycopy(rawData, pos, paypassUiRequestDataBuf, 0, paypassUiRequestDataLength);
                    }
                    break;

                case 284:
                    // The minimum of 8 covers the outcome length byte, two 2-byte lengths, the
                    // spec byte and the 2-byte size, with every block empty.
                    if (rawData.length < 8) {
                        return false;
                    }

                    paypassOutcomeDataLength = (short) rawData[pos++];
                    if (paypassOutcomeDataLength > 128) {
                        return false;
                    }

                    if (paypassOutcomeDataLength > 0) {
                        System.arraycopy(rawData, pos, paypassOutcomeDataBuf, 0, paypassOutcomeDataLength);
                        pos += paypassOutcomeDataLength;
                    }

                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    paypassDataRecordLength = ByteUtil.bytesToShort(data2);
                    if (paypassDataRecordLength > 0) {
                        byte[] data = new byte[paypassDataRecordLength];
                        System.arraycopy(rawData, pos, data, 0, data.length);
                        paypassDataRecord = new TagList(data, paypassDataRecordLength);
                        pos += paypassDataRecordLength;
                    }

                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    paypassDiscretionaryDataLength = ByteUtil.bytesToShort(data2);
                    if (paypassDiscretionaryDataLength > 0) {
                        byte[] data = new byte[paypassDiscretionaryDataLength];
                        System.arraycopy(rawData, pos, data, 0, data.length);
                        paypassDiscretionaryData = new TagList(data, paypassDiscretionaryDataLength);
                        pos += paypassDiscretionaryDataLength;
                    }

                    // Encryption Spec
                    encryptionSpec = (short) (rawData[pos++] & 0xFF);

                    // Card Data Size
                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    encryptedDataSize = ByteUtil.bytesToInt(data2);
                    if (encryptedDataSize > 0) {
                        // The section result is ignored here as well, so this event returns true
                        // even if the section fails.
                        parseSection(rawData, pos, encryptionSpec);
                    }
                    break;

                case 285:
                    // Layout: a result byte, a 2-byte tag-list length and the tags, the spec byte,
                    // a 2-byte size, then the section. The minimum of 6 is the case with no tags.
                    if (rawData.length < 6) {
                        return false;
                    }

                    paywaveTransactionResult = (short) rawData[pos++];

                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    len = ByteUtil.bytesToShort(data2);
                    if (len > 0) {
                        byte[] data = new byte[len];
                        System.arraycopy(rawData, pos, data, 0, len);
                        tagList = new TagList(data, len);
                        pos += len;
                    }

                    // Encryption Spec
                    encryptionSpec = (short) (rawData[pos++] & 0xFF);

                    // Card Data Size
                    data2[0] = rawData[pos++];
                    data2[1] = rawData[pos++];
                    encryptedDataSize = ByteUtil.bytesToInt(data2);
                    if (encryptedDataSize > 0) {
                        parseSection(rawData, pos, encryptionSpec);
                    }
                    break;

                // Accepted with nothing to decode.
                case 287:
                    break;

                case 293:
                    if (rawData.length < 1) {
                        return false;
                    }
                    // The signed byte is cast to char, so 0x80 or more gives a code point above
                    // 0xFF80.
                    keyPressed = (char) rawData[pos++];
                    break;

                case 294:
                    if (rawData.length < 1) {
                        return false;
                    }
                    // The single status byte, cast with its sign.
                    batteryStatus = (short) rawData[pos++];
                    break;

                case 295:
                    // Takes five fixed consecutive slices of 3, 30, 16, 2 and 132 bytes (183 in
                    // all). There is no upfront length check, so a shorter payload throws and is
                    // caught as false.
                    pos = 0;
                    final byte[] data30 = new byte[30];
                    final byte[] data16 = new byte[16];
                    final byte[] data2b = new byte[2];
                    final byte[] data132 = new byte[132];

                    System.arraycopy(rawData, pos, data3, 0, data3.length);
                    pos += data3.length;
                    System.arraycopy(rawData, pos, data30, 0, data30.length);
                    pos += data30.length;
                    System.arraycopy(rawData, pos, data16, 0, data16.length);
                    pos += data16.length;
                    System.arraycopy(rawData, pos, data2b, 0, data2b.length);
                    pos += data2b.length;
                    System.arraycopy(rawData, pos, data132, 0, data132.length);

                    icCashCard = new CardData(data3, data30, data16, data2b, data132);
                    break;

                case 296:
                    pos = 0;
                    if (rawData.length < 3) {
                        return false;
                    }
                    // Layout: an account count, then per account a type byte, an id length and the
                    // id. A zero or negative id length gives a null id.
                    numberOfAccounts = (short) rawData[pos++];
                    if (numberOfAccounts > 0) {
                        icCashAccounts = new CashAccount[numberOfAccounts];
                        for (i = 0; i < numberOfAccounts; i++) {
                            short type = (short) rawData[pos++];

                            short id_length = (short) rawData[pos++];
                            byte[] id = null;
                            if (id_length > 0) {
                                id = new byte[id_length];
                                System.arraycopy(rawData, pos, id, 0, id_length);
                                pos += id_length;
                            }
                            icCashAccounts[i] = new CashAccount(type, id);
                        }
                    }
                    break;

                default:
                    // Unknown event codes, including 0 from a frame too short to carry a header,
                    // are rejected.
                    return false;
            }
        } catch (Exception e) {
            // Any out-of-range read or copy in the branches above ends here, so a short or
            // malformed payload returns false rather than throwing. Fields already set before the
            // failure keep their values.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes into one Bundle. A new field must be added here and in readFromParcel
        // under the same key.
        Bundle bundle = new Bundle();

        bundle.putShort("_commandCode", commandCode);
        bundle.putShort("_eventCode", eventCode);
        bundle.putByteArray("_eventData", eventData);
        bundle.putByteArray("_rawData", rawData);

        bundle.putString("_nfcUID", nfcUid);
        bundle.putString("_nfcUIDReversed", nfcUidReversed);
        bundle.putString("_nfcData", nfcData);
        bundle.putByteArray("_nfcRawData", nfcRawData);

        bundle.putByteArray("_barcodeData", barcodeData);
        bundle.putShort("_nfcType", nfcType);

        bundle.putByteArray("_track1Data", track1Data);
        bundle.putByteArray("_track2Data", track2Data);
        bundle.putByteArray("_track3Data", track3Data);

        bundle.putByteArray("_pinblockData", pinBlockData);
        bundle.putByteArray("_ksnPINBlock", ksnPinBlock);
        bundle.putShort("_errorCode", errorCode);

        bundle.putByteArray("_deviceSerialNumber", deviceSerialNumber);

        bundle.putShort("_encryptionSpec", encryptionSpec);
        bundle.putShort("_encryptionType", encryptionType);
        bundle.putInt("_encryptedDataSize", encryptedDataSize);
        bundle.putByteArray("_ksnCardData", ksnCardData);
        bundle.putShort("_unencryptedTrack1Length", unencryptedTrack1Length);
        bundle.putShort("_unencryptedTrack2Length", unencryptedTrack2Length);
        bundle.putShort("_unencryptedTrack3Length", unencryptedTrack3Length);
        bundle.putShort("_unencryptedPANLength", unencryptedPanLength);

        bundle.putByteArray("_maskedTrack1Data", maskedTrack1Data);
        bundle.putByteArray("_maskedTrack2Data", maskedTrack2Data);
        bundle.putByteArray("_maskedTrack3Data", maskedTrack3Data);

        bundle.putShort("_encryptedTrack1Length", encryptedTrack1Length);
        bundle.putShort("_encryptedTrack2Length", encryptedTrack2Length);
        bundle.putShort("_encryptedTrack3Length", encryptedTrack3Length);
        bundle.putShort("_encryptedPANLength", encryptedPanLength);
        bundle.putByteArray("_encryptedTrack1Data", encryptedTrack1Data);
        bundle.putByteArray("_encryptedTrack2Data", encryptedTrack2Data);
        bundle.putByteArray("_encryptedTrack3Data", encryptedTrack3Data);
        bundle.putByteArray("_encryptedPANData", encryptedPanData);

        bundle.putShort("_digestType", digestType);
        bundle.putShort("_track1DigestLength", track1DigestLength);
        bundle.putShort("_track2DigestLength", track2DigestLength);
        bundle.putShort("_track3DigestLength", track3DigestLength);
        bundle.putShort("_panDigestLength", panDigestLength);
        bundle.putByteArray("_track1Digest", track1Digest);
        bundle.putByteArray("_track2Digest", track2Digest);
        bundle.putByteArray("_track3Digest", track3Digest);
        bundle.putByteArray("_panDigest", panDigest);

        bundle.putShort("_posEntryMode", posEntryMode);
        bundle.putByteArray("_valueEntered", valueEntered);
        bundle.putBoolean("_isAutoAppSelection", autoAppSelection);
        bundle.putShort("_numberOfAIDs", numberOfAids);
        // Typed arrays are stored as Parcelable arrays. readFromParcel converts them back with
        // Arrays.copyOf.
        bundle.putParcelableArray("_emvApps", emvApps);
        bundle.putParcelable("_tagList", tagList);
        bundle.putShort("_emvResultCode", emvResultCode);
        bundle.putShort("_emvFallbackType", emvFallbackType);

        bundle.putChar("_keyPressed", keyPressed);

        bundle.putShort("_batteryStatus", batteryStatus);

        bundle.putShort("_paypassUIRequestDataLength", paypassUiRequestDataLength);
        bundle.putByteArray("_paypassUIRequestData", paypassUiRequestDataBuf);
        bundle.putShort("_paypassOutcomeDataLength", paypassOutcomeDataLength);
        bundle.putByteArray("_paypassOutcomeData", paypassOutcomeDataBuf);
        bundle.putShort("_paypassDataRecordLength", paypassDataRecordLength);
        bundle.putParcelable("_paypassDataRecord", paypassDataRecord);
        bundle.putShort("_paypassDiscretionaryDataLength", paypassDiscretionaryDataLength);
        bundle.putParcelable("_paypassDiscretionaryData", paypassDiscretionaryData);

        bundle.putShort("_paywaveTransactionResult", paywaveTransactionResult);

        bundle.putByteArray("_SSG_encodedPanData", ssgEncodedPanDataBuf);
        bundle.putParcelableArray("_cardDataEncSpec2List", cardDataEncSpec2List);

        bundle.putShort("_numberOfAccounts", numberOfAccounts);
        bundle.putParcelableArray("_icCashAccounts", icCashAccounts);
        bundle.putParcelable("_icCashCard", icCashCard);

        bundle.putShort("_selectItemIdx", selectItemIdx);

        // The whole state is written as this single Bundle, which is exactly what readFromParcel
        // reads first.
        dest.writeBundle(bundle);
    }
}
