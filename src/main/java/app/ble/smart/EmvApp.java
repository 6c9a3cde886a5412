/*
 * Holds one application entry. The empty constructor is followed by package setters that fill
 * index, type and data one at a time. The object crosses processes as a Bundle keyed "_index",
 * "_type" and "_data", and any field never set is sent as 0 or null.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One EMV application of a card: its index, type and data. Parcelled as one Bundle.
 */
public class EmvApp implements Parcelable {
    private short index;
    private short type;
    private byte[] data;

    EmvApp() {
    }

    void setIndex(short index) {
        this.index = index;
    }

    void setType(short type) {
        this.type = type;
    }

    /**
     * Stores the array reference, not a copy.
     */
    void setData(byte[] data) {
        this.data = data;
    }

    protected EmvApp(Parcel in) {
        // Rebuilds from the Bundle that writeToParcel writes. Renaming a key on only one side
        // silently loses that field, because the missing key reads as 0 or null.
        Bundle b = in.readBundle(EmvApp.class.getClassLoader());
        index = b.getShort("_index");
        type = b.getShort("_type");
        data = b.getByteArray("_data");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putShort("_index", index);
        b.putShort("_type", type);
        b.putByteArray("_data", data);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<EmvApp> CREATOR = new Parcelable.Creator<EmvApp>() {
        @Override
        public EmvApp createFromParcel(Parcel source) {
            return new EmvApp(source);
        }

        @Override
        public EmvApp[] newArray(int size) {
            return new EmvApp[size];
        }
    };
}
