/*
 * Carries five byte arrays from a card and moves them between processes as a Parcelable.
 * writeToParcel packs every array into one Bundle under a fixed key. CREATOR rebuilds an instance
 * through the Parcel constructor, which reads that same Bundle back.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CardData implements Parcelable {

    /**
     * Stores the given arrays by reference, without copying. Any of them may be null.
     */
    CardData(byte[] issuerCode, byte[] track3Data, byte[] cardSerialNumber, byte[] bypassPIN, byte[] encryptedData)
    {
        this.issuerCode = issuerCode;
        this.track3Data = track3Data;
        this.cardSerialNumber = cardSerialNumber;
        this.bypassPin = bypassPIN;
        this.encryptedData = encryptedData;
    }

    private byte []	issuerCode;
    private byte [] track3Data;
    private byte [] cardSerialNumber;
    private byte [] bypassPin;
    private byte [] encryptedData;

    private void readFromParcel(Parcel in){
        // The keys read here must match writeToParcel exactly, including the "bypassPIN" spelling.
        // A key missing from the Bundle leaves its field null.
        Bundle b = in.readBundle(CardData.class.getClassLoader());

        this.issuerCode = b.getByteArray("issuerCode");
        this.track3Data = b.getByteArray("track3Data");
        this.cardSerialNumber = b.getByteArray("cardSerialNumber");
        this.bypassPin = b.getByteArray("bypassPIN");
        this.encryptedData = b.getByteArray("encryptedData");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle b = new Bundle();
        b.putByteArray("issuerCode", issuerCode);
        b.putByteArray("track3Data", track3Data);
        b.putByteArray("cardSerialNumber", cardSerialNumber);
        b.putByteArray("bypassPIN", bypassPin);
        b.putByteArray("encryptedData", encryptedData);
        // The whole object goes out as a single Bundle, so readFromParcel must read exactly one
        // Bundle back in its place.
        dest.writeBundle(b);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public CardData createFromParcel(Parcel source){
            return new CardData(source);
        }
        @Override
        public CardData[] newArray(int size){
            return new CardData[size];
        }
    };

    CardData(Parcel in) {
        readFromParcel(in);
    }
}
