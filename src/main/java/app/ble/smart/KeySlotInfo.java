/*
 * Holds a slot number and two byte arrays, kcv and vanCode, and sends them across processes packed
 * into one Bundle, rebuilt through CREATOR.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KeySlotInfo implements Parcelable {

    byte[] kcv;
    byte[] vanCode;
    short slotNumber;

    /**
     * Protected, so instances come from a Parcel through CREATOR or through a subclass.
     */
    protected KeySlotInfo(Parcel in){
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in){
        // Keys must match writeToParcel. A missing _slotNumber reads as 0, and missing arrays read
        // as null.
        Bundle b = in.readBundle(KeySlotInfo.class.getClassLoader());

        this.slotNumber = b.getShort("_slotNumber");
        this.kcv = b.getByteArray("_kcv");
        this.vanCode = b.getByteArray("_vanCode");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // One Bundle per slot, so a Parcelable array such as the one in DeviceStatus carries each
        // slot separately.
        Bundle b = new Bundle();
        b.putShort("_slotNumber", slotNumber);
        b.putByteArray("_kcv", kcv);
        b.putByteArray("_vanCode", vanCode);

        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<KeySlotInfo> CREATOR = new Parcelable.Creator<KeySlotInfo>()
    {
        @Override
        public KeySlotInfo createFromParcel(Parcel source){
            return new KeySlotInfo(source);
        }
        @Override
        public KeySlotInfo[] newArray(int size){
            return new KeySlotInfo[size];
        }
    };
}
