/*
 * Bindable row with two observable strings; the getters unwrap them and throw if a field was never
 * assigned.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.items;

import androidx.databinding.BaseObservable;
import androidx.databinding.ObservableField;

public class DeviceItem extends BaseObservable {
    public ObservableField<String> primary;
    public ObservableField<String> secondary;

    public String getPrimary() { return primary.get(); }
    public String getSecondary() { return secondary.get(); }
}
