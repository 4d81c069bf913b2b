/*
 * Implements many suspending two-argument lambdas as one resumable state machine: caseIndex picks
 * the body and label records where that body last suspended. create builds a fresh instance that
 * carries the captured values, and for some cases it also stores the lambda's first argument in
 * capturedA. invoke starts that instance with Result.success(Unit). A body that suspends sets
 * label before the suspending call and returns COROUTINE_SUSPENDED; invokeSuspend is later
 * re-entered with the resumed value in result. The bodies cover location-enable results,
 * preference edits and reads, loading an image into an editor view, constraint tracking, flow
 * forwarding, migrations, store writes and an actor message loop.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.tasks

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.actors.MessageActor
import app.callbacks.LocationCancelHandler
import app.callbacks.LocationUpdateListener
import app.constraints.ConstraintsTracking
import app.constraints.RemoveListenerAction
import app.constraints.UnmetConstraints
import app.controllers.ConstraintWatcher
import app.controllers.TrackerListener
import app.datastore.MigrationApi
import app.datastore.StoreRequest
import app.datastore.StoreWriter
import app.datastore.WriteScope
import app.flows.OperatorFlow
import app.imaging.SuspendTask
import app.invalidation.RefreshTracker
import app.io.storage.DataStoreHolder
import app.location.GeolocationException
import app.location.LocationRequest
import app.providers.LocationProvider
import app.trackers.TrackerLog
import app.utilities.ConstraintController
import app.utilities.MigrationRunner
import app.work.WorkLogger
import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import io.ionic.libs.ioncameralib.view.IONCAMRImageCropperView
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Runs a suspending call with the given coroutine as its continuation; returns COROUTINE_SUSPENDED if it suspended.
private fun suspendCall(completion: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(completion)

// Several two-argument suspend lambdas share this class; caseIndex selects which body runs.
class ImageCoroutineTask : SuspendLambda, Function2<Any?, Any?, Any?> {
    // Resume point of the current body: 0 on first entry, 1 after the first suspension, and 2 only
    // in the actor loop after a message was handed to the consumer. Any other value makes the body
    // throw the "resume before invoke" error.
    @JvmField
    var label: Int = 0

    // Fixed at construction and read by create, invoke and invokeSuspend. Values 0 to 14 have
    // their own branches, and every other value runs the actor loop, which create rewrites as 15.
    @JvmField
    val caseIndex: Int

    // Mutable because create stores the lambda's first argument here for cases 5, 10, 11, 12 and
    // 14. The actor loop also parks its consumer here across a receive suspension and clears it
    // afterwards.
    @JvmField
    var capturedA: Any? = null

    // Second captured value, such as a request, watcher, flow source, actor or callback, depending
    // on caseIndex.
    @JvmField
    val capturedB: Any?

    constructor(block: Function2<*, *, *>, request: StoreRequest, completion: Continuation<Any?>?) : super(2, completion) {
        // This constructor always produces case 13. The cast fails with ClassCastException if
        // block is not a SuspendLambda.
        caseIndex = 13
        capturedA = block as SuspendLambda
        capturedB = request
    }

    // Used where both captured values are known up front: cases 0 to 4 and 6 to 9, and case 13
    // through create.
    constructor(capturedA: Any?, capturedB: Any?, completion: Continuation<Any?>?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.capturedA = capturedA
        this.capturedB = capturedB
    }

    // capturedA stays null here, so create fills it with the lambda's first argument afterwards.
    constructor(capturedB: Any?, completion: Continuation<Any?>?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.capturedB = capturedB
    }

    // Returns a new instance for every call so label starts at 0 and concurrent invocations never
    // share state. For example, with caseIndex 5 and value set to a ProducerScope, the copy holds
    // capturedA as the scope and capturedB as the original ConstraintWatcher.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (caseIndex) {
            5 -> {
                val self = ImageCoroutineTask(capturedB, completion as Continuation<Any?>, 5)
                self.capturedA = value
                self
            }
            // These bodies take their first operand from the lambda argument rather than from
            // construction.
            10, 11, 12, 14 -> {
                val self = ImageCoroutineTask(capturedB, completion as Continuation<Any?>, caseIndex)
                self.capturedA = value
                self
            }
            // Rebuilds through the case-13 constructor, which re-applies the SuspendLambda cast on
            // capturedA.
            13 -> ImageCoroutineTask(capturedA as Function2<*, *, *>, capturedB as StoreRequest, completion as Continuation<Any?>)
            // The argument value is ignored for these cases, because both operands were captured
            // when the original instance was built.
            0, 1, 2, 3, 4, 6, 7, 8, 9 -> ImageCoroutineTask(capturedA, capturedB, completion as Continuation<Any?>, caseIndex)
            else -> ImageCoroutineTask(capturedB, completion as Continuation<Any?>, 15)
        } as Continuation<Unit>
    }

    // Every branch does the same thing: it creates a fresh instance and runs its first step. The
    // return value is either COROUTINE_SUSPENDED or the body's final value, and p2 must be the
    // caller's continuation.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseIndex) {
            5 -> (create(p1, p2 as Continuation<*>) as ImageCoroutineTask).invokeSuspend(Result.success(Unit))
            10 -> (create(p1, p2 as Continuation<*>) as ImageCoroutineTask).invokeSuspend(Result.success(Unit))
            11 -> (create(p1, p2 as Continuation<*>) as ImageCoroutineTask).invokeSuspend(Result.success(Unit))
            12 -> (create(p1, p2 as Continuation<*>) as ImageCoroutineTask).invokeSuspend(Result.success(Unit))
            else -> (create(p1, p2 as Continuation<*>) as ImageCoroutineTask).invokeSuspend(Result.success(Unit))
        }
    }

    // Each branch follows the same pattern: on label 0 it rethrows a failed start, sets label and
    // makes the suspending call; on the later label it rethrows or unwraps the resumed value, then
    // finishes.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (caseIndex) {
            // Reports the outcome of a location-enable activity to the controller's
            // locationEnableResults.
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val controller = (capturedA as GeolocationPlugin).controller
                        val resultCode = (capturedB as ActivityResult).resultCode
                        label = 1
                        // The result code -1 is Android's RESULT_OK, so it maps to success; any
                        // other code, such as 0 for cancel, becomes a failure carrying
                        // GeolocationException.
                        val value = if (resultCode == -1) {
                            Result.success(Unit)
                        } else {
                            Result.failure<Unit>(GeolocationException("Request to enable location denied.", null))
                        }
                        // If the emit suspends, the body finishes on label 1 with Unit once it
                        // resumes.
                        if (suspendCall(this) { controller.locationEnableResults.emit(value) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        return Unit
                    }
                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Runs one preferences edit with a re-entrancy guard. editInProgress is set before the
            // edit and reset to false on every exit: a failed start, a failed resume, a failed
            // cast and normal completion.
            1 -> {
                val storage = capturedA as DataStoreHolder
                val editing = storage.editInProgress
                val edited: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // A nested edit from inside the transform would find the flag already true
                        // and fail fast at this check.
                        if (editing.get() == true) {
                            throw IllegalStateException(
                                "Don't call JavaDataStorage.edit() from within an existing edit() callback.\n" +
                                    "This causes deadlocks, and is generally indicative of a code smell.\n" +
                                    "Instead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ",
                            )
                        }
                        // The flag is set only after the check passes, so the exception above
                        // leaves it untouched.
                        editing.set(true)
                        try {
                            val transform = capturedB as (MutablePreferences) -> Unit
                            label = 1
                            // The transform runs inside the data store's edit block. The resulting
                            // Preferences come back either directly or through resumption on label
                            // 1.
                            edited = suspendCall(this) { storage.dataStore.edit { prefs -> transform(prefs) } }
                            if (edited === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    // Resumption after a suspended edit; a failed edit still clears the flag
                    // before it propagates.
                    1 -> {
                        try {
                            edited = result.getOrThrow()
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A non-Preferences result would also clear the flag before throwing.
                val prefs = try {
                    edited as Preferences
                } catch (e: Throwable) {
                    editing.set(false)
                    throw e
                }
                // Cleared only after the cast succeeds, so the caller receives the prefs with the
                // guard released.
                editing.set(false)
                return prefs
            }
            // Reads the first snapshot of the store's data flow and returns the value for key
            // capturedB. It returns -1L when the snapshot is null or the key is absent, so a
            // stored 5L returns 5L and a missing key returns -1L.
            2 -> {
                val current: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val data = (capturedA as DataStoreHolder).dataStore.data
                        label = 1
                        current = suspendCall(this) { data.first() }
                        if (current === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> current = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The nullable cast lets a null snapshot fall through to -1L instead of throwing.
                val prefs = current as Preferences?
                if (prefs != null) {
                    val key = capturedB as Preferences.Key<Any>
                    val stored = prefs[key]
                    if (stored != null) {
                        return stored
                    }
                }
                return -1L
            }
            // Loads a bitmap off the calling thread, then updates the editor and cropper views.
            3 -> {
                val editorView = capturedA as IONCAMRImageEditorView
                val loaded: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // SuspendTask is built with the view and the Uri, and its result is the
                        // Bitmap that withContext returns.
                        val loadBitmap = SuspendTask(editorView, capturedB as Uri, null, 2)
                        label = 1
                        loaded = suspendCall(this) {
                            // withContext runs the load on Dispatchers.IO and returns to the
                            // caller's context, so the view updates below do not run on the IO
                            // pool.
                            withContext(Dispatchers.IO, loadBitmap as suspend CoroutineScope.() -> Bitmap)
                        }
                        if (loaded === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> loaded = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val bitmap = loaded as Bitmap
                IONCAMRImageEditorView.getImageView(editorView).setImageBitmap(bitmap)
                IONCAMRImageEditorView.getImageView(editorView).requestLayout()
                // Sets imageLoaded and hasImage before the invalidate calls, so the redraws see
                // the flags already updated.
                editorView.imageLoaded = true
                val cropperView: IONCAMRImageCropperView = IONCAMRImageEditorView.getCropperView(editorView)
                cropperView.hasImage = true
                cropperView.invalidate()
                editorView.invalidate()
                return Unit
            }
            // Fallback for network constraint tracking: after 1000 ms without a callback it logs
            // and reports the constraint as unmet to the producer channel.
            4 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        label = 1
                        if (suspendCall(this) { delay(1000L) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                WorkLogger.get().debug(
                    ConstraintsTracking.TAG,
                    "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms",
                )
                val channel = capturedB as ProducerScope<Any?>
                // trySend does not suspend, so the body finishes straight after sending
                // UnmetConstraints(7).
                channel.trySend(UnmetConstraints(7))
                return Unit
            }
            // Subscribes a producer channel to a constraint tracker and keeps the channel open
            // until the collector closes it.
            5 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val channel = capturedA as ProducerScope<Any?>
                        val watcher = capturedB as ConstraintWatcher
                        val listener = TrackerListener(watcher, channel)
                        val tracker = watcher.tracker
                        // The add, the size check and the state read all happen under
                        // tracker.lock, so only the subscriber that brings the count to 1 reads
                        // system state and starts tracking.
                        synchronized(tracker.lock) {
                            // If add returns false, for example when the listener is already
                            // present, no initial state is sent and tracking is not restarted.
                            if (tracker.listeners.add(listener)) {
                                if (tracker.listeners.size == 1) {
                                    tracker.currentState = tracker.readSystemState()
                                    WorkLogger.get().debug(
                                        TrackerLog.TAG,
                                        tracker.javaClass.simpleName + ": initial state = " + tracker.currentState,
                                    )
                                    tracker.startTracking()
                                }
                                // Every newly added listener gets the current state at once
                                // instead of waiting for the next change.
                                listener.onConstraintChanged(tracker.currentState)
                            }
                        }
                        // When the channel closes, awaitClose runs this action with the same
                        // watcher and listener to unregister it.
                        val removeListener = RemoveListenerAction(1, capturedB as ConstraintWatcher, listener)
                        label = 1
                        if (suspendCall(this) { channel.awaitClose(removeListener) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Runs a refresh on the RefreshTracker and guarantees onCompleted runs exactly once,
            // on failure before suspension, on failed resumption, on a failed cast, or on success.
            6 -> {
                val onCompleted = capturedB as () -> Unit
                val refreshed: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        try {
                            val tracker = capturedA as RefreshTracker
                            label = 1
                            refreshed = suspendCall(this) { RefreshTracker.refresh(tracker) }
                            if (refreshed === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } catch (e: Throwable) {
                            onCompleted()
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            refreshed = result.getOrThrow()
                        } catch (e: Throwable) {
                            onCompleted()
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    // The refresh result must be a Set; beyond this cast, its contents are not
                    // used.
                    refreshed as Set<*>
                } catch (e: Throwable) {
                    onCompleted()
                    throw e
                }
                onCompleted()
                return Unit
            }
            // Produces one location for the request, either from the last known fix or from the
            // first update of a new request.
            7 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val provider = capturedA as LocationProvider
                        val cm = provider.connectivityManager
                        val locationManager = provider.locationManager
                        val request = capturedB as LocationRequest
                        label = 1
                        // Returns the coroutine result directly: either COROUTINE_SUSPENDED, with
                        // the location arriving later on label 1, or the location itself.
                        return suspendCall(this) {
                            suspendCancellableCoroutine { cont ->
                                val last = provider.lastKnownLocation(request)
                                if (last != null) {
                                    // A cached fix resumes immediately, and no updates are
                                    // requested.
                                    cont.resume(last)
                                } else {
                                    val builder = LocationRequestCompat.Builder(0L)
                                    val networkAvailable = ConstraintController.isNetworkLocationAvailable(locationManager, cm)
                                    val highAccuracy = request.enableHighAccuracy
                                    // High accuracy is used only if it was requested and network
                                    // location is available; low power only if neither holds;
                                    // balanced otherwise. For example, a high-accuracy request
                                    // with no network location gets balanced.
                                    builder.setQuality(
                                        if (highAccuracy && networkAvailable) {
                                            LocationRequestCompat.QUALITY_HIGH_ACCURACY
                                        } else if (!highAccuracy && !networkAvailable) {
                                            LocationRequestCompat.QUALITY_LOW_POWER
                                        } else {
                                            LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY
                                        },
                                    )
                                    val req = builder.build()
                                    // The reference is filled after the listener is built so the
                                    // listener and the cancel handler can both reach that same
                                    // listener instance.
                                    val listenerRef = Ref.ObjectRef<LocationUpdateListener>()
                                    val listener = LocationUpdateListener(listenerRef, cont, provider)
                                    listenerRef.element = listener
                                    // Uses the "fused" provider only when network location is
                                    // available and the API level is at least S (31), and "gps"
                                    // otherwise. Callbacks arrive on the main looper.
                                    LocationManagerCompat.requestLocationUpdates(
                                        locationManager,
                                        if (ConstraintController.isNetworkLocationAvailable(locationManager, cm) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "fused" else "gps",
                                        req,
                                        listener,
                                        Looper.getMainLooper(),
                                    )
                                    // If the coroutine is cancelled before a fix arrives, this
                                    // handler receives the shared listener reference.
                                    cont.invokeOnCancellation(LocationCancelHandler(listenerRef, provider, 0))
                                }
                            }
                        }
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Calls the captured suspend function with capturedB and this continuation. Its value
            // or COROUTINE_SUSPENDED is returned as is, and label 1 just unwraps the resumed
            // value.
            8 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val callback = capturedA as Function2<Any?, Any?, Any?>
                        label = 1
                        return callback.invoke(capturedB, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Same as case 8, but the argument is the ObjectRef's element read when the body
            // starts, not when the Ref was captured.
            9 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val callback = capturedA as Function2<Any?, Any?, Any?>
                        val element = (capturedB as Ref.ObjectRef<*>).element
                        label = 1
                        return callback.invoke(element, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Forwards the OperatorFlow into the producer scope the lambda was invoked with, then
            // returns Unit.
            10 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = capturedA as ProducerScope<Any?>
                        val flowSource = capturedB as OperatorFlow
                        label = 1
                        if (suspendCall(this) { flowSource.collectTo(scope) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Collects the OperatorFlow's upstream source into the collector passed as the lambda
            // argument.
            11 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val collector = capturedA as FlowCollector<Any?>
                        val flowSource = capturedB as OperatorFlow
                        label = 1
                        val collected = suspendCall(this) { (flowSource.source as Flow<Any?>).collect(collector) }
                        if (collected === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        return Unit
                    }
                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Runs the captured migration list against the MigrationApi given as the lambda
            // argument.
            12 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val api = capturedA as MigrationApi
                        val migrations = capturedB as List<*>
                        label = 1
                        if (suspendCall(this) { MigrationRunner.runMigrations(migrations, api) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Applies the captured transform to the request's value with this object as
            // continuation, returning its value or COROUTINE_SUSPENDED.
            13 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val transform = capturedA as SuspendLambda
                        val value = (capturedB as StoreRequest).value
                        label = 1
                        return (transform as Function2<Any?, Any?, Any?>).invoke(value, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Performs the writer's write within the WriteScope passed as the lambda argument.
            14 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = capturedA as WriteScope
                        val writer = capturedB as StoreWriter
                        label = 1
                        if (suspendCall(this) { StoreWriter.runWrite(writer, scope) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            else -> {
                // Actor drain loop: receives messages from the queue, passes each to
                // consumeMessage, and decrements remainingMessages after each one, returning when
                // the count reaches 0. Starting at 3, it handles three messages and returns after
                // the third decrement.
                val actor = capturedB as MessageActor
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Precondition: the loop may start only while at least one message is
                        // counted, and a count of 0 or less fails immediately.
                        if (actor.remainingMessages.value.get() <= 0) throw IllegalStateException("Check failed.")
                    }
                    // Resumed after a suspended receive, and capturedA still holds the consumer
                    // fetched before suspending.
                    1 -> {
                        val consumer = capturedA as ImageCoroutineTask
                        val message = result.getOrThrow()
                        // Cleared before the consumer runs, so the finished consumer is not held
                        // while the next step suspends.
                        capturedA = null
                        label = 2
                        if (consumer.invoke(message, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        if (actor.remainingMessages.value.decrementAndGet() == 0) {
                            return Unit
                        }
                    }
                    // Resumed after the consumer suspended, so the decrement for that message
                    // happens here.
                    2 -> {
                        result.getOrThrow()
                        if (actor.remainingMessages.value.decrementAndGet() == 0) {
                            return Unit
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Each pass checks cancellation, receives one message, runs the consumer and
                // decrements the count. Label 1 or 2 records which of these two suspensions to
                // resume from.
                while (true) {
                    (actor.scope as CoroutineScope).coroutineContext.ensureActive()
                    // consumeMessage is read again on each pass and kept in capturedA so it
                    // survives a suspended receive.
                    val consumer = actor.consumeMessage as ImageCoroutineTask
                    val queue = actor.messageQueue
                    capturedA = consumer
                    label = 1
                    val message = suspendCall(this) { queue.receive() }
                    if (message === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    capturedA = null
                    label = 2
                    if (consumer.invoke(message, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    if (actor.remainingMessages.value.decrementAndGet() == 0) {
                        return Unit
                    }
                }
            }
        }
    }
}
