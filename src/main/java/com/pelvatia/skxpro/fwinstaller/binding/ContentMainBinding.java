/*
 * Holds the view references of the content layout and a DeviceSyncViewModel set through setModel.
 * The views are a bottom menu layout and divider, four text views used as buttons, and the item
 * RecyclerView.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;

public abstract class ContentMainBinding extends ViewDataBinding {
  public final TextView saveButton;

  public final TextView clearButton;

  public final RecyclerView itemList;

  /**
   * Set by the subclass's setModel; the main screen binding that contains this one passes its own
   * model here when that model is replaced or fully invalidated.
   */
  protected DeviceSyncViewModel mModel;

  public final TextView resetButton;

  public final TextView settingsButton;

  public final LinearLayout bottomMenuLayout;

  public final LinearLayout bottomMenuDivider;


  /**
   * The parameter order differs from the order the fields are declared in, with saveButton last,
   * so subclasses must pass the views in exactly this sequence.
   */
  protected ContentMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout bottomMenuDivider, LinearLayout bottomMenuLayout, TextView clearButton,
      RecyclerView itemList, TextView resetButton, TextView settingsButton, TextView saveButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomMenuDivider = bottomMenuDivider;
    this.bottomMenuLayout = bottomMenuLayout;
    this.clearButton = clearButton;
    this.itemList = itemList;
    this.resetButton = resetButton;
    this.settingsButton = settingsButton;
    this.saveButton = saveButton;
  }

  public abstract void setModel(DeviceSyncViewModel model);

}
