package com.pelvatia.skxpro.fwinstaller.ktsync.file;

/**
 * Empty class with no members, fields or behaviour of its own.
 */
public class PackageMarker {
}
