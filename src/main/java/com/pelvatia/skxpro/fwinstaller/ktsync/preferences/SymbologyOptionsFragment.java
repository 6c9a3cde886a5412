/*
 * Builds preference screens for a barcode reader's symbology options, loads the option set from
 * the repository, lets the user toggle options and writes a changed set back. A root instance,
 * created without arguments, picks the laser screen or the camera screen by reader type. Camera
 * groups open further instances of this same class, each given an "ID" argument naming the group,
 * and each builds a sub-screen from a matching XML resource and option map. All instances share
 * the static originalOptions and workingOptions: every preference listener writes into
 * workingOptions, and saveSettings compares it with originalOptions before storing. The root's
 * onDestroy clears both, so the next root instance loads the set again.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvatia.skxpro.fwinstaller.R;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import app.ble.smart.SymbologyOption;
import app.ble.smart.BarcodeOption;
import app.ble.smart.KdcReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Its state is static, so a sub-screen instance made by openSubScreen reads and edits the same
 * option set that the root instance loaded and later stores.
 */
public class SymbologyOptionsFragment extends BaseSettingFragment {
    private static final String TAG = SymbologyOptionsFragment.class.getSimpleName();

    /**
     * The set as loaded from the reader, kept unchanged as the baseline that saveSettings compares
     * against; onCreateView also treats a non-null value as "already loaded" and rebuilds from it
     * without reloading.
     */
    private static BarcodeOption originalOptions;
    /**
     * A clone of originalOptions that every checkbox and list listener writes into; it stays null
     * if the clone fails, and then listeners and initial states skip their work.
     */
    private static BarcodeOption workingOptions;

    // laser options
    private static Map<String, SymbologyOption> laserOptionMap = new HashMap<>();
    /**
     * Maps each preference key on the camera root screen to its options. For a ListPreference, the
     * list position equals the entry's value index, and a null at position 0 is the entry that
     * enables none of the options. For a CheckBoxPreference, the option at position 0 is the one
     * toggled.
     */
    private static Map<String, List<SymbologyOption>> primaryOptionMap;

    // camera options
    private static Map<String, List<SymbologyOption>> codabarOptionMap;
    /**
     * Each camera sub-map holds the keys of one sub-screen XML and is paired with it in the switch
     * in onCreateView.
     */
    private static Map<String, List<SymbologyOption>> code39OptionMap;
    private static Map<String, List<SymbologyOption>> i2of5OptionMap;
    private static Map<String, List<SymbologyOption>> code11OptionMap;
    private static Map<String, List<SymbologyOption>> code128OptionMap;
    private static Map<String, List<SymbologyOption>> telepenOptionMap;
    private static Map<String, List<SymbologyOption>> upcaOptionMap;
    private static Map<String, List<SymbologyOption>> upceOptionMap;
    private static Map<String, List<SymbologyOption>> ean13OptionMap;
    private static Map<String, List<SymbologyOption>> ean8OptionMap;
    private static Map<String, List<SymbologyOption>> msiOptionMap;
    private static Map<String, List<SymbologyOption>> gs1OptionMap;
    private static Map<String, List<SymbologyOption>> postnetOptionMap;
    private static Map<String, List<SymbologyOption>> planetOptionMap;
    private static Map<String, List<SymbologyOption>> conversionOptionMap;

