/*
 * Binds the visibility of statusText to the integer in the model's observable status field. The
 * dirty bits are 0x1 for a status change, 0x2 for a new model and 0x4 for invalidateAll. Any of
 * them makes executeBindings reread model.status, register on it again as local field 0 and call
 * setVisibility.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.UsbModeViewModel;

public class ActivityUsbModeBindingImpl extends ActivityUsbModeBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  private long mDirtyFlags;

  private final CoordinatorLayout rootLayout;

  static  {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(R.id.barcode_view, 3);
    sViewsWithIds.put(R.id.status_view, 4);
  }

  public ActivityUsbModeBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 5 slots: root 0, statusText 1, toolbar 2, barcodeView 3, statusView 4.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private ActivityUsbModeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // One local field, the status value; statusText is slot 1, and the other views come from
    // sViewsWithIds.
    super(bindingComponent, root, 1
        , (ImageView) bindings[3]
        , (TextView) bindings[4]
        , (TextView) bindings[1]
        , (Toolbar) bindings[2]
        );
    // -1 keeps every bit dirty until invalidateAll narrows it to 0x4.
    this.mDirtyFlags = -1;
    this.rootLayout = (CoordinatorLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.statusText.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        return mDirtyFlags != 0;
    }
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeModelStatus((ObservableInt) object, fieldId);
    }
    return false;
  }

  private boolean onChangeModelStatus(ObservableInt ModelStatus, int fieldId) {
    // Other field ids are ignored and return false, so they schedule no rebind.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setModel(UsbModeViewModel Model) {
    this.mModel = Model;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(6);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Clearing inside the lock means a status change during binding sets a bit for the next pass
      // rather than being dropped.
      mDirtyFlags = 0;
    }
    int modelStatusVisibility = 0;
    ObservableInt modelStatus = null;
    UsbModeViewModel model = mModel;

    if ((dirtyFlags & 0x7L) != 0) {



      if (model != null) {
        // read model.status
        modelStatus = model.status;
      }
      // Passing null when there is no model removes the listener left on the previous model's
      // field.
      updateRegistration(0, modelStatus);


      if (modelStatus != null) {
        // read model.status.get()
        modelStatusVisibility = modelStatus.get();
      }
    }
    if ((dirtyFlags & 0x7L) != 0) {

      // The integer goes straight to setVisibility, so status must hold VISIBLE, INVISIBLE or
      // GONE; with no model, the default 0 is View.VISIBLE.
      this.statusText.setVisibility(modelStatusVisibility);
    }
  }
}
