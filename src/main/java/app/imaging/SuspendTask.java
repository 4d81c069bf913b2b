/*
 * Runs one of seven small coroutine bodies, chosen by kind: checking a preferences snapshot
 * against a key set, handling a lifecycle scope, decoding and orienting an image from a URI,
 * loading a string through an ImageDecoder, running a suspend lambda while blocking the calling
 * thread, comparing store timestamps, and answering a d0_2 call with data. Callers reach a body
 * through invoke, which calls create to build a fresh instance that keeps kind and captured and
 * takes the call's argument as input, then runs invokeSuspend on it. invokeSuspend switches on
 * kind, casts captured and input to the types that body needs and returns the body's result
 * directly. Because an instance keeps one kind for life, captured and input must match the casts
 * of that kind's case.
 */
package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.LifecycleRegistry;

import blocking.BlockingBody;
import blocking.JoinWaiter;

import collections.CollectionsKt;

import com.getcapacitor.JSObject;
import com.getcapacitor.d0_2;

import continuations.Continuation;
import continuations.CoroutineContext;
import continuations.Element;
import continuations.EmptyContext;
import continuations.Interceptor;
import continuations.InterceptorKey;

import core.SuccessWrapper;
import core.UnitSingleton;

import coroutines.AbstractCoroutine;
import coroutines.CompletedExceptionally;
import coroutines.ContinuationKt;
import coroutines.CoroutineScope;
import coroutines.DispatchersHolder;
import coroutines.Incomplete;
import coroutines.JobControl;
import coroutines.StandaloneCoroutine;
import coroutines.StartMode;
import coroutines.StateFieldHolder;

import decoding.ImageDecoder;

import exif.ExifReader;
import exif.ExifTag;

import functions.Function2;

import intrinsics.Intrinsics;

import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import lambdas.SuspendLambda;

import loading.CoroutineUtilsKt;

import preferences.PreferencesKey;
import preferences.PreferencesSnapshot;

import results.ResultKt;

import scheduling.DispatcherProvider;

import store.StoreEntry;
import store.StoreRequest;

import streams.CloseableKt;

public final class SuspendTask extends SuspendLambda implements Function2 {
    // Selects which of the merged lambda bodies this instance runs.
    public final int kind;
    /**
     * Fixed at construction and copied into every instance that create builds; its type depends on
     * kind, for example the required key set for kind 0, the image Uri for kind 2 and the wrapped
     * lambda for kind 4.
     */
    public final Object captured;
    /**
     * The per-call argument: create sets it from the invoke argument for most kinds, while kinds 2
     * and 3 get it through the four-argument constructor, holding the editor view or the string to
     * load.
     */
    public Object input;

    /**
     * Always builds a kind 4 task; the cast to SuspendLambda fails with ClassCastException for any
     * Function2 that is not one.
     */
    public SuspendTask(Function2 function, Continuation continuation) {
        super(2, continuation);
        this.kind = 4;
        this.captured = (SuspendLambda) function;
    }

