package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import android.app.Activity;
import android.preference.PreferenceFragment;

import com.pelvatia.skxpro.fwinstaller.ktsync.callbacks.ScreenCallback;

/**
 * Base of every settings page. While attached, screenCallback is the host activity when it
 * implements ScreenCallback, and null otherwise; pages check it for null before setting the title.
 */
public abstract class BaseSyncFragment extends PreferenceFragment {

    protected ScreenCallback screenCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ScreenCallback) {
            screenCallback = (ScreenCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        screenCallback = null;
    }
}
