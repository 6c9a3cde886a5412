/*
 * Single-method callback that receives a log tag string.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.model;

public interface LogListener {

    void onLog(String tag);
}
