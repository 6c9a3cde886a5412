/*
 * Pairs an account type with its id bytes. Both travel through one Bundle under "_type" and "_id",
 * and the Parcel constructor reads them back with the same keys and types.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One account of an IC cash card: its type and id. Parcelled as one Bundle.
 */
public class CashAccount implements Parcelable {
    private short type;
    private byte[] id;

    /**
     * Keeps the caller's id array itself, not a copy, so later changes to that array show through
     * here.
     */
    CashAccount(short type, byte[] id) {
        this.type = type;
        this.id = id;
    }

    protected CashAccount(Parcel in) {
        Bundle b = in.readBundle(CashAccount.class.getClassLoader());
        // An absent key gives 0 for the type and null for the id, so the keys must match
        // writeToParcel exactly.
        type = b.getShort("_type");
        id = b.getByteArray("_id");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putShort("_type", type);
        b.putByteArray("_id", id);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<CashAccount> CREATOR = new Parcelable.Creator<CashAccount>() {
        @Override
        public CashAccount createFromParcel(Parcel source) {
            return new CashAccount(source);
        }

        @Override
        public CashAccount[] newArray(int size) {
            return new CashAccount[size];
        }
    };
}
