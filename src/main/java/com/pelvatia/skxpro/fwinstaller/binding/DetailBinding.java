/*
 * Shows a DeviceItem in a row. setItem observes the item in slot 0 and marks bit 0;
 * executeBindings later writes the item's secondary text to titleView and its primary text to
 * valueView. A whole-object change reported by the item (field id 0) also marks bit 0, so the row
 * refreshes when the item signals a change.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.ktsync.items.DeviceItem;

public class DetailBinding extends DetailBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // bit 0: item, bit 1: invalidate all
    private long mDirtyFlags = -1L;

    public DetailBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // There are no id-only views here (sViewsWithIds is null), so all three slots come from
        // the layout's binding tags. Slot 0 is the container and slots 1 and 2 are the text views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private DetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 2 becomes titleView and slot 1 becomes valueView, following the base constructor's
        // parameter order.
        super(bindingComponent, root, 1
                , (LinearLayout) bindings[0]
                , (TextView) bindings[2]
                , (TextView) bindings[1]
        );
        this.container.setTag(null);
        this.titleView.setTag(null);
        this.valueView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 1 alone is enough because executeBindings tests mask 0x3, which covers both
            // bits.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((DeviceItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(DeviceItem Item, int fieldId) {
        // Only field id 0, the whole-object change, marks the row dirty. Notifications for a
        // single property return false and leave the views as they are.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable DeviceItem Item) {
        // Registering before storing moves observation from the previous item to this one, so the
        // old item no longer dirties the row; a null item just clears slot 0.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemPrimary = null;
        java.lang.String itemSecondary = null;
        DeviceItem item = this.item;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item both strings stay null and are passed to the adapter as null.
                if (item != null) {
                    // read item.primary
                    itemPrimary = item.getPrimary();
                    // read item.secondary
                    itemSecondary = item.getSecondary();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The secondary text is shown as the title and the primary text as the value.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, itemSecondary);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.valueView, itemPrimary);
        }
    }

}
