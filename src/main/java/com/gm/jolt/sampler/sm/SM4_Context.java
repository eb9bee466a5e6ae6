/*
 * Holds SM4 settings: mode 1, padding on, and a 32-entry sk array.
 */
package com.gm.jolt.sampler.sm;

public class SM4_Context {

    public int mode = 1;

    public long[] sk;

    public boolean isPadding = true;

    public SM4_Context() {
        this.mode = 1;
        this.isPadding = true;
        this.sk = new long[32];
    }
}
