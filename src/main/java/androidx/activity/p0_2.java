/*
 * Immutable holder of three ints and a SuspendBlock, all set by the constructor.
 */
package androidx.activity;

import functions.SuspendBlock;

public final class p0_2 {

    public final int a;

    public final SuspendBlock d;

    public final int b;

    public final int c;

    public p0_2(int a, int b, int c, SuspendBlock d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
