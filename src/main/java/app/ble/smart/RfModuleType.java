/*
 * RF module variants; findByOrdinal scans all values and returns the constant with that ordinal,
 * or null when the ordinal is out of range.
 */
package app.ble.smart;

public enum RfModuleType {
    MODULE_DETACHED,
    MODULE_0_5W_TYPE1,
    MODULE_1_0W_TYPE1,
    MODULE_1_0W_TYPE2,
    MODULE_0_5W_TYPE2,
    MODULE_1_0W_TYPE3,
    MODULE_1_0W_TYPE4
    ;

    static RfModuleType findByOrdinal(int ordinal) {

        RfModuleType result = null;
        for (RfModuleType value : values()) {
            if (ordinal == value.ordinal()) {
                result = value;
            }
        }

        return result;
    }
}
