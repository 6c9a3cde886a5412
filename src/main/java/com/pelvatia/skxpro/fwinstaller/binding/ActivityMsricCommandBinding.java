/*
 * Holds the view references of the command screen and its MsrIcViewModel: an autocomplete command
 * input, a command data layout, a send button and a command list. The subclass fills the views and
 * implements setModel.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatia.skxpro.fwinstaller.ktsync.model.MsrIcViewModel;

public abstract class ActivityMsricCommandBinding extends ViewDataBinding {
  /**
   * Its suggestions, and the items of commandList, are the only parts the subclass binds to the
   * model; the other views are plain references.
   */
  public final AppCompatAutoCompleteTextView commandText;

  public final LinearLayout commandDataLayout;

  public final RecyclerView commandList;

  protected MsrIcViewModel mModel;

  public final Button sendButton;

  public final Toolbar toolbar;

  protected ActivityMsricCommandBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatAutoCompleteTextView commandText, LinearLayout commandDataLayout,
      Button sendButton, RecyclerView commandList, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.commandText = commandText;
    this.commandDataLayout = commandDataLayout;
    this.sendButton = sendButton;
    this.commandList = commandList;
    this.toolbar = toolbar;
  }

  public abstract void setModel(MsrIcViewModel model);
}
