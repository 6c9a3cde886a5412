/*
 * Holds the device's reported status and settings. Package-private setters fill it field by field,
 * decoding raw reply bytes, and public getters read it back. Byte arrays become strings, and
 * switch values become booleans where exactly 1 means on. Two-byte counts go through
 * ByteUtil.bytesToInt. The object crosses process boundaries as a Parcelable: writeToParcel packs
 * every field into one Bundle under an underscore-prefixed key, and the Parcel constructor used by
 * CREATOR reads the same keys back, so the two key lists must stay identical.
 */
package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class DeviceStatus implements Parcelable {

    /**
     * Package-private, so instances are made inside this package and then filled through the
     * setters below.
     */
    DeviceStatus() {}

    /**
     * Stays 0 until a setter or an incoming parcel sets it.
     */
    private int retCode = 0;
    private short cardTarget;
    private String serialNumber;
    private String loaderVersion;
    private String firmwareVersion;
    private String applicationVersion;
    private String stringVersion;
    private String bluetoothVersion;
    private short barcodeType;
    private short msrCapability;
    private short batteryStatus;
    private short keyToneVolume;
    private short beepVolume;
    private short beepSoundFlag;
    private short beepPowerOn;
    private short beepBarcodeScan;
    private short beepConnection;
    private short track1NullAllow;
    private short track2NullAllow;
    private short track3NullAllow;
    private int numOfEmvBatchData;
    private String btName;
    private boolean msrEnabled;
    private boolean nfcEnabled;
    private short messageFormat;
    private boolean keypadMenuEntryEnabled;
    private short emvFallbackCondition;
    private Calendar date;
    private byte[] rklSerialNumber;
    private byte[] rklSerialNumberSignature;
    private byte[] kdcPublicKey;
    private short rklPubKey;
    private byte[] kdcPublicKeySignature;
    private byte[] randomNumber;
    private byte[] ktcHWModelNumber;
    private byte[] kiccSessionKey;
    /**
     * Per-slot key entries, carried through the parcel as a Parcelable array.
     */
    private KeySlotInfo[] kcvs;
    private byte locales;

    void setRetCode(int retCode){
        this.retCode = retCode;
    }

    void setRetCodeFromBytes(byte[] data, int start) {
        // Takes exactly the two bytes at start and start + 1 and hands them to
        // ByteUtil.bytesToInt. data must hold at least start + 2 bytes, or the array access throws
        // ArrayIndexOutOfBoundsException.
        retCode = ByteUtil.bytesToInt(new byte[]{data[start], data[start + 1]});
    }

    void setNumOfEmvBatchDataFromBytes(byte[] data, int start) {
        // Same two-byte read as setRetCodeFromBytes, at the given start, with the same bounds
        // rule.
        numOfEmvBatchData = ByteUtil.bytesToInt(new byte[]{data[start], data[start+1]});
    }

    void setSerialNumber(byte[] serialNumber) {
        // Decodes with the platform default charset, as the other string setters below do. A null
        // array throws NullPointerException.
        this.serialNumber = new String(serialNumber);
    }

    void setLoaderVersion(byte[] loaderVersion) {
        this.loaderVersion = new String(loaderVersion);
    }

    void setFirmwareVersion(byte[] firmwareVersion) {
        this.firmwareVersion = new String(firmwareVersion);
    }

    void setApplicationVersion(byte[] applicationVersion) {
        this.applicationVersion = new String(applicationVersion);
    }

    void setBluetoothVersion(byte[] bluetoothVersion) {
        this.bluetoothVersion = new String(bluetoothVersion);
    }

    void setBarcodeType(short barcodeType) {
        this.barcodeType = barcodeType;
    }

    void setBatteryStatus(short batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    void setKeyToneVolume(short keyToneVolume) {
        this.keyToneVolume = keyToneVolume;
    }

    void setBeepVolume(short beepVolume) {
        this.beepVolume = beepVolume;
    }

    void setBeepSoundFlag(short beepSoundFlag) {
        this.beepSoundFlag = beepSoundFlag;
    }

    void setBeepPowerOn(short beepPowerOn) {
        this.beepPowerOn = beepPowerOn;
    }

    void setBeepBarcodeScan(short beepBarcodeScan) {
        this.beepBarcodeScan = beepBarcodeScan;
    }

    void setBeepConnection(short beepConnection) {
        this.beepConnection = beepConnection;
    }

    void setBtName(byte[] btName) {
        this.btName = new String(btName);
    }

    // Bit 0 enables MSR, bit 1 enables NFC
    void setEnabledFlags(short enabledFlags) {
        // Both flags are cleared first, so a zero bit turns its flag off. For example, 2 gives MSR
        // off and NFC on, and 3 turns both on.
        msrEnabled = false;
        nfcEnabled = false;
        if((enabledFlags & 1) == 1)
            msrEnabled = true;
        if((enabledFlags & 2) == 2)
            nfcEnabled = true;
    }

    // The extended info carries the MSR and NFC flags in two separate bytes, 1 meaning on.
    void setMsrEnabled(short msrEnabled) {
        // Any value other than exactly 1, such as 2 or 0xFF, reads as off, and so it does for NFC
        // below.
        this.msrEnabled = msrEnabled == 1;
    }

    void setNfcEnabled(short nfcEnabled) {
        this.nfcEnabled = nfcEnabled == 1;
    }

    void setTrack1NullAllow(short track1NullAllow) {
        this.track1NullAllow = track1NullAllow;
    }

    // The two key bytes at offset.
    void setKdcPublicKey(byte[] data, int offset) {
        // Replaces any earlier value with a fresh two-byte array. offset + 1 must lie inside data.
        kdcPublicKey = new byte[]{data[offset], data[offset + 1]};
    }

    void setRklPubKey(short rklPubKey) {
        this.rklPubKey = rklPubKey;
    }

    void setKeypadMenuEntryEnabled(short keypadMenuEntryEnabled) {
        // Only 1 sets this true; every other value sets it false.
        this.keypadMenuEntryEnabled = keypadMenuEntryEnabled == 1;
    }



    // GETTERS:
    public int getRetCode(){
        return this.retCode;
    }

    public String getBluetoothVersion(){ return bluetoothVersion; }

    public short getKeyToneVolume(){ return keyToneVolume; }

    /**
     * These beep getters report true only when the stored short is exactly 1, so other nonzero
     * values read as off.
     */
    public boolean isBeepSoundOn(){ return beepSoundFlag == 1; }

    public short getBeepVolume() { return beepVolume; }

    public boolean isBeepPowerOn() { return beepPowerOn == 1; }

    public boolean isBeepConnectionOn() { return beepConnection == 1; }

    public String getSerialNumber(){ return serialNumber; }

    public String getFirmwareVersion(){ return firmwareVersion; }

    public String getLoaderVersion(){ return loaderVersion; }

    /**
     * Returns the raw short exactly as it was set, with no scaling here.
     */
    public short getBatteryStatus() { return batteryStatus; }

    public String getApplicationVersion() { return applicationVersion; }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private void readFromParcel(Parcel in){
        // The class loader lets the Bundle unmarshal the KeySlotInfo entries stored under _kcvs.
        // Without it, those classes may not be found.
        Bundle b = in.readBundle(DeviceStatus.class.getClassLoader());


        // Each key matches its put call in writeToParcel. A key absent from the Bundle yields the
        // Bundle default: 0, false or null.
        this.retCode = b.getInt("_retCode");
        this.cardTarget = b.getShort("_cardTarget");
        this.serialNumber = b.getString("_serialNumber");
        this.loaderVersion = b.getString("_loaderVersion");
        this.firmwareVersion = b.getString("_firmwareVersion");
        this.applicationVersion = b.getString("_applicationVersion");
        this.stringVersion = b.getString("_stringVersion");
        this.bluetoothVersion = b.getString("_bluetoothVersion");
        this.barcodeType = b.getShort("_barcodeType");
        this.msrCapability = b.getShort("_msrCapability");
        this.batteryStatus = b.getShort("_batteryStatus");
        this.keyToneVolume = b.getShort("_keyToneVolume");
        this.beepVolume = b.getShort("_beepVolume");
        this.beepSoundFlag = b.getShort("_beepSoundFlag");
        this.beepPowerOn = b.getShort("_beepPowerOn");
        this.beepBarcodeScan = b.getShort("_beepBarcodeScan");
        this.beepConnection = b.getShort("_beepConnection");
        this.track1NullAllow = b.getShort("_track1NullAllow");
        this.track2NullAllow = b.getShort("_track2NullAllow");
        this.track3NullAllow = b.getShort("_track3NullAllow");
        // The key spells EMV in capitals, unlike the field. writeToParcel uses the same spelling,
        // so both must change together.
        this.numOfEmvBatchData = b.getInt("_numOfEMVBatchData");
        this.btName = b.getString("_btName");
        this.msrEnabled = b.getBoolean("_msrEnabled");
        this.nfcEnabled = b.getBoolean("_nfcEnabled");
        this.messageFormat = b.getShort("_messageFormat");
        this.keypadMenuEntryEnabled = b.getBoolean("_keypadMenuEntryEnabled");
        this.emvFallbackCondition = b.getShort("_emvFallbackCondition");
        // The date travels by Java serialization, so this cast expects the writer to have stored a
        // Calendar or null.
        this.date = (Calendar)b.getSerializable("_date");
        this.rklSerialNumber = b.getByteArray("_rklSerialNumber");
        this.rklSerialNumberSignature = b.getByteArray("_rklSerialNumber_Signature");
        this.kdcPublicKey = b.getByteArray("_kdcPublicKey");
        this.rklPubKey = b.getShort("_rklPubKey");
        this.kdcPublicKeySignature = b.getByteArray("_kdcPublicKey_Signature");
        this.randomNumber = b.getByteArray("_randomNumber");
        this.ktcHWModelNumber = b.getByteArray("_ktcHWModelNumber");
        this.kiccSessionKey = b.getByteArray("_kiccSessionKey");
        this.kcvs = (KeySlotInfo[]) b.getParcelableArray("_kcvs");
        this.locales = b.getByte("_locales");
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes into one Bundle, so the order of puts inside it does not matter.
        // readFromParcel, though, must read exactly one Bundle in its place.
        Bundle b = new Bundle();

        b.putInt("_retCode", retCode);
        b.putShort("_cardTarget", cardTarget);
        b.putString("_serialNumber", serialNumber);
        b.putString("_loaderVersion", loaderVersion);
        b.putString("_firmwareVersion", firmwareVersion);
        b.putString("_applicationVersion", applicationVersion);
        b.putString("_stringVersion", stringVersion);
        b.putString("_bluetoothVersion", bluetoothVersion);
        b.putShort("_barcodeType", barcodeType);
        b.putShort("_msrCapability", msrCapability);
        b.putShort("_batteryStatus", batteryStatus);
        b.putShort("_keyToneVolume", keyToneVolume);
        b.putShort("_beepVolume", beepVolume);
        b.putShort("_beepSoundFlag", beepSoundFlag);
        b.putShort("_beepPowerOn", beepPowerOn);
        b.putShort("_beepBarcodeScan", beepBarcodeScan);
        b.putShort("_beepConnection", beepConnection);
        b.putShort("_track1NullAllow", track1NullAllow);
        b.putShort("_track2NullAllow", track2NullAllow);
        b.putShort("_track3NullAllow", track3NullAllow);
        b.putInt("_numOfEMVBatchData", numOfEmvBatchData);
        b.putString("_btName", btName);
        b.putBoolean("_msrEnabled", msrEnabled);
        b.putBoolean("_nfcEnabled", nfcEnabled);
        b.putShort("_messageFormat", messageFormat);
        b.putBoolean("_keypadMenuEntryEnabled", keypadMenuEntryEnabled);
        b.putShort("_emvFallbackCondition", emvFallbackCondition);
        b.putSerializable("_date", date);
        b.putByteArray("_rklSerialNumber", rklSerialNumber);
        b.putByteArray("_rklSerialNumber_Signature", rklSerialNumberSignature);
        b.putByteArray("_kdcPublicKey", kdcPublicKey);
        b.putShort("_rklPubKey", rklPubKey);
        b.putByteArray("_kdcPublicKey_Signature", kdcPublicKeySignature);
        b.putByteArray("_randomNumber", randomNumber);
        b.putByteArray("_ktcHWModelNumber", ktcHWModelNumber);
        b.putByteArray("_kiccSessionKey", kiccSessionKey);
        b.putParcelableArray("_kcvs", kcvs);
        b.putByte("_locales", locales);

        dest.writeBundle(b);
    }

    /**
     * Builds instances through the Parcel constructor, which restores every field from the single
     * Bundle.
     */
    public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>()
    {
        @Override
        public DeviceStatus createFromParcel(Parcel source){
            return new DeviceStatus(source);
        }
        @Override
        public DeviceStatus[] newArray(int size){
            return new DeviceStatus[size];
        }
    };

    /**
     * Restores the full state written by writeToParcel; fields whose keys are missing keep the
     * Bundle defaults.
     */
    DeviceStatus(Parcel in){
        readFromParcel(in);
    }

}
