/*
 * Card technologies, each paired with a numeric code and a display label equal to its constant
 * name.
 */
package app.ble.smart;

public enum CardType {

    NDEF_TYPE1(0x70, "NDEF_TYPE1"),
    NDEF_TYPE2(0x71, "NDEF_TYPE2"),
    RFID(0x72, "RFID"),
    CALYPSO(0x73, "CALYPSO"),
    MIFARE_4K(0x74, "MIFARE_4K"),
    TYPE_A(0x75, "TYPE_A"),
    TYPE_B(0x76, "TYPE_B"),
    FELICA(0x77, "FELICA"),
    JEWEL(0x78, "JEWEL"),
    MIFARE_1K(0x79, "MIFARE_1K"),
    MIFARE_UL_C(0x7A, "MIFARE_UL_C"),
    MIFARE_UL(0x7B, "MIFARE_UL"),
    MIFARE_DESFIRE(0x7C, "MIFARE_DESFIRE"),
    ISO15693(0x7D, "ISO15693"),
    /**
     * UNDEFINED uses code 0x00, apart from the 0x70 to 0x7D run that the other constants fill in
     * order.
     */
    UNDEFINED(0x00, "UNDEFINED");

    private final int code;
    private final String label;

    private CardType(int s, String labelString) {
        code = s;
        label = labelString;
    }

    public String getLabel(){
        return label;
    }
}
