package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the connected reader is and what it supports, built from its serial number ("M") and
 * filled in by KdcReader.configureReader. The model is the third character of a serial of ten or
 * more characters: 'm' is SKXPRO, 'n' is SKX5, anything else UNKNOWN. Both models have Bluetooth
 * and storage; SKXPRO has a camera engine (OCR, 8-byte symbology and option tables), SKX5 a laser
 * engine (4-byte tables). SKXPRO takes the add-on modules (NFC, UHF, MSR/IC): whether one is
 * attached is asked of the reader. No model here is a POS or MRZ reader, and all use the plain
 * framing. Parcelled as one Bundle.
 */
public class CardResponse implements Parcelable {
    private String serialNumber;
    private KdcModel model;
    private String text;
    private OutputMode packetMode;
    private boolean rfEnabled;
    private boolean auxMode;
    private OutputFormat outputFormat;
    private RfModuleType moduleType;
    private String btName;
    private String btAddress;
    private String btVersion;

    CardResponse(String serialNumber) {
        this.serialNumber = serialNumber;
        this.model = modelOf(serialNumber);
    }

    private static KdcModel modelOf(String serialNumber) {
        if (serialNumber == null || serialNumber.length() < 10) {
            return KdcModel.UNKNOWN;
        }
        switch (serialNumber.charAt(2)) {
            case 'm':
                return KdcModel.SKXPRO;
            case 'n':
                return KdcModel.SKX5;
            default:
                return KdcModel.UNKNOWN;
        }
    }

    public KdcModel getModel() {
        return model;
    }

    public KdcModel getProductType() {
        return model;
    }

    public String getModelName() {
        return model.name();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    // The reply to "IC" passes when the reader gave one.
    boolean verifyIc(String ic) {
        return ic != null && !ic.isEmpty();
    }

    // The firmware text the reader gives for "V".
    public String getText() {
        return text;
    }

    void setDeviceSerial(String text) {
        this.text = text;
    }

    public String getFirmwareVersion() {
        return text;
    }

    // Put before the data when "attach serial" is on.
    String getPrefix() {
        return serialNumber;
    }

    void setPacketMode(OutputMode packetMode) {
        this.packetMode = packetMode;
    }

    void setRfEnabled(boolean rfEnabled) {
        this.rfEnabled = rfEnabled;
    }

    void setAuxMode(boolean auxMode) {
        this.auxMode = auxMode;
    }

    OutputFormat getOutputFormat() {
        return outputFormat;
    }

    void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    RfModuleType getModuleType() {
        return moduleType;
    }

    void setModuleType(RfModuleType moduleType) {
        this.moduleType = moduleType;
    }

    void setBtName(String btName) {
        this.btName = btName;
    }

    void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    void setBtVersion(String btVersion) {
        this.btVersion = btVersion;
    }

    // =================================================================================
    // Capabilities by model
    // =================================================================================

    private boolean isKnown() {
        return model == KdcModel.SKXPRO || model == KdcModel.SKX5;
    }

    public boolean isBluetooth() {
        return isKnown();
    }

    public boolean hasBluetooth() {
        return isBluetooth();
    }

    boolean hasStorage() {
        return isKnown();
    }

    boolean isOcrSupported() {
        return model == KdcModel.SKXPRO;
    }

    // The second option word is sent exactly when the reader reads 8-byte tables.
    boolean hasExtendedOptions() {
        return isOcrSupported();
    }

    boolean isOcrModule() {
        return false;
    }

    boolean isMrzModule() {
        return false;
    }

    boolean isMrzSupported() {
        return false;
    }

    boolean supportsMrz() {
        return false;
    }

    boolean isExtendedMrz() {
        return false;
    }

    boolean isPos() {
        return false;
    }

    boolean isPacketCapable() {
        return false;
    }

    boolean hasSecureInfo() {
        return model == KdcModel.SKXPRO;
    }

    boolean isFeatureEnabled() {
        return model == KdcModel.SKXPRO;
    }

    boolean isCardCapable() {
        return model == KdcModel.SKXPRO;
    }

    boolean isModuleCapable() {
        return model == KdcModel.SKXPRO;
    }

    boolean hasModuleInfo() {
        return model == KdcModel.SKXPRO;
    }

    boolean isRawNfcMode() {
        return false;
    }

    boolean hasUnknownDump() {
        return false;
    }

    boolean isStreamed() {
        return false;
    }

    boolean useExtended() {
        return false;
    }

    boolean usesAltFraming() {
        return false;
    }

    public boolean keepsDeviceTime() {
        return false;
    }

    public boolean hasDisplay() {
        return false;
    }

    public boolean hasMenuBarcode() {
        return false;
    }

    public boolean hasMfi() {
        return false;
    }

    public boolean hasVibrator() {
        return false;
    }

    public boolean isScanIfConnectSupported() {
        return false;
    }

    // =================================================================================
    // Parcel
    // =================================================================================

    protected CardResponse(Parcel in) {
        Bundle b = in.readBundle(CardResponse.class.getClassLoader());
        serialNumber = b.getString("_serialNumber");
        model = KdcModel.valueOf(b.getString("_model"));
        text = b.getString("_text");
        packetMode = (OutputMode) b.getSerializable("_packetMode");
        rfEnabled = b.getBoolean("_rfEnabled");
        auxMode = b.getBoolean("_auxMode");
        outputFormat = (OutputFormat) b.getSerializable("_outputFormat");
        moduleType = (RfModuleType) b.getSerializable("_moduleType");
        btName = b.getString("_btName");
        btAddress = b.getString("_btAddress");
        btVersion = b.getString("_btVersion");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString("_serialNumber", serialNumber);
        b.putString("_model", model.name());
        b.putString("_text", text);
        b.putSerializable("_packetMode", packetMode);
        b.putBoolean("_rfEnabled", rfEnabled);
        b.putBoolean("_auxMode", auxMode);
        b.putSerializable("_outputFormat", outputFormat);
        b.putSerializable("_moduleType", moduleType);
        b.putString("_btName", btName);
        b.putString("_btAddress", btAddress);
        b.putString("_btVersion", btVersion);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<CardResponse> CREATOR = new Parcelable.Creator<CardResponse>() {
        @Override
        public CardResponse createFromParcel(Parcel source) {
            return new CardResponse(source);
        }

        @Override
        public CardResponse[] newArray(int size) {
            return new CardResponse[size];
        }
    };
}
