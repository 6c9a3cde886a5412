/*
 * Holds the view references of the about screen and the AppViewModel it shows. A subclass passes
 * the found views to the constructor and implements setModel to store the model and schedule a
 * rebind.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.ktsync.model.AppViewModel;

public abstract class ActivityAboutBinding extends ViewDataBinding {
  public final LinearLayout aboutLayout;

  public final TextView linkText;

  public final ImageView logoImage;

  public final TextView openSourceView;

  /**
   * Set only through setModel in the subclass, while the view fields are final and fixed at
   * construction.
   */
  protected AppViewModel mModel;

  public final Toolbar toolbar;

  public final TextView versionText;

  protected ActivityAboutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout aboutLayout, TextView versionText, TextView linkText, ImageView logoImage,
      TextView openSourceView, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.aboutLayout = aboutLayout;
    this.versionText = versionText;
    this.linkText = linkText;
    this.logoImage = logoImage;
    this.openSourceView = openSourceView;
    this.toolbar = toolbar;
  }

  public abstract void setModel(AppViewModel model);
}
