/*
 * Holds one fixed-length encrypted block. parse copies a valid block into data, and the Parcel
 * constructor and writeToParcel carry that array through a Bundle under the key "_data". A fresh
 * instance keeps null data until parse succeeds.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One 96-byte encrypted card data block, kept as received. Parcelled as one Bundle.
 */
public class CardDataEncSpec2 implements Parcelable {
    private static final int LENGTH = 96;

    private byte[] data;

    CardDataEncSpec2() {
    }

    // Takes a copy of a 96-byte block; any other length is refused.
    boolean parse(byte[] block) {
        // The length must be exactly 96. A rejected block leaves any earlier data untouched, so
        // callers must check the boolean result.
        if (block == null || block.length != LENGTH) {
            return false;
        }
        // Copying keeps later changes to the caller's array from reaching this object.
        data = new byte[LENGTH];
        System.arraycopy(block, 0, data, 0, LENGTH);
        return true;
    }

    protected CardDataEncSpec2(Parcel in) {
        // Reads the Bundle that writeToParcel writes, so the "_data" key must stay the same on
        // both sides.
        Bundle b = in.readBundle(CardDataEncSpec2.class.getClassLoader());
        data = b.getByteArray("_data");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putByteArray("_data", data);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<CardDataEncSpec2> CREATOR = new Parcelable.Creator<CardDataEncSpec2>() {
        @Override
        public CardDataEncSpec2 createFromParcel(Parcel source) {
            return new CardDataEncSpec2(source);
        }

        @Override
        public CardDataEncSpec2[] newArray(int size) {
            return new CardDataEncSpec2[size];
        }
    };
}
