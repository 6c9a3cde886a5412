/*
 * Shows read-only information about the connected scanner in one of two layouts. onCreate obtains
 * the ScannerConfigManager singleton and a CompositeDisposable. onCreateView picks the POS layout
 * when the current reader reports isPosDevice and the standard layout otherwise. The matching bind
 * method subscribes to a repository stream on the main thread behind a progress dialog, fills
 * TextViews on success and shows a toast on error. Each subscription is added to disposables,
 * which onDestroy disposes. The host activity must implement ScreenCallback, checked in
 * onAttach(Activity), to receive the screen title.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.callbacks.ScreenCallback;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;
import com.pelvatia.skxpro.fwinstaller.ktsync.file.ProductTypeMatcher;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.ble.smart.KdcDeviceInfo;
import app.ble.smart.DeviceStatus;
import app.ble.smart.KdcReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KdcInfoFragment extends Fragment {
    /**
     * Base keys for the standard layout; bindKdcInfo may drop battery_level depending on the
     * model.
     */
    private static final String[] DEVICE_KEYS = new String[] {
            "serial_number",
            "firmware_version",
            "firmware_build",
            "stored_data_num",
            "memory_left",
            "battery_level",
            "extended_battery_level"
    };

    /**
     * Added to the request only when the device info reports Bluetooth.
     */
    private static final String[] BT_KEYS = new String[] {
            "bt_mac_address",
            "bt_firmware_version"
    };

    /**
     * Holds only the most recent dialog: showProgress overwrites it, so dismissProgress closes
     * that one alone.
     */
    private ProgressDialog progressDialog;
    private ScannerConfigManager repository;
    private CompositeDisposable disposables;

    /**
     * Set in onAttach(Activity) and cleared in onDetach.
     */
    private ScreenCallback listener;

    /**
     * Does nothing when no dialog exists or the current one is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress(Context context, String title) {
        progressDialog = ProgressDialog.show(context, title, getString(R.string.dialog_please_wait));
    }

    private void showLoadingDialog(Disposable d) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    /**
     * Runs on success and on error, so the dialog closes before the observer updates the views.
     */
    private void onLoadFinished(Map<String, String> deviceInfo, Throwable throwable) {
        dismissProgress();
    }

    /**
     * The POS counterpart of showLoadingDialog, with the same title; it is typed for the Maybe
     * chain in bindKdcPosInfo.
     */
    private void showPosLoadingDialog(Disposable d) {
        showProgress(getActivity(), getString(R.string.dialog_loading));
    }

    private void onKdcInfoFinished(DeviceStatus deviceInfo, Throwable throwable) {
        dismissProgress();
    }

    /**
     * Makes both Bluetooth title/value pairs visible. Each view is null-checked, so a layout
     * without them is tolerated.
     */
    private void showBluetoothRows(View view) {
        View btMacTitle = view.findViewById(R.id.bt_mac_address_title);
        View btMacText = view.findViewById(R.id.bt_mac_address_text);
        if (btMacTitle != null) {
            btMacTitle.setVisibility(View.VISIBLE);
        }
        if (btMacText != null) {
            btMacText.setVisibility(View.VISIBLE);
        }

        View btFwTitle = view.findViewById(R.id.bt_firmware_version_title);
        View btFwText = view.findViewById(R.id.bt_firmware_version_text);
        if (btFwTitle != null) {
            btFwTitle.setVisibility(View.VISIBLE);
        }
        if (btFwText != null) {
            btFwText.setVisibility(View.VISIBLE);
        }
    }

    private void bindKdcInfo(final View root, KdcReader kdcReader) {
        SingleObserver<Map<String, String>> observer = new SingleObserver<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> stringStringMap) {
                //handle the results
                String firmwareBuild = "";
                String firmwareVersion = "";
                String stored = "";
                String memoryLeft = "";
                // Values are gathered in one pass, and the firmware and memory texts are built
                // after the loop, so those outputs do not depend on key order. Null values are
                // skipped. Example: firmware_version "1.20" and firmware_build "B05" become "1.20
                // B05", and if both are missing the field shows a single space.
                for (String key : stringStringMap.keySet()) {
                    String value = stringStringMap.get(key);
                    if (value == null) {
                        continue;
                    }
                    switch (key) {
                        case "serial_number":
                            ((TextView)root.findViewById(R.id.serial_number_text)).setText(value);
                            break;

                        case "firmware_version":
                            firmwareVersion = value;
                            break;

                        case "firmware_build":
                            firmwareBuild = value;
                            break;

                        case "bt_firmware_version":
                            ((TextView)root.findViewById(R.id.bt_firmware_version_text)).setText(value);
                            break;

                        case "battery_level":
                            ((TextView)root.findViewById(R.id.battery_level_text))
                                    .setText(String.format(Locale.US, "%s", value));
                            break;

                        // Builds on whatever battery_level already wrote, so the combined form
                        // appears only if battery_level came earlier in the map's iteration order.
                        // Example: "80" followed by "45" gives "KDC: 80% / Ext: 45% Left"; with an
                        // empty field it gives "Ext: 45% Left".
                        case "extended_battery_level":
                            TextView batteryLevel = root.findViewById(R.id.battery_level_text);
                            String currentText = batteryLevel.getText().toString();
                            if (currentText.trim().isEmpty()) {
                                batteryLevel.setText(String.format(Locale.US, "Ext: %s%% Left", value));
                            } else {
                                batteryLevel.setText(String.format(Locale.US, "KDC: %s%% / Ext: %s%% Left", currentText, value));
                            }
                            break;

                        // stored and memoryLeft stay empty when their key is absent, which selects
                        // the branch below.
                        case "stored_data_num":
                            stored = value + " Stored";
                            break;

                        case "memory_left":
                            memoryLeft = value + " KB Left";
                            break;

                        case "bt_mac_address":
                            ((TextView)root.findViewById(R.id.bt_mac_address_text)).setText(value);
                    }
                }
                ((TextView)root.findViewById(R.id.firmware_version_text))
                        .setText(String.format(Locale.US, "%s %s", firmwareVersion, firmwareBuild));

                // Example: "120" stored with "512" left gives "120 Stored / 512 KB Left", and
                // stored alone gives "120 Stored". Otherwise the memory-left text is shown alone,
                // and it is empty when neither key was reported.
                TextView memoryStatus = root.findViewById(R.id.memory_status);
                if (!stored.isEmpty() && !memoryLeft.isEmpty()) {
                    memoryStatus.setText(String.format(Locale.US, "%s / %s", stored, memoryLeft));
                } else if (!stored.isEmpty()) {
                    memoryStatus.setText(stored);
                } else {
                    memoryStatus.setText(memoryLeft);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failure leaves the layout's existing text in place and shows one toast.
                throwable.printStackTrace();
                Toast.makeText(getActivity(),
                        R.string.error_get_kdc_info, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }
        };

        // Copied into an ArrayList because Arrays.asList is fixed-size and keys are added or
        // removed below.
        List<String> keyList = new ArrayList<>(Arrays.asList(DEVICE_KEYS));

        // battery level depends on device type.
        KdcDeviceInfo deviceInfo = kdcReader != null ? kdcReader.getDeviceInfo() : null;
        // With no reader or no device info, only DEVICE_KEYS is requested and the Bluetooth rows
        // are left as the layout defines them.
        if (deviceInfo != null) {
            if (deviceInfo.hasBluetooth()) {
                keyList.addAll(Arrays.asList(BT_KEYS));
                showBluetoothRows(root);
            }
            if (ProductTypeMatcher.isBatteryLevelUnsupported(deviceInfo.getModel())) {
                // remove(Object) drops the key by value, not by position.
                keyList.remove("battery_level");
            }
        }
        String[] keyArray = new String[keyList.size()];
        // toArray fills the presized array and returns it.
        keyArray = keyList.toArray(keyArray);

        // A null stream means no request, no dialog and no values shown.
        Single<Map<String, String>> observable = repository.getDeviceStatus(keyArray);
        if (observable != null) {
            observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showLoadingDialog)
                    .doOnEvent((v, t) -> onLoadFinished(v, t))
                    .subscribe(observer);
        }
    }

    /**
     * A POS device reports a single DeviceStatus object instead of a key map.
     */
    private void bindKdcPosInfo(final View root, KdcReader kdcReader) {
        MaybeObserver<DeviceStatus> observer = new MaybeObserver<DeviceStatus>() {
            // An empty Maybe ends here without touching the views; doOnEvent still dismisses the
            // dialog.
            @Override
            public void onComplete() { }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(getActivity(),
                        R.string.error_get_kdc_info, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(DeviceStatus deviceInfo) {
                // A non-zero return code leaves every field unchanged and shows no toast. On
                // success the battery reads, for example, "73% Left" for a status of 73.
                if (deviceInfo.getRetCode() == 0) {
                    ((TextView)root.findViewById(R.id.serial_number_text)).setText(deviceInfo.getSerialNumber());
                    ((TextView)root.findViewById(R.id.firmware_version_text)).setText(deviceInfo.getFirmwareVersion());
                    ((TextView)root.findViewById(R.id.loader_version_text)).setText(deviceInfo.getLoaderVersion());
                    ((TextView)root.findViewById(R.id.app_version_text)).setText(deviceInfo.getApplicationVersion());
                    ((TextView)root.findViewById(R.id.bt_firmware_version_text)).setText(deviceInfo.getBluetoothVersion());

                    ((TextView)root.findViewById(R.id.battery_level_text))
                            .setText(String.format(Locale.US, "%d%% Left", deviceInfo.getBatteryStatus()));
                }
            }
        };

        Maybe<DeviceStatus> observable = repository.observeStatus();
        if (observable != null) {
            observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::showPosLoadingDialog)
                    .doOnEvent(this::onKdcInfoFinished)
                    .subscribe(observer);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The framework's Context variant forwards to onAttach(Activity) when the host is an
        // Activity, which is where listener is bound, so the super call must stay.
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Initialize repository & disposables
        repository = ScannerConfigManager.getInstance(getActivity());
        // Created here so onDestroy and each observer's onSubscribe have a container.
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root;
        // getDevice may return null; the standard layout is then used and bindKdcInfo receives
        // null.
        KdcReader kdcReader = repository.getDevice();
        if (kdcReader != null && kdcReader.isPosDevice()) {
            root = inflater.inflate(R.layout.fragment_kdc_pos, container, false);

            bindKdcPosInfo(root, kdcReader);
        } else {
            root = inflater.inflate(R.layout.fragment_kdc, container, false);

            bindKdcInfo(root, kdcReader);
        }

        // onAttach runs before onCreateView, so listener is set by now when the host implements
        // ScreenCallback.
        if (listener != null) {
            listener.setTitle(R.string.title_kdc_info);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing stops any pending request from delivering results to views that are being
        // destroyed.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it was detached from.
        listener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement ScreenCallback fails attachment with a
            // ClassCastException whose message names the activity.
            listener = (ScreenCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }
}
