package androidx.activity;

import collections.ArrayDequeList;
import functions.Action;
import lang.BoundReference;
import lang.Checks;

public final class l0 implements d_2 {

    public final OnBackPressedCallback a;

    public final OnBackPressedDispatcher b;

    public l0(OnBackPressedDispatcher dispatcher, OnBackPressedCallback onBackPressedCallback) {
        this.b = dispatcher;
        this.a = onBackPressedCallback;
    }

    @Override
    public final void cancel() {
        // Removes the callback from the stack. If it is the dispatcher's current callback, its a()
        // runs and c is cleared.
        OnBackPressedDispatcher onBackPressedDispatcher = this.b;
        ArrayDequeList callbackStack = onBackPressedDispatcher.b;
        OnBackPressedCallback enabledCallback = this.a;
        callbackStack.remove(enabledCallback);
        OnBackPressedCallback onBackPressedCallback = onBackPressedDispatcher.c;
        if (Checks.areEqual(onBackPressedCallback, enabledCallback)) {
            enabledCallback.a();
            onBackPressedDispatcher.c = null;
        }
        // Then this cancellable detaches itself. The enabled-changed listener runs once and is
        // dropped.
        enabledCallback.b.remove(this);
        BoundReference enabledChangedListener = enabledCallback.c;
        if (enabledChangedListener != null) {
            ((Action) enabledChangedListener).invoke();
        }
        enabledCallback.c = null;
    }
}
