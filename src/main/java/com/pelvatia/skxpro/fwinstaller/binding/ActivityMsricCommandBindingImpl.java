/*
 * Binds two observable lists of an MsrIcViewModel through AdapterUtils: commandText feeds the
 * suggestions of the autocomplete input, and commandList feeds the RecyclerView. Each list is its
 * own local field, 0 and 1, so a change in one list rebinds only its own view. The dirty bits are
 * 0x1 when commandText changes, 0x2 when commandList changes, 0x4 when the model is replaced and
 * 0x8 for a full invalidate.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ObservableList;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.adapters.AdapterUtils;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.MsrIcViewModel;

public class ActivityMsricCommandBindingImpl extends ActivityMsricCommandBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  private long mDirtyFlags;

  private final CoordinatorLayout rootLayout;

  static  {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 3);
    sViewsWithIds.put(R.id.msric_command_data_layout, 4);
    sViewsWithIds.put(R.id.msric_command_send, 5);
  }

  public ActivityMsricCommandBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private ActivityMsricCommandBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Two local fields for the two watched lists; slot 2 is the input and slot 1 the list, while
    // the other slots come from sViewsWithIds by id.
    super(bindingComponent, root, 2
        , (AppCompatAutoCompleteTextView) bindings[2]
        , (LinearLayout) bindings[4]
        , (Button) bindings[5]
        , (RecyclerView) bindings[1]
        , (Toolbar) bindings[3]
        );
    // -1 keeps every bit dirty until invalidateAll narrows it to 0x8.
    this.mDirtyFlags = -1;
    this.rootLayout = (CoordinatorLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.commandText.setTag(null);
    this.commandList.setTag(null);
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
      mDirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeModelCommandText((ObservableList) object, fieldId);
      case 1 :
        return onChangeModelCommandList((ObservableList) object, fieldId);
    }
    return false;
  }

  private boolean onChangeModelCommandText(ObservableList ModelCommandText, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeModelCommandList(ObservableList ModelCommandList, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setModel(MsrIcViewModel Model) {
    this.mModel = Model;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    MsrIcViewModel model = mModel;
    ObservableList<TextItem> modelCommandList = null;
    ObservableList<String> modelCommandText = null;

    // 0xf is all four bits, so both fields are read whenever any bit is set, but each is
    // registered again and applied only under its own mask.
    if ((dirtyFlags & 0xfL) != 0) {


      if (model != null) {
        // read model.commandText
        modelCommandText = model.commandText;
      }
      // 0xd is 0x1|0x4|0x8, the bits that concern commandText.
      if ((dirtyFlags & 0xdL) != 0) {
        updateRegistration(0, modelCommandText);
      }


      if (model != null) {
        // read model.commandList
        modelCommandList = model.commandList;
      }
      // 0xe is 0x2|0x4|0x8; for example, a commandList change sets only 0x2, and 0x2 & 0xd is 0,
      // so the autocomplete items are not reset.
      if ((dirtyFlags & 0xeL) != 0) {
        updateRegistration(1, modelCommandList);
      }
    }
    if ((dirtyFlags & 0xdL) != 0) {

      // Receives null when there is no model.
      AdapterUtils.setAutoCompleteItems(this.commandText, modelCommandText);
    }
    if ((dirtyFlags & 0xeL) != 0) {

      // Receives null when there is no model.
      AdapterUtils.setRecyclerItems(this.commandList, modelCommandList);
    }
  }
}
