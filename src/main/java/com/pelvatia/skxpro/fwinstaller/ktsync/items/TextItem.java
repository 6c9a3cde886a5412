/*
 * Bindable row holding one text value fixed at construction, which also fires a property-change
 * notice.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.items;

import androidx.databinding.BaseObservable;

public class TextItem extends BaseObservable {
    private String text;

    public TextItem(String text) {
        this.text = text;
        // binding id of the bound property
        notifyPropertyChanged(2);
    }

    public String getText() { return this.text; }
}
