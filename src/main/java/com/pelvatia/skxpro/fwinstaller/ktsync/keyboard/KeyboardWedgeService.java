package com.pelvatia.skxpro.fwinstaller.ktsync.keyboard;

import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.pelvatia.skxpro.fwinstaller.ktsync.BarcodeSettings;

/**
 * The keyboard wedge. While a field has its input connection, it takes each message that KT Sync
 * put into BarcodeSettings.syncQueue in the background and types it into that field: the whole
 * message at once or character by character, as text or as key events, as the keyboard_*
 * settings say. It has no keys of its own.
 */
public class KeyboardWedgeService extends InputMethodService {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread queueReader;

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        stopReading();
        BarcodeSettings settings = BarcodeSettings.getInstance(this);
        queueReader = new Thread(() -> {
            try {
                while (true) {
                    String message = settings.syncQueue.take();
                    // The field is typed into on the main thread, where its own input runs.
                    handler.post(() -> type(settings, message));
                }
            } catch (InterruptedException e) {
                // The input has finished.
            }
        });
        queueReader.start();
    }

    /**
     * Also runs when the service is destroyed.
     */
    @Override
    public void onFinishInput() {
        stopReading();
        super.onFinishInput();
    }

    private void stopReading() {
        if (queueReader != null) {
            queueReader.interrupt();
            queueReader = null;
        }
    }

    /**
     * Key events come from the virtual keyboard's character map, one character at a time; the
     * whole message, or a character the map cannot type, goes as one ACTION_MULTIPLE key event.
     */
    private void type(BarcodeSettings settings, String message) {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            return;
        }
        KeyCharacterMap keyMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        String[] parts = settings.isKeyboardSendAtOnce() ? new String[] {message} : message.split("");
        for (String part : parts) {
            if (!settings.isKeyboardAsKeyEvent()) {
                connection.commitText(part, 1);
                continue;
            }
            KeyEvent[] events = part.length() == 1 ? keyMap.getEvents(part.toCharArray()) : null;
            if (events == null) {
                events = new KeyEvent[] {new KeyEvent(SystemClock.uptimeMillis(), part,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0)};
            }
            for (KeyEvent event : events) {
                connection.sendKeyEvent(event);
            }
        }
    }
}
