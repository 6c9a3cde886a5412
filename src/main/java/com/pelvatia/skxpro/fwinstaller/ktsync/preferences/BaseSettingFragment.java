/*
 * Shared base for settings screens that load and store reader configuration through
 * ScannerConfigManager. onCreate fetches the manager and a CompositeDisposable, and subclasses add
 * their subscriptions to it. onDestroy disposes them all, so no load or save result reaches a
 * destroyed fragment. The base also holds one progress dialog and the result callback used by
 * saveSettings.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.ScannerConfigManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseSettingFragment extends BaseSyncFragment {

    protected CompositeDisposable disposables;
    protected ScannerConfigManager repository;
    private ProgressDialog progressDialog;

    protected void dismissProgress() {
        // Only the most recent dialog from showProgress is tracked, so an earlier one that is
        // still showing is not closed here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    protected void notifyResult(SaveCallback callback,
                                boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }

    protected void showProgress(Context context, String message) {
        progressDialog = ProgressDialog.show(
                context,
                message,
                getString(R.string.dialog_please_wait));
    }


    public interface SaveCallback {
        void onComplete(boolean result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repository = ScannerConfigManager.getInstance(getActivity());
        disposables = new CompositeDisposable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public abstract Disposable saveSettings(SaveCallback callback, boolean returnToHome);
}
