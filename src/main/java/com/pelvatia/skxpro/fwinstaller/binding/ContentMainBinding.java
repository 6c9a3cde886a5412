package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;

/**
 * Binding for the included content_main layout. ActivityMainBindingImpl sets its model and runs
 * its pending bindings.
 */
public abstract class ContentMainBinding extends ViewDataBinding {
  public final TextView detailText;

  public final TextView emptyText;

  public final RecyclerView itemList;

  protected DeviceSyncViewModel mModel;

  public final TextView actionButton;

  public final TextView summaryText;

  public final LinearLayout contentLayout;

  public final LinearLayout versionLayout;


  /**
   * Parameter order differs from field order; an implementation must pass the views in the order
   * listed here.
   */
  protected ContentMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout versionLayout, LinearLayout contentLayout, TextView emptyText,
      RecyclerView itemList, TextView actionButton, TextView summaryText, TextView detailText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.versionLayout = versionLayout;
    this.contentLayout = contentLayout;
    this.emptyText = emptyText;
    this.itemList = itemList;
    this.actionButton = actionButton;
    this.summaryText = summaryText;
    this.detailText = detailText;
  }

  /**
   * Called by the parent binding when its model is replaced or fully invalidated, not when only
   * the status text changes.
   */
  public abstract void setModel(DeviceSyncViewModel model);

}
