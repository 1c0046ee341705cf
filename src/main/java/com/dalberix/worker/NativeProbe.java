package com.dalberix.worker;

/**
 * The ABI this process runs and its page size, from the small native library built with the app.
 * When the library is absent each call throws UnsatisfiedLinkError, which callers handle.
 */
public final class NativeProbe {
    static {
        try {
            System.loadLibrary("nativeprobe");
        } catch (UnsatisfiedLinkError absent) {
            // Left unloaded: every native call below then throws UnsatisfiedLinkError.
        }
    }

    private NativeProbe() {
    }

    public static native String architecture();

    public static native long pageSize();
}
