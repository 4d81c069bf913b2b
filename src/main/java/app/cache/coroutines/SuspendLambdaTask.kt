/*
 * Runs one of twelve coroutine bodies behind a single suspend-lambda class. create copies the
 * captured slots into a fresh instance and, for most cases, puts the lambda's first argument into
 * savedFirst; invokeSuspend then dispatches on caseId to the matching run method. Each run method
 * is a state machine: label records which suspension point it stopped at, so a resume with the
 * awaited value re-enters the same method and continues after that point. Before suspending, a
 * body writes any local it still needs, usually a flow collector or an open stream, into
 * savedFirst and reads it back on resume.
 */
package app.cache.coroutines

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import app.cache.coroutines.k_2
import i2.t_2
import j2.k0_2
import j8.b0_2
import j8.e0_2
import j8.f0_2
import j8.g0_2
import j8.h0_2
import j8.s_2
import j8.z_2
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import o1.c0_2
import o1.j0_2
import r2.q_2
import s9.u0_2
import s9.w_2
import v9.i0_2
import y2.n_2
import com.getcapacitor.d0_2 as PluginCall
import com.getcapacitor.v_2 as JSObject
import h9.p_2 as Function2
import i9.p_2 as ObjectRef
import s8.h_2 as Failure
import s8.i as Result
import v9.h_2 as Flow
import v9.i as FlowCollector
import v9.n0_2 as ThrowingCollector
import x8.c_2 as Continuation
import x8.h_2 as CoroutineContext
import z8.g_2 as SuspendLambda

/**
 * Suspend lambda shared by several call sites; [caseId] selects the body that runs.
 * The four saved slots hold the captured values and, where a body has one, its receiver.
 */
