/*
 * Builds the barcode symbology settings screens and saves the user's changes back to the scanner.
 * The root instance (no arguments) loads the reader's SymbologyConfig through the repository. It
 * keeps that config and an editable clone in static fields, then shows either a laser checkbox
 * list or a camera screen, depending on the reader. On the camera screen, three entries open new
 * instances of this fragment with group number 1, 2 or 3, each listing checkboxes for one code
 * family that write into the same shared clone, while an OCR list records one chosen mode. On
 * save, the root compares the enabled symbologies of the original and the clone and sends the
 * clone only when they differ; destroying the root clears both static fields.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvatia.skxpro.fwinstaller.R;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import app.ble.smart.BarcodeSymbology;
import app.ble.smart.KdcReader;
import app.ble.smart.SymbologyConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SymbologyFragment extends BaseSettingFragment {
    private static final String TAG = SymbologyFragment.class.getSimpleName();

    /**
     * Config as read from the reader. It is static so the root and its group sub-screens, which
     * are separate instances, see the same object; it is set only by a successful load and cleared
     * when the root is destroyed.
     */
    private static SymbologyConfig symbologyConfig;
    /**
     * Working copy cloned from symbologyConfig that the checkboxes and the OCR list write into,
     * and that saveSettings sends. While it is null, no checkbox gets a listener.
     */
    private static SymbologyConfig editedConfig;

    /**
     * Keys of the camera screen entries wired in setupCameraSymbols; any other preference on that
     * screen gets no listener.
     */
    private static final String[] symbolPrefKeys = new String[] {
        "one_symbol",
        "two_symbol",
        "post_symbol",
        "ocr_symbol"
    };

    /**
     * Indexed by the OCR list's value, so the list's values must be the decimal strings of these
     * positions and its entries must follow the same order, since the summary is taken from the
     * entry at the same index; for example value "2" selects OCR_B.
     */
    private static final BarcodeSymbology[] ocrModes = new BarcodeSymbology[] {
        BarcodeSymbology.OCR_OFF,
        BarcodeSymbology.OCR_A,
        BarcodeSymbology.OCR_B,
        BarcodeSymbology.OCR_US_CURRENCY,
        BarcodeSymbology.OCR_MICR_E13B,
        BarcodeSymbology.OCR_SEMI_FONT
    };

    /**
     * Maps checkbox keys in pref_symbol_laser to symbologies; a key with no matching preference in
     * the XML is skipped.
     */
    private static Map<String, BarcodeSymbology> laserSymbolCodes = new HashMap<>();
    static {
        laserSymbolCodes.put("ean13", BarcodeSymbology.EAN13);
        laserSymbolCodes.put("ean13b", BarcodeSymbology.BOOKLANDEAN);
        laserSymbolCodes.put("ean13a", BarcodeSymbology.EAN13WADDON);
        laserSymbolCodes.put("ean8", BarcodeSymbology.EAN8);
        laserSymbolCodes.put("ean8a", BarcodeSymbology.EAN8WADDON);
        laserSymbolCodes.put("upca", BarcodeSymbology.UPCA);
        laserSymbolCodes.put("upcaa", BarcodeSymbology.UPCAWADDON);
        laserSymbolCodes.put("upce", BarcodeSymbology.UPCE);
        laserSymbolCodes.put("upcea", BarcodeSymbology.UPCEWADDON);
        laserSymbolCodes.put("code128", BarcodeSymbology.CODE128);
        laserSymbolCodes.put("gs1_128", BarcodeSymbology.GS1128);
        laserSymbolCodes.put("code39", BarcodeSymbology.CODE39);
        laserSymbolCodes.put("i2of5", BarcodeSymbology.I2OF5);
        laserSymbolCodes.put("codabar", BarcodeSymbology.CODABAR);
        laserSymbolCodes.put("code93", BarcodeSymbology.CODE93);
        laserSymbolCodes.put("code35", BarcodeSymbology.CODE35);
        laserSymbolCodes.put("itf_14", BarcodeSymbology.ITF14);
    }

    /**
     * Checkbox keys of camera group 1 and their symbologies; several keys such as code39 also
     * appear in the laser map with the same symbology.
     */
    private static Map<String, BarcodeSymbology> camera1dCodes = new HashMap<>();
    static {
        camera1dCodes.put("codabar", BarcodeSymbology.CODABAR);
        camera1dCodes.put("code11", BarcodeSymbology.CODE11);
        camera1dCodes.put("code32", BarcodeSymbology.CODE32);
        camera1dCodes.put("code39", BarcodeSymbology.CODE39);
        camera1dCodes.put("code93", BarcodeSymbology.CODE93);
        camera1dCodes.put("code128", BarcodeSymbology.CODE128);
        camera1dCodes.put("ean8", BarcodeSymbology.EAN8);
        camera1dCodes.put("ean13", BarcodeSymbology.EAN13);
        camera1dCodes.put("gs1_comp", BarcodeSymbology.GS1_COMPOSIT);
        camera1dCodes.put("i2of5", BarcodeSymbology.I2OF5);
        camera1dCodes.put("mat_2of5", BarcodeSymbology.MATRIX2OF5);
        camera1dCodes.put("msi", BarcodeSymbology.MSI);
        camera1dCodes.put("plessy", BarcodeSymbology.PLESSEY_CODE);
        camera1dCodes.put("posi", BarcodeSymbology.POSICODE);
        camera1dCodes.put("gs1_omni", BarcodeSymbology.GS1_OMNI);
        camera1dCodes.put("gs1_limit", BarcodeSymbology.GS1_LIMITED);
        camera1dCodes.put("gs1_expand", BarcodeSymbology.GS1_EXPANDED);
        camera1dCodes.put("indu_2of5", BarcodeSymbology.S2OF5IND);
        camera1dCodes.put("tlc39", BarcodeSymbology.TLC39);
        camera1dCodes.put("iata_2of5", BarcodeSymbology.S2OF5IATA);
        camera1dCodes.put("telepen", BarcodeSymbology.TELEPEN);
        camera1dCodes.put("triopic", BarcodeSymbology.TRIOPTIC);
        camera1dCodes.put("upca", BarcodeSymbology.UPCA);
        camera1dCodes.put("upce0", BarcodeSymbology.UPCE0);
        camera1dCodes.put("upce1", BarcodeSymbology.UPCE1);
    }

    /**
     * Checkbox keys of camera group 2.
     */
    private static Map<String, BarcodeSymbology> camera2dCodes = new HashMap<>();
    static {
        camera2dCodes.put("aztec_code", BarcodeSymbology.AZTEC_CODE);
        camera2dCodes.put("aztec_runes", BarcodeSymbology.AZTEC_RUNES);
        camera2dCodes.put("codablock_f", BarcodeSymbology.CODABLOCK_F);
        camera2dCodes.put("code16k", BarcodeSymbology.CODE16K);
        camera2dCodes.put("code49", BarcodeSymbology.CODE49);
        camera2dCodes.put("data_mat", BarcodeSymbology.DATA_MATRIX);
        camera2dCodes.put("maxi", BarcodeSymbology.MAXICODE);
        camera2dCodes.put("micro_pdf417", BarcodeSymbology.MICROPDF417);
        camera2dCodes.put("pdf417", BarcodeSymbology.PDF417);
        camera2dCodes.put("qr", BarcodeSymbology.QR_CODE);
        camera2dCodes.put("hanxin", BarcodeSymbology.HANXIN);
    }

    /**
     * Checkbox keys of camera group 3, the postal codes.
     */
    private static Map<String, BarcodeSymbology> postalCodes = new HashMap<>();
    static {
        postalCodes.put("postnet", BarcodeSymbology.POSTNET);
        postalCodes.put("planet", BarcodeSymbology.PLANET_CODE);
        postalCodes.put("british", BarcodeSymbology.BRITISH_POST);
        postalCodes.put("canadian", BarcodeSymbology.CANADIAN_POST);
        postalCodes.put("japanese", BarcodeSymbology.JAPANESE_POST);
        postalCodes.put("australian", BarcodeSymbology.AUSTRALIAN_POST);
        postalCodes.put("china", BarcodeSymbology.CHINA_POST);
        postalCodes.put("kix", BarcodeSymbology.KIX_POST);
        postalCodes.put("korea", BarcodeSymbology.KOREA_POST);
    }

    private boolean onOneSymbolClick(Preference preference) {
        return openSymbolGroup(1);
    }

    private boolean onTwoSymbolClick(Preference preference) {
        return openSymbolGroup(2);
    }

    private boolean onPostSymbolClick(Preference preference) {
        return openSymbolGroup(3);
    }

    /**
     * Pushes a new instance whose argument "arguemnt" carries the group number; onCreateView reads
     * it to pick the XML and map, and the non-null arguments also mark the instance as a
     * sub-screen for saveSettings and onDestroy. The back stack entry lets Back return to the root
     * screen, and returning true marks the click as handled.
     */
    private boolean openSymbolGroup(int group) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        PreferenceFragment fragment = new SymbologyFragment();
        Bundle args = new Bundle();
        args.putInt("arguemnt", group);
        fragment.setArguments(args);

        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        return true;
    }

    private void setupCameraSymbols() {
        addPreferencesFromResource(R.xml.pref_symbol_camera);
        // Only keys in symbolPrefKeys get a listener. A click on a group opens its sub-screen
        // (groups 1 to 3); the OCR list records the chosen mode.
        for (String key : symbolPrefKeys) {
            Preference preference = findPreference(key);
            if (preference == null)
                continue;

            switch (key) {
                case "one_symbol":
                    preference.setOnPreferenceClickListener(
                            (Preference pref) -> onOneSymbolClick(pref));
                    break;
                case "two_symbol":
                    preference.setOnPreferenceClickListener(
                            (Preference pref) -> onTwoSymbolClick(pref));
                    break;
                case "post_symbol":
                    preference.setOnPreferenceClickListener(
                            (Preference pref) -> onPostSymbolClick(pref));
                    break;
                case "ocr_symbol":
                    preference.setOnPreferenceChangeListener((Preference pref, Object newValue) -> {
                        ListPreference listPreference = (ListPreference)pref;
                        // The new value is an index into ocrModes: a non-numeric value throws
                        // NumberFormatException and an index past the end throws
                        // ArrayIndexOutOfBoundsException. Only the chosen mode is changed in
                        // editedConfig.
                        int index = Integer.parseInt((String)newValue);
                        if (editedConfig != null)
                            editedConfig.setEnabled(ocrModes[index], true);

                        listPreference.setSummary(listPreference.getEntries()[index]);
                        return true;
                    });

                    // Preselects the first mode, in ocrModes order, that the loaded
                    // symbologyConfig has enabled, reading the original rather than the clone. If
                    // none is enabled, the list keeps its stored value and XML summary;
                    // setValueIndex does not run the change listener, so the summary is set here
                    // by hand.
                    ListPreference listPreference = (ListPreference)preference;
                    for (int i = 0; i < ocrModes.length; i++) {
                        if (symbologyConfig != null &&
                            symbologyConfig.isEnabled(ocrModes[i])) {
                            listPreference.setValueIndex(i);
                            listPreference.setSummary(listPreference.getEntries()[i]);
                            break;
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Builds the flat laser list with no sub-screens or OCR list. Each checkbox shows the clone's
     * current state and writes changes back to it; with a null editedConfig the boxes keep their
     * XML defaults and changes are not recorded.
     */
    private void setupLaserSymbols() {
        addPreferencesFromResource(R.xml.pref_symbol_laser);

        for (String key : laserSymbolCodes.keySet()) {
            CheckBoxPreference preference = (CheckBoxPreference)findPreference(key);
            BarcodeSymbology code = laserSymbolCodes.get(key);
            if (preference == null || code == null)
                continue;

            if (editedConfig != null) {
                preference.setChecked(editedConfig.isEnabled(code));
                preference.setOnPreferenceChangeListener((Preference pref, Object newValue) -> {
                    Boolean enabled = (Boolean)newValue;
                    if (editedConfig != null)
                        editedConfig.setEnabled(code, enabled);

                    return true;
                });
            }
        }
    }

    /**
     * Picks the screen from the connected reader: camera readers get the grouped screen, others
     * the laser list. With no reader only an error toast is shown and no preferences are added.
     */
    private void setupSymbolScreen() {
        KdcReader reader = repository.getDevice();

        if (reader != null) {
            if (reader.isCameraScanner())
                setupCameraSymbols();
            else
                setupLaserSymbols();
        } else
            Toast.makeText(getActivity(), R.string.error_get_symbology, Toast.LENGTH_LONG).show();
    }

    /**
     * Fills a group sub-screen with the same wiring as the laser list, using the XML and map
     * chosen by the group number. Because it writes to the static editedConfig, edits outlive the
     * sub-screen after Back and are saved by the root.
     */
    private void setupSymbolGroup(int xml, Map<String, BarcodeSymbology> symbolMap) {
        addPreferencesFromResource(xml);
        for (String key : symbolMap.keySet()) {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
            BarcodeSymbology code = symbolMap.get(key);
            if (preference == null || code == null)
                continue;

            if (editedConfig != null) {
                preference.setChecked(editedConfig.isEnabled(code));
                preference.setOnPreferenceChangeListener((Preference pref, Object newValue) -> {
                    Boolean enabled = (Boolean) newValue;
                    if (editedConfig != null)
                        editedConfig.setEnabled(code, enabled);

                    return true;
                });
            }
        }
    }

    /**
     * Signature fits doOnSubscribe; the disposable is not used.
     */
    private void showLoading(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    /**
     * Receives each load started by the root's onCreateView; it is built in onCreate.
     */
    private MaybeObserver<SymbologyConfig> loadCallback;

    /**
     * Runs through doOnEvent on success, error and empty completion alike, so the loading dialog
     * is dismissed in each case; both arguments are ignored.
     */
    private void onLoadError(SymbologyConfig config, Throwable error) {
        dismissProgress();
    }

    private void showSaving(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    /**
     * Runs through doOnEvent whether the save succeeds or fails, closing the storing dialog; the
     * arguments are ignored.
     */
    private void onSaveError(Boolean success, Throwable error) {
        dismissProgress();
    }

    /**
     * Passes true on for any value the save emits.
     */
    private void onSaveSuccess(SaveCallback callback, Boolean success) {
        notifyResult(callback, true);
    }

    /**
     * Prints the failure and reports false through notifyResult.
     */
    private void onSaveFailure(SaveCallback callback, Throwable error) {
        error.printStackTrace();
        notifyResult(callback, false);
    }

    @Override
    public Disposable saveSettings(SaveCallback callback, boolean force) {
        Disposable disposable = null;
        if (force || getArguments() == null) {

            if (symbologyConfig != null && editedConfig != null) {
                ArrayList<BarcodeSymbology> enabled = symbologyConfig.getEnabledSymbologies();
                ArrayList<BarcodeSymbology> edited = editedConfig.getEnabledSymbologies();
                ArrayList<BarcodeSymbology> remainedEdited = editedConfig.getEnabledSymbologies();

                // Drop the symbologies enabled in both; anything left means the selection changed
                for (BarcodeSymbology code : edited) {
                    // Example: original {EAN13, CODE39} and edited {EAN13, QR_CODE}. EAN13 is
                    // removed from both, leaving enabled {CODE39} and remainedEdited {QR_CODE}, so
                    // the clone is saved; identical selections leave both lists empty and nothing
                    // is sent.
                    if (enabled.contains(code) && remainedEdited.contains(code)) {
                        enabled.remove(code);
                        remainedEdited.remove(code);
                    }
                }

                if (enabled.size() != 0 || remainedEdited.size() != 0) {
                    // Results are handled on the main thread, where the progress dialog and the
                    // callback are touched; the dialog opens on subscribe and closes on either
                    // outcome.
                    disposable = repository.saveConfig(editedConfig)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe((s) -> showSaving(s))
                            .doOnEvent((v, e) -> onSaveError(v, e))
                            .subscribe((v) -> onSaveSuccess(callback, v),
                                    (e) -> onSaveFailure(callback, e));
                }
            }
        }

        if (disposable == null && callback != null)
            callback.onComplete(true);

        return disposable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // One observer serves each load; its subscription goes into the disposables collection so
        // it can be disposed with the others there.
        loadCallback = new MaybeObserver<SymbologyConfig>() {
            @Override
            public void onComplete() {
                // The load finished without a config; this is reported with the same toast as a
                // failure.
                Toast.makeText(getActivity(), R.string.error_get_symbology,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                Toast.makeText(getActivity(), R.string.error_get_symbology,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                disposables.add(disposable);
            }

            @Override
            public void onSuccess(SymbologyConfig config) {
                // If clone throws, editedConfig is not updated; with a null clone the screens wire
                // no checkbox and saveSettings sends nothing.
                symbologyConfig = config;
                try {
                    editedConfig = symbologyConfig.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                // The screen is built only after the config arrives, since each checkbox's initial
                // state comes from it.
                setupSymbolScreen();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Null arguments mark the root. When its view is recreated after Back from a group, the
        // static config is still set, so the screen is rebuilt without reading the reader again.
        if (getArguments() == null) {
            if (symbologyConfig != null)
                setupSymbolScreen();
            else {
                repository.loadConfig().observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((b) -> showLoading(b))
                        .doOnEvent((v, e) -> onLoadError(v, e))
                        .subscribe(loadCallback);
            }
        } else {
            // Group numbers match openSymbolGroup; any other value, including 0 when the key is
            // absent, adds no preferences.
            int group = getArguments().getInt("arguemnt");
            switch (group) {
                case 1:  setupSymbolGroup(R.xml.pref_symbol_camera_1d, camera1dCodes); break;
                case 2:  setupSymbolGroup(R.xml.pref_symbol_camera_2d, camera2dCodes); break;
                case 3:  setupSymbolGroup(R.xml.pref_symbol_camera_post, postalCodes); break;
            }
        }

        if (screenCallback != null)
            screenCallback.setTitle(R.string.activity_title_symbology);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the root clears the shared configs; a sub-screen destroyed on Back must leave the
        // edits for the root to save.
        if (getArguments() == null) {
            symbologyConfig = null;
            editedConfig = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the preferences so the next onCreateView, which adds them again from XML, does
        // not stack them on top of the old ones.
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null)
            screen.removeAll();
    }
}
