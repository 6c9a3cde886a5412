/*
 * Binds the main screen to a DeviceSyncViewModel: statusText shows model.statusText, and the same
 * model is handed to the included content binding. The included layout is declared in sIncludes,
 * so mapBindings builds its binding into slot 2, and setContainedBinding ties it to this binding.
 * Pending state spans both bindings: hasPendingBindings and invalidateAll reach into contentMain,
 * and executeBindings always ends by running the child's bindings.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;

public class ActivityMainBindingImpl extends ActivityMainBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  /**
   * Dirty bits: 0x1 included binding, 0x2 model.statusText value, 0x4 model replaced, 0x8 full
   * invalidate. The status uses 0xe (0x2|0x4|0x8). The included model uses 0xc (0x4|0x8), so a
   * status text change alone does not re-pass the model.
   */
  private long mDirtyFlags;

  private final CoordinatorLayout rootLayout;

  static  {
    sIncludes = new ViewDataBinding.IncludedLayouts(5);
    // Declares content_main as an included layout whose binding fills slot 2 of the five slots.
    sIncludes.setIncludes(0
        , new String[] {"content_main"}
        , new int[] {2}
        , new int[] {com.pelvatia.skxpro.fwinstaller.R.layout.content_main});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 3);
    sViewsWithIds.put(R.id.toolbar_title, 4);
  }

  public ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Two local fields: 0 for the included binding and 1 for model.statusText, matching the cases
    // in onFieldChange.
    super(bindingComponent, root, 2
        , (ContentMainBinding) bindings[2]
        , (TextView) bindings[1]
        , (Toolbar) bindings[3]
        , (TextView) bindings[4]
        );
    this.mDirtyFlags = -1;
    // Makes this binding the container of contentMain, so a rebind the child requests is carried
    // out through this binding.
    setContainedBinding(this.contentMain);
    this.rootLayout = (CoordinatorLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.statusText.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // The child is asked separately because its own pending changes are not held in mDirtyFlags.
    if (contentMain.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x8L;
    }
    // The child is invalidated too, so all of its views are rebound on the next pass.
    contentMain.invalidateAll();
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeIncludedBinding((ContentMainBinding) object, fieldId);
      case 1 :
        return onChangeModelStatusText((ObservableField<String>) object, fieldId);
    }
    return false;
  }

  private boolean onChangeIncludedBinding(ContentMainBinding IncludedBinding, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeModelStatusText(ObservableField<String> Model, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setModel(DeviceSyncViewModel Model) {
    this.mModel = Model;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    String modelStatusTextGet = null;
    ObservableField<String> modelStatusText = null;
    DeviceSyncViewModel model = mModel;

    if ((dirtyFlags & 0xeL) != 0) {



      if (model != null) {
        // read model.statusText
        modelStatusText = model.statusText;
      }
      // Watches only the status field, as local field 1; setModel or a full invalidate moves the
      // registration to the new model's field.
      updateRegistration(1, modelStatusText);


      if (modelStatusText != null) {
        // read model.statusText.get()
        modelStatusTextGet = modelStatusText.get();
      }
    }
    if ((dirtyFlags & 0xcL) != 0) {

      this.contentMain.setModel(model);
    }
    if ((dirtyFlags & 0xeL) != 0) {

      // With no model or no status field, the text is set to null.
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusText, modelStatusTextGet);
    }
    // Runs whatever the flags are, so the child's pending changes are applied even when only bit
    // 0x1, or none of this binding's bits, was set.
    ViewDataBinding.executeBindingsOn(contentMain);
  }
}
