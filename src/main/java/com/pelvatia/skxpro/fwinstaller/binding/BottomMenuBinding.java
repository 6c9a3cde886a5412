/*
 * Connects a DeviceSyncViewModel to a bottom-menu screen. The model's logEntries list feeds the
 * RecyclerView through AdapterUtils.setRecyclerItems, and four buttons forward clicks to the
 * model's onClearClick, onSaveClick, onResetClick and onSettingsClick. Setters and list-change
 * callbacks only OR bits into mDirtyFlags and call requestRebind. The views are updated later in
 * executeBindings, which reads and clears the flags under the object's lock. The list is observed
 * in registration slot 0, so a change to its contents marks bit 0 and refreshes the items without
 * rebuilding the listeners.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.adapters.AdapterUtils;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;

@SuppressWarnings("unchecked")
public class BottomMenuBinding extends ContentMainBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Views that have ids but no binding expression go to fixed slots 6 and 7 of the array
        // that mapBindings fills. Slots 0 to 5 come from the layout's binding tags, which is why
        // the array size passed below is 8.
        sViewsWithIds.put(R.id.bottom_menu_divider, 6);
        sViewsWithIds.put(R.id.bottom_menu_layout, 7);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    // listeners
    private SettingsClickListener mSettingsClickListener;
    /**
     * Each listener field is created on the first bind with a non-null model and reused after
     * that; setValue only swaps the model it forwards to.
     */
    private ClearClickListener mClearClickListener;
    private SaveClickListener mSaveClickListener;
    private ResetClickListener mResetClickListener;
    // bit 0: log entries list, bit 1: model, bit 2: invalidate all
    private long mDirtyFlags = -1L;

    public BottomMenuBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's view tree once and returns the views by slot, so the
        // private constructor can cast them into the base class fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private BottomMenuBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observable slot in the base class; executeBindings uses it as slot 0
        // for the model's log list.
        super(bindingComponent, root, 1
                , (LinearLayout) bindings[6]
                , (LinearLayout) bindings[7]
                , (TextView) bindings[4]
                , (RecyclerView) bindings[1]
                , (TextView) bindings[2]
                , (TextView) bindings[5]
                , (TextView) bindings[3]
        );
        this.clearButton.setTag(null);
        this.itemList.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.resetButton.setTag(null);
        this.settingsButton.setTag(null);
        this.saveButton.setTag(null);
        setRootTag(root);
        // The first executeBindings runs every branch, so the buttons and list are set even before
        // setModel is called; both are null at that point.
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
            // This assigns rather than ORs because bit 2 alone already passes both the 0x7 and 0x6
            // masks in executeBindings.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 only ever holds the model's logEntries list, registered in
                // executeBindings, so this cast holds.
                return onChangeItem((androidx.databinding.ObservableList<TextItem>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItem(androidx.databinding.ObservableList<TextItem> Item, int fieldId) {
        // Field id 0 is what the data binding library reports for a change to a whole observed
        // list, which is how inserts, removals and replacements arrive. Other ids return false, so
        // no rebind is requested for them.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setModel(@Nullable DeviceSyncViewModel Model) {
        // Only the model's logEntries list is observed. Other changes to the model reach the views
        // only through another setModel or invalidateAll.
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and reset under the lock. A change that arrives while the views are
        // being updated sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableList<TextItem> modelLogEntries = null;
        DeviceSyncViewModel model = this.mModel;
        SettingsClickListener modelOnSettingsClickListener = null;
        ClearClickListener modelOnClearClickListener = null;
        SaveClickListener modelOnSaveClickListener = null;
        ResetClickListener modelOnResetClickListener = null;

        // Mask 0x7 matches any dirty bit, while mask 0x6 matches only a new model or
        // invalidate-all. So a list-only change (flags 0x1) skips the listener work and just
        // re-sends the items.
        if ((dirtyFlags & 0x7L) != 0) {


            if ((dirtyFlags & 0x6L) != 0) {
                    // With a null model the four listener locals stay null, so the
                    // setOnClickListener calls below detach every button's handler.
                    if (model != null) {
                        if (mSettingsClickListener == null) {
                            mSettingsClickListener = new SettingsClickListener();
                        }
                        modelOnSettingsClickListener = mSettingsClickListener.setValue(model);
                        if (mClearClickListener == null) {
                            mClearClickListener = new ClearClickListener();
                        }
                        modelOnClearClickListener = mClearClickListener.setValue(model);
                        if (mSaveClickListener == null) {
                            mSaveClickListener = new SaveClickListener();
                        }
                        modelOnSaveClickListener = mSaveClickListener.setValue(model);
                        if (mResetClickListener == null) {
                            mResetClickListener = new ResetClickListener();
                        }
                        modelOnResetClickListener = mResetClickListener.setValue(model);
                    }
            }


            if (model != null) {
                    modelLogEntries = model.logEntries;
            }
            // This moves slot 0 to the current list and drops the observer on any previous list; a
            // null list just empties the slot.
            updateRegistration(0, modelLogEntries);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.clearButton.setOnClickListener(modelOnClearClickListener);
            this.resetButton.setOnClickListener(modelOnResetClickListener);
            this.settingsButton.setOnClickListener(modelOnSettingsClickListener);
            this.saveButton.setOnClickListener(modelOnSaveClickListener);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // Example: setModel(m) leaves flags at 0x2, which passes both masks, so the listeners
            // are attached and m.logEntries is pushed. A later insert into the list gives 0x1,
            // which passes only this check.
            AdapterUtils.setRecyclerItems(this.itemList, modelLogEntries);
        }
    }
    // Listener Stub Implementations
    public static class ClearClickListener implements android.view.View.OnClickListener  {
        private DeviceSyncViewModel item;

        /**
         * Returns null for a null model, so the caller passes null to setOnClickListener instead
         * of a listener whose onClick would call into a missing model. The other three listener
         * classes follow the same rule.
         */
        public ClearClickListener setValue(DeviceSyncViewModel item) {
            this.item = item;
            return (this.item == null) ? null : this;
        }

        @Override
        public void onClick(android.view.View view) {
            this.item.onClearClick(view);
        }
    }
    public static class SaveClickListener implements android.view.View.OnClickListener  {
        private DeviceSyncViewModel item;

        public SaveClickListener setValue(DeviceSyncViewModel item) {
            this.item = item;
            return (this.item == null) ? null : this;
        }

        @Override
        public void onClick(android.view.View view) {
            this.item.onSaveClick(view);
        }
    }
    public static class ResetClickListener implements android.view.View.OnClickListener  {
        private DeviceSyncViewModel item;

        public ResetClickListener setValue(DeviceSyncViewModel item) {
            this.item = item;
            return (this.item == null) ? null : this;
        }

        @Override
        public void onClick(android.view.View view) {
            this.item.onResetClick(view);
        }
    }
    public static class SettingsClickListener implements android.view.View.OnClickListener  {
        private DeviceSyncViewModel item;

        public SettingsClickListener setValue(DeviceSyncViewModel item) {
            this.item = item;
            return (this.item == null) ? null : this;
        }

        @Override
        public void onClick(android.view.View view) {
            this.item.onSettingsClick(view);
        }
    }

}
