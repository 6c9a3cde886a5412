package app.ble.smart;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * What the connected reader is and what it supports, built from its serial number ("M") and
 * filled in by KdcReader.configureReader. The model is the third character of a serial of ten or
 * more characters: 'm' is SKXPRO, 'n' is SKX5, anything else UNKNOWN. Both models have Bluetooth
 * and storage; SKXPRO has a camera engine (OCR and MRZ, 8-byte symbology and option tables in the
 * MRZ bit layout), SKX5 a laser engine (4-byte tables in the default layout). SKXPRO takes the
 * add-on modules (NFC, UHF, MSR/IC): whether one is attached is asked of the reader. So is each
 * feature that no model decides (FEATURE_COMMANDS). Parcelled as one Bundle.
 */
public class KdcDeviceInfo implements Parcelable {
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
    private ArrayList<String> features = new ArrayList<>();

    KdcDeviceInfo(String serialNumber) {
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

    void setFirmwareVersion(String text) {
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
    // Capabilities, by model and by the reader's answers
    // =================================================================================

    // The get commands of the features that no model decides, each read by the feature's settings
    // screen: the application mode (Supplement, and the application data it sends), the menu
    // barcode, the vibrator, the display format, MFi authentication and scan-if-connect. The last
    // is an empty MSR/IC command (the MSR/IC command screen's). configureReader asks each one; the
    // reader has the feature when it answers, and not when it refuses ('!').
    static final String[] FEATURE_COMMANDS = {"GKG", "GnBG", "GnVG", "GnTG", "bTi", "GC2", "GnIA0000;#"};

    void addFeature(String command) {
        features.add(command);
    }

    private boolean answered(String command) {
        return features.contains(command);
    }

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

    // Only getMrzMode's KDCEX case reads these two, a model that no serial gives.
    boolean isOcrModule() {
        return false;
    }

    boolean isMrzModule() {
        return false;
    }

    // The camera engine: getMrzMode asks the reader's model name ("IDV") for its MRZ mode.
    boolean isMrzSupported() {
        return isOcrSupported();
    }

    // The MRZ bit layout, with the second table word, is that of the 8-byte tables.
    boolean supportsMrz() {
        return isOcrSupported();
    }

    // The OCR font takes the low bits of the 8-byte table's last byte, so MRZ is its 0x40 bit.
    boolean isExtendedMrz() {
        return isOcrSupported();
    }

    // No model here is a POS reader: configureReader's POS path skips the packet output and the
    // storage setup that the app's sync needs (hasStorage).
    boolean isPos() {
        return false;
    }

    // The separate barcode module; the SKXPRO's MSR goes through hasSecureInfo.
    boolean isPacketCapable() {
        return false;
    }

    boolean hasSecureInfo() {
        return model == KdcModel.SKXPRO;
    }

    // The MSR/IC module: attached when the reader answers an empty MSR/IC command.
    boolean isFeatureEnabled() {
        return hasSecureInfo() && answered("GnIA0000;#");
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

    // The readers send an NFC tag's UID length first, as ScanResult.parseNfcData reads it.
    boolean isRawNfcMode() {
        return false;
    }

    // Application data comes with the application mode, which the Supplement screen reads.
    boolean hasUnknownDump() {
        return answered("GKG");
    }

    // The framing: KdcDeviceAgent reads an extended frame by its own header (isExtended), and
    // every frame the readers send starts with its length.
    boolean isStreamed() {
        return false;
    }

    boolean useExtended() {
        return false;
    }

    boolean usesAltFraming() {
        return false;
    }

    // DeviceSyncViewModel.syncDeviceTime sets the clock on connect, as the System screen's
    // sync_clock does, for a reader that does not keep its own.
    public boolean keepsDeviceTime() {
        return false;
    }

    public boolean hasDisplay() {
        return answered("GnTG");
    }

    public boolean hasMenuBarcode() {
        return answered("GnBG");
    }

    public boolean hasMfi() {
        return answered("bTi");
    }

    public boolean hasVibrator() {
        return answered("GnVG");
    }

    public boolean isScanIfConnectSupported() {
        return answered("GC2");
    }

    // =================================================================================
    // Parcel
    // =================================================================================

    protected KdcDeviceInfo(Parcel in) {
        Bundle b = in.readBundle(KdcDeviceInfo.class.getClassLoader());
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
        features = b.getStringArrayList("_features");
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
        b.putStringArrayList("_features", features);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<KdcDeviceInfo> CREATOR = new Parcelable.Creator<KdcDeviceInfo>() {
        @Override
        public KdcDeviceInfo createFromParcel(Parcel source) {
            return new KdcDeviceInfo(source);
        }

        @Override
        public KdcDeviceInfo[] newArray(int size) {
            return new KdcDeviceInfo[size];
        }
    };
}
