/*
 * Holds the main screen's view references, including the binding of the included content layout,
 * and the DeviceSyncViewModel. The subclass supplies the views and implements setModel.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;

public abstract class ActivityMainBinding extends ViewDataBinding {
  /**
   * A child binding, not a view; the subclass passes the model down to it and runs its bindings.
   */
  public final ContentMainBinding contentMain;

  public final TextView statusText;

  protected DeviceSyncViewModel mModel;

  public final Toolbar toolbar;

  public final TextView toolbarTitle;

  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ContentMainBinding contentMain, TextView statusText, Toolbar toolbar, TextView toolbarTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentMain = contentMain;
    this.statusText = statusText;
    this.toolbar = toolbar;
    this.toolbarTitle = toolbarTitle;
  }

  public abstract void setModel(DeviceSyncViewModel model);
}
