/*
 * Abstract base for this package's sync view models: an AndroidViewModel, so each keeps the
 * Application, and a ProtocolObserver, so ScannerConfigManager can deliver reader events to it.
 * AppViewModel keeps these empty defaults and only supplies an empty onConnectionStateChanged;
 * DeviceSyncViewModel overrides each of them.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.pelvatia.skxpro.fwinstaller.ktsync.items.ProtocolObserver;

import app.ble.smart.CardReadResult;
import app.ble.smart.DeviceInfo;
import app.ble.smart.ScanResult;

/**
 * Gives the observer callbacks empty defaults so subclasses override only the events they handle;
 * onConnectionStateChanged is left for each subclass.
 */
public abstract class SyncBaseViewModel extends AndroidViewModel implements ProtocolObserver {


    /**
     * Passes the Application up so subclasses can call getApplication.
     */
    public SyncBaseViewModel(Application application) {
        super(application);
    }

    @Override
    public void onDataReceived(ScanResult result) {
    }

    @Override
    public void onTagReceived(ScanResult result) {

    }

    @Override
    public void onDeviceStateChanged(DeviceInfo<?> deviceInfo, int statusCode) {
    }

    @Override
    public void onBarcodeReceived(ScanResult result) {
    }

    @Override
    public void onMsrReceived(ScanResult result) {
    }

    @Override
    public void onGpsReceived(ScanResult result) {
    }

    @Override
    public void onResponse(CardReadResult result) {
    }


}
