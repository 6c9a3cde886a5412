package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import d.a.a0.c_2;

import java.util.Map;

public final class DataMapMerger implements c_2<Map<String, String>, Map<String, String>, Map<String, String>> {
    public static final DataMapMerger INSTANCE = new DataMapMerger();

    private DataMapMerger() {
    }

    @Override
    public final Map<String, String> a(Map<String, String> t1, Map<String, String> t2) {
        MsrSettingsFragment.mergeMaps(t1, t2);
        return t1;
    }
}
