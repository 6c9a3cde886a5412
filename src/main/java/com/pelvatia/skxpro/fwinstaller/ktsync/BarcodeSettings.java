/*
 * Keeps the barcode sync settings in one shared instance that mirrors the app's default
 * SharedPreferences in plain fields. registerListener writes defaults for missing keys and copies
 * every key into its field through onSharedPreferenceChanged. It then subscribes to later edits,
 * each of which rewrites one field and tells Observable observers which key changed. The getters
 * only read those fields, and they turn the stored index strings for delimiters and destination
 * into Separator, LineEnding and DataDestination values through fixed arrays. After
 * unregisterListener the fields keep their last values and stop following the preferences.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ble.smart.Separator;
import app.ble.smart.LineEnding;

import java.util.Observable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BarcodeSettings extends Observable implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object;
     * without it another thread could see a non-null reference before construction had finished.
     */
    private static volatile BarcodeSettings instance;
    /**
     * An unbounded LinkedBlockingQueue, so put never waits for capacity while take blocks until a
     * string is present.
     */
    public BlockingQueue<String> syncQueue = new LinkedBlockingQueue<>();


    private static final String KEY_DATA_DELIMITER = "data_delimiter";
    private static final String KEY_RECORD_DELIMITER = "record_delimiter";
    private static final String KEY_DATA_DESTINATION = "data_destination";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_LISTENING = "listening";
    private static final String KEY_REGISTERED_BARCODE_TYPE = "pairing_barcode_type";
    private static final String KEY_REGISTERED_BLUETOOTH_MAC = "bluetooth_mac";
    private static final String KEY_SYNC_NON_COMPLIANT = "sync_non_compliant";
    private static final String KEY_SYNC_ATTACH_TYPE = "attach_type";
    private static final String KEY_SYNC_ATTACH_TIMESTAMP = "attach_timestamp";
    private static final String KEY_SYNC_ATTACH_SERIAL = "attach_serial";
    private static final String KEY_SYNC_ATTACH_QUANTITY = "attach_quantity";
    private static final String KEY_SYNC_ATTACH_LOCATION = "attach_location";
    private static final String KEY_SYNC_ERASE_MEMORY = "erase_memory";
    private static final String KEY_EMAIL_TO = "email_to";
    private static final String KEY_EMAIL_CC = "email_cc";
    private static final String KEY_EMAIL_SUBJECT = "email_subject";
    private static final String KEY_EMAIL_TEXT = "email_text";
    private static final String KEY_READING_BEEP = "reading_beep";
    private static final String KEY_FEEDBACK_VIBRATOR = "feedback_vibrator";
    private static final String KEY_DEMO_ENABLE = "demo_enable";
    private static final String KEY_DEMO_TYPE = "demo_type";
    private static final String KEY_KEYBOARD_LAYOUT = "keyboard_layout";
    private static final String KEY_KEYBOARD_AS_KEY_EVENT = "keyboard_as_key_event";
    private static final String KEY_KEYBOARD_SEND_AT_ONCE = "keyboard_send_at_once";
    private static final String KEY_KEYBOARD_AS_BARCODE_RECORD = "keyboard_as_barcode_record";
    private static final String KEY_KEYBOARD_AS_MSR_RECORD = "keyboard_as_msr_record";
    /**
     * Every key onSharedPreferenceChanged handles, 27 in all; registerListener walks this list
     * once to load the fields, so a new setting must be added both here and to the switch, or it
     * stays at its field default until the preference is next edited.
     */
    private static final String[] KEYS = {
            KEY_SYNC_ATTACH_TIMESTAMP, KEY_SYNC_ATTACH_TYPE, KEY_SYNC_ATTACH_SERIAL,
            KEY_SYNC_ATTACH_LOCATION,
            KEY_DATA_DELIMITER, KEY_RECORD_DELIMITER, KEY_DATA_DESTINATION, KEY_AUTO_CONNECT,
            KEY_LISTENING, KEY_REGISTERED_BARCODE_TYPE, KEY_REGISTERED_BLUETOOTH_MAC,
            KEY_SYNC_NON_COMPLIANT, KEY_SYNC_ATTACH_QUANTITY, KEY_SYNC_ERASE_MEMORY,
            KEY_EMAIL_TO, KEY_EMAIL_CC, KEY_EMAIL_SUBJECT, KEY_EMAIL_TEXT,
            KEY_READING_BEEP, KEY_FEEDBACK_VIBRATOR, KEY_DEMO_ENABLE, KEY_DEMO_TYPE,
            KEY_KEYBOARD_LAYOUT, KEY_KEYBOARD_AS_KEY_EVENT, KEY_KEYBOARD_SEND_AT_ONCE,
            KEY_KEYBOARD_AS_BARCODE_RECORD, KEY_KEYBOARD_AS_MSR_RECORD
    };
    /**
     * The stored record_delimiter string is an index into this array. Only "0" to "4" are valid;
     * any other number makes getRecordDelimiter throw ArrayIndexOutOfBoundsException. Example: the
     * default "4" returns LineEnding.CRnLF.
     */
    private static final LineEnding[] LINE_ENDINGS = {
            LineEnding.NONE, // 0
            LineEnding.LF,   // 1
            LineEnding.CR,   // 2
            LineEnding.TAB,  // 3
            LineEnding.CRnLF // 4
    };
    /**
     * Indexed by data_destination, from "0" to "2"; the default "1" selects INTERNAL, and any
     * other number makes getDataDestination throw ArrayIndexOutOfBoundsException.
     */
    private static final DataDestination[] DESTINATIONS = {
            DataDestination.FILE,
            DataDestination.INTERNAL,
            DataDestination.EMAIL
    };
    /**
     * Indexed by data_delimiter, from "0" to "4". The default "4" gives Separator.SEMICOLON.
     */
    private static final Separator[] DELIMITERS = {
            Separator.NONE,  // 0
            Separator.TAB,   // 1
            Separator.SPACE, // 2
            Separator.COMMA, // 3
            Separator.SEMICOLON // 4
    };

    /**
     * Indexes into DELIMITERS, LINE_ENDINGS and DESTINATIONS, parsed from the stored strings;
     * Java's array bounds check applies only when a getter reads them.
     */
    private int dataDelimiterIndex;
    private int recordDelimiterIndex;
    private int dataDestinationIndex;
    private boolean autoConnect;
    private boolean listening;
    private int pairingBarcodeType;
    private String bluetoothMac;
    private boolean syncNonCompliant;
    private boolean attachTimestamp;
    private boolean attachType;
    private boolean attachSerial;
    private boolean attachQuantity;
    private boolean attachLocation;
    private boolean eraseMemory;
    private String emailTo;
    private String emailCc;
    private String emailSubject;
    private String emailText;
    private int readingBeep;
    private boolean feedbackVibrator;
    private boolean demoEnable;
    private int demoType;
    private String keyboardLayout;
    private boolean keyboardAsKeyEvent;
    private boolean keyboardSendAtOnce;
    private boolean keyboardAsBarcodeRecord;
    private boolean keyboardAsMsrRecord;

    /**
     * Reads nothing; the fields are filled only by registerListener and by later change callbacks.
     */
    private BarcodeSettings(Context context) {
    }

    /**
     * The first check runs without the lock, so calls after creation skip synchronization; the
     * second check inside the lock stops two threads that both saw null from each building an
     * instance. Only the first call passes its context to the constructor.
     */
    public static BarcodeSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (BarcodeSettings.class) {
                if (instance == null) {
                    instance = new BarcodeSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Removes this object from the default preferences' listeners, which are the same ones
     * registerListener subscribed to; the fields keep whatever values they last held.
     */
    public void unregisterListener(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Example: a stored data_delimiter of "3" gives DELIMITERS[3], Separator.COMMA.
     */
    public Separator getDataDelimiter() {
        return DELIMITERS[dataDelimiterIndex];
    }

    /**
     * Example: a stored "2" gives EMAIL, and the seeded "1" gives INTERNAL.
     */
    public DataDestination getDataDestination() {
        return DESTINATIONS[dataDestinationIndex];
    }

    public int getDemoType() {
        return demoType;
    }

    public String getEmailCc() {
        return emailCc;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public String getEmailText() {
        return emailText;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public String getKeyboardLayout() {
        return keyboardLayout;
    }

    public int getReadingBeep() {
        return readingBeep;
    }

    /**
     * Example: a stored "1" gives LineEnding.LF.
     */
    public LineEnding getRecordDelimiter() {
        return LINE_ENDINGS[recordDelimiterIndex];
    }

    /**
     * Parsed from the pairing_barcode_type string, so the seeded "0" yields 0.
     */
    public int getPairingBarcodeType() {
        return pairingBarcodeType;
    }

    /**
     * Writes defaults for missing keys, loads every key in KEYS into the fields, then listens for
     * changes. Before this runs, the getters return field defaults. Example: getDataDelimiter
     * returns Separator.NONE, getRecordDelimiter returns LineEnding.NONE and getDataDestination
     * returns FILE, all from index 0.
     */
    public void registerListener(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            // All default writes go into one editor so a single apply stores them, and only absent
            // keys get a value, so a value already stored is not overwritten.
            SharedPreferences.Editor editor = sp.edit();
            if (!sp.contains(KEY_DATA_DELIMITER)) {
                editor.putString(KEY_DATA_DELIMITER, "4");
            }
            if (!sp.contains(KEY_RECORD_DELIMITER)) {
                editor.putString(KEY_RECORD_DELIMITER, "4");
            }
            // This "1" matches the fallback in onSharedPreferenceChanged, so a seeded key and a
            // missing key both lead to INTERNAL.
            if (!sp.contains(KEY_DATA_DESTINATION)) {
                editor.putString(KEY_DATA_DESTINATION, "1");
            }
            if (!sp.contains(KEY_EMAIL_TO)) {
                editor.putString(KEY_EMAIL_TO, "");
            }
            if (!sp.contains(KEY_EMAIL_CC)) {
                editor.putString(KEY_EMAIL_CC, "");
            }
            if (!sp.contains(KEY_EMAIL_SUBJECT)) {
                editor.putString(KEY_EMAIL_SUBJECT, "Barcode data");
            }
            if (!sp.contains(KEY_EMAIL_TEXT)) {
                editor.putString(KEY_EMAIL_TEXT, "Sent from android phone");
            }
            if (!sp.contains(KEY_REGISTERED_BARCODE_TYPE)) {
                editor.putString(KEY_REGISTERED_BARCODE_TYPE, "0");
            }
            if (!sp.contains(KEY_REGISTERED_BLUETOOTH_MAC)) {
                editor.putString(KEY_REGISTERED_BLUETOOTH_MAC, "");
            }
            if (!sp.contains(KEY_READING_BEEP)) {
                editor.putString(KEY_READING_BEEP, "0");
            }
            // auto_connect, listening, sync_non_compliant, erase_memory and the attach flags get
            // no seeded value; they read false through the getBoolean fallback until set.
            if (!sp.contains(KEY_FEEDBACK_VIBRATOR)) {
                editor.putBoolean(KEY_FEEDBACK_VIBRATOR, false);
            }
            if (!sp.contains(KEY_DEMO_ENABLE)) {
                editor.putBoolean(KEY_DEMO_ENABLE, false);
            }
            if (!sp.contains(KEY_DEMO_TYPE)) {
                editor.putString(KEY_DEMO_TYPE, "0");
            }
            if (!sp.contains(KEY_KEYBOARD_LAYOUT)) {
                editor.putString(KEY_KEYBOARD_LAYOUT, "0");
            }
            if (!sp.contains(KEY_KEYBOARD_AS_KEY_EVENT)) {
                editor.putBoolean(KEY_KEYBOARD_AS_KEY_EVENT, false);
            }
            if (!sp.contains(KEY_KEYBOARD_SEND_AT_ONCE)) {
                editor.putBoolean(KEY_KEYBOARD_SEND_AT_ONCE, false);
            }
            // The only seeded boolean whose default is true, matching the true fallback in the
            // switch.
            if (!sp.contains(KEY_KEYBOARD_AS_BARCODE_RECORD)) {
                editor.putBoolean(KEY_KEYBOARD_AS_BARCODE_RECORD, true);
            }
            if (!sp.contains(KEY_KEYBOARD_AS_MSR_RECORD)) {
                editor.putBoolean(KEY_KEYBOARD_AS_MSR_RECORD, false);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the reads in the loop below already see these defaults.
            editor.apply();

            // Calls the handler directly for each key, which also sends one observer notification
            // per key before the listener is attached.
            for (String key : KEYS) {
                onSharedPreferenceChanged(sp, key);
            }
            // Subscribes only after the initial load, so each later edit updates just its own
            // field.
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public boolean isAttachLocation() {
        return attachLocation;
    }

    /**
     * Re-reads only the changed key into its field, with the same fallbacks registerListener
     * seeds; numeric settings are stored as strings, so a value that is not a decimal integer
     * makes Integer.parseInt throw NumberFormatException. A key outside the switch changes no
     * field but still notifies observers.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case KEY_DATA_DELIMITER:
                // Example: a stored "0" sets index 0, which getDataDelimiter maps to
                // Separator.NONE.
                dataDelimiterIndex = Integer.parseInt(sharedPreferences.getString(key, "4"));
                break;
            case KEY_RECORD_DELIMITER:
                recordDelimiterIndex = Integer.parseInt(sharedPreferences.getString(key, "4"));
                break;
            case KEY_DATA_DESTINATION:
                dataDestinationIndex = Integer.parseInt(sharedPreferences.getString(key, "1"));
                break;
            case KEY_AUTO_CONNECT:
                autoConnect = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_LISTENING:
                listening = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_REGISTERED_BARCODE_TYPE:
                pairingBarcodeType = Integer.parseInt(sharedPreferences.getString(key, "0"));
                break;
            case KEY_REGISTERED_BLUETOOTH_MAC:
                bluetoothMac = sharedPreferences.getString(key, "");
                break;
            case KEY_SYNC_NON_COMPLIANT:
                syncNonCompliant = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_SYNC_ATTACH_TYPE:
                attachType = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_SYNC_ATTACH_QUANTITY:
                attachQuantity = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_SYNC_ATTACH_SERIAL:
                attachSerial = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_SYNC_ATTACH_TIMESTAMP:
                attachTimestamp = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_SYNC_ATTACH_LOCATION:
                attachLocation = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_SYNC_ERASE_MEMORY:
                eraseMemory = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_EMAIL_TO:
                emailTo = sharedPreferences.getString(key, "");
                break;
            case KEY_EMAIL_CC:
                emailCc = sharedPreferences.getString(key, "");
                break;
            case KEY_EMAIL_SUBJECT:
                emailSubject = sharedPreferences.getString(key, "Barcode data");
                break;
            case KEY_EMAIL_TEXT:
                emailText = sharedPreferences.getString(key, "Sent from android phone");
                break;
            case KEY_READING_BEEP:
                readingBeep = Integer.parseInt(sharedPreferences.getString(key, "0"));
                break;
            case KEY_FEEDBACK_VIBRATOR:
                feedbackVibrator = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_DEMO_ENABLE:
                demoEnable = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_DEMO_TYPE:
                demoType = Integer.parseInt(sharedPreferences.getString(key, "0"));
                break;
            case KEY_KEYBOARD_LAYOUT:
                // Kept as the raw string, unlike the other numeric settings, so no parsing happens
                // for keyboard_layout.
                keyboardLayout = sharedPreferences.getString(key, "0");
                break;
            case KEY_KEYBOARD_AS_KEY_EVENT:
                keyboardAsKeyEvent = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_KEYBOARD_SEND_AT_ONCE:
                keyboardSendAtOnce = sharedPreferences.getBoolean(key, false);
                break;
            case KEY_KEYBOARD_AS_BARCODE_RECORD:
                keyboardAsBarcodeRecord = sharedPreferences.getBoolean(key, true);
                break;
            case KEY_KEYBOARD_AS_MSR_RECORD:
                keyboardAsMsrRecord = sharedPreferences.getBoolean(key, false);
                break;
        }
        // setChanged is needed because Observable.notifyObservers does nothing unless the changed
        // flag is set; notifyObservers clears the flag again and passes the key, so observers can
        // tell which setting changed.
        setChanged();
        notifyObservers(key);
    }

    public boolean isAttachQuantity() {
        return attachQuantity;
    }

    public boolean isAttachSerial() {
        return attachSerial;
    }

    public boolean isAttachTimestamp() {
        return attachTimestamp;
    }

    public boolean isAttachType() {
        return attachType;
    }

    public boolean isDemoEnable() {
        return demoEnable;
    }

    public boolean isEraseMemory() {
        return eraseMemory;
    }

    public boolean isFeedbackVibrator() {
        return feedbackVibrator;
    }

    public boolean isKeyboardAsKeyEvent() {
        return keyboardAsKeyEvent;
    }

    public boolean isKeyboardSendAtOnce() {
        return keyboardSendAtOnce;
    }

    public boolean isSyncNonCompliant() {
        return syncNonCompliant;
    }

    /**
     * The argument "sync_model" is not one of the preference keys, so observers can tell this
     * notification from a settings change; no field is modified.
     */
    public void notifySyncModel() {
        setChanged();
        notifyObservers("sync_model");
    }
}
