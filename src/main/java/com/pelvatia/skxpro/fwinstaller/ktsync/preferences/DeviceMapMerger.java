package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import d.a.a0.c_2;

import java.util.Map;

public final class DeviceMapMerger implements c_2<Map<String, String>, Map<String, String>, Map<String, String>> {
    public static final DeviceMapMerger INSTANCE = new DeviceMapMerger();

    private DeviceMapMerger() {
    }

    @Override
    public final Map<String, String> a(Map<String, String> t1, Map<String, String> t2) {
        ScanOptionsFragment.mergeMaps(t1, t2);
        return t1;
    }
}
