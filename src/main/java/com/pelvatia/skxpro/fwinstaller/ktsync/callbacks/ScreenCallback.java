/*
 * Host hooks for screens: set a title by string resource id, and signal confirmation.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.callbacks;

public interface ScreenCallback {
    void setTitle(int titleId);
    void onConfirm();
}
