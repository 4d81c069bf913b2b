/*
 * Routes back events to a list of OnBackPressedCallback objects and, on API 33 or newer, keeps one
 * platform OnBackInvokedCallback registered only while some callback has its a flag set.
 * onBackPressed and onBackCancelled take inProgressCallback if present, otherwise the newest
 * callback with a set; they clear inProgressCallback and then call out, and a press with no
 * callback goes to the fallback Runnable. addCallback ties a callback to its owner's lifecycle and
 * hooks it to updateEnabledCallbacks, which recomputes hasEnabledCallbacks and drives
 * updateBackInvokedCallbackState. Platform registration also needs invokedDispatcher to be
 * non-null.
 */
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
 * Callbacks are kept in the order they were added, and the last enabled one handles back.
 * inProgressCallback holds the callback of a gesture in progress.
 */
public final class OnBackPressedDispatcher {

    /**
     * Result of the last updateEnabledCallbacks scan, kept so the next scan can tell whether the
     * value flipped.
     */
    public boolean hasEnabledCallbacks;

    /**
     * Runs when onBackPressed finds no callback to handle the press.
     */
    public final Runnable fallbackOnBackPressed;

    /**
     * Stays null below API 33, which makes updateBackInvokedCallbackState a no-op.
     */
    public OnBackInvokedCallback onBackInvokedCallback;

    /**
     * Platform dispatcher the callback is registered with; while null, nothing is registered or
     * unregistered.
     */
    public OnBackInvokedDispatcher invokedDispatcher;

    /**
     * True exactly while onBackInvokedCallback is registered with invokedDispatcher through this
     * class.
     */
    public boolean backInvokedCallbackRegistered;

    /**
     * Kept oldest first; searches walk it from the end so the newest matching callback wins.
     */
    public final ArrayDequeList onBackPressedCallbacks;

    /**
     * Takes priority over the list search in onBackPressed and onBackCancelled, which both clear
     * it before calling out.
     */
    public OnBackPressedCallback inProgressCallback;

    public OnBackPressedDispatcher(Runnable runnable) {
        this.fallbackOnBackPressed = runnable;
        this.onBackPressedCallbacks = new ArrayDequeList();
        // Below API 33 no platform callback is built, so onBackInvokedCallback stays null and
        // updateBackInvokedCallbackState does nothing.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        OnBackInvokedCallback onBackInvokedCompatCallback;
        // API 34 and up gets a k0_2 built from four objects bound to this dispatcher; API 33 gets
        // a j0_2 built from one.
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            onBackInvokedCompatCallback = new k0_2(new h0_2(this, 0), new h0_2(this, 1), new i0_2(this, 0), new i0_2(this, 1));
        } else {
            onBackInvokedCompatCallback = new j0_2(0, new i0_2(this, 2));
        }
        this.onBackInvokedCallback = onBackInvokedCompatCallback;
    }

    public final void addCallback(LifecycleOwner owner, OnBackPressedCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // A callback offered to an owner whose lifecycle is already DESTROYED is dropped without
        // being attached or counted.
        if (((LifecycleRegistry) lifecycle).d == androidx.lifecycle.n_2.DESTROYED) {
            return;
        }
        OnBackPressedDispatcher$LifecycleOnBackPressedCancellable onBackPressedCancellable = new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        // The cancellable for this owner goes into the callback's b list before the flag is
        // recomputed, so hasEnabledCallbacks and the platform registration reflect the state after
        // attaching.
        onBackPressedCallback.b.add(onBackPressedCancellable);
        updateEnabledCallbacks();
        // Stores in c an m0_2 whose mode 0 calls updateEnabledCallbacks on this dispatcher.
        onBackPressedCallback.c = new m0_2(0, this, OnBackPressedDispatcher.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0, 0, 0);
    }

    public final void onBackCancelled() {
        OnBackPressedCallback onBackPressedCallback2;
        OnBackPressedCallback onBackPressedCallback = this.inProgressCallback;
        Object obj = null;
        if (onBackPressedCallback != null) {
            onBackPressedCallback2 = onBackPressedCallback;
        } else {
            List callbacks = this.onBackPressedCallbacks;
            // Walks from the end, so with callbacks [A with a true, B with a false] B is skipped
            // and A is picked.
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

        // inProgressCallback is cleared before calling out, so it never outlives this event.
        this.inProgressCallback = null;
        // Unlike onBackPressed, a cancel with no callback found does nothing and has no fallback.
        if (onBackPressedCallback2 != null) {
            onBackPressedCallback2.a();
        }
    }

    public final void onBackPressed() {
        OnBackPressedCallback onBackPressedCallback2;
        OnBackPressedCallback onBackPressedCallback = this.inProgressCallback;
        Object obj = null;
        if (onBackPressedCallback != null) {
            onBackPressedCallback2 = onBackPressedCallback;
        } else {
            ArrayDequeList callbacks = this.onBackPressedCallbacks;
            // Same newest-first search as onBackCancelled.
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

        this.inProgressCallback = null;
        if (onBackPressedCallback2 != null) {
            onBackPressedCallback2.b();
        } else {
            // No inProgressCallback and no callback with a set, so the press goes to the fallback
            // Runnable.
            this.fallbackOnBackPressed.run();
        }
    }

    /**
     * Does nothing unless invokedDispatcher and onBackInvokedCallback are both non-null.
     */
    public final void updateBackInvokedCallbackState(boolean shouldRegister) {
        OnBackInvokedDispatcher dispatcher = this.invokedDispatcher;
        if (dispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.onBackInvokedCallback;
            if (onBackInvokedCallback != null) {
                // backInvokedCallbackRegistered records registration, so each change registers or
                // unregisters the platform callback exactly once.
                if (shouldRegister && !this.backInvokedCallbackRegistered) {
                    Api33Impl.registerOnBackInvokedCallback(dispatcher, onBackInvokedCallback);
                    this.backInvokedCallbackRegistered = true;
                } else if (!shouldRegister && this.backInvokedCallbackRegistered) {
                    Api33Impl.unregisterOnBackInvokedCallback(dispatcher, onBackInvokedCallback);
                    this.backInvokedCallbackRegistered = false;
                }
            }
        }
    }

    public final void updateEnabledCallbacks() {
        // The previous value is saved before the scan so the new result can be compared with it.
        boolean enabled = this.hasEnabledCallbacks;
        ArrayDequeList callbackStack = this.onBackPressedCallbacks;
        boolean condition = false;

        // hasEnabledCallbacks becomes true if any callback in the stack is enabled.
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
        this.hasEnabledCallbacks = condition;
        // Registration changes only when hasEnabledCallbacks flips, and only on API 33 or newer.
        if (condition != enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Example: the flag was false and one callback now has a set, so condition is true,
            // differs from enabled, and the platform callback is registered; a second call with
            // nothing changed makes no platform call.
            updateBackInvokedCallbackState(condition);
        }
    }
}
