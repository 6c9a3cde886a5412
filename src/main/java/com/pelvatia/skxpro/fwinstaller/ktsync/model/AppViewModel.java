/*
 * Android view model that exposes the app's version label for data binding and stays registered
 * with the shared ScannerConfigManager for its lifetime. The constructor reads versionName from
 * the package manager and stores it as "Version: <name>", with a fixed fallback when the lookup
 * fails; onCleared unregisters the listener. The nested factory lets a ViewModelProvider build it
 * with the Application.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.databinding.ObservableField;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;

import app.ble.smart.DeviceInfo;

public class AppViewModel extends SyncBaseViewModel {

    /**
     * Bound by layouts; setVersion always stores it with the "Version: " prefix.
     */
    public ObservableField<String> version = new ObservableField<>();

    private ScannerConfigManager deviceManager;

    public AppViewModel(Application application) {
        super(application);

        deviceManager = ScannerConfigManager.getInstance(application);
        // Paired with removeListener in onCleared.
        deviceManager.addListener(this);

        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            setVersion(info.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();

            // Fallback label used when the app's own package cannot be found.
            setVersion("3.0.0");
        }

    }

    @Override
    protected void onCleared() {
        super.onCleared();

        deviceManager.removeListener(this);
    }

    private void setVersion(String versionName) {
        version.set("Version: " + versionName);
    }

    @Override
    public void onConnectionStateChanged(DeviceInfo<?> deviceInfo, int statusCode) {
    }

    public static class AppViewModelFactory implements ViewModelProvider.Factory {

        private final Application application;

        public AppViewModelFactory(Application application) {
            this.application = application;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> aClass) {
            return (T) new AppViewModel(application);
        }
    }
}
