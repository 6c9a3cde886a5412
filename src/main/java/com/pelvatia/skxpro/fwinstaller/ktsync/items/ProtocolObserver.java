package com.pelvatia.skxpro.fwinstaller.ktsync.items;

import app.ble.smart.CardReadResult;
import app.ble.smart.DeviceInfo;
import app.ble.smart.ScanResult;

/**
 * Command lifecycle events; progress comes per device, other events per ScanResult, card data
 * through onResponse.
 */
public interface ProtocolObserver {
    void onCommandStarted(ScanResult scanResult);
    void onCommandProgress(DeviceInfo<?> device, int progress);
    void onCommandRetried(ScanResult scanResult);
    void onItemProgress(DeviceInfo<?> device, int progress);
    void onCommandFinished(ScanResult scanResult);
    void onCommandFailed(ScanResult scanResult);
    void onCommandCancelled(ScanResult scanResult);
    void onResponse(CardReadResult result);
}
