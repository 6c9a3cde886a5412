/*
 * Receives a transfer's stages from the senders: preparation, start, progress, an error code, or
 * completion.
 */
package com.pelvatia.skxpro.fwinstaller.installer.transfer;

import com.pelvatia.skxpro.fwinstaller.installer.FirmwareConfig.FlashError;

public interface TransferCallback {
    void onPrepare();
    void onTransferStart();
    void onProgress(int total, int current);
    void onError(FlashError errorNo);
    void onComplete();
}