    /**
     * Never runs a body on this instance: it asks create for a fresh one and resumes it with Unit,
     * so this instance can serve as a reusable factory. Kinds 1 and 6 return Unit whatever the
     * body gives back; every other kind returns the body's result.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return ((SuspendTask) create((PreferencesSnapshot) obj, (Continuation) obj2)).invokeSuspend(UnitSingleton.INSTANCE);
            case 1: {
                SuspendTask suspendTask = (SuspendTask) create((CoroutineScope) obj, (Continuation) obj2);
                UnitSingleton unitSingleton = UnitSingleton.INSTANCE;
                suspendTask.invokeSuspend(unitSingleton);
                return unitSingleton;
            }
            case 2:
                return ((SuspendTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(UnitSingleton.INSTANCE);
            case 3:
                return ((SuspendTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(UnitSingleton.INSTANCE);
            case 4:
                return ((SuspendTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(UnitSingleton.INSTANCE);
            case 5:
                return ((SuspendTask) create((StoreEntry) obj, (Continuation) obj2)).invokeSuspend(UnitSingleton.INSTANCE);
            default: {
                SuspendTask suspendTask = (SuspendTask) create((String) obj, (Continuation) obj2);
                UnitSingleton unitSingleton = UnitSingleton.INSTANCE;
                suspendTask.invokeSuspend(unitSingleton);
                return unitSingleton;
            }
        }
    }

    /**
     * Copies kind and captured into the new instance. For kinds 2 and 3 the argument obj is not
     * used: the new instance takes this instance's input instead, so the view or string must
     * already be set here.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0: {
                SuspendTask suspendTask = new SuspendTask((Set) this.captured, continuation, 0);
                suspendTask.input = obj;
                return suspendTask;
            }
            case 1: {
                SuspendTask suspendTask = new SuspendTask((LifecycleCoroutineScopeImpl) this.captured, continuation, 1);
                suspendTask.input = obj;
                return suspendTask;
            }
            case 2:
                return new SuspendTask((IONCAMRImageEditorView) this.input, (Uri) this.captured, continuation, 2);
            case 3:
                return new SuspendTask((String) this.input, (ImageDecoder) this.captured, continuation, 3);
            case 4: {
                SuspendTask suspendTask = new SuspendTask((Function2) (SuspendLambda) this.captured, continuation);
                suspendTask.input = obj;
                return suspendTask;
            }
            case 5: {
                SuspendTask suspendTask = new SuspendTask((StoreEntry) this.captured, continuation, 5);
                suspendTask.input = obj;
                return suspendTask;
            }
            default: {
                SuspendTask suspendTask = new SuspendTask((d0_2) this.captured, continuation, 6);
                suspendTask.input = obj;
                return suspendTask;
            }
        }
    }

    /**
     * Every case passes the resumed value to throwOnFailure before its own work, so a failed
     * resume surfaces as an exception instead of running the body; kind 6 reads its input first
     * but still checks before using it.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            int kind = this.kind;
            Object from = this.captured;
            switch (kind) {
                // Answers true when the snapshot lacks at least one required key name; the
                // snapshot keys are reduced to their names first so they can be compared with the
                // plain strings in the captured set.
                case 0: {
                    ResultKt.throwOnFailure(obj);
                    PreferencesSnapshot data = (PreferencesSnapshot) this.input;
                    Iterable keySet = data.asMap().keySet();
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOf(keySet));
                    Iterator<PreferencesKey> it = ((Iterable<PreferencesKey>) keySet).iterator();
                    while (it.hasNext()) {
                        arrayList.add(it.next().name);
                    }
                    Set keys = (Set) from;
                    // The shared sentinel set is matched by identity and always yields true, even
                    // if nothing is missing and whatever it contains.
                    if (keys == SentinelSets.sentinelSet) {
                        return Boolean.TRUE;
                    }
                    // An empty required set yields false, since no key can be missing.
                    if (keys != null && keys.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    // Example: required {"a","b"} against a snapshot holding only "a" finds "b"
                    // absent and returns true; when every name is present the loop ends and false
                    // is returned.
                    Iterator it2 = keys.iterator();
                    while (it2.hasNext()) {
                        if (!arrayList.contains((String) it2.next())) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                // Compares the lifecycle state d with INITIALIZED: at or above it the scope is
                // passed to the lifecycle's a method, otherwise the scope's context goes to
                // launchIn with a null cause.
                case 1: {
                    ResultKt.throwOnFailure(obj);
                    CoroutineScope coroutineScope = (CoroutineScope) this.input;
                    LifecycleCoroutineScopeImpl lifecycleCoroutineScopeImpl = (LifecycleCoroutineScopeImpl) from;
                    Lifecycle lifecycle = lifecycleCoroutineScopeImpl.a;
                    if (((LifecycleRegistry) lifecycle).d.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                        lifecycle.a(lifecycleCoroutineScopeImpl);
                    } else {
                        ContinuationKt.launchIn(coroutineScope.getCoroutineContext(), null);
                    }
                    return UnitSingleton.INSTANCE;
                }
                // Produces a Bitmap for the Uri, or null when nothing could be decoded, then
                // applies the EXIF rotation; the stream from e is reopened for each pass because a
                // decode consumes the stream it reads.
                case 2: {
                    ResultKt.throwOnFailure(obj);
                    IONCAMRImageEditorView iONCAMRImageEditorView = (IONCAMRImageEditorView) this.input;
                    Context context = iONCAMRImageEditorView.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                    Uri imageUri = (Uri) from;
                    // The first pass reads only the dimensions, so no pixel memory is used before
                    // the size is known.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream boundsStream = iONCAMRImageEditorView.e(context, imageUri);
                    // On a failed read the catch and finally close the stream while the original
                    // throwable keeps propagating; on success the stream is closed explicitly
                    // after decoding.
                    if (boundsStream != null) {
                        try {
                            BitmapFactory.decodeStream(boundsStream, null, options);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(boundsStream, th);
                            }
                        }
                        boundsStream.close();
                    }
                    Bitmap bitmap;
                    // Above 32,000,000 pixels the image is subsampled; if the bounds read fails,
                    // BitmapFactory reports -1 for both sides and a null stream leaves both at 0,
                    // so the product stays small and the plain decode path runs.
                    if (options.outWidth * options.outHeight > 32000000) {
                        context.getContentResolver();
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inJustDecodeBounds = true;
                        InputStream sizeStream = iONCAMRImageEditorView.e(context, imageUri);
                        if (sizeStream != null) {
                            try {
                                BitmapFactory.decodeStream(sizeStream, null, options2);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } finally {
                                    CloseableKt.closeFinally(sizeStream, th);
                                }
                            }
                            sizeStream.close();
                        }
                        // The dimensions are read again with fresh options, and these same options
                        // are reused for the subsampled decode below.
                        int outWidth = options2.outWidth;
                        int outHeight = options2.outHeight;
                        // Fits within 1080 by 1920 are decoded at full size with default options.
                        if (outWidth <= 1080 && outHeight <= 1920) {
                            BitmapFactory.Options options3 = new BitmapFactory.Options();
                            options3.inJustDecodeBounds = false;
                            InputStream decodeStream = iONCAMRImageEditorView.e(context, imageUri);
                            if (decodeStream != null) {
                                try {
                                    bitmap = BitmapFactory.decodeStream(decodeStream, null, options3);
                                } catch (Throwable th) {
                                    try {
                                        throw th;
                                    } finally {
                                        CloseableKt.closeFinally(decodeStream, th);
                                    }
                                }
                                decodeStream.close();
                            } else {
                                bitmap = null;
                            }
                        } else {
                            int sampleSize;
                            if (outHeight <= 1920 && outWidth <= 1080) {
                                sampleSize = 1;
                            } else {
                                // Largest power of two that keeps both halved sides at or above 1080x1920.
                                int halfHeight = outHeight / 2;
                                int halfWidth = outWidth / 2;
                                for (sampleSize = 1; halfHeight / sampleSize >= 1920 && halfWidth / sampleSize >= 1080; sampleSize *= 2) {
                                }
                            }
                            // Example: 8000 by 6000 gives halves of 4000 and 3000; at sample size
                            // 1 both stay at or above 1080 and 1920, at 2 the height 1500 falls
                            // below 1920, so sampling by 2 decodes a 4000 by 3000 bitmap.
                            options2.inSampleSize = sampleSize;
                            options2.inJustDecodeBounds = false;
                            InputStream decodeStream = iONCAMRImageEditorView.e(context, imageUri);
                            if (decodeStream != null) {
                                try {
                                    bitmap = BitmapFactory.decodeStream(decodeStream, null, options2);
                                } catch (Throwable th) {
                                    try {
                                        throw th;
                                    } finally {
                                        CloseableKt.closeFinally(decodeStream, th);
                                    }
                                }
                                decodeStream.close();
                            } else {
                                bitmap = null;
                            }
                        }
                    } else {
                        // Small or unmeasured images are decoded in one pass; the finally closes
                        // the stream even when decoding throws, and a null stream skips the close.
                        InputStream plainStream = iONCAMRImageEditorView.e(context, imageUri);
                        try {
                            bitmap = BitmapFactory.decodeStream(plainStream);
                        } finally {
                            if (plainStream != null) {
                                plainStream.close();
                            }
                        }
                    }
                    Object result = null;
                    if (bitmap != null) {
                        Context context1 = iONCAMRImageEditorView.getContext();
                        Intrinsics.checkNotNullExpressionValue(context1, "getContext(...)");
                        ExifReader exifReader = null;
                        // EXIF data is read from yet another fresh stream, since the decode passes
                        // above consumed theirs; a null stream leaves exifReader null and the
                        // bitmap is returned unrotated.
                        InputStream exifStream = iONCAMRImageEditorView.e(context1, imageUri);
                        if (exifStream != null) {
                            try {
                                exifReader = new ExifReader(exifStream);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } finally {
                                    CloseableKt.closeFinally(exifStream, th);
                                }
                            }
                            exifStream.close();
                        }
                        if (exifReader != null) {
                            // Orientation 1 means upright, so a missing or unreadable tag leaves
                            // the bitmap as decoded.
                            int orientation = 1;
                            ExifTag orientationTag = exifReader.getExifAttribute("Orientation");
                            if (orientationTag != null) {
                                try {
                                    orientation = orientationTag.getIntValue(exifReader.byteOrder);
                                } catch (NumberFormatException e) {
                                    // an unreadable tag keeps the default orientation
                                }
                            }
                            Matrix matrix = new Matrix();
                            // EXIF orientation 3, 6 and 8 map to clockwise turns of 180, 90 and
                            // 270 degrees; the new bitmap is built with filtering and returned in
                            // place of the decoded one.
                            if (orientation == 3) {
                                matrix.postRotate(180.0F);
                                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                Intrinsics.checkNotNullExpressionValue(rotated, "createBitmap(...)");
                                return rotated;
                            }
                            if (orientation == 6) {
                                matrix.postRotate(90.0F);
                                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                Intrinsics.checkNotNullExpressionValue(rotated, "createBitmap(...)");
                                return rotated;
                            }
                            if (orientation == 8) {
                                matrix.postRotate(270.0F);
                                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                Intrinsics.checkNotNullExpressionValue(rotated, "createBitmap(...)");
                                return rotated;
                            }
                        }
                        // Any other orientation value, mirrored ones included, returns the decoded
                        // bitmap unchanged.
                        result = bitmap;
                    }
                    return result;
                }
                // Runs the load synchronously and wraps whatever it returns in a SuccessWrapper as
                // the result.
                case 3: {
                    ResultKt.throwOnFailure(obj);
                    Object load = CoroutineUtilsKt.load((String) this.input, (ImageDecoder) from);
                    return new SuccessWrapper(load);
                }
                case 4: {
                    ResultKt.throwOnFailure(obj);
                    // The scope's context must hold an interceptor; checkNotNull throws when it
                    // has none, before any job is created.
                    CoroutineContext coroutineContext = ((CoroutineScope) this.input).getCoroutineContext();
                    InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                    Element element = coroutineContext.get(interceptorKey);
                    Intrinsics.checkNotNull(element);
                    Interceptor interceptor = (Interceptor) element;
                    // blockingJob tracks the wrapped lambda's completion, and the loop below waits
                    // on it.
                    JobControl blockingJob = ContinuationKt.createJob();
                    BlockingBody body = new BlockingBody(blockingJob, (Function2) (SuspendLambda) from, null);
                    CoroutineContext foldedContext = ContinuationKt.foldContexts(EmptyContext.INSTANCE, interceptor, true);
                    DispatcherProvider defaultDispatcher = DispatchersHolder.defaultDispatcher;
                    // The default dispatcher is added only when the folded context is not that
                    // dispatcher and carries no interceptor of its own.
                    CoroutineContext startContext = foldedContext != defaultDispatcher && foldedContext.get(interceptorKey) == null
                            ? foldedContext.plus(defaultDispatcher)
                            : foldedContext;
                    AbstractCoroutine coroutine = new StandaloneCoroutine(startContext, true);
                    // UNDISPATCHED starts the body on the current thread at once, so it can make
                    // progress before the waiting loop begins.
                    coroutine.start(StartMode.UNDISPATCHED, coroutine, body);
                    Object awaitJob;
                    // Each wait goes through awaitJob with the interceptor; an
                    // InterruptedException repeats the wait, any other exception propagates, and
                    // the first value awaitJob returns is the result.
                    while (!blockingJob.isCompleted()) {
                        try {
                            awaitJob = ContinuationKt.awaitJob(interceptor, new JoinWaiter(blockingJob, null, 4));
                        } catch (Exception e) {
                            if (e instanceof InterruptedException) {
                                // interrupted while waiting; wait again until the job completes
                                continue;
                            }
                            throw e;
                        }
                        return awaitJob;
                    }
                    // Reached only when the job had completed before any wait: an incomplete state
                    // throws, an exceptional one rethrows its cause, and otherwise the stored
                    // state is unboxed as the result.
                    Object state = StateFieldHolder.stateUpdater.get(blockingJob);
                    if (state instanceof Incomplete) {
                        throw new IllegalStateException("This job has not completed yet");
                    }
                    if (state instanceof CompletedExceptionally) {
                        throw ((CompletedExceptionally) state).cause;
                    }
                    awaitJob = ContinuationKt.unboxState(state);
                    return awaitJob;
                }
                // True only for a StoreRequest whose timestamp is at or before the captured
                // entry's; with a captured timestamp of 100, a request at 90 or 100 gives true,
                // one at 110 gives false, and any non-request entry gives false.
                case 5: {
                    ResultKt.throwOnFailure(obj);
                    StoreEntry store = (StoreEntry) this.input;
                    return Boolean.valueOf((store instanceof StoreRequest) && store.timestamp <= ((StoreEntry) from).timestamp);
                }
                // Requires a non-null string, puts it under the key "data" in a new JSObject, sets
                // f on the call and passes the response to j.
                default: {
                    String data2 = (String) this.input;
                    ResultKt.throwOnFailure(obj);
                    d0_2 call = (d0_2) from;
                    Intrinsics.checkNotNullParameter(data2, "readData");
                    JSObject response = new JSObject();
                    response.putOpt("data", data2);
                    call.f = true;
                    call.j(response);
                    return UnitSingleton.INSTANCE;
                }
            }
        } catch (Throwable th11) {
            // Stream closes throw checked IOException, which invokeSuspend does not declare;
            // rethrow passes every throwable on as it is.
            throw rethrow(th11);
        }
    }

    /**
     * Used where both the per-call input and the captured value are known up front, as create does
     * for kinds 2 and 3.
     */
    public SuspendTask(Object obj, Object obj2, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.input = obj;
        this.captured = obj2;
    }

    /**
     * Leaves input null until create assigns it from the invoke argument.
     */
    public SuspendTask(Object obj, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.captured = obj;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
