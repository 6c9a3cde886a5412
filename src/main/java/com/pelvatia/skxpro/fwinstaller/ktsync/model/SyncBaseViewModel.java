package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.pelvatia.skxpro.fwinstaller.ktsync.items.ProtocolObserver;

import app.ble.smart.CardReadResult;
import app.ble.smart.DeviceInfo;
import app.ble.smart.ScanResult;

/**
 * Gives the observer callbacks empty defaults so subclasses override only the events they handle;
 * onCommandProgress is left for each subclass.
 */
public abstract class SyncBaseViewModel extends AndroidViewModel implements ProtocolObserver {


    public SyncBaseViewModel(Application application) {
        super(application);
    }

    @Override
    public void onCommandStarted(ScanResult result) {
    }

    @Override
    public void onCommandRetried(ScanResult result) {

    }

    @Override
    public void onItemProgress(DeviceInfo<?> deviceInfo, int statusCode) {
    }

    @Override
    public void onCommandFinished(ScanResult result) {
    }

    @Override
    public void onCommandFailed(ScanResult result) {
    }

    @Override
    public void onCommandCancelled(ScanResult result) {
    }

    @Override
    public void onResponse(CardReadResult result) {
    }


}
