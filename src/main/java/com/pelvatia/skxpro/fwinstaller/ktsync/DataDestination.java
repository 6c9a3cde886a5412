/*
 * Lists the destinations BarcodeSettings picks by a stored index.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

public enum DataDestination {
    FILE,
    INTERNAL,
    EMAIL
}
