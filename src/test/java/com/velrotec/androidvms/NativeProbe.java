package com.velrotec.androidvms;

/** Reads the native-lib stand-in's state (items, icons, columns, group filter) for assertions. */
public final class NativeProbe {
    private NativeProbe() {
    }

    public static native String state();
}
