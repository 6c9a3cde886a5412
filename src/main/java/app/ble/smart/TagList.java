/*
 * The constructor copies the first len bytes out of the caller's buffer; writeToParcel wraps the
 * array in a Bundle, and CREATOR rebuilds it through the Parcel constructor.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The TLV-coded tags of a card transaction, kept as received. Parcelled as one Bundle.
 */
public class TagList implements Parcelable {
    private byte[] data;

    // The first len bytes of data.
    TagList(byte[] data, int len) {
        // A fresh array, so later reuse of the caller's buffer leaves the tags unchanged; a
        // negative len, or one past the buffer's end, throws.
        this.data = new byte[len];
        System.arraycopy(data, 0, this.data, 0, len);
    }

    protected TagList(Parcel in) {
        Bundle b = in.readBundle(TagList.class.getClassLoader());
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

    public static final Parcelable.Creator<TagList> CREATOR = new Parcelable.Creator<TagList>() {
        @Override
        public TagList createFromParcel(Parcel source) {
            return new TagList(source);
        }

        @Override
        public TagList[] newArray(int size) {
            return new TagList[size];
        }
    };
}
