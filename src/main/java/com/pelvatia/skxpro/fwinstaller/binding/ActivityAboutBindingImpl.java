/*
 * Binds the about screen to an AppViewModel, showing its version string in versionText. Changes
 * are tracked as bits in mDirtyFlags: 0x1 when the observed version field changes, 0x2 when
 * setModel replaces the model, and 0x4 for invalidateAll. Each of these schedules a rebind.
 * executeBindings then clears the flags, reads model.version again and registers on it again.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.AppViewModel;

public class ActivityAboutBindingImpl extends ActivityAboutBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  private long mDirtyFlags;

  private final CoordinatorLayout rootLayout;

  static  {
    sIncludes = null;
    // Slot numbers here are the indices of the bindings array read in the private constructor; for
    // example, R.id.toolbar at slot 2 becomes the Toolbar argument.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(R.id.logo_text, 3);
    sViewsWithIds.put(R.id.open_source_view, 4);
    sViewsWithIds.put(R.id.about_layout, 5);
    sViewsWithIds.put(R.id.link_text, 6);
  }

  public ActivityAboutBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }

  private ActivityAboutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Passes 1 as the local field count because only one observable, model.version, is watched.
    super(bindingComponent, root, 1
        , (LinearLayout) bindings[5]
        , (TextView) bindings[1]
        , (TextView) bindings[6]
        , (ImageView) bindings[3]
        , (TextView) bindings[4]
        , (Toolbar) bindings[2]
        );
    // -1 marks every bit dirty until invalidateAll narrows it to 0x4.
    this.mDirtyFlags = -1;
    // mapBindings has already found this view, so its tag is cleared.
    this.versionText.setTag(null);
    this.rootLayout = (CoordinatorLayout) bindings[0];
    this.rootLayout.setTag(null);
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
      // Assigns rather than ORs, since 0x4 alone already makes the next pass rebind everything.
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0: 
        return onChangeModelVersion((ObservableField<String>) object, fieldId);
    }
    return false;
  }

  private boolean onChangeModelVersion(ObservableField<String> Model, int fieldId) {
    // Only field id 0 marks the version dirty; any other id returns false and schedules no rebind.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setModel(AppViewModel Model) {
    this.mModel = Model;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Flags are copied and cleared under the lock, so a change that arrives during binding sets
      // fresh bits for the next pass instead of being lost.
      mDirtyFlags = 0;
    }
    String modelVersionGet = null;
    ObservableField<String> modelVersion = null;
    AppViewModel model = mModel;

    // 0x7 covers all three bits, so any change rereads the model; for example, setModel alone
    // leaves 0x2, and 0x2 & 0x7 is non-zero.
    if ((dirtyFlags & 0x7L) != 0) {



      if (model != null) {
        // read model.version
        modelVersion = model.version;
      }
      // Registering on each pass moves the listener to the current model's field, or drops it when
      // the model or field is null.
      updateRegistration(0, modelVersion);


      if (modelVersion != null) {
        // read model.version.get()
        modelVersionGet = modelVersion.get();
      }
    }
    if ((dirtyFlags & 0x7L) != 0) {

      // With no model or no version field, the text is set to null.
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.versionText, modelVersionGet);
    }
  }
}
