/*
 * Shows a TextItem's text in one label. setItem observes the item in slot 0 and marks bit 0;
 * executeBindings reads getText() and writes it through TextViewBindingAdapter. Change
 * notifications from the item for field id 0 or 2 set bit 0 or bit 1. executeBindings checks mask
 * 0x7, so any set bit rewrites the label.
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

import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;

public class TextBinding extends TextBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final LinearLayout container;
    // bit 0: item, bit 1: item field 2 changed, bit 2: invalidate all
    private long mDirtyFlags = -1L;

    public TextBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // Both slots come from the layout's binding tags: slot 0 is the container and slot 1 the
        // label.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private TextBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (TextView) bindings[1]
        );
        this.label.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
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
            // Bit 2 lies inside the 0x7 mask, so it alone forces the label to be rewritten.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((TextItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(TextItem Item, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable TextItem Item) {
        // Moving the registration first stops the previous item's notifications from dirtying this
        // row.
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
        java.lang.String itemText = null;
        TextItem item = this.item;

        if ((dirtyFlags & 0x7L) != 0) {


                // A null item leaves itemText null, and that null is passed on to the label.
                if (item != null) {
                    // read item.text
                    itemText = item.getText();
                }
        }
        // Example: setItem(x) followed by x reporting field 2 before the next pass gives flags 0x1
        // | 0x2 = 0x3. That means one pass, one getText() call and one write.
        if ((dirtyFlags & 0x7L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.label, itemText);
        }
    }

}
