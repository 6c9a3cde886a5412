/*
 * RxJava BiFunction, shared through INSTANCE, that passes both maps to
 * MsrSettingsFragment.mergeMaps and returns the same target object, not a new map.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync.preferences;

import io.reactivex.functions.BiFunction;

import java.util.Map;

public final class DataMapMerger implements BiFunction<Map<String, String>, Map<String, String>, Map<String, String>> {
    public static final DataMapMerger INSTANCE = new DataMapMerger();

    private DataMapMerger() {
    }

    @Override
    public final Map<String, String> apply(Map<String, String> target, Map<String, String> extra) {
        MsrSettingsFragment.mergeMaps(target, extra);
        return target;
    }
}
