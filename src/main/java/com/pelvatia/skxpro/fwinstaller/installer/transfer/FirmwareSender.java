/*
 * Common contract for the senders: set a serial port and a listener, then call sendFirmware with
 * the image bytes.
 */
package com.pelvatia.skxpro.fwinstaller.installer.transfer;

import com.pelvatia.skxpro.fwinstaller.installer.serial.UsbSerialDriver;

public interface FirmwareSender {
    void setListener(TransferCallback listener);
    void clearListener();
    void sendFirmware(byte[] fwData);

    void setPort(UsbSerialDriver port);
}
