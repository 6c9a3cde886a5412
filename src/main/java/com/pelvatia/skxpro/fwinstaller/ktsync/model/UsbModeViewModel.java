package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.app.Application;
import android.view.View;

import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Model of the USB mode screen; status holds the visibility of the status text, which stays shown
 * while the screen waits for the reader.
 */
public class UsbModeViewModel extends AndroidViewModel {

    public ObservableInt status = new ObservableInt(View.VISIBLE);

    public UsbModeViewModel(Application application) {
        super(application);
    }

    public static class Factory implements ViewModelProvider.Factory {

        private final Application application;

        public Factory(Application application) {
            this.application = application;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> aClass) {
            // Ignores aClass and always builds a UsbModeViewModel.
            return (T) new UsbModeViewModel(application);
        }
    }
}
