/*
 * Options value with no settings, shared as one instance.
 */
package signin;

import auth.AuthOptions;

import java.util.Arrays;

import util.ObjectsCompat;

public final class EmptyOptions implements AuthOptions {
    /** Constant for the singleton. */
    public static final EmptyOptions INSTANCE = new EmptyOptions();

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof EmptyOptions)) {
            return false;
        }

        // Every field comparison is null against null, so any two EmptyOptions instances are
        // equal.
        return ObjectsCompat.equal(null, null)
                && ObjectsCompat.equal(null, null)
                && ObjectsCompat.equal(null, null)
                && ObjectsCompat.equal(null, null)
                && ObjectsCompat.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The hash comes from a fixed array, so every instance gets the same value, which keeps it
        // consistent with equals.
        return Arrays.hashCode(new Object[] {false, false, null, false, false, null, null, null, null});
    }
}
