package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.hardware.usb.UsbDevice;

import com.pelvatia.skxpro.fwinstaller.ktsync.DataDestination;

import app.ble.smart.ScanResult;

/**
 * Screen callbacks driven by DeviceSyncViewModel; most calls there are guarded by a null check on
 * the view.
 */
public interface SyncView {

    void showCardData(ScanResult result, int demoType);
    void showMessageRes(int resId);
    void showConnecting();
    void hideProgress();
    boolean isBusy();
    void onScanRequested();
    void onCardPresented();
    void onRefresh();
    void onCloseRequested();
    void onFileOpened(int result);
    void onFileSaved(int fileId, String path, DataDestination dataDestination);
    void onReconnectRequested();
    /**
     * onStatusCheckClick passes the device-type support check first and the USB-reader check
     * second.
     */
    void showStatus(boolean czechOnly, boolean checkFail);
    void onUsbDeviceAttached(UsbDevice device);

    void showUpdateRequired();
}
