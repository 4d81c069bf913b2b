/*
 * Suspend lambda that hands a captured bitmap to an image editor view. invoke builds a fresh copy
 * through create, bound to the caller's continuation, and runs that copy's invokeSuspend at once
 * with Unit. invokeSuspend rethrows a failed result; otherwise it calls IONCAMRImageEditorView.c
 * with the editor and the bitmap. The mode field is carried into each copy, but both modes take
 * the same steps.
 */
package imageedit;

import android.graphics.Bitmap;

import continuation.Continuation;

import coroutines.CoroutineScope;

import functions.Function2;

import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView;

import results.ResultKt;

import suspending.SuspendLambda;

import unit.UnitSingleton;

public final class BitmapCoroutine extends SuspendLambda implements Function2 {

    public final int mode;
    public final IONCAMRImageEditorView editorView;
    public final Bitmap bitmap;

    public BitmapCoroutine(IONCAMRImageEditorView editorView, Bitmap bitmap, Continuation continuation, int mode) {
        // Arity 2 matches the scope and continuation arguments that invoke receives.
        super(2, continuation);
        this.mode = mode;
        this.editorView = editorView;
        this.bitmap = bitmap;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        int mode = this.mode;
        CoroutineScope s = (CoroutineScope) scope;
        Continuation c = (Continuation) continuation;
        switch (mode) {
            case 0: {
                // The copy, not this instance, is tied to c. Whatever its invokeSuspend returns is
                // dropped, and Unit is returned in its place.
                BitmapCoroutine coroutine = (BitmapCoroutine) create(s, c);
                UnitSingleton unit = UnitSingleton.INSTANCE;
                coroutine.invokeSuspend(unit);
                return unit;
            }
            default: {
                BitmapCoroutine coroutine = (BitmapCoroutine) create(s, c);
                UnitSingleton unit = UnitSingleton.INSTANCE;
                coroutine.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        int mode = this.mode;
        // The value argument is ignored. A mode-0 instance yields a mode-0 copy, and any other
        // mode yields a copy with mode 1.
        switch (mode) {
            case 0: {
                Bitmap bitmap = this.bitmap;
                return new BitmapCoroutine(editorView, bitmap, continuation, 0);
            }
            default: {
                Bitmap bitmap = this.bitmap;
                return new BitmapCoroutine(editorView, bitmap, continuation, 1);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        UnitSingleton unit = UnitSingleton.INSTANCE;
        Bitmap bitmap = this.bitmap;
        IONCAMRImageEditorView editor = editorView;
        switch (mode) {
            case 0:
                // Rethrows when the coroutine resumed with a failure, so the editor call runs only
                // on success.
                ResultKt.throwOnFailure(result);
                IONCAMRImageEditorView.c(editor, bitmap);
                return unit;
            default:
                ResultKt.throwOnFailure(result);
                IONCAMRImageEditorView.c(editor, bitmap);
                return unit;
        }
    }
}
