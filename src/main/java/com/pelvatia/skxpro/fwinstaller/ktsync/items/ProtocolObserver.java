package com.pelvatia.skxpro.fwinstaller.ktsync.items;

import app.ble.smart.CardReadResult;
import app.ble.smart.DeviceInfo;
import app.ble.smart.ScanResult;

/**
 * Reader events: connection and device states come per device, read data per ScanResult, card data
 * through onResponse.
 */
public interface ProtocolObserver {
    void onDataReceived(ScanResult scanResult);
    void onConnectionStateChanged(DeviceInfo<?> device, int state);
    void onTagReceived(ScanResult scanResult);
    void onDeviceStateChanged(DeviceInfo<?> device, int state);
    void onBarcodeReceived(ScanResult scanResult);
    void onMsrReceived(ScanResult scanResult);
    void onGpsReceived(ScanResult scanResult);
    void onResponse(CardReadResult result);
}
