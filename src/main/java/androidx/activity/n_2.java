/*
 * Plain holder of two public mutable fields, a and b.
 */
package androidx.activity;

import androidx.lifecycle.w0_2;

public final class n_2 {

    public w0_2 b;

    public Object a;
}
