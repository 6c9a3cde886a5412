/*
 * ERASE or SELECT. fromOrdinal returns null for any index other than 0 or 1.
 */
package app.ble.smart;

public enum MemoryOperation {
    ERASE,
    SELECT;

    static MemoryOperation fromOrdinal(int i){
        for(MemoryOperation e : values())
            if(e.ordinal() == i)
                return e;
        return null;
    }
}
