package com.pelvatia.skxpro.fwinstaller.ktsync.keyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.ktsync.BarcodeSettings;
import com.pelvatia.skxpro.fwinstaller.ktsync.MainActivity;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;
import com.pelvatia.skxpro.fwinstaller.standin.ReaderStandIn;
import com.pelvatia.skxpro.fwinstaller.standin.ShadowReaderConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's input method with KT Sync in the background: what the reader stand-in sends is typed
 * into the field of the app in front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderConnection.class})
public class KeyboardWedgeTest {

    private Application app;
    private ReaderStandIn reader;
    private ActivityController<MainActivity> main;
    private ServiceController<? extends InputMethodService> keyboard;
    private EditText field;
    /** What reaches the field's input connection: "text ..." per commit, "key ..." per key press. */
    private final List<String> arrivals = new ArrayList<>();

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reader = ReaderStandIn.attach(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        DeviceSyncViewModel model = new ViewModelProvider(main.get()).get(DeviceSyncViewModel.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> model.isDeviceConnected() && reader.value("C").length > 0);

        // Another app comes to the front: KT Sync's screen stops, and a field in the other app's window has focus.
        main.pause().stop();
        BarcodeSettings.getInstance(app).syncQueue.clear();   // the queue outlives earlier tests in this JVM
        field = new EditText(app);
        app.getSystemService(WindowManager.class).addView(field, new WindowManager.LayoutParams());
        field.requestFocus();
        Shadow.<ShadowViewRootImpl>extract(field.getParent()).callWindowFocusChanged(true);

        // As the system does: find the input method by its intent, start it and start input on the field.
        ResolveInfo found = app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, found.serviceInfo.permission);
        InputMethodInfo method = new InputMethodInfo(app, found);
        keyboard = Robolectric.buildService(
                Class.forName(method.getServiceName()).asSubclass(InputMethodService.class)).create();
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(editorInfo), false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                arrivals.add("text " + text);
                return super.commitText(text, newCursorPosition);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    arrivals.add("key " + (event.getCharacters() != null
                            ? event.getCharacters() : String.valueOf((char) event.getUnicodeChar())));
                }
                return super.sendKeyEvent(event);
            }
        };
        ((InputMethod) keyboard.get().onCreateInputMethodInterface()).startInput(connection, editorInfo);
    }

    @After
    public void tearDown() {
        if (keyboard != null) {
            keyboard.destroy();
        }
        if (main != null) {
            main.destroy();
        }
        ScannerConfigManager.getInstance(app).release();
    }

    @Test
    public void scansInTheBackgroundAreTypedIntoTheFieldInFront() throws InterruptedException {
        // Scanned one after the other, as the reader SDK hands each scan to a thread of its own.
        // Each record ends with the record delimiter, CR LF by default.
        reader.pushScan(6, "4901234567894");
        waitFor(() -> field.length() == 15);
        reader.pushScan(6, "ABC-123");
        waitFor(() -> field.length() == 24);
        assertEquals("4901234567894\r\nABC-123\r\n", field.getText().toString());
    }

    @Test
    public void sendAtOnceAndKeyEventsChangeHowAScanArrives() throws InterruptedException {
        // Records end in LF here, which the virtual keyboard types with Enter. (Robolectric's key map
        // gives CR a key with no code, where a device's has none and the wedge sends it as characters.)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("record_delimiter", "1").commit();
        assertEquals(Arrays.asList("text 1", "text 2", "text \n"), scan(false, false));
        assertEquals(Arrays.asList("text 12\n"), scan(true, false));
        assertEquals(Arrays.asList("key 1", "key 2", "key \n"), scan(false, true));
        assertEquals(Arrays.asList("key 12\n"), scan(true, true));
    }

    /** Pushes the scan "12" with the two settings and returns how it arrived in the field. */
    private List<String> scan(boolean sendAtOnce, boolean asKeyEvent) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keyboard_send_at_once", sendAtOnce)
                .putBoolean("keyboard_as_key_event", asKeyEvent)
                .commit();
        arrivals.clear();
        field.setText("");
        reader.pushScan(6, "12");
        waitFor(() -> field.length() == 3);
        assertEquals("12\n", field.getText().toString());
        return arrivals;
    }
}