    static {
        // laser options
        laserOptionMap.put("ean8_ean13", SymbologyOption.EAN8_AS_EAN13);
        laserOptionMap.put("upca_ean13", SymbologyOption.UPCA_AS_EAN13);
        laserOptionMap.put("upce_upca", SymbologyOption.UPCE_AS_UPCA);
        laserOptionMap.put("upce_ean13", SymbologyOption.UPCE_AS_EAN13);
        laserOptionMap.put("ret_ean13", SymbologyOption.EAN13_RETURN_CHECK_DIGIT);
        laserOptionMap.put("ret_ean8", SymbologyOption.EAN8_RETURN_CHECK_DIGIT);
        laserOptionMap.put("ret_upca", SymbologyOption.UPCA_RETURN_CHECK_DIGIT);
        laserOptionMap.put("ret_upce", SymbologyOption.UPCE_RETURN_CHECK_DIGIT);
        laserOptionMap.put("veri_code39", SymbologyOption.CODE39_VERIFY_CHECK_DIGIT);
        laserOptionMap.put("ret_code39", SymbologyOption.CODE39_RETURN_CHECK_DIGIT);
        laserOptionMap.put("veri_i2of5", SymbologyOption.I2OF5_VERIFY_CHECK_DIGIT);
        laserOptionMap.put("ret_i2of5", SymbologyOption.I2OF5_RETURN_CHECK_DIGIT);
        laserOptionMap.put("nret_codabar", SymbologyOption.CODABAR_NO_START_STOP_CHARS);

        // camera primary options
        primaryOptionMap = new HashMap<>();
        // One empty list is shared by every *_opt group key, so those keys never bind an option;
        // addCameraPreferences turns them into links that open a sub-screen.
        List<SymbologyOption> listOfUnsupportedOption = new ArrayList<>();
        primaryOptionMap.put("codabar_opt", listOfUnsupportedOption);
        primaryOptionMap.put("code39_opt", listOfUnsupportedOption);
        primaryOptionMap.put("i2of5_opt", listOfUnsupportedOption);
        primaryOptionMap.put("code11_opt", listOfUnsupportedOption);
        primaryOptionMap.put("code128_opt", listOfUnsupportedOption);
        primaryOptionMap.put("telepen_opt", listOfUnsupportedOption);
        primaryOptionMap.put("upca_opt", listOfUnsupportedOption);
        primaryOptionMap.put("upce_opt", listOfUnsupportedOption);
        primaryOptionMap.put("ean13_opt", listOfUnsupportedOption);
        primaryOptionMap.put("ean8_opt", listOfUnsupportedOption);
        primaryOptionMap.put("msi_opt", listOfUnsupportedOption);
        primaryOptionMap.put("gs1_opt", listOfUnsupportedOption);
        primaryOptionMap.put("postnet_opt", listOfUnsupportedOption);
        primaryOptionMap.put("planet_opt", listOfUnsupportedOption);
        primaryOptionMap.put("conversion_opt", listOfUnsupportedOption);

        List<SymbologyOption> listOfPosiOptions = new ArrayList<>();
        // The null makes value "0" clear both options; for example, value "2" turns LIMITED_B on
        // and LIMITED_A off.
        listOfPosiOptions.add(null);
        listOfPosiOptions.add(SymbologyOption.POSI_CODE_AB_LIMITED_A_ON);
        listOfPosiOptions.add(SymbologyOption.POSI_CODE_AB_LIMITED_B_ON);
        primaryOptionMap.put("posi_opt", listOfPosiOptions);

        // camera codabar options
        codabarOptionMap = new HashMap<>();
        List<SymbologyOption> listOfCodabarTransmitOptions = new ArrayList<>();
        // A single-element list backs a checkbox; the checked state toggles this one option.
        listOfCodabarTransmitOptions.add(SymbologyOption.CODABAR_TRANSMIT_START_STOP);
        codabarOptionMap.put("codabar_transmit", listOfCodabarTransmitOptions);

        List<SymbologyOption> listOfCodabarConcatenationOptions = new ArrayList<>();
        // A three-way list: choosing value "1" sets CONCATENATION_ON true and
        // CONCATENATION_REQUIRE false, and choosing "0" sets both false.
        listOfCodabarConcatenationOptions.add(null);
        listOfCodabarConcatenationOptions.add(SymbologyOption.CODABAR_CONCATENATION_ON);
        listOfCodabarConcatenationOptions.add(SymbologyOption.CODABAR_CONCATENATION_REQUIRE);
        codabarOptionMap.put("codabar_concat", listOfCodabarConcatenationOptions);

        List<SymbologyOption> listOfCodabarVerifyOptions = new ArrayList<>();
        listOfCodabarVerifyOptions.add(null);
        listOfCodabarVerifyOptions.add(SymbologyOption.CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT);
        listOfCodabarVerifyOptions.add(SymbologyOption.CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT);
        codabarOptionMap.put("codabar_verify", listOfCodabarVerifyOptions);

        // camera code39 options
        code39OptionMap = new HashMap<>();
        List<SymbologyOption> listOfCode39AppendOptions = new ArrayList<>();
        listOfCode39AppendOptions.add(SymbologyOption.CODE39_APPEND_ON);
        code39OptionMap.put("code39_append", listOfCode39AppendOptions);

        List<SymbologyOption>listOfCode39AsciiOptions = new ArrayList<>();
        listOfCode39AsciiOptions.add(SymbologyOption.CODE39_FULL_ASCII_ON);
        code39OptionMap.put("code39_ascii", listOfCode39AsciiOptions);

        List<SymbologyOption> listOfCode39TransmitOptions = new ArrayList<>();
        listOfCode39TransmitOptions.add(SymbologyOption.CODE39_TRANSMIT_START_STOP);
        code39OptionMap.put("code39_transmit", listOfCode39TransmitOptions);


        List<SymbologyOption> listOfCode39VerifyOptions = new ArrayList<>();
        listOfCode39VerifyOptions.add(null);
        listOfCode39VerifyOptions.add(SymbologyOption.CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT);
        listOfCode39VerifyOptions.add(SymbologyOption.CODE39_CHECK_DIGIT_VERIFY_TRANSMIT);
        code39OptionMap.put("code39_verify", listOfCode39VerifyOptions);

        // camera i2of5 options
        i2of5OptionMap = new HashMap<>();
        List<SymbologyOption> listOfI2of5VerifyOptions = new ArrayList<>();
        listOfI2of5VerifyOptions.add(null);
        listOfI2of5VerifyOptions.add(SymbologyOption.I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT);
        listOfI2of5VerifyOptions.add(SymbologyOption.I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT);
        // The camera i2of5 sub-screen uses this key, which differs from the laser map's
        // "veri_i2of5".
        i2of5OptionMap.put("veri_i2of5_ex", listOfI2of5VerifyOptions);

        // camera code11 options
        code11OptionMap = new HashMap<>();
        List<SymbologyOption> listOfCode11VerifyOptions = new ArrayList<>();
        listOfCode11VerifyOptions.add(null);
        listOfCode11VerifyOptions.add(SymbologyOption.CODE11_CHECK_DIGIT);
        code11OptionMap.put("veri_code11", listOfCode11VerifyOptions);

        // camera code128 options
        code128OptionMap = new HashMap<>();
        List<SymbologyOption> listOfCode128ConcatenationOptions = new ArrayList<>();
        listOfCode128ConcatenationOptions.add(SymbologyOption.CODE128_ISBT_CONCATENATION_ON);
        code128OptionMap.put("code128_concat", listOfCode128ConcatenationOptions);

        // camera telepen options
        telepenOptionMap = new HashMap<>();
        List<SymbologyOption> listOfTelepenOutputOptions = new ArrayList<>();
        listOfTelepenOutputOptions.add(null);
        listOfTelepenOutputOptions.add(SymbologyOption.TELEPEN_AIM_OUTPUT_AIM);
        telepenOptionMap.put("telepen_output", listOfTelepenOutputOptions);

        // camera upca options
        upcaOptionMap = new HashMap<>();
        List<SymbologyOption> listOfUpcaVerifyCheckDigitEnableOptions = new ArrayList<>();
        listOfUpcaVerifyCheckDigitEnableOptions.add(SymbologyOption.UPCA_CHECK_DIGIT_VERIFY);
        upcaOptionMap.put("upca_verify", listOfUpcaVerifyCheckDigitEnableOptions);

        List<SymbologyOption> listOfUpcaNumberSystemEnableOptions = new ArrayList<>();
        listOfUpcaNumberSystemEnableOptions.add(SymbologyOption.UPCA_NUMBER_SYSTEM_ON);
        upcaOptionMap.put("upca_number", listOfUpcaNumberSystemEnableOptions);

        List<SymbologyOption> listOfUpca2DigitAddendaEnableOptions = new ArrayList<>();
        listOfUpca2DigitAddendaEnableOptions.add(SymbologyOption.UPCA_2DIGIT_ADDENDA_ON);
        upcaOptionMap.put("upca_2digit", listOfUpca2DigitAddendaEnableOptions);

        List<SymbologyOption> listOfUpca5DigitAddendaEnableOptions = new ArrayList<>();
        listOfUpca5DigitAddendaEnableOptions.add(SymbologyOption.UPCA_5DIGIT_ADDENDA_ON);
        upcaOptionMap.put("upca_5digit", listOfUpca5DigitAddendaEnableOptions);

        List<SymbologyOption> listOfUpcaAddendaRequiredEnableOptions = new ArrayList<>();
        listOfUpcaAddendaRequiredEnableOptions.add(SymbologyOption.UPCA_ADDENDA_REQUIRED);
        upcaOptionMap.put("upca_required", listOfUpcaAddendaRequiredEnableOptions);

        List<SymbologyOption> listOfUpcaSeparatorEnableOptions = new ArrayList<>();
        listOfUpcaSeparatorEnableOptions.add(SymbologyOption.UPCA_ADDENDA_SEPARATOR_ON);
        upcaOptionMap.put("upca_separator", listOfUpcaSeparatorEnableOptions);

        List<SymbologyOption> listOfUpcaExtendedCouponCodeEnableOptions = new ArrayList<>();
        listOfUpcaExtendedCouponCodeEnableOptions.add(SymbologyOption.UPCA_EXTENDED_COUPON_CODE_ON);
        upcaOptionMap.put("upca_extended", listOfUpcaExtendedCouponCodeEnableOptions);

        // camera upce options
        upceOptionMap = new HashMap<>();
        List<SymbologyOption> listOfUpceVerifyCheckDigitEnableOptions = new ArrayList<>();
        listOfUpceVerifyCheckDigitEnableOptions.add(SymbologyOption.UPCE_CHECK_DIGIT_ON);
        upceOptionMap.put("upce_verify", listOfUpceVerifyCheckDigitEnableOptions);

        List<SymbologyOption> listOfUpceNumberSystemEnableOptions = new ArrayList<>();
        listOfUpceNumberSystemEnableOptions.add(SymbologyOption.UPCE_NUMBER_SYSTEM_ON);
        upceOptionMap.put("upce_number", listOfUpceNumberSystemEnableOptions);

        List<SymbologyOption> listOfUpce2DigitAddendaEnableOptions = new ArrayList<>();
        listOfUpce2DigitAddendaEnableOptions.add(SymbologyOption.UPCE_2DIGIT_ADDENDA_ON);
        upceOptionMap.put("upce_2digit", listOfUpce2DigitAddendaEnableOptions);

        List<SymbologyOption> listOfUpce5DigitAddendaEnableOptions = new ArrayList<>();
        listOfUpce5DigitAddendaEnableOptions.add(SymbologyOption.UPCE_5DIGIT_ADDENDA_ON);
        upceOptionMap.put("upce_5digit", listOfUpce5DigitAddendaEnableOptions);

        List<SymbologyOption> listOfUpceAddendaRequiredEnableOptions = new ArrayList<>();
        listOfUpceAddendaRequiredEnableOptions.add(SymbologyOption.UPCE_ADDENDA_REQUIRED);
        upceOptionMap.put("upce_required", listOfUpceAddendaRequiredEnableOptions);

        List<SymbologyOption> listOfUpceSeparatorEnableOptions = new ArrayList<>();
        listOfUpceSeparatorEnableOptions.add(SymbologyOption.UPCE_ADDENDA_SEPARATOR_ON);
        upceOptionMap.put("upce_separator", listOfUpceSeparatorEnableOptions);

        List<SymbologyOption> listOfUpceExpandEnableOptions = new ArrayList<>();
        listOfUpceExpandEnableOptions.add(SymbologyOption.UPCE_EXPAND_ON);
        upceOptionMap.put("upce_expand", listOfUpceExpandEnableOptions);

        // camera ean13 options
        ean13OptionMap = new HashMap<>();
        List<SymbologyOption> listOfEan13VerifyCheckDigitEnableOptions = new ArrayList<>();
        listOfEan13VerifyCheckDigitEnableOptions.add(SymbologyOption.EAN13_CHECK_DIGIT_VERIFY);
        ean13OptionMap.put("ean13_verify", listOfEan13VerifyCheckDigitEnableOptions);

        List<SymbologyOption> listOfEan13_2DigitAddendaEnableOptions = new ArrayList<>();
        listOfEan13_2DigitAddendaEnableOptions.add(SymbologyOption.EAN13_2DIGIT_ADDENDA_ON);
        ean13OptionMap.put("ean13_2digit", listOfEan13_2DigitAddendaEnableOptions);

        List<SymbologyOption> listOfEan13_5DigitAddendaEnableOptions = new ArrayList<>();
        listOfEan13_5DigitAddendaEnableOptions.add(SymbologyOption.EAN13_5DIGIT_ADDENDA_ON);
        ean13OptionMap.put("ean13_5digit", listOfEan13_5DigitAddendaEnableOptions);

        List<SymbologyOption> listOfEan13AddendaRequiredEnableOptions = new ArrayList<>();
        listOfEan13AddendaRequiredEnableOptions.add(SymbologyOption.EAN13_ADDENDA_REQUIRED);
        ean13OptionMap.put("ean13_required", listOfEan13AddendaRequiredEnableOptions);

        List<SymbologyOption> listOfEan13SeparatorEnableOptions = new ArrayList<>();
        listOfEan13SeparatorEnableOptions.add(SymbologyOption.EAN13_ADDENDA_SEPARATOR_ON);
        ean13OptionMap.put("ean13_separator", listOfEan13SeparatorEnableOptions);

        List<SymbologyOption> listOfEan13TranslateEnableOptions = new ArrayList<>();
        listOfEan13TranslateEnableOptions.add(SymbologyOption.EAN13_ISBN_TRANSLATOR_ON);
        ean13OptionMap.put("ean13_translate", listOfEan13TranslateEnableOptions);

        // camera ean8 options
        ean8OptionMap = new HashMap<>();
        List<SymbologyOption> listOfEan8VerifyCheckDigitEnableOptions = new ArrayList<>();
        listOfEan8VerifyCheckDigitEnableOptions.add(SymbologyOption.EAN8_VERIFY_CHECK_DIGIT);
        ean8OptionMap.put("ean8_verify", listOfEan8VerifyCheckDigitEnableOptions);

        List<SymbologyOption> listOfEan8_2DigitAddendaEnableOptions = new ArrayList<>();
        listOfEan8_2DigitAddendaEnableOptions.add(SymbologyOption.EAN8_2DIGIT_ADDENDA_ON);
        ean8OptionMap.put("ean8_2digit", listOfEan8_2DigitAddendaEnableOptions);

        List<SymbologyOption> listOfEan8_5DigitAddendaEnableOptions = new ArrayList<>();
        listOfEan8_5DigitAddendaEnableOptions.add(SymbologyOption.EAN8_5DIGIT_ADDENDA_ON);
        ean8OptionMap.put("ean8_5digit", listOfEan8_5DigitAddendaEnableOptions);

        List<SymbologyOption> listOfEan8AddendaRequiredEnableOptions = new ArrayList<>();
        listOfEan8AddendaRequiredEnableOptions.add(SymbologyOption.EAN8_ADDENDA_REQUIRED);
        ean8OptionMap.put("ean8_required", listOfEan8AddendaRequiredEnableOptions);

        List<SymbologyOption> listOfEan8SeparatorEnableOptions = new ArrayList<>();
        listOfEan8SeparatorEnableOptions.add(SymbologyOption.EAN8_ADDENDA_SEPARATOR_ON);
        ean8OptionMap.put("ean8_separator", listOfEan8SeparatorEnableOptions);

        // camera msi options
        msiOptionMap = new HashMap<>();
        List<SymbologyOption> listOfMsiVerifyCheckCharacterTransmitOptions = new ArrayList<>();
        listOfMsiVerifyCheckCharacterTransmitOptions.add(SymbologyOption.MSI_VERIFY_CHECK_CHARACTER_TRANSMIT);
        msiOptionMap.put("veri_msi", listOfMsiVerifyCheckCharacterTransmitOptions);

        // camera gs1 options
        gs1OptionMap = new HashMap<>();
        List<SymbologyOption> listOfGs1VersionEnable = new ArrayList<>();
        listOfGs1VersionEnable.add(SymbologyOption.MSI_VERSION_ON);
        gs1OptionMap.put("gs1_version", listOfGs1VersionEnable);

        List<SymbologyOption> listOfGs1Emulation = new ArrayList<>();
        listOfGs1Emulation.add(null);
        listOfGs1Emulation.add(SymbologyOption.MSI_128_EMULATION);
        listOfGs1Emulation.add(SymbologyOption.MSI_RSS_EMULATION);
        gs1OptionMap.put("gs1_emulation", listOfGs1Emulation);

        // camera postnet options
        postnetOptionMap = new HashMap<>();
        List<SymbologyOption> listOfPostnetCheckDigitTransmit = new ArrayList<>();
        listOfPostnetCheckDigitTransmit.add(SymbologyOption.POSTNET_CHECK_DIGIT_TRANSMIT);
        postnetOptionMap.put("veri_postnet", listOfPostnetCheckDigitTransmit);

        // camera planet options
        planetOptionMap = new HashMap<>();
        List<SymbologyOption> listOfPlanetCheckDigitTransmit = new ArrayList<>();
        listOfPlanetCheckDigitTransmit.add(SymbologyOption.PLANETCODE_CHECK_DIGIT_TRANSMIT);
        planetOptionMap.put("veri_planet_code", listOfPlanetCheckDigitTransmit);

        // camera conversion options
        conversionOptionMap = new HashMap<>();
        // These are the same four keys and options as the laser checkboxes, wrapped in
        // single-element lists so the camera conversion sub-screen can go through
        // addSubScreenPreferences.
        List<SymbologyOption> listOfEan8Ean13 = new ArrayList<>();
        listOfEan8Ean13.add(SymbologyOption.EAN8_AS_EAN13);
        conversionOptionMap.put("ean8_ean13", listOfEan8Ean13);

        List<SymbologyOption> listOfUpcaEan13 = new ArrayList<>();
        listOfUpcaEan13.add(SymbologyOption.UPCA_AS_EAN13);
        conversionOptionMap.put("upca_ean13", listOfUpcaEan13);

        List<SymbologyOption> listOfUpceUpca = new ArrayList<>();
        listOfUpceUpca.add(SymbologyOption.UPCE_AS_UPCA);
        conversionOptionMap.put("upce_upca", listOfUpceUpca);

        List<SymbologyOption> listOfUpceEan13 = new ArrayList<>();
        listOfUpceEan13.add(SymbologyOption.UPCE_AS_EAN13);
        conversionOptionMap.put("upce_ean13", listOfUpceEan13);
    }

