/*
 * Loads native library lasa at class initialization; execute runs natively.
 */
package com.quavador;

public final class lasa {
    public static native int execute(String workdir, String option);

    static {
        System.loadLibrary("lasa");
    }
}
