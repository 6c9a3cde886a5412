/*
 * Wraps a byte array of status bits, setting, clearing and testing bits in its last byte through
 * ByteUtil.bitMask of each StatusBit ordinal.
 */
package app.ble.smart;

public class StatusFlags {

    private byte[] flags;

    public StatusFlags(byte[] flagsBytes){
        // A null or empty array becomes one zero byte. Otherwise the caller's array is kept
        // uncopied, so setFlag changes it too.
        if(flagsBytes == null || flagsBytes.length < 1) {
            flags = new byte[1];
            flags[0] = 0x00;
        }
        else flags = flagsBytes;
    }

    // Flag bits live in the last byte
    public void setFlag(StatusBit b, boolean high){
        if(high) flags[flags.length - 1] |= ByteUtil.bitMask(b.ordinal());
        else flags[flags.length - 1] &= ~ByteUtil.bitMask(b.ordinal());
    }

    public byte[] getFlags(){
        return flags;
    }

    public boolean isFlagSet(StatusBit b){
        // Only the last byte is tested; earlier bytes never affect the result.
        return (ByteUtil.bitMask(b.ordinal()) & flags[flags.length - 1]) > 0;
    }
}
