/*
 * Catalogue of barcode, postal, OCR and MRZ symbologies. Each constant carries two bit positions
 * into SymbologyConfig's 8-byte enable mask, plus a display name and a numeric group. The first
 * position serves the MRZ-capable layout and the second serves the default layout; -1 means the
 * entry has no bit in that layout. listWithBitPosition and listSortedByAltBit build fresh
 * per-layout lists, which SymbologyConfig walks and may trim.
 */
package app.ble.smart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public enum BarcodeSymbology {
    UPCE(-1, 3, "UPCE", 1),
    CODE35(-1, 11, "Code 35", 1),
    BOOKLANDEAN(-1, 12, "BooklandEAN", 1),
    EAN13WADDON(-1, 13, "EAN13wAddon", 1),
    EAN8WADDON(-1, 14, "EAN8wAddon", 1),
    UPCAWADDON(-1, 15, "UPCAwAddon", 1),
    UPCEWADDON(-1, 16, "UPCEwAddon", 1),
    GS1128(-1, 9, "GS1-128", 1),
    ITF14(-1, 5, "ITF 14", 1),
    CODABAR(0, 8, "Codabar", 1),
    CODE11(1, -1, "Code 11", 1),
    CODE32(2, -1, "Code 32", 1),
    CODE39(3, 4, "Code 39", 1),
    CODE93(4, 10, "Code 93", 1),
    CODE128(5, 6, "Code 128", 1),
    EAN8(6, 1, "EAN-8", 1),
    EAN13(7, 0, "EAN-13", 1),
    GS1_COMPOSIT(8, -1, "GS1 Composite", 1),
    I2OF5(9, 7, "I2of5", 1),
    MATRIX2OF5(10, -1, "Matrix 2of5", 1),
    MSI(11, -1, "MSI", 1),
    PLESSEY_CODE(12, -1, "Plessey", 1),
    POSICODE(13, -1, "PosiCode", 1),
    GS1_OMNI(14, 17, "GS1 Omni", 1),
    GS1_LIMITED(15, 18, "GS1 Limited", 1),
    GS1_EXPANDED(16, 19, "GS1 Expanded", 1),
    S2OF5IND(17, -1, "S2of5 Ind", 1),
    S2OF5IATA(18, -1, "S20f5 IATA", 1),
    TLC39(19, -1, "TLC39", 1),
    TELEPEN(20, -1, "Telepen", 1),
    TRIOPTIC(21, -1, "Trioptic", 1),
    UPCA(22, 2, "UPCA", 1),
    UPCE0(23, -1, "UPCE0", 1),
    UPCE1(24, -1, "UPCE1", 1),

    /* 2D */
    AZTEC_CODE(32, -1, "Aztec Code", 2),
    AZTEC_RUNES(33, -1, "Aztec Runes", 2),
    CODABLOCK_F(34, -1, "Codablock F", 2),
    CODE16K(35, -1, "Code 16K", 2),
    CODE49(36, -1, "Code 49", 2),
    DATA_MATRIX(37, -1, "Data Matrix", 2),
    MAXICODE(38, -1, "Maxi Code", 2),
    MICROPDF417(39, -1, "MicroPDF417", 2),
    PDF417(40, -1, "PDF417", 2),
    QR_CODE(41, -1, "QR Code", 2),
    HANXIN(42, -1, "HanXin Code", 2),

    POSTNET(44, -1, "Postnet", 3),
    PLANET_CODE(45, -1, "Planet Code", 3),
    BRITISH_POST(46, -1, "UK Post", 3),
    CANADIAN_POST(47, -1, "Canada Post", 3),
    KIX_POST(48, -1, "KIX Post", 3),
    AUSTRALIAN_POST(49, -1, "Aus Post", 3),
    JAPANESE_POST(50, -1, "Japan Post", 3),

    CHINA_POST(51, -1, "China Post", 4),
    KOREA_POST(52, -1, "Korea Post", 4),
    
    OCR_OFF(56, -1, "OCR Off", 5),
    OCR_A(57, -1, "OCR A", 5),
    OCR_B(58, -1, "OCR B", 5),
    OCR_US_CURRENCY(59, -1, "OCR USC", 5),
    OCR_MICR_E13B(60, -1, "OCR MICR", 5),
    OCR_SEMI_FONT(61, -1, "OCR SEMI", 5),

    UNDEFINED(-1, -1, "UNDEFINED", 6),
    OCR(-1, -1, "OCR", 6),
    VERICODE(-1, -1, "VeriCode", 6),
    GS1_DATABAR(-1, -1, "GS1 Databar", 6),
    NO_READ(-1, -1, "No Read", 6),
    DRIVER_LICENSE(-1, -1, "Driver License", 6),
    GS1_DATA_MATRIX(-1, -1, "GS1 Data Matrix", 6),
    
    MRZ(56, -1, "MRZ", 7),

    SOCIAL(-1, -1, "Social", 6);
    

    /**
     * Bit index in the MRZ-capable layout, where the byte is position / 8, so 56 falls in byte 7.
     * OCR_OFF and MRZ both hold 56, but SymbologyConfig handles the OCR entries and MRZ in their
     * own switch cases, so this value is never used as a bit for them.
     */
    private final int bitPosition;
    /**
     * Bit index in the default layout; the twenty entries that have one use 0 through 19 once
     * each, so they fit in bytes 0 to 2 (19 / 8 = 2).
     */
    private final int altBitPosition;
    private final String displayName;
    /**
     * Group number, 1 through 7 as written in the constants, with 2 given to the entries under the
     * 2D heading.
     */
    private final int category;

    BarcodeSymbology(int bitPosition, int altBitPosition, String displayName, int category) {
        this.bitPosition = bitPosition;
        this.altBitPosition = altBitPosition;
        this.displayName = displayName;
        this.category = category;
    }

    /**
     * Keeps declaration order and returns a new list on every call, so a caller such as initForMrz
     * can remove entries without affecting later calls.
     */
    static ArrayList<BarcodeSymbology> listWithBitPosition() {

        ArrayList<BarcodeSymbology> list = new ArrayList<>();

        for (BarcodeSymbology symbology : BarcodeSymbology.values()) {
            if (symbology.getBitPosition() != -1)
                list.add(symbology);
        }

        return list;
    }

    /**
     * Returns a new list holding only entries with an alt bit, in ascending alt-bit order.
     */
    static ArrayList<BarcodeSymbology> listSortedByAltBit() {
        ArrayList<BarcodeSymbology> list = new ArrayList<>();

        for (BarcodeSymbology symbology: BarcodeSymbology.values()) {
            if (symbology.getAltBitPosition() != -1) {
                list.add(symbology);
            }
        }

        // Sorts ascending, so the result starts with EAN13 (0) and ends with GS1_EXPANDED (19),
        // whatever the declaration order.
        Collections.sort(list, new Comparator<BarcodeSymbology>() {
            @Override
            public int compare(BarcodeSymbology symb1, BarcodeSymbology symb2) {
                return Integer.compare(symb1.getAltBitPosition(), symb2.getAltBitPosition());
            }
        });

        return list;
    }

    int getBitPosition() {
        return bitPosition;
    }

    int getAltBitPosition() {
        return altBitPosition;
    }
}
