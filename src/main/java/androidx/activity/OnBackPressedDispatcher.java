package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import collections.ArrayDequeList;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Callbacks are kept in the order they were added, and the last enabled one handles back. c holds
 * the callback of a gesture in progress.
 */
public final class OnBackPressedDispatcher {

    public boolean g;

    public final Runnable a;

    public OnBackInvokedCallback d;

    public OnBackInvokedDispatcher e;

    public boolean f;

    public final ArrayDequeList b;

    public OnBackPressedCallback c;

    public OnBackPressedDispatcher(Runnable runnable) {
        this.a = runnable;
        this.b = new ArrayDequeList();
        // Below API 33 no platform callback is built, so d stays null and d(boolean) does nothing.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 33) {
            return;
        }

        OnBackInvokedCallback onBackInvokedCompatCallback;
        // API 34 passes four handlers, for the gesture's steps; API 33 gets a single one.
        if (sdkInt >= 34) {
            onBackInvokedCompatCallback = new k0_2(new h0_2(this, 0), new h0_2(this, 1), new i0_2(this, 0), new i0_2(this, 1));
        } else {
            onBackInvokedCompatCallback = new j0_2(0, new i0_2(this, 2));
        }
        this.d = onBackInvokedCompatCallback;
    }

    public final void a(LifecycleOwner owner, OnBackPressedCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // A destroyed owner is ignored, so its callback is never registered.
        if (((LifecycleRegistry) lifecycle).d == androidx.lifecycle.n_2.DESTROYED) {
            return;
        }
        OnBackPressedDispatcher$LifecycleOnBackPressedCancellable onBackPressedCancellable = new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        onBackPressedCallback.b.add(onBackPressedCancellable);
        updateEnabledCallbacks();
        // The listener is set after the refresh, so later enabled changes on the callback refresh
        // again.
        onBackPressedCallback.c = new m0_2(0, this, OnBackPressedDispatcher.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0, 0, 0);
    }

    public final void b() {
        OnBackPressedCallback onBackPressedCallback2;
        // A gesture's own callback takes priority; otherwise the stack is searched from the end
        // for the first enabled one.
        OnBackPressedCallback onBackPressedCallback = this.c;
        Object obj = null;
        if (onBackPressedCallback != null) {
            onBackPressedCallback2 = onBackPressedCallback;
        } else {
            List callbacks = this.b;
            ListIterator listIterator = callbacks.listIterator(callbacks.size());
            while (listIterator.hasPrevious()) {
                Object previousValue = listIterator.previous();
                if (((OnBackPressedCallback) previousValue).a) {
                    obj = previousValue;
                    break;
                }
            }
            onBackPressedCallback2 = (OnBackPressedCallback) obj;
        }

        // c is cleared before calling out, so it never outlives this event.
        this.c = null;
        if (onBackPressedCallback2 != null) {
            onBackPressedCallback2.a();
        }
    }

    public final void c() {
        OnBackPressedCallback onBackPressedCallback2;
        OnBackPressedCallback onBackPressedCallback = this.c;
        Object obj = null;
        if (onBackPressedCallback != null) {
            onBackPressedCallback2 = onBackPressedCallback;
        } else {
            ArrayDequeList callbacks = this.b;
            ListIterator listIterator = callbacks.listIterator(callbacks.getSize());
            while (listIterator.hasPrevious()) {
                Object previousValue = listIterator.previous();
                if (((OnBackPressedCallback) previousValue).a) {
                    obj = previousValue;
                    break;
                }
            }
            onBackPressedCallback2 = (OnBackPressedCallback) obj;
        }

        this.c = null;
        if (onBackPressedCallback2 != null) {
            onBackPressedCallback2.b();
        } else {
            this.a.run();
        }
    }

    public final void d(boolean shouldRegister) {
        OnBackInvokedDispatcher dispatcher = this.e;
        // With no dispatcher attached yet, nothing is registered.
        if (dispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.d;
            if (onBackInvokedCallback != null) {
                // f records registration, so each change registers or unregisters the platform
                // callback exactly once.
                if (shouldRegister && !this.f) {
                    l_2.f(dispatcher, onBackInvokedCallback);
                    this.f = true;
                } else if (!shouldRegister && this.f) {
                    l_2.g(dispatcher, onBackInvokedCallback);
                    this.f = false;
                }
            }
        }
    }

    public final void updateEnabledCallbacks() {
        boolean enabled = this.g;
        ArrayDequeList callbackStack = this.b;
        boolean condition = false;

        // g becomes true if any callback in the stack is enabled.
        if (callbackStack != null && !callbackStack.isEmpty()) {
            Iterator<Object> iterator = callbackStack.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (!((OnBackPressedCallback) next).a) {
                    } else {
                        condition = true;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        this.g = condition;
        // Registration changes only when g flips, and only on API 33 or newer.
        if (condition != enabled && Build.VERSION.SDK_INT >= 33) {
            d(condition);
        }
    }
}
