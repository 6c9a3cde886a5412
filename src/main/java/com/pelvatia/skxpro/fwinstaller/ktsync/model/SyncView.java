/*
 * UI contract that DeviceSyncViewModel calls into for progress dialogs, navigation to settings,
 * about, SDK and firmware pages, connection and USB attach notices, save-session results,
 * vibration and demo display; its isInBackground answer decides whether logged messages are queued
 * or shown and written.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.hardware.usb.UsbDevice;

import com.pelvatia.skxpro.fwinstaller.ktsync.DataDestination;

import app.ble.smart.ScanResult;

public interface SyncView {

    void showDemoPage(ScanResult result, int demoType);
    void showProgress(int resId);
    void onConnectionClosed();
    void hideProgress();
    boolean isInBackground();
    void showAbout();
    void vibrate();
    void showSettings();
    void showSyncInProgress();
    void onFileOpened(int result);
    void onFileSaved(int fileId, String path, DataDestination dataDestination);
    void showSdkPage();
    /**
     * onFirmwareClick passes the device-type support check first and the USB-reader check
     * second.
     */
    void openFirmwareUpdate(boolean deviceSupported, boolean usbReader);
    void onUsbDeviceAttached(UsbDevice device);

    void showUpdateRequired();
}
