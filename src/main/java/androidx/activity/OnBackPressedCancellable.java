package androidx.activity;

import functions.Action;
import lang.BoundReference;
import lang.Checks;

/**
 * This pairs one callback with the dispatcher it was added to, so cancel() can undo exactly that
 * registration.
 */
public final class OnBackPressedCancellable implements d_2 {

    public final OnBackPressedCallback onBackPressedCallback;

    public final OnBackPressedDispatcher dispatcher;

    public OnBackPressedCancellable(OnBackPressedDispatcher dispatcher, OnBackPressedCallback onBackPressedCallback) {
        this.dispatcher = dispatcher;
        this.onBackPressedCallback = onBackPressedCallback;
    }

    @Override
    public final void cancel() {
        // Removes the callback from the stack. If it is the dispatcher's gesture in progress, its
        // a() runs and the gesture is cleared.
        dispatcher.onBackPressedCallbacks.remove(onBackPressedCallback);
        // a() runs only for the callback whose gesture is in progress, so cancelling an idle
        // callback never calls it.
        if (Checks.areEqual(dispatcher.inProgressCallback, onBackPressedCallback)) {
            onBackPressedCallback.a();
            dispatcher.inProgressCallback = null;
        }
        // Then this cancellable detaches itself. The enabled-changed listener runs once and is
        // dropped.
        onBackPressedCallback.b.remove(this);
        BoundReference enabledChangedListener = onBackPressedCallback.c;
        if (enabledChangedListener != null) {
            ((Action) enabledChangedListener).invoke();
        }
        // Clearing c makes a second cancel() skip the listener.
        onBackPressedCallback.c = null;
    }
}
