/*
 * Holds one decoded read from a scanning device: barcode, GPS, key event, MSR, NFC or UHF.
 * Package-level parse methods fill the typed fields from rawData and data, and for MSR from an AES
 * key. Each method works only on its own source, so the caller picks which ones to run.
 * parseKeyEvent and parseMsrData check dataType, so it must be set before they run. parseGpsData
 * rewrites data to drop its trailing GPS tag, so text copied from data afterwards no longer
 * carries that tag; parseMsrData's fallback copies data in this way. toBundle and readFromParcel
 * carry every field through a Bundle under fixed keys, with enums stored by ordinal.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ScanResult implements Parcelable {
    /**
     * Normal-mode symbology table, indexed by the low six bits of the barcode type. It covers
     * codes 0x00 to 0x14 only, so a higher code throws in parseBarcode and is mapped to UNDEFINED
     * there.
     */
    static final BarcodeSymbology[] symbologiesNormal = new BarcodeSymbology[]{
            BarcodeSymbology.EAN13, BarcodeSymbology.EAN8, BarcodeSymbology.UPCA, BarcodeSymbology.UPCE, BarcodeSymbology.CODE39,
            // 05H
            BarcodeSymbology.ITF14,
            // 06H
            BarcodeSymbology.CODE128,
            // 07H
            BarcodeSymbology.I2OF5,
            // 08H
            BarcodeSymbology.CODABAR,
            // 09H
            BarcodeSymbology.GS1128,
            // 0AH
            BarcodeSymbology.CODE93,
            // 0BH
            BarcodeSymbology.CODE35,
            // 0CH ~ 0DH
            BarcodeSymbology.UNDEFINED, BarcodeSymbology.UNDEFINED,
            // 0EH
            BarcodeSymbology.BOOKLANDEAN,
            // 0FH
            BarcodeSymbology.GS1_OMNI,
            // 10H
            BarcodeSymbology.GS1_LIMITED,
            // 11H
            BarcodeSymbology.GS1_EXPANDED,
            // 12H ~ 13H
            BarcodeSymbology.UNDEFINED, BarcodeSymbology.UNDEFINED,
            // 14H
            BarcodeSymbology.SOCIAL
    };
    /**
     * Extended-mode table covering codes 0x00 to 0x2F. The six-bit mask reaches 0x3F, so codes
     * 0x30 to 0x3F fall outside the table and end as UNDEFINED.
     */
    static final BarcodeSymbology[] symbologiesExtended = new BarcodeSymbology[]{
            // 00H
            BarcodeSymbology.CODE32,
            // 01H
            BarcodeSymbology.TRIOPTIC,
            // 02H
            BarcodeSymbology.KOREA_POST,
            // 03H
            BarcodeSymbology.AUSTRALIAN_POST,
            // 04H
            BarcodeSymbology.BRITISH_POST,
            // 05H
            BarcodeSymbology.CANADIAN_POST,
            // 06H
            BarcodeSymbology.EAN8,
            // 07H
            BarcodeSymbology.UPCE,
            // 08H
            BarcodeSymbology.GS1128,
            // 09H
            BarcodeSymbology.JAPANESE_POST,
            // 0AH
            BarcodeSymbology.KIX_POST,
            // 0BH
            BarcodeSymbology.PLANET_CODE,
            // 0CH
            BarcodeSymbology.OCR,
            // 0DH
            BarcodeSymbology.POSTNET,
            // 0EH
            BarcodeSymbology.CHINA_POST,
            // 0FH
            BarcodeSymbology.MICROPDF417,
            // 10H
            BarcodeSymbology.TLC39,
            // 11H
            BarcodeSymbology.POSICODE,
            // 12H
            BarcodeSymbology.CODABAR,
            // 13H
            BarcodeSymbology.CODE39,
            // 14H
            BarcodeSymbology.UPCA,
            // 15H ~ 1AH
            BarcodeSymbology.EAN13, BarcodeSymbology.I2OF5, BarcodeSymbology.S2OF5IATA, BarcodeSymbology.MSI, BarcodeSymbology.CODE11, BarcodeSymbology.CODE93,
            // 1BH 
            BarcodeSymbology.CODE128,
            // 1CH ~ 1FH
            BarcodeSymbology.CODE49, BarcodeSymbology.MATRIX2OF5, BarcodeSymbology.PLESSEY_CODE, BarcodeSymbology.CODE16K,
            // 20H
            BarcodeSymbology.CODABLOCK_F,
            // 21H
            BarcodeSymbology.PDF417,
            // 22H
            BarcodeSymbology.QR_CODE,
            // 23H
            BarcodeSymbology.TELEPEN,
            // 24H
            BarcodeSymbology.VERICODE,
            // 25H ~ 26H
            BarcodeSymbology.DATA_MATRIX, BarcodeSymbology.MAXICODE,
            // 27H ~ 28H
            BarcodeSymbology.GS1_OMNI, BarcodeSymbology.GS1_LIMITED,
            // 29H
            BarcodeSymbology.AZTEC_CODE,
            // 2AH
            BarcodeSymbology.GS1_EXPANDED,
            // 2BH
            BarcodeSymbology.HANXIN,
            // 2CH
            BarcodeSymbology.UNDEFINED,
            // 2DH
            BarcodeSymbology.DRIVER_LICENSE,
            // 2EH
            BarcodeSymbology.GS1_DATA_MATRIX,
            // 2FH
            BarcodeSymbology.SOCIAL
    };
    /**
     * Card types in a fixed order of 15 positions; the last position is UNDEFINED.
     */
    static final CardType[] nfcTagTable = {
            CardType.NDEF_TYPE1, CardType.NDEF_TYPE2, CardType.RFID, CardType.CALYPSO,
            CardType.MIFARE_4K, CardType.TYPE_A, CardType.TYPE_B, CardType.FELICA,
            CardType.JEWEL, CardType.MIFARE_1K, CardType.MIFARE_UL_C, CardType.MIFARE_UL,
            CardType.MIFARE_DESFIRE, CardType.ISO15693, CardType.UNDEFINED
    };
    /**
     * Set when rawData holds AES ciphertext. parseMsrData decrypts only when both this flag and
     * its own decrypt argument are true.
     */
    boolean encrypted;
    int dataLength;
    /**
     * Bytes as received from the device; every parse method reads its input from here.
     */
    byte[] rawData;
    /**
     * Text form of the payload. parseGpsData cuts its GPS tag off the end, and parseMsrData falls
     * back to this text when no decryption happens.
     */
    String data;
    String gpsData;
    String record;
    /**
     * Hex of the UID bytes in received order; nfcUidReversed holds the same bytes in reverse
     * order.
     */
    String nfcUid;
    String nfcUidReversed;
    String nfcData;
    byte[] nfcRawData;
    String msrData;
    byte[] msrRawData;
    Date timestamp;
    DeviceType dataType;
    BarcodeSymbology barcodeSymbology;
    CardType nfcTag;
    private String keyEvent;
    /**
     * Top two bits of the barcode type byte, so the value is 0 to 3.
     */
    private int appStep;
    private ComplianceState compliance;
    /**
     * Low seven bits of the second barcode byte, so the value is 0 to 127.
     */
    private int quantity;
    /**
     * Decimal degrees. The value stays -1 when no GPS tag was parsed.
     */
    private float longitude;
    private float latitude;
    private TagMemoryType uhfDataType;
    /**
     * uhfList, uhfRssiList and uhfFrequencyList are filled together by parseUhfData, one entry per
     * tag record, so the same index refers to the same tag in all three lists.
     */
    private ArrayList<String> uhfList;
    private ArrayList<Integer> uhfRssiList;
    private ArrayList<Double> uhfFrequencyList;

    public ComplianceState getCompliance() {
        return compliance;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Every enum field and list starts non-null because toBundle calls ordinal() and size() on
     * them without checks. The coordinates start at -1, the value kept when no GPS tag is parsed.
     */
    ScanResult() {
        longitude = -1.0f;
        latitude = -1.0f;
        dataType = DeviceType.UNKNOWN;
        compliance = ComplianceState.UNKNOWN;
        barcodeSymbology = BarcodeSymbology.UNDEFINED;
        nfcTag = CardType.UNDEFINED;
        uhfDataType = TagMemoryType.EPC;
        uhfList = new ArrayList<>();
        uhfRssiList = new ArrayList<>();
        uhfFrequencyList = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getData() {
        return this.data;
    }

    public byte[] getRawData() {
        return this.rawData;
    }

    public BarcodeSymbology getBarcodeSymbology() {
        return this.barcodeSymbology;
    }

    public String getDataText() {
        return data;
    }

    public DeviceType getDataType() {
        return this.dataType;
    }

    public String getGpsData() {
        return this.gpsData;
    }

    public String getMsrData() {
        return this.msrData;
    }

    public String getNfcData() {
        return this.nfcData;
    }

    public byte[] getNfcRawData() {
        return this.nfcRawData;
    }

    public CardType getNfcTag() {
        return this.nfcTag;
    }

    public String getNfcUidReversed() {
        return this.nfcUidReversed;
    }

    public String getRecord() {
        return this.record;
    }

    /**
     * Writes all state as a single Bundle built by toBundle. readFromParcel reads that Bundle
     * back, so the two methods must use the same keys.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = toBundle();
        dest.writeBundle(bundle);
    }

    /**
     * Masking with 0xFF reads a signed byte as 0 to 255, so (byte)0xFE counts as 254, not -2. The
     * valid range is 0 to 29 in normal mode and 0 to 61 in extended mode.
     */
    boolean isValidSymbolChar(boolean isExtended, int value) {
        value &= 0xff;
        return !isExtended ? value <= 29 : value <= 61;
    }

    /**
     * The terminator is the value just past each mode's valid range: 30 in normal mode and 62 in
     * extended mode.
     */
    boolean isTerminatorChar(boolean isExtended, int value) {
        value &= 0xff;
        return !isExtended ? value == 30 : value == 62;
    }

    boolean isEndMarker(int value) {
        value &= 0xff;
        return value == 254;
    }

    boolean isTildeChar(int value) {
        value &= 0xff;
        return value == 126;
    }

    /**
     * True for 112 through 125 inclusive. The bitwise | evaluates both comparisons but gives the
     * same result as ||.
     */
    boolean isFunctionChar(int value) {
        value &= 0xff;
        return !(value < 112 | value > 125);
    }

    boolean isQuestionChar(int value) {
        value &= 0xff;
        return value == 63;
    }


    /**
     * Returns the internal list itself, not a copy, so changes made by a caller are carried into
     * toBundle.
     */
    public ArrayList<String> getUhfList() {
        return uhfList;
    }

    public TagMemoryType getUhfDataType() {
        return uhfDataType;
    }

    public ArrayList<Integer> getUhfRssiList() {
        return uhfRssiList;
    }

    private void setCoordinates(boolean isNorth, boolean isWest, String latitude, String longitude) {
        this.latitude = parseCoordinate(latitude);
        this.longitude = parseCoordinate(longitude);
        if (isNorth) this.latitude = -this.latitude;
        if (isWest) this.longitude = -this.longitude;
    }

    // Converts a degrees-and-minutes value (dddmm.mmmm) to decimal degrees
    private float parseCoordinate(String x) {
        float a = 0.0f;
        if (x != null) {
            // A null string gives 0. Text that is not a number makes Float.valueOf throw
            // NumberFormatException.
            a = Float.valueOf(x.trim());
        }
        // The cast binds before the division, so this is integer division and gives whole degrees.
        // For 4807.038 it gives 48, and the remaining 7.038 minutes divided by 60 adds about
        // 0.1173, so the method returns about 48.1173.
        int b = (int) a / 100;
        float c = (a - (100 * b)) / 60;
        return b + c;
    }

    /**
     * Decrypts rawData, not its argument, using seed as the raw AES key. ECB without padding needs
     * rawData to be a whole number of 16-byte blocks and returns output of the same length.
     * Returns null when the cipher cannot be created or doFinal fails, and parseMsrData treats
     * null as no decryption.
     */
    private byte[] decryptAes(byte[] seed) {
        SecretKeySpec newKey = new SecretKeySpec(seed, EncryptionType.AES.name());
        Cipher cipher = null;
        byte[] decodedBytes = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, newKey);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            try {
                decodedBytes = cipher.doFinal(rawData);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }
        return decodedBytes;
    }

    /**
     * Restores the fields in the layout toBundle writes. Enums come back by indexing values() with
     * the stored ordinal, so reordering an enum changes what earlier bundles decode to, and an
     * ordinal out of range throws.
     */
    private void readFromParcel(Parcel src) {
        Bundle bundle = src.readBundle(ScanResult.class.getClassLoader());
        encrypted = bundle.getBoolean("_isEncrypted");
        dataLength = bundle.getInt("_dataLength");
        rawData = bundle.getByteArray("_rawData");
        data = bundle.getString("_data");
        gpsData = bundle.getString("_gpsData");
        record = bundle.getString("_record");
        nfcUid = bundle.getString("_nfcUID");
        nfcUidReversed = bundle.getString("_nfcUIDReversed");
        nfcData = bundle.getString("_nfcData");
        nfcRawData = bundle.getByteArray("_nfcRawData");
        msrData = bundle.getString("_msrData");
        msrRawData = bundle.getByteArray("_msrRawData");
        timestamp = (Date) bundle.getSerializable("_timestamp");
        dataType = DeviceType.values()[bundle.getInt("_dataType")];
        barcodeSymbology = BarcodeSymbology.values()[bundle.getInt("_barcodeSymbology")];
        nfcTag = CardType.values()[bundle.getInt("_nfcTag")];
        keyEvent = bundle.getString("_keyEvent");
        appStep = bundle.getInt("_appStep");
        // Compliance is stored under the _appDataType key, matching toBundle.
        compliance = ComplianceState.values()[bundle.getInt("_appDataType")];
        quantity = bundle.getInt("_appQuantity");
        longitude = bundle.getFloat("_longitude");
        latitude = bundle.getFloat("_latitude");
        uhfDataType = TagMemoryType.values()[bundle.getInt("_uhfDataType")];
        uhfList = bundle.getStringArrayList("_uhfList");
        uhfRssiList = bundle.getIntegerArrayList("_uhfRssiList");
        // The frequency list is always rebuilt non-null, because toBundle leaves the key out when
        // the list is empty.
        uhfFrequencyList = new ArrayList<>();
        double[] temp = bundle.getDoubleArray("_uhfFrequencyList");
        if (temp != null) {
            for (double t : temp) {
                uhfFrequencyList.add(t);
            }
        }
    }

    /**
     * Swaps from both ends toward the middle, in place: {1,2,3} becomes {3,2,1}. A middle element
     * stays where it is, and an empty array is left unchanged.
     */
    private static void reverseBytes(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte tmp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = tmp;
        }
    }

    /**
     * Acts only when the array length matches the declared length and the first byte is the 0xFF
     * marker; otherwise no field changes.
     */
    void parseBarcode(boolean isExtendedMode, int barcodeType, byte[] barcodeData, int barcodeDataLength) {
        if (barcodeData != null && barcodeData.length == barcodeDataLength) {
            if (barcodeData[0] == (byte) 0xFF) {
                dataType = DeviceType.BARCODE;
                try {
                    if (isExtendedMode) {
                        // The low six bits pick the symbology; a code past the table's end lands
                        // in the catch below.
                        barcodeSymbology = symbologiesExtended[barcodeType & 0x3F];
                    } else {
                        barcodeSymbology = symbologiesNormal[barcodeType & 0x3F];
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    barcodeSymbology = BarcodeSymbology.UNDEFINED;
                }
                // Example: type 0x86 gives symbology index 6, which is CODE128 in normal mode, and
                // appStep 2.
                appStep = (barcodeType & 0xC0) >> 6;
                // In the second byte, bit 7 flags noncompliance and bits 0 to 6 give the quantity,
                // so 0x85 means NONCOMPLIANT with quantity 5.
                if ((barcodeData[1] & 0x80) != 0) {
                    compliance = ComplianceState.NONCOMPLIANT;
                } else {
                    compliance = ComplianceState.COMPLIANT;
                }
                quantity = barcodeData[1] & 0x7F;
            }
        }
    }

    /**
     * data must be non-null. It is expected to end with the tag, then latitude,hemisphere; then
     * longitude,hemisphere; as in "ABC<G|P/S]4807.038,N;01131.000,E;". That input leaves data as
     * "ABC", latitude about 48.1173 and longitude about 11.5167. A tag missing a comma or
     * semicolon makes substring throw StringIndexOutOfBoundsException.
     */
    void parseGpsData() {
        int gpsTagIndex = data.indexOf("<G|P/S]");
        if (gpsTagIndex > -1) {
            String gpsData = data.substring(gpsTagIndex);
            data = data.substring(0, gpsTagIndex);
            String gps = gpsData.substring(gpsData.indexOf("]") + 1);
            int commaIndex = gps.indexOf(",");
            String latitude = gps.substring(0, commaIndex);
            gps = gps.substring(commaIndex + 1);
            int semicolonIndex = gps.indexOf(";");
            // isNorth is true unless the hemisphere is "N", and setCoordinates negates the
            // latitude when it is true, so only N latitudes stay positive. In the same way, only
            // "W" makes the longitude negative.
            boolean isNorth = !"N".equalsIgnoreCase(gps.substring(0, semicolonIndex));
            gps = gps.substring(semicolonIndex + 1);
            commaIndex = gps.indexOf(",");
            String longitude = gps.substring(0, commaIndex);
            gps = gps.substring(commaIndex + 1);
            semicolonIndex = gps.indexOf(";");
            boolean isWest = "W".equalsIgnoreCase(gps.substring(0, semicolonIndex));
            setCoordinates(isNorth, isWest, latitude, longitude);
            // Locale.US keeps '.' as the decimal separator, so the comma between the two numbers
            // is the only comma in the string.
            this.gpsData = String.format(Locale.US, "%f,%f", this.latitude, this.longitude);
        }
    }

    /**
     * Decodes rawData with the platform default charset, and only for key events. For any other
     * type, keyEvent is cleared to null.
     */
    void parseKeyEvent() {
        if (this.dataType == DeviceType.KEY_EVENT && rawData != null) {
            keyEvent = new String(rawData);
        } else {
            keyEvent = null;
        }
    }

    /**
     * Does nothing unless dataType is already MSR.
     */
    void parseMsrData(boolean decrypt, byte[] seed) {
        if (this.dataType == DeviceType.MSR) {
            boolean decoded = false;
            if (this.encrypted && decrypt) {
                byte[] decodedBytes = decryptAes(seed);
                if (decodedBytes != null) {
                    msrRawData = decodedBytes;
                    msrData = new String(msrRawData);
                    int recordTagIndex = msrData.indexOf("<M/S|R]");
                    // A tag found at index 0 leaves the text whole; otherwise everything from the
                    // tag onward is dropped.
                    if (recordTagIndex > 0) {
                        msrData = msrData.substring(0, recordTagIndex);
                    }
                    decoded = true;
                }
            }
            // Without a successful decryption, the MSR fields share the same array and string as
            // rawData and data.
            if (!decoded) {
                msrRawData = rawData;
                msrData = data;
            }
        }
    }


    void parseNfcData(KdcDeviceInfo info) {
        // Packed layout, used unless the model is KDC450UHF or raw NFC mode is on: byte 0 is the
        // UID length, the UID follows, and the payload starts at the fixed offset 16.
        if (info == null || (info.getModel() != KdcModel.KDC450UHF && !info.isRawNfcMode())) {
            if (rawData == null || rawData.length < 1) return;
            int uidLength = rawData[0];
            // A length byte above 127 reads as negative and is rejected, as is a UID longer than
            // the bytes after it. Example: {4, DE, AD, BE, EF, ...} gives nfcUid "DEADBEEF" and
            // nfcUidReversed "EFBEADDE".
            if (uidLength < 0 || uidLength > rawData.length - 1) return;
            byte[] uid = new byte[uidLength];
            System.arraycopy(rawData, 1, uid, 0, uidLength);
            nfcUid = ScanResult.toHex(uid);
            reverseBytes(uid);
            nfcUidReversed = ScanResult.toHex(uid);
            // With 16 bytes or fewer there is no payload, and nfcData and nfcRawData keep their
            // earlier values.
            if (rawData.length <= 16) return;
            nfcRawData = new byte[rawData.length - 16];
            System.arraycopy(rawData, 16, nfcRawData, 0, rawData.length - 16);
            nfcData = ScanResult.toHex(nfcRawData);
        } else {
            // Raw mode copies the whole buffer. rawData must be non-null here, because this branch
            // does not check it.
            nfcRawData = new byte[rawData.length];
            System.arraycopy(rawData, 0, nfcRawData, 0, rawData.length);
            if (info.getOutputFormat() == OutputFormat.BINARY) {
                nfcData = ScanResult.toHex(nfcRawData);
            } else {
                nfcData = new String(nfcRawData);
            }
        }
    }

    /**
     * Byte 0 is a TagMemoryType ordinal. It is followed by repeated records, each made of a length
     * byte L, an RSSI byte, a two-byte big-endian frequency and L-3 data bytes. Results are
     * appended, so calling this twice duplicates entries. info must be non-null once any record is
     * present.
     */
    void parseUhfData(KdcDeviceInfo info) {
        if (rawData == null) return;
        int index = 0;
        if (rawData.length >= 1) {
            TagMemoryType dataType = TagMemoryType.findByOrdinal(rawData[index] & 0xFF);
            // An unknown ordinal keeps the previous memory type, which is EPC by default.
            uhfDataType = (dataType != null) ? dataType : uhfDataType;
            index += 1;
        }
        while (index < rawData.length) {
            // This local shadows the dataLength field, which stays unchanged. A length byte below
            // 3, or one of 0x80 or above (negative as a byte), makes this value negative and ends
            // parsing.
            int dataLength = rawData[index] - 3;
            index += 1;
            // A record that runs past the buffer stops the loop; records parsed before it are
            // kept.
            if (!(dataLength < 0 || index + dataLength + 3 > rawData.length)) {
                // 0xFF maps to 0. Other values stay signed, so 0xC8 gives -56.
                int rssi = (rawData[index] == (byte) 0xFF) ? 0 : rawData[index];
                uhfRssiList.add(rssi);
                index += 1;
                // Example: {01, 07, C8, 03, 84, AA, BB, CC, DD} yields RSSI -56, frequency 0x0384
                // = 900 and, in binary output, data "AABBCCDD".
                uhfFrequencyList.add((double) ((rawData[index] & 0xFF) << 8) + (double) (rawData[index + 1] & 0xFF));
                index += 2;
                String uhfData;
                if (info.getOutputFormat() == OutputFormat.BINARY) {
                    uhfData = toHexRange(rawData, index, dataLength);
                } else {
                    uhfData = new String(rawData, index, dataLength);
                }
                uhfList.add((uhfData == null) ? "" : uhfData);

                index += dataLength;
            } else {
                break;
            }
        }
    }

    /**
     * Writes two uppercase hex digits per byte, so -1 prints as "FF". An empty array gives an
     * empty string.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder uid = new StringBuilder();
        for (byte b : bytes) uid.append(String.format("%02X", b & 0xFF));
        return uid.toString();
    }

    private static String toHexRange(byte[] bytes, int startIndex, int length) {
        StringBuilder uid = new StringBuilder();
        // Returns an empty string, not a partial result, when bytes is null or the range runs past
        // the end.
        if (bytes != null && startIndex + length <= bytes.length) {
            for (int i = 0; i < length; i++) {
                uid.append(String.format("%02X", bytes[startIndex + i] & 0xFF));
            }
        }
        return uid.toString();
    }

    /**
     * Enums go in as ordinals that readFromParcel turns back into constants with values(), so
     * every enum field must be non-null here. Frequencies are stored as a double array, and only
     * when the list is non-empty.
     */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("_isEncrypted", encrypted);
        bundle.putInt("_dataLength", dataLength);
        bundle.putByteArray("_rawData", rawData);
        bundle.putString("_data", data);
        bundle.putString("_gpsData", gpsData);
        bundle.putString("_record", record);
        bundle.putString("_nfcUID", nfcUid);
        bundle.putString("_nfcUIDReversed", nfcUidReversed);
        bundle.putString("_nfcData", nfcData);
        bundle.putByteArray("_nfcRawData", nfcRawData);
        bundle.putString("_msrData", msrData);
        bundle.putByteArray("_msrRawData", msrRawData);
        bundle.putSerializable("_timestamp", timestamp);
        bundle.putInt("_dataType", dataType.ordinal());
        bundle.putInt("_barcodeSymbology", barcodeSymbology.ordinal());
        bundle.putInt("_nfcTag", nfcTag.ordinal());
        bundle.putString("_keyEvent", keyEvent);
        bundle.putInt("_appStep", appStep);
        bundle.putInt("_appDataType", compliance.ordinal());
        bundle.putInt("_appQuantity", quantity);
        bundle.putFloat("_longitude", longitude);
        bundle.putFloat("_latitude", latitude);
        bundle.putInt("_uhfDataType", uhfDataType.ordinal());
        bundle.putStringArrayList("_uhfList", uhfList);
        bundle.putIntegerArrayList("_uhfRssiList", uhfRssiList);
        if (uhfFrequencyList.size() > 0) {
            double[] temp = new double[uhfFrequencyList.size()];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = uhfFrequencyList.get(i);
            }
            bundle.putDoubleArray("_uhfFrequencyList", temp);
        }

        return bundle;
    }

    /**
     * On the Parcel path, the no-arg constructor's defaults do not run, so every field takes its
     * value from the Bundle.
     */
    ScanResult(Parcel src) {
        readFromParcel(src);
    }

    /**
     * Android finds this static field named CREATOR to rebuild ScanResult objects from a Parcel.
     */
    public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
        public ScanResult createFromParcel(Parcel src) {
            return new ScanResult(src);
        }

        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
