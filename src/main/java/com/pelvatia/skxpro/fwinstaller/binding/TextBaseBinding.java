/*
 * Base type for a single-label row bound to a TextItem. It keeps the label the subclass passes in
 * and the item that setItem stores, so callers can bind any TextItem row through this type.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;

abstract public class TextBaseBinding extends ViewDataBinding {
    // variables
    protected TextItem item;
    // views
    @NonNull
    public final TextView label;

    protected TextBaseBinding(Object bindingComponent, View root, int localFieldCount
        , TextView label) {
        super(bindingComponent, root, localFieldCount);
        this.label = label;
    }
    public abstract void setItem(@Nullable TextItem Item);

}
