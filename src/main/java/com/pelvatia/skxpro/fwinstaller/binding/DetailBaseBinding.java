/*
 * Base type for a title-and-value row bound to a DeviceItem. It holds the container and two
 * TextViews that the subclass constructor supplies, plus the item that setItem stores, so callers
 * can bind a row through this type without knowing the concrete class.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.ktsync.items.DeviceItem;

abstract public class DetailBaseBinding extends ViewDataBinding {
    // variables
    protected DeviceItem item;
    // views
    @NonNull
    public final LinearLayout container;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView valueView;

    protected DetailBaseBinding(Object bindingComponent, View root, int localFieldCount
        , LinearLayout container, TextView titleView, TextView valueView) {
        super(bindingComponent, root, localFieldCount);
        this.container = container;
        this.titleView = titleView;
        this.valueView = valueView;
    }
    public abstract void setItem(@Nullable DeviceItem Item);

}