class SuspendLambdaTask(
    @JvmField var savedFirst: Any?,
    @JvmField val savedSecond: Any?,
    @JvmField val savedThird: Any?,
    @JvmField val savedFourth: Any?,
    completion: Continuation<Any?>?,
    @JvmField val caseId: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Resume point of the running body. It is 0 on first entry and is set just before each
     * suspending call, so the next invokeSuspend skips to the code after that call. Any value a
     * body does not handle throws IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Used for bodies whose first slot is filled later: create stores the lambda's first argument
     * into savedFirst right after constructing.
     */
    constructor(
        savedSecond: Any?,
        savedThird: Any?,
        savedFourth: Any?,
        completion: Continuation<Any?>?,
        caseId: Int,
    ) : this(null, savedSecond, savedThird, savedFourth, completion, caseId)

    /**
     * Builds a caseId 1 task with a fixed slot order: read options in savedSecond, resolver source
     * in savedThird and URI in savedFourth. runReadStream and create both rely on that order.
     */
    constructor(
        resolverSource: k3.e_2,
        uri: Uri,
        readOptions: z_2,
        completion: Continuation<Any?>?,
    ) : this(null, readOptions, resolverSource, uri, completion, 1)

    /**
     * p1 becomes the receiver through create, and p2 must be a continuation or the cast throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val task = create(p1, p2 as Continuation<*>) as SuspendLambdaTask
        if (caseId == 3) {
            // this body never completes normally; it only suspends or throws
            task.invokeSuspend(Unit)
            return COROUTINE_SUSPENDED
        }
        // Returns either the body's final value or COROUTINE_SUSPENDED when it parked at a
        // suspension point.
        return task.invokeSuspend(Unit)
    }

    /**
     * Each invocation gets a new instance, so a run never mutates this template's slots. The copy
     * starts with label 0.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<*> {
        val typedCompletion = completion as Continuation<Any?>
        return when (caseId) {
            // these bodies take no receiver; the captured state is copied as is
            4, 5, 6, 7, 8, 9 -> SuspendLambdaTask(savedFirst, savedSecond, savedThird, savedFourth, typedCompletion, caseId)
            else -> {
                // caseId 1 is rebuilt through its own constructor, which takes savedThird,
                // savedFourth and savedSecond in its parameter order and writes them back to the
                // same slots, so the copy keeps an identical layout.
                val task = if (caseId == 1) {
                    SuspendLambdaTask(savedThird as k3.e_2, savedFourth as Uri, savedSecond as z_2, typedCompletion)
                } else {
                    SuspendLambdaTask(savedSecond, savedThird, savedFourth, typedCompletion, caseId)
                }
                // The receiver overwrites savedFirst for every caseId outside 4 to 9. For caseId 1
                // it is the collector that the stream emits into.
                task.savedFirst = value
                task
            }
        }
    }

    /**
     * Dispatch is by caseId alone. Any value not matched here, including negatives and numbers
     * above 10, runs runReadUri.
     */
    override fun invokeSuspend(result: Any?): Any? {
        return when (caseId) {
            0 -> runLocateFile(result)
            1 -> runReadStream(result)
            2 -> runWatch(result)
            3 -> runTableLock(result)
            4 -> runForeground(result)
            5 -> runCount(result)
            6 -> runConstraints(result)
            7 -> runActivityResult(result)
            8 -> runActivityResultWithCode(result)
            9 -> runCaptureVideo(result)
            10 -> runReadFile(result)
            else -> runReadUri(result)
        }
    }

    /**
     * Turns the target into a concrete entry, rejects directories, builds a byte flow from either
     * a local entry or a content URI, and collects it into the receiver collector. Label 1 resumes
     * after the asynchronous lookup and label 2 after collection ends.
     */
    private fun runLocateFile(result: Any?): Any? {
        val controller = savedThird as k_2
        val options = savedSecond as z_2
        val collector: FlowCollector
        var direct: f0_2? = null
        var lookupResult: Any? = null
        when (label) {
            0 -> {
                // Every body passes the incoming resume value through a.a_2.b0 before using it,
                // both on first entry and on each resume.
                a.a_2.b0(result)
                collector = savedFirst as FlowCollector
                ka.l_2.T(options.c, options.d)
                val locator = controller.a_4
                val target = savedFourth as ka.d_2
                // A target that is already an f0_2 is used directly with no suspension. Only a
                // g0_2 needs the lookup, and any other kind throws a5.l_2.
                if (target is f0_2) {
                    direct = target
                } else {
                    if (target !is g0_2) {
                        throw a5.l_2()
                    }
                    // The collector is stored in savedFirst because the local does not survive the
                    // suspension.
                    savedFirst = collector
                    label = 1
                    lookupResult = locator.X(target, this)
                    if (lookupResult === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
            }
            1 -> {
                collector = savedFirst as FlowCollector
                a.a_2.b0(result)
                // The lookup result arrives wrapped in a Result, and its field a holds the value
                // passed on below.
                lookupResult = (result as Result).a
            }
            2 -> {
                a.a_2.b0(result)
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Only the looked-up path is error-checked at this stage; a direct target skips the check.
        val lookupError = if (direct == null) Result.a(lookupResult) else null
        val located: Any? = if (lookupError != null) {
            a.a_2.k(lookupError)
        } else {
            val found = direct ?: lookupResult as f0_2
            // a directory cannot be read as a file
            if (found is e0_2 && found.m == h0_2.DIRECTORY) a.a_2.k(j8.q_2()) else found
        }
        // Either a lookup failure or the directory error is thrown here, which ends the flow with
        // that exception.
        val error = Result.a(located)
        if (error != null) {
            throw error
        }
        val entry = located as f0_2
        val source: Flow
        // e0_2 entries are read through e7.d_2 with the options. Other entries are opened through
        // the content resolver by a new caseId 1 task, and the flow built from it is handed to
        // v9.q_2 along with an h8.h_2 over the same resolver source and URI.
        if (entry is e0_2) {
            val reader = m2.l_2(e7.d_2(entry.k, options, null, 1))
            source = i0_2.j(reader, z9.d_2.c)
        } else {
            val resolverSource = controller.d
            val uri = entry.p0()
            val reader = m2.l_2(SuspendLambdaTask(resolverSource, uri, options, null))
            val readFlow = i0_2.j(reader, z9.d_2.c)
            source = v9.q_2(readFlow, h8.h_2(resolverSource, uri, null))
        }
        // savedFirst is cleared before the final suspension because label 2 needs nothing more on
        // resume.
        savedFirst = null
        label = 2
        // A ThrowingCollector's stored exception is thrown instead of collecting into it.
        if (collector is ThrowingCollector) {
            throw collector.a
        }
        val collected = source.b(collector, this)
        if (collected === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        return Unit
    }

    /**
     * Opens the URI through the ContentResolver and passes the stream, options, 8192 and an h8.g_2
     * emitter over the collector to ta.b_2.K. A null stream raises s_2 before anything runs. Every
     * exit path hands the stream to ta.b_2.h, with the caught exception on failure and null on
     * success.
     */
    private fun runReadStream(result: Any?): Any? {
        val stream: Closeable
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val collector = savedFirst as FlowCollector
                val input = ((savedThird as k3.e_2).b as ContentResolver).openInputStream(savedFourth as Uri)
                    ?: throw s_2(null)
                val options = savedSecond as z_2
                try {
                    val emitter = h8.g_2(collector, null, 0)
                    // The open stream replaces the collector in savedFirst, so the resume at label
                    // 1 can still reach it for ta.b_2.h.
                    savedFirst = input
                    label = 1
                    if (ta.b_2.K(input, options, 8192, emitter, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } catch (e: Throwable) {
                    ta.b_2.h(input, e)
                    throw e
                }
                stream = input
            }
            1 -> {
                stream = savedFirst as Closeable
                try {
                    a.a_2.b0(result)
                } catch (e: Throwable) {
                    ta.b_2.h(stream, e)
                    throw e
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Normal completion also goes through ta.b_2.h, with a null cause.
        ta.b_2.h(stream, null)
        return Unit
    }

    /**
     * Asks the controller for watch preconditions on the captured activity and emits one Result
     * into the collector. If n8.i.e flags the outcome, a failure is emitted; otherwise a Boolean
     * is emitted. Exceptions from that work are logged and then emitted as a failure at label 4,
     * unless the context has a job whose m() is false. In that case a CancellationException is
     * rethrown and anything else ends the body quietly.
     */
    private fun runWatch(result: Any?): Any? {
        val controller = savedSecond as n8.i
        val options = savedFourth as p8.g_2
        val collector: FlowCollector
        when (label) {
            0 -> {
                a.a_2.b0(result)
                collector = savedFirst as FlowCollector
            }
            // Labels 1 to 3 resume inside the try below, so any exception they raise is caught
            // together with the rest.
            1, 2, 3 -> collector = savedFirst as FlowCollector
            4 -> {
                a.a_2.b0(result)
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // The inner try dispatches on label again: 0 starts the controller call, 1 continues with
        // its Result, and 2 or 3 mean an emit has already finished.
        val failure: Exception = try {
            val outcome: Any?
            when (label) {
                0 -> {
                    val activity = savedThird as h.i
                    savedFirst = collector
                    label = 1
                    outcome = controller.b(activity, options, false, this)
                    if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                1 -> {
                    a.a_2.b0(result)
                    outcome = (result as Result).a
                }
                else -> {
                    a.a_2.b0(result)
                    return Unit
                }
            }
            if (n8.i.e(outcome, options)) {
                val error = Result.a(outcome)
                // If the outcome carries no exception, a new NullPointerException is used, so the
                // emitted Result always holds a failure.
                val failed = Result(a.a_2.k(error ?: NullPointerException()))
                savedFirst = collector
                label = 2
                if (collector.e(failed, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                return Unit
            }
            // For example, an outcome that is a Failure with options.d true emits Result(true),
            // while a non-Failure outcome emits Result(false) whatever options.d is.
            val preconditionResult = Result(outcome is Failure && options.d)
            savedFirst = collector
            label = 3
            if (collector.e(preconditionResult, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            return Unit
        } catch (e: Exception) {
            e
        }
        Log.d("IONGeolocationController", "Error getting pre-conditions for watch: " + failure.message)
        // The job is read from this coroutine's context under the key s9.s_2.b and may be absent,
        // in which case the failure is emitted.
        val job = context.z(s9.s_2.b) as u0_2?
        if (job != null && !job.m()) {
            if (failure is CancellationException) {
                throw failure
            }
            return Unit
        }
        savedFirst = null
        label = 4
        if (collector.e(Result(a.a_2.k(failure)), this) !== COROUTINE_SUSPENDED) return Unit
        return COROUTINE_SUSPENDED
    }

    /**
     * Registers interest in the given table ids and, if any table became newly observed, refreshes
     * the tracker's tables. It then hands a subscriber to tracker.i and suspends without a normal
     * end. Whatever stops it reaches the cleanup that decrements the same counts and rethrows.
     */
    private fun runTableLock(result: Any?): Any? {
        val tableIds = savedThird as IntArray
        val tracker = savedSecond as j0_2
        val failure: Throwable
        // Label 3 is reached only if this task is resumed after subscribing. The resume value is
        // processed and a5.l_2 is thrown, and whichever throwable results becomes the failure for
        // cleanup.
        if (label == 3) {
            failure = try {
                a.a_2.b0(result)
                throw a5.l_2()
            } catch (e: Throwable) {
                e
            }
        } else {
            val collector: FlowCollector
            var syncTables = false
            var queryContext: Any? = null
            when (label) {
                0 -> {
                    a.a_2.b0(result)
                    collector = savedFirst as FlowCollector
                    val states = tracker.h
                    val lock = states.a
                    lock.lock()
                    var firstObserver = false
                    try {
                        // Counts are per table id and are guarded by states.a. Duplicate ids
                        // increment the same slot twice, and only an increment from zero sets
                        // states.d.
                        for (tableId in tableIds) {
                            // the first observer of a table marks the states for a refresh
                            if (states.b[tableId]++ == 0L) {
                                states.d = true
                                firstObserver = true
                            }
                        }
                    } finally {
                        lock.unlock()
                    }
                    // Only when some count rose from zero does the body fetch a query context for
                    // the database and run e7.c_2 on it through w_2.w before subscribing.
                    if (firstObserver) {
                        val database = tracker.a_4
                        savedFirst = collector
                        label = 1
                        queryContext = ta.b_2.y(database, this)
                        if (queryContext === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        syncTables = true
                    }
                }
                1 -> {
                    collector = savedFirst as FlowCollector
                    a.a_2.b0(result)
                    queryContext = result
                    syncTables = true
                }
                2 -> {
                    collector = savedFirst as FlowCollector
                    a.a_2.b0(result)
                }
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            if (syncTables) {
                savedFirst = collector
                label = 2
                if (w_2.w(queryContext as CoroutineContext, e7.c_2(tracker, null, 2), this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // After subscribing, the body returns COROUTINE_SUSPENDED. An exception thrown by the
            // observer call itself is captured as the failure.
            failure = try {
                val ref = ObjectRef()
                val observer = tracker.i
                val subscriber = c0_2(ref, collector, savedFourth as Array<String>, tableIds)
                savedFirst = null
                label = 3
                observer.a(subscriber, this)
                return COROUTINE_SUSPENDED
            } catch (e: Throwable) {
                e
            }
        }
        // Undoes the registration: each id is decremented once per occurrence, and a drop from 1
        // to 0 sets states.d again. For tableIds [4, 4], slot 4 goes from 2 to 0, and only the
        // second decrement sets the flag.
        val states = tracker.h
        val lock = states.a
        lock.lock()
        try {
            for (tableId in tableIds) {
                if (states.b[tableId]-- == 1L) {
                    states.d = true
                }
            }
        } finally {
            lock.unlock()
        }
        // The failure is always rethrown, so this body never returns a value.
        throw failure
    }

    /**
     * Awaits the worker's foreground info through k0_2.a and fails when it is null. It then logs,
     * submits an r2.p_2 update task to the updater's executor, and awaits the wrapped future with
     * ka.l_2.c.
     */
    private fun runForeground(result: Any?): Any? {
        val workerClassName = (savedSecond as q2.p_2).c
        val worker = savedFirst as t_2
        val info: Any?
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val infoFuture = worker.a()
                label = 1
                info = k0_2.a(infoFuture, worker, this)
                if (info === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                a.a_2.b0(result)
                info = result
            }
            2 -> {
                a.a_2.b0(result)
                return result
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // A null info is an error, and the message names the worker class taken from the spec.
        val foregroundInfo = info as i2.m_2?
            ?: throw IllegalStateException(
                androidx.datastore.preferences.protobuf.d_2.n(
                    "Worker was marked important (",
                    workerClassName,
                    ") but did not provide ForegroundInfo"
                )
            )
        i2.u_2.e().a(r2.o_2.a, "Updating notification for $workerClassName")
        val updater = savedThird as q_2
        val appContext = savedFourth as Context
        // The work id comes from worker.b.a and goes to the update task along with the info and
        // the application context.
        val workId = worker.b.a
        val executor = updater.a.a as r2.k_2
        val updateTask = r2.p_2(updater, workId, foregroundInfo, appContext)
        val updateFuture = ka.d_2.I(b4.i(4, executor, updateTask))
        label = 2
        // The await's value is returned directly. If it suspends, the resume at label 2 returns
        // the delivered value unchanged.
        return ka.l_2.c(updateFuture, this)
    }

    /**
     * Awaits t2.g_2.a with the constraints and spec, stores its numeric result in the shared
     * AtomicInteger, then calls cancel(true) on the j6.a_2 in savedFourth. The store always
     * happens before the cancel.
     */
    private fun runCount(result: Any?): Any? {
        val count: Any?
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val constraints = savedFirst as w7.c_2
                val spec = savedSecond as q2.p_2
                label = 1
                count = t2.g_2.a(constraints, spec, this)
                if (count === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                a.a_2.b0(result)
                count = result
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        (savedThird as AtomicInteger).set((count as Number).toInt())
        (savedFourth as j6.a_2).cancel(true)
        return Unit
    }

    /**
     * Delegates all work to ConstraintTrackingWorker.e and returns its value directly. On resume,
     * the delivered result is returned as is.
     */
    private fun runConstraints(result: Any?): Any? {
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val worker = savedFirst as ConstraintTrackingWorker
                val delegate = savedSecond as t_2
                val constraints = savedThird as w7.c_2
                val spec = savedFourth as q2.p_2
                label = 1
                return ConstraintTrackingWorker.e(worker, delegate, constraints, spec, this)
            }
            1 -> {
                a.a_2.b0(result)
                return result
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    /**
     * Forwards a fixed result code of -1 and the captured Intent to handler.a0, along with the
     * option flag d and two x2.g_2 callbacks over the screen.
     */
    private fun runActivityResult(result: Any?): Any? {
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val handler = savedFirst as a4.f_2
                val screen = savedSecond as x2.j
                val activity = screen.b
                val intent = savedThird as Intent
                val optionEnabled = (savedFourth as x2.i).d
                val onResult = x2.g_2(screen, 2)
                val onError = x2.g_2(screen, 3)
                label = 1
                if (handler.a0(activity, -1, intent, optionEnabled, onResult, onError, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> a.a_2.b0(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Same flow as runActivityResult, except the result code and data come from the captured e.a_2
     * and the handler method is b0.
     */
    private fun runActivityResultWithCode(result: Any?): Any? {
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val handler = savedFirst as a4.f_2
                val screen = savedSecond as x2.j
                val activity = screen.b
                val activityResult = savedThird as e.a_2
                val resultCode = activityResult.a
                val data = activityResult.b
                val optionEnabled = (savedFourth as x2.i).d
                val onResult = x2.g_2(screen, 4)
                val onError = x2.g_2(screen, 5)
                label = 1
                if (handler.b0(activity, resultCode, data, optionEnabled, onResult, onError, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> a.a_2.b0(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Resolves a file path for the captured video URI, optionally copies the file to persistent
     * storage, then passes the path to videoManager.e.S. Each failure along the way reports
     * CAPTURE_VIDEO_ERROR through the error callback's target and ends the body with Unit instead
     * of throwing.
     */
    private fun runCaptureVideo(result: Any?): Any? {
        val screen = savedSecond as x2.j
        val videoOptions = savedFourth as d8.g_2
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val videoManager = savedFirst as c8.a_2
                val activity = screen.b
                val videoUri = (savedThird as ObjectRef).a as Uri?
                val resolveContentPath = videoOptions.b()
                val persistFile = videoOptions.c()
                val mediaFlag = videoOptions.a()
                val onResult = x2.g_2(screen, 6)
                val onError = x2.g_2(screen, 7)
                // label is set to 1 before the work starts, so a suspension inside S resumes at
                // label 1 and finishes with Unit.
                label = 1
                val fileHelper = videoManager.c
                val errorCode = d8.c_2.CAPTURE_VIDEO_ERROR
                val errorTarget = onError.b
                // The labelled run block lets each failed check return Unit early while still
                // reaching the shared suspension test below.
                val outcome: Any? = run capture@{
                    if (videoUri == null || videoUri.path == null) {
                        errorTarget.l(errorCode)
                        return@capture Unit
                    }
                    var path: String?
                    val fromContent: Boolean
                    // With content resolution, the path comes from fileHelper.x first and falls
                    // back to querying the URI's _data column. The column is read only if the
                    // cursor has a first row.
                    if (resolveContentPath) {
                        path = fileHelper.x(activity, videoUri)
                        if (path == null) {
                            val cursor: Cursor? = activity.applicationContext.contentResolver
                                .query(videoUri, arrayOf("_data"), null, null, null)
                            path = cursor?.use {
                                val columnIndex = it.getColumnIndexOrThrow("_data")
                                if (it.moveToFirst()) it.getString(columnIndex) else null
                            }
                        }
                        fromContent = true
                    } else {
                        // Without content resolution, only the last segment of the URI path is
                        // kept and joined to the cache directory. For a path /a/b/clip.mp4 the
                        // result is the cache directory path plus /clip.mp4.
                        val uriPath = videoUri.path
                        val fileName = uriPath?.split("/")?.lastOrNull() ?: ""
                        val cacheDir = activity.cacheDir.absolutePath
                        val cachedPath = File(cacheDir, fileName).absolutePath
                        path = cachedPath
                        if (cachedPath.length == 0) {
                            errorTarget.l(errorCode)
                            return@capture Unit
                        }
                        fromContent = false
                    }
                    if (path == null || path.length == 0) {
                        errorTarget.l(errorCode)
                        return@capture Unit
                    }
                    // A resolved path that does not exist on disk is still reported as an error.
                    val file = File(path)
                    if (!file.exists()) {
                        errorTarget.l(errorCode)
                        return@capture Unit
                    }
                    // Persisting copies the file to l4.i.j(activity, name) and continues with the
                    // copy's path. Any exception during the copy is logged and becomes the error
                    // report.
                    if (persistFile) {
                        var copy: File?
                        try {
                            val target = l4.i.j(activity, file.name)
                            copy = target
                            FileInputStream(file).use { input ->
                                FileOutputStream(target).use { output -> ka.l_2.g(input, output) }
                            }
                        } catch (e: Exception) {
                            Log.e("IONCAMRFileHelper", "Failed to copy file to persistent storage: " + e.message)
                            copy = null
                        }
                        if (copy == null) {
                            errorTarget.l(errorCode)
                            return@capture Unit
                        }
                        path = copy.absolutePath
                    } else {
                        // A non-persisted file has its last path segment stored as both key and
                        // value in the CachedVideosStore preferences.
                        val fileName = path.split("/").lastOrNull() as String
                        activity.getSharedPreferences("CachedVideosStore", 0).edit().putString(fileName, fileName).apply()
                    }
                    // fromContent tells S which branch produced the path.
                    val saved = videoManager.e.S(activity, path, videoUri, mediaFlag, fromContent, onResult, onError, this)
                    if (saved !== COROUTINE_SUSPENDED) Unit else saved
                }
                if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> a.a_2.b0(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Reads through the plugin controller with the captured options and answers the plugin call.
     * The success branch runs only when the result is not a Failure and resolves with an object
     * whose data field holds the string, via i2.f0_2.m0. An error from Result.a is sent through
     * i2.f0_2.l0, built by u4.a_2.W from the call's method name.
     */
    private fun runReadFile(result: Any?): Any? {
        val call = savedFourth as PluginCall
        // location may be null and is passed to controller.h unchanged. savedFirst is cleared
        // before the suspension because resume does not need it.
        val location = savedFirst as f0_2?
        val readResult: Any?
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val controller = (savedSecond as FilesystemPlugin).controller
                val readOptions = (savedThird as y2.l_2).b
                savedFirst = null
                label = 1
                readResult = controller.h(location, readOptions, this)
                if (readResult === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                a.a_2.b0(result)
                readResult = (result as Result).a
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        if (readResult !is Failure) {
            val data = readResult as String
            val response = JSObject()
            response.putOpt("data", data)
            i2.f0_2.m0(call, response, 2)
        }
        val error = Result.a(readResult)
        if (error != null) {
            val methodName = call.d
            i2.f0_2.l0(call, u4.a_2.W(methodName, error))
        }
        return Unit
    }

    /**
     * Calls controller.i with the location and captured options, then answers the plugin call. On
     * a non-Failure result it may first scan the returned URI's path with MediaScannerConnection,
     * then resolves with a.a_2.l(uri), or with null when the mode is APPEND. An error from
     * Result.a is rejected the same way as in runReadFile.
     */
    private fun runReadUri(result: Any?): Any? {
        val call = savedFourth as PluginCall
        val writeOptions = (savedThird as n_2).b
        val plugin = savedSecond as FilesystemPlugin
        val location = savedFirst as f0_2
        val writeResult: Any?
        when (label) {
            0 -> {
                a.a_2.b0(result)
                val controller = plugin.controller
                // Unlike runReadFile, the location stays in savedFirst across the suspension
                // because the o0 check after resume needs it.
                savedFirst = location
                label = 1
                writeResult = controller.i(location, writeOptions, this)
                if (writeResult === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> {
                a.a_2.b0(result)
                writeResult = (result as Result).a
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        if (writeResult !is Failure) {
            val uri = writeResult as Uri
            if (location.o0()) {
                val path = uri.path
                if (path != null) {
                    // Only a URI with a non-null path is scanned, and only when location.o0()
                    // holds. No completion callback is passed.
                    MediaScannerConnection.scanFile(plugin.context, arrayOf(path), null, null)
                }
            }
            val mode = writeOptions.c
            i2.f0_2.m0(call, if (mode != b0_2.APPEND) a.a_2.l(uri) else null, 2)
        }
        val error = Result.a(writeResult)
        if (error != null) {
            val methodName = call.d
            i2.f0_2.l0(call, u4.a_2.W(methodName, error))
        }
        return Unit
    }
}
