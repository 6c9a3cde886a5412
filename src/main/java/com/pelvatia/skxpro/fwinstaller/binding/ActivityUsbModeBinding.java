/*
 * Holds the USB mode screen's view references and the UsbModeViewModel. The subclass assigns the
 * views in the constructor and implements setModel.
 */
package com.pelvatia.skxpro.fwinstaller.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.pelvatia.skxpro.fwinstaller.ktsync.model.UsbModeViewModel;

/**
 * Only statusText follows the model, through its visibility; the barcode, status view and
 * toolbar are plain references.
 */
public abstract class ActivityUsbModeBinding extends ViewDataBinding {
  public final ImageView barcodeView;

  /**
   * Set only through the subclass's setModel, which also schedules a rebind.
   */
  protected UsbModeViewModel mModel;

  public final TextView statusText;

  public final Toolbar toolbar;

  public final TextView statusView;

  /**
   * The argument order differs from the order the fields are declared in, so callers must pass
   * statusView before statusText.
   */
  protected ActivityUsbModeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView barcodeView, TextView statusView, TextView statusText, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.barcodeView = barcodeView;
    this.statusView = statusView;
    this.statusText = statusText;
    this.toolbar = toolbar;
  }

  public abstract void setModel(UsbModeViewModel model);
}