    /**
     * Built in onCreate and subscribed in onCreateView, which the fragment lifecycle runs after
     * onCreate.
     */
    private MaybeObserver<BarcodeOption> loadCallback;

    /**
     * Inflates the laser screen and binds each checkbox named in laserOptionMap to one option,
     * both for its initial state and for its changes.
     */
    private void addLaserPreferences() {
        addPreferencesFromResource(R.xml.pref_option_laser);

        Set<String> keySet = laserOptionMap.keySet();
        for (String key : keySet) {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
            final SymbologyOption option = laserOptionMap.get(key);
            // If a key is missing from the XML or workingOptions is null, the checkbox keeps its
            // XML default and gets no listener.
            if (preference == null || option == null || workingOptions == null) {
                continue;
            }
            preference.setChecked(workingOptions.isEnabled(option));
            // The lambda captures this key's option. Returning true accepts the change, so the
            // checkbox shows the new state.
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                Boolean newState = (Boolean)newValue;
                if (workingOptions != null) {
                    workingOptions.setOption(option, newState);
                }
                return true;
            });
        }
    }

    /**
     * Needs a reader from the repository to choose a layout. Without one, it shows the error toast
     * and the screen stays empty.
     */
    private void addPreferencesByType() {
        final KdcReader reader = repository.getDevice();
        if (reader == null) {
            Toast.makeText(getActivity(),
                    R.string.error_get_symbology_option,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Camera readers get the grouped screen with sub-screens. Any other reader gets the flat
        // laser checkbox screen.
        if (reader.isCameraScanner()) {
            addCameraPreferences();
        } else {
            addLaserPreferences();
        }
    }

    /**
     * Goes through every key of primaryOptionMap and binds it according to the preference type
     * found in the camera XML: checkbox, list, or anything else as a link to a sub-screen.
     */
    private void addCameraPreferences() {
        addPreferencesFromResource(R.xml.pref_option_camera);

        Set<String> keySet = primaryOptionMap.keySet();
        for (String key : keySet) {
            Preference preference = findPreference(key);
            if (preference == null) {
                continue;
            }
            if (preference instanceof CheckBoxPreference) {
                // The option at position 0 follows the new checked state. A group key with its
                // empty list gets a listener that changes nothing.
                preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
                    CheckBoxPreference prefer = (CheckBoxPreference) preference;
                    Boolean newState = (Boolean)newValue;
                    List<SymbologyOption> options = primaryOptionMap.get(prefer.getKey());
                    if (workingOptions != null && options != null && options.size() > 0) {
                        SymbologyOption option = options.get(0);
                        workingOptions.setOption(option, newState);
                    }
                    return true;
                });

                CheckBoxPreference checkBoxPreference = (CheckBoxPreference)preference;

                List<SymbologyOption> options = primaryOptionMap.get(key);
                // The initial checkbox state is read from workingOptions, where changes go, so
                // edits show again when the page is rebuilt after a sub-screen.
                if (workingOptions != null && options != null && options.size() > 0) {
                    SymbologyOption option = options.get(0);
                    checkBoxPreference.setChecked(workingOptions.isEnabled(option));
                }

            } else if (preference instanceof ListPreference) {
                preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
                    ListPreference prefer = (ListPreference) changedPreference;
                    // The list's entry values are parsed as integers and used directly as
                    // positions in the options list, e.g. "1" selects options.get(1).
                    int index = Integer.parseInt((String) newValue);
                    List<SymbologyOption> options = primaryOptionMap.get(prefer.getKey());
                    if (workingOptions != null && options != null && options.size() > index) {
                        SymbologyOption selectedOption = options.get(index);
                        // Makes the choice exclusive by comparing references: the selected option
                        // is set true and every other non-null option is set false. When the null
                        // at position 0 is selected, all of them end up false.
                        for (SymbologyOption option : options) {
                            if (option == null) {
                                continue;
                            }
                            workingOptions.setOption(option, (selectedOption == option));
                        }
                    }
                    // Updates the summary with the chosen entry's text, since setting a value does
                    // not change a ListPreference's summary by itself.
                    prefer.setSummary(prefer.getEntries()[index]);
                    return true;
                });
                ListPreference listPreference = (ListPreference)preference;
                List<SymbologyOption> options = primaryOptionMap.get(listPreference.getKey());
                // Starts at index 0, the first entry, which is kept when no option in the list is
                // enabled or workingOptions is null.
                int selectedItem = 0;
                // The first enabled non-null option wins. For example, if only
                // POSI_CODE_AB_LIMITED_B_ON is enabled, indexOf returns 2 and the list opens on
                // its third entry.
                if (options != null) {
                    for (SymbologyOption option : options) {
                        if (option == null) {
                            continue;
                        }
                        if (workingOptions == null) {
                            continue;
                        }
                        if (workingOptions.isEnabled(option)) {
                            selectedItem = options.indexOf(option);
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "options is null in PrimaryScreen");
                }
                // Both the value and the summary are set from the same index, so the shown text
                // matches the selection.
                listPreference.setValueIndex(selectedItem);
                listPreference.setSummary(listPreference.getEntries()[selectedItem]);
            } else {
                // Any other preference type opens a sub-screen for its key. The key needs a case
                // in onCreateView's switch, or that sub-screen comes up empty.
                preference.setOnPreferenceClickListener(preference1 -> onSubScreenClicked(key, preference1));
            }
        }
    }

    /**
     * The clicked preference is not used; the key alone decides which sub-screen opens. Returning
     * the result of openSubScreen marks the click as handled.
     */
    private boolean onSubScreenClicked(String key, Preference preference) {
        return openSubScreen(key);
    }

    /**
     * Replaces the contents of R.id.fragment_container with a new instance whose "ID" argument
     * holds the group key. Adding the transaction to the back stack lets Back return to the root,
     * whose view onCreateView rebuilds from the loaded static state.
     */
    private boolean openSubScreen(String key) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        PreferenceFragment fragment = new SymbologyOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ID", key);
        fragment.setArguments(bundle);
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
        return true;
    }

    /**
     * Same binding as the camera root for checkbox and list keys, but driven by the given sub-map
     * and XML. Keys that are neither checkbox nor list are left without a listener.
     */
    private void addSubScreenPreferences(int xmlId, Map<String, List<SymbologyOption>> map) {
        addPreferencesFromResource(xmlId);
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            Preference preference = findPreference(key);
            if (preference == null) {
                continue;
            }
            if (preference instanceof CheckBoxPreference) {
                preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
                    // The map is captured by the lambda, so each sub-screen's listeners look keys
                    // up in their own map.
                    List<SymbologyOption> options = map.get(changedPreference.getKey());
                    Boolean newState = (Boolean)newValue;
                    if (workingOptions != null && options != null && options.size() > 0) {
                        SymbologyOption option = options.get(0);
                        workingOptions.setOption(option, newState);
                    }
                    return true;
                });
                // This is the same object as preference, fetched again by key and cast for
                // setChecked.
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(key);
                List<SymbologyOption> options = map.get(key);
                if (workingOptions != null && options != null && options.size() > 0) {
                    SymbologyOption option = options.get(0);
                    checkBoxPreference.setChecked(workingOptions.isEnabled(option));
                }
            } else if (preference instanceof ListPreference) {
                preference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
                    ListPreference prefer = (ListPreference) changedPreference;
                    int index = Integer.parseInt((String) newValue);
                    List<SymbologyOption> options = map.get(prefer.getKey());
                    if (workingOptions != null && options != null && options.size() > index) {
                        SymbologyOption selectedOption = options.get(index);
                        for (SymbologyOption option : options) {
                            if (option == null) {
                                continue;
                            }
                            workingOptions.setOption(option, (selectedOption == option));
                        }
                    }
                    prefer.setSummary(prefer.getEntries()[index]);
                    return true;
                });
                ListPreference listPreference = (ListPreference)findPreference(key);
                List<SymbologyOption> options = map.get(listPreference.getKey());
                int selectedItem = 0;
                // Unlike the root screen, a null workingOptions is checked before the loop, so it
                // logs this message and leaves the first entry selected.
                if (workingOptions != null && options != null) {
                    for (SymbologyOption option : options) {
                        if (option == null) {
                            continue;
                        }
                        if (workingOptions.isEnabled(option)) {
                            selectedItem = options.indexOf(option);
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "options is null in SubScreen");
                }
                // With no enabled option, index 0 stays, which on lists that start with null is
                // the "none" entry.
                listPreference.setValueIndex(selectedItem);
                listPreference.setSummary(listPreference.getEntries()[selectedItem]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // The load result arrives here on the main thread, after doOnEvent has already closed the
        // progress dialog.
        loadCallback = new MaybeObserver<BarcodeOption>() {
            @Override
            public void onComplete() {
                // An empty result from the load means no option set came back, so nothing is built
                // and the screen stays empty with an error toast.
                Toast.makeText(getActivity(),
                        R.string.error_get_symbology_option,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),
                        R.string.error_get_symbology_option,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable d) {
                // The subscription joins the disposables container kept by the base class.
                disposables.add(d);
            }

            @Override
            public void onSuccess(BarcodeOption options) {
                // Stored before building the screen, so a later onCreateView on the root finds
                // originalOptions non-null and skips reloading.
                originalOptions = options;
                try {
                    // The edits go to a separate clone so originalOptions remains the baseline
                    // that saveSettings diffs against.
                    workingOptions = originalOptions.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // The preferences are built only now, because their initial states come from
                // workingOptions.
                addPreferencesByType();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No arguments marks the root screen; a bundle comes only from openSubScreen and names a
        // camera group.
        Bundle param = getArguments();
        if (param == null) {
            // When returning from a sub-screen, the set is already in memory, so the screen is
            // rebuilt with the edits made there.
            if (originalOptions != null) {
                addPreferencesByType();
            } else {
                // The loaded set reaches loadCallback.onSuccess, which builds the preferences. Until
                // then the screen is empty.
                repository.loadSymbologyOptions()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::showLoadingDialog)
                        .doOnEvent(this::onOptionsLoadError)
                        .subscribe(loadCallback);
            }
        } else {
            // Holds the group key that openSubScreen put under "ID".
            String key = param.getString("ID");
            if (key == null) {
                Log.e(TAG, "key is null");
            } else {
                // A key with no case here adds no preferences, so that sub-screen shows nothing.
                switch (key) {
                    case "codabar_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_codabar, codabarOptionMap);
                        break;

                    case "code39_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_code39, code39OptionMap);
                        break;

                    case "i2of5_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_i2of5, i2of5OptionMap);
                        break;

                    case "code11_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_code11, code11OptionMap);
                        break;

                    case "code128_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_code128, code128OptionMap);
                        break;

                    case "telepen_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_telepen, telepenOptionMap);
                        break;

                    case "upca_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_upca, upcaOptionMap);
                        break;

                    case "upce_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_upce, upceOptionMap);
                        break;

                    case "ean13_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_ean13, ean13OptionMap);
                        break;

                    case "ean8_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_ean8, ean8OptionMap);
                        break;

                    case "msi_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_msi, msiOptionMap);
                        break;

                    case "gs1_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_gs1, gs1OptionMap);
                        break;

                    case "postnet_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_postnet, postnetOptionMap);
                        break;

                    case "planet_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_planet, planetOptionMap);
                        break;

                    case "conversion_opt":
                        addSubScreenPreferences(R.xml.pref_option_camera_conversion, conversionOptionMap);
                        break;
                }
            }
        }

        // The title is set on every screen, the root and each sub-screen alike.
        if (screenCallback != null) {
            screenCallback.setTitle(R.string.activity_title_symbology_option);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Takes the Disposable only to match doOnSubscribe's signature.
     */
    private void showLoadingDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    /**
     * doOnEvent calls this on every terminal event (success, empty, or error), so the loading
     * dialog closes in all three cases, not only on error.
     */
    private void onOptionsLoadError(BarcodeOption options, Throwable e) {
        dismissProgress();
    }

    /**
     * Matches doOnSubscribe's signature and opens the storing dialog while the write runs.
     */
    private void showStoringDialog(Disposable disposable) {
        showProgress(getActivity(), getString(R.string.dialog_storing));
    }

    /**
     * Also runs on success and on failure, so the storing dialog always closes; it sits after
     * observeOn, so it runs on the main thread.
     */
    private void onOptionsStoreError(Boolean result, Throwable e) {
        dismissProgress();
    }

    /**
     * The Boolean from the store is ignored: any successful emission is reported as true.
     */
    private void onSaveSuccess(final SaveCallback callback, Boolean result) {
        notifyResult(callback, true);
    }

    private void onSaveFailure(final SaveCallback callback, Throwable e) {
        e.printStackTrace();
        notifyResult(callback, false);
    }

    @Override
    public Disposable saveSettings(final SaveCallback callback, boolean returnToHome) {
        Disposable disposable = null;
        // Only the root screen, or a save on leaving, stores anything. A sub-screen's edits are
        // already in the shared workingOptions and are stored from the root.
        if (returnToHome || getArguments() == null) {
            // root fragment
            if (originalOptions != null && workingOptions != null) {
                // Compares the enabled-option lists by removing each option that is enabled in
                // both. For example, original {A, B} and working {B, C} leave {A} and {C}, which
                // is a difference, so the set is stored.
                ArrayList<SymbologyOption> tempOriginalOptions = originalOptions.getEnabledOptions();
                ArrayList<SymbologyOption> tempWorkingOptions = workingOptions.getEnabledOptions();
                List<SymbologyOption> chosenOptions = workingOptions.getEnabledOptions();
                for (SymbologyOption option : chosenOptions) {
                    if (tempOriginalOptions.contains(option) && tempWorkingOptions.contains(option)) {
                        tempOriginalOptions.remove(option);
                        tempWorkingOptions.remove(option);
                    }
                }
                // A non-empty list on either side means an option was turned on or off; when both
                // are empty, no store is made.
                if (tempOriginalOptions.size() != 0 || tempWorkingOptions.size() != 0) {
                    // The store runs only when something changed. Its outcome reaches the callback
                    // through onSaveSuccess or onSaveFailure.
                    disposable = repository.storeSymbologyOptions(workingOptions)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(this::showStoringDialog)
                            .doOnEvent(this::onOptionsStoreError)
                            .subscribe(result -> onSaveSuccess(callback, result),
                                    e -> onSaveFailure(callback, e));
                }
            }
        }

        // When no write was started (no change, a sub-screen, or no loaded set), the callback
        // completes at once with true.
        if (disposable == null && callback != null) {
            callback.onComplete(true);
        }
        return disposable;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the preferences inflated into this fragment's screen, so that onCreateView, which
        // runs again when the fragment comes back from the back stack, does not add them a second
        // time.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the root clears the shared sets. A sub-screen closing must leave them alone,
        // because the root still shows and stores them.
        if (getArguments() == null) {
            originalOptions = null;
            workingOptions = null;
        }
    }
}
