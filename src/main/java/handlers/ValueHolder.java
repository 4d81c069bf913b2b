/*
 * Supplier of one fixed object: a fresh Object from the no-argument constructor, or the one passed
 * in.
 */
package handlers;

import android.os.Handler;
import android.os.Looper;

import supplier.ValueSupplier;

public final class ValueHolder implements ValueSupplier {

    public static ValueHolder instance;
    public final Object value;

    public ValueHolder() {
        value = new Object();
        // The no-argument constructor also builds a main-looper Handler whose FileUploader
        // callback is bound to this holder.
        new Handler(Looper.getMainLooper(), new FileUploader(0, this));
    }

    @Override
    public Object get() {
        return value;
    }

    public ValueHolder(Object value) {
        this.value = value;
    }
}
