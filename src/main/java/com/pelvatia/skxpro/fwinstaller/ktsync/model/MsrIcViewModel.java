package com.pelvatia.skxpro.fwinstaller.ktsync.model;

import android.app.Application;

import androidx.databinding.ObservableArrayList;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import app.ble.smart.KdcReader;

/**
 * Sends hex commands to the reader's MSR/IC module. commandText keeps the sent commands for the
 * auto-complete list, commandList the log; each reply goes to the attached LogListener.
 */
public class MsrIcViewModel extends AndroidViewModel {

    public ObservableArrayList<String> commandText = new ObservableArrayList<>();

    public ObservableArrayList<TextItem> commandList = new ObservableArrayList<>();

    private ScannerConfigManager deviceManager;
    private CompositeDisposable disposables = new CompositeDisposable();
    private LogListener listener;

    public MsrIcViewModel(Application application) {
        super(application);

        deviceManager = ScannerConfigManager.getInstance(application);
    }

    /**
     * Returns the command when it is an even number of hex digits, up to 257 bytes; otherwise "".
     */
    public String validateCommand(String command) {
        if (command == null || command.isEmpty() || command.length() % 2 != 0
                || command.length() > 2 * 257 || !command.matches("[0-9a-fA-F]+")) {
            return "";
        }
        return command;
    }

    public void addLogEntry(TextItem item) {
        commandList.add(item);
    }

    public void attachListener(LogListener listener) {
        this.listener = listener;
    }

    // Nothing is emitted when no reader is connected or the reader gives no reply.
    private void readReply(String command, MaybeEmitter<String> emitter) {
        KdcReader reader = deviceManager.getDevice();
        if (reader != null && reader.isConnected()) {
            String reply = reader.encryptData(command);
            if (reply != null) {
                emitter.onSuccess(reply);
            }
        }
        emitter.onComplete();
    }

    private void onReply(String reply) {
        if (listener != null) {
            listener.onLog(reply);
        }
    }

    public void sendCommand(String command) {
        if (!commandText.contains(command)) {
            commandText.add(command);
        }
        disposables.add(Maybe.<String>create(emitter -> readReply(command, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onReply, Throwable::printStackTrace));
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        listener = null;
        disposables.dispose();
    }

    public static class Factory implements ViewModelProvider.Factory {

        private final Application application;

        public Factory(Application application) {
            this.application = application;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> aClass) {
            // Ignores aClass and always builds an MsrIcViewModel.
            return (T) new MsrIcViewModel(application);
        }
    }
}
