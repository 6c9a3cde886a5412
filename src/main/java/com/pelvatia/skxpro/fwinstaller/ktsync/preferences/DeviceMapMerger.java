package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import io.reactivex.functions.BiFunction;

import java.util.Map;

public final class DeviceMapMerger implements BiFunction<Map<String, String>, Map<String, String>, Map<String, String>> {
    public static final DeviceMapMerger INSTANCE = new DeviceMapMerger();

    private DeviceMapMerger() {
    }

    @Override
    public final Map<String, String> apply(Map<String, String> target, Map<String, String> extra) {
        ScanOptionsFragment.mergeMaps(target, extra);
        return target;
    }
}
