/*
 * Runs one of eighteen or more small deferred jobs from a single Runnable type: an integer kind
 * picks a branch of run(), and three untyped slots hold that branch's arguments, cast on entry.
 * The branches include scheduling an event through a transport backend, emoji font setup, ending a
 * view transition, evaluating JavaScript, completing a future unless a flag is set, installing a
 * splash screen, and launching activities or processing photos for plugin calls. Several branches
 * drive background work together: kind 8 starts a worker and registers a kind 7 instance as its
 * completion listener, and kind 9 turns a worker's outcome into stored state plus a reschedule
 * flag.
 */
package app.runner;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import androidx.biometric.t_2;
import androidx.emoji2.text.g_2;
import androidx.emoji2.text.k_2;
import androidx.emoji2.text.m_2;
import androidx.emoji2.text.s_2;
import androidx.fragment.app.y0;
import androidx.work.impl.WorkDatabase;

import com.getcapacitor.community.database.sqlite.CapacitorSQLitePlugin;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.my.tracker.campaign.CampaignService;

import work.OutputData;
import work.WorkLog;
import work.WorkState;
import work.WorkerFailure;
import work.WorkerResult;
import work.WorkerRetry;
import work.WorkerSuccess;

import workrunner.ConditionalResult;
import workrunner.CoroutineStarter;
import workrunner.RescheduleResult;
import workrunner.ResultBase;
import workrunner.ResultCallback;
import workrunner.StopResult;
import workrunner.SuccessResult;
import workrunner.WorkItem;
import workrunner.WorkListener;
import workrunner.WorkScheduler;
import workrunner.WorkTag;
import workrunner.WorkerWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import coroutinecontext.ContextUtils;

import workbuilder.WorkerRuntime;

import photos.PhotoProcessor;

import workdata.OutputStore;

import org.json.JSONArray;

import workmodel.DependencyDao;
import workmodel.ProgressDao;
import workmodel.WorkQuery;
import workmodel.WorkSpec;
import workmodel.WorkSpecDao;
import workmodel.WorkSpecId;

import workutil.CancellationHelper;
import workutil.ThrowingAction;

import ru.norreno.chat.NativeBridgePlugin;

import completion.AdapterFuture;
import completion.Completer;

import scheduling.Dispatcher;

import coroutines.JobHandle;
import coroutines.Jobs;
import coroutines.ScopeHolder;

import dbutil.DbUtils;

import futures.FutureSettable;

import launcher.ActivityLauncher;
import launcher.CampaignCallback;

import transport.EventContext;
import transport.EventPayload;

import functions.ValueSupplier;

import splash.PreDrawController;
import splash.PreDrawListener;
import splash.PreDrawListenerFactory;

import host.HostActivity;

import splashcompat.SplashScreenCompat;

import splashapi.SplashScreenApi31;

import processor.WorkProcessor;

import lookup.WorkLookup;

import executors.ReleaseCallback;
import executors.TaskExecutor;

import runtime.BooleanHolder;
import runtime.Intrinsics;

import eventstore.EventQueue;

import encoding.EventEncoder;

import backends.TransportBackend;

import app.tasks.MultiCallback;

import callbacks.IndexedTask;

import requests.LocationEnableRequest;

import errors.UnknownResultException;

/**
 * Runs one of several deferred tasks; {@code kind} selects which one and the three
 * slots hold its arguments.
 */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run(); 0 through 17 have their own cases, and every other value falls
     * to the default branch.
     */
    public final int kind;
    /**
     * The meaning of each slot depends on kind; run() casts without checking, so a slot of the
     * wrong type fails with ClassCastException when the task runs.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Fixes kind 0 and puts the payload in the third slot; the dispatcher argument is not stored
     * anywhere.
     */
    public TaskRunnable(EventScheduler eventScheduler, EventContext eventContext, Dispatcher dispatcher, EventPayload eventPayload) {
        this.kind = 0;
        this.first = eventScheduler;
        this.second = eventContext;
        this.third = eventPayload;
    }

    @Override
    public final void run() {
        // Only used as the last argument of the ScheduleTask built in case 0.
        int i = 0;
        switch (this.kind) {
            // Encodes the payload with the backend registered under the context's name and queues
            // a ScheduleTask. An unknown name only logs a warning, and any exception is caught and
            // logged, so nothing escapes to the executing thread.
            case 0:
                EventScheduler eventScheduler = (EventScheduler) this.first;
                EventContext eventContext = (EventContext) this.second;
                String str = eventContext.name;
                EventPayload eventPayload = (EventPayload) this.third;
                // Dereferences the scheduler first, so a null scheduler throws
                // NullPointerException before the try block is reached.
                eventScheduler.getClass();
                Logger child = EventScheduler.logger;
                try {
                    TransportBackend transportBackend = eventScheduler.registry.get(str);
                    if (transportBackend != null) {
                        // Assumes every registered backend is also an EventEncoder; if one is not,
                        // the ClassCastException is caught below and only logged.
                        EventPayload encoded = ((EventEncoder) transportBackend).encode(eventPayload);
                        ((EventQueue) eventScheduler.queue).enqueue(new ScheduleTask(eventScheduler, eventContext, encoded, i));
                    } else {
                        String format = String.format("Transport backend '%s' is not registered", str);
                        child.warning(format);
                        new IllegalArgumentException(format);
                    }
                } catch (Exception e) {
                    child.warning("Error scheduling event " + e.getMessage());
                }
                return;
            // A null config is turned into an exception on purpose, so it goes down the same catch
            // path as any other failure: the future is failed and the executor is shut down
            // instead of being left running.
            case 1:
                t_2 providerHolder = (t_2) this.first;
                FutureSettable futureSettable = (FutureSettable) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                try {
                    g_2 emojiProviderInfo = DbUtils.createEmojiConfig(providerHolder.a);
                    if (emojiProviderInfo != null) {
                        s_2 channelSenderBase = (s_2) emojiProviderInfo.b;
                        // The executor is stored while holding that object's lock, and only then
                        // is the callback registered that will use it.
                        synchronized (channelSenderBase.d) {
                            channelSenderBase.f = threadPoolExecutor;
                        }
                        ((k_2) emojiProviderInfo.b).a(new m_2(futureSettable, threadPoolExecutor));
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                } catch (Throwable th) {
                    futureSettable.setFailure(th);
                    threadPoolExecutor.shutdown();
                }
                return;
            // Ends the container's transition for the view before the record is handed on.
            case 2:
                ViewGroup viewGroup = (ViewGroup) this.first;
                View view = (View) this.second;
                androidx.fragment.app.g_2 fragmentRecord = (androidx.fragment.app.g_2) this.third;
                // Throws with these labels if either argument is null; the view itself is not
                // checked.
                Intrinsics.checkNotNullParameter(viewGroup, "$container");
                Intrinsics.checkNotNullParameter(fragmentRecord, "this$0");
                viewGroup.endViewTransition(view);
                ((y0) fragmentRecord.c.a).c(fragmentRecord);
                return;
            // Forwards the script and its callback unchanged; the callback may be null.
            case 3:
                ((com.getcapacitor.e_2) this.first).k.evaluateJavascript((String) this.second, (ValueCallback) this.third);
                return;
            // The flag is read once, before the action runs. If it is already set, the completer
            // is never touched. Otherwise the completer gets null on success, or the thrown value
            // on failure.
            case 4:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.first;
                Completer completer = (Completer) this.second;
                ThrowingAction throwingAction = (ThrowingAction) this.third;
                if (!atomicBoolean.get()) {
                    try {
                        throwingAction.run();
                        completer.set(null);
                        return;
                    } catch (Throwable th2) {
                        completer.setException(th2);
                        return;
                    }
                }
                return;
            // Same pattern as case 4, except that the supplier's return value becomes the result.
            case 5:
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) this.first;
                Completer completer2 = (Completer) this.second;
                ValueSupplier valueSupplier = (ValueSupplier) this.third;
                if (!atomicBoolean2.get()) {
                    try {
                        completer2.set(valueSupplier.get());
                        return;
                    } catch (Throwable th3) {
                        completer2.setException(th3);
                        return;
                    }
                }
                return;
            // Installs a splash screen and holds drawing of the activity's content behind a
            // pre-draw listener built from the factory.
            case 6:
                PreDrawController preDrawController = (PreDrawController) this.first;
                HostActivity hostActivity = (HostActivity) this.second;
                PreDrawListenerFactory preDrawListenerFactory = (PreDrawListenerFactory) this.third;
                preDrawController.getClass();
                SplashScreenCompat splashScreen;
                // API level 31 (Android 12) and above uses the dedicated class; older devices get
                // the compat version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    splashScreen = new SplashScreenApi31(hostActivity);
                } else {
                    splashScreen = new SplashScreenCompat(hostActivity);
                }
                splashScreen.install();
                splashScreen.setOnStartCallback(new MultiCallback(21, preDrawController));
                // The exit callback is registered only for a positive delay. For example, a delay
                // of 0 skips it, while 500 registers it.
                if (preDrawController.settings.delay.intValue() > 0) {
                    splashScreen.setOnExitCallback(new IndexedTask(6, preDrawController, hostActivity));
                }
                // android.R.id.content is the frame that holds the activity's content, so the
                // listener watches the whole layout.
                preDrawController.contentView = hostActivity.findViewById(android.R.id.content);
                preDrawController.listener = new PreDrawListener(preDrawController, preDrawListenerFactory);
                preDrawController.contentView.getViewTreeObserver().addOnPreDrawListener(preDrawController.listener);
                return;
            // Runs as the listener that case 8 attaches to a worker's future, so it sees the
            // worker's final reschedule answer.
            case 7:
                WorkScheduler workScheduler = (WorkScheduler) this.first;
                AdapterFuture listenableFuture = (AdapterFuture) this.second;
                WorkerWrapper workerWrapper = (WorkerWrapper) this.third;
                workScheduler.getClass();
                boolean booleanValue;
                try {
                    // An interrupt or a failed future counts as reschedule = true, so a worker
                    // whose outcome is unknown is reported as needing another run.
                    booleanValue = ((Boolean) listenableFuture.delegate.get()).booleanValue();
                } catch (InterruptedException | ExecutionException unused) {
                    booleanValue = true;
                }
                WorkSpecId executedId;
                ArrayList executionListeners;
                synchronized (workScheduler.lock) {
                    executedId = DbUtils.toWorkSpecId(workerWrapper.workSpec);
                    String str2 = executedId.id;
                    // Compared by identity, so the entry is removed only if it still refers to
                    // this wrapper, not to one registered later under the same id.
                    if (workScheduler.getRunning(str2) == workerWrapper) {
                        workScheduler.remove(str2);
                    }
                    WorkLog.get().debug(WorkScheduler.TAG, WorkScheduler.class.getSimpleName() + " " + str2 + " executed; reschedule = " + booleanValue);
                    // The listeners are copied under the lock so they can be called after it is
                    // released, while other threads change the list safely.
                    executionListeners = new ArrayList(workScheduler.listeners);
                }
                // Listeners are notified outside the lock.
                Iterator it = executionListeners.iterator();
                while (it.hasNext()) {
                    ((WorkListener) it.next()).onExecuted(executedId, booleanValue);
                }
                return;
            // Starts processing of one work item unless it duplicates running work or no longer
            // matches the stored spec.
            case 8:
                WorkProcessor workProcessor = (WorkProcessor) this.first;
                WorkItem workItem = (WorkItem) this.second;
                WorkScheduler workScheduler2 = (WorkScheduler) workProcessor.scheduler;
                workScheduler2.getClass();
                WorkSpecId workSpecId = workItem.workSpecId;
                String str3 = workSpecId.id;
                ArrayList arrayList = new ArrayList();
                // The lookup runs inside the database and fills arrayList as a side effect; that
                // list is later passed to the worker runtime.
                WorkSpec workSpec = (WorkSpec) workScheduler2.database.execute(new WorkLookup(workScheduler2, arrayList, str3, 1));
                // When no spec is stored for the id, the item is handed to a k_2 task on the task
                // executor and nothing is started.
                if (workSpec == null) {
                    WorkLog.get().warning(WorkScheduler.TAG, "Didn't find WorkSpec for id " + workSpecId);
                    ((TaskExecutor) workScheduler2.taskExecutor.executor).execute(new androidx.activity.k_2(9, workScheduler2, workSpecId));
                    return;
                }
                Object obj = workScheduler2.lock;
                synchronized (obj) {
                    boolean alreadyRunning;
                    synchronized (workScheduler2.lock) {
                        alreadyRunning = workScheduler2.getRunning(str3) != null;
                    }
                    // While work for this id is running, an item of the same generation joins the
                    // pending set, and a set ignores duplicates. For example, if generation 2 is
                    // running, another item of generation 2 is absorbed, while an item of
                    // generation 3 goes to the k_2 task.
                    if (alreadyRunning) {
                        Set set = (Set) workScheduler2.pending.get(str3);
                        if (((WorkItem) set.iterator().next()).workSpecId.generation == workSpecId.generation) {
                            set.add(workItem);
                            WorkLog.get().debug(WorkScheduler.TAG, "Work " + workSpecId + " is already enqueued for processing");
                            return;
                        }
                        ((TaskExecutor) workScheduler2.taskExecutor.executor).execute(new androidx.activity.k_2(9, workScheduler2, workSpecId));
                        return;
                    }
                    // Nothing is running, but the stored spec has a different generation than the
                    // item asked for, so the item is not started.
                    if (workSpec.generation != workSpecId.generation) {
                        ((TaskExecutor) workScheduler2.taskExecutor.executor).execute(new androidx.activity.k_2(9, workScheduler2, workSpecId));
                        return;
                    }
                    // Builds the worker, launches its coroutine on the holder's scope combined
                    // with a fresh job, and attaches a kind 7 listener. All of this happens under
                    // the lock that case 7 also takes, so case 7 cannot read the scheduler's maps
                    // before the registrations below are finished.
                    WorkerWrapper workerWrapper2 = new WorkerWrapper(new WorkerRuntime(workScheduler2.context, workScheduler2.config, workScheduler2.taskExecutor, workScheduler2, workScheduler2.database, workSpec, arrayList));
                    ScopeHolder scopeHolder = (ScopeHolder) workerWrapper2.holder.scope;
                    JobHandle job = Jobs.create();
                    AdapterFuture futureLaunch = FutureSettable.launch(ContextUtils.combine(scopeHolder, job), new CoroutineStarter(workerWrapper2, null, 1));
                    TaskRunnable onFinished = new TaskRunnable(workScheduler2, futureLaunch, workerWrapper2, 7);
                    TaskExecutor listenerExecutor = (TaskExecutor) workScheduler2.taskExecutor.executor;
                    futureLaunch.delegate.addListener(onFinished, listenerExecutor);
                    workScheduler2.inFlight.put(str3, workerWrapper2);
                    HashSet hashSet = new HashSet();
                    hashSet.add(workItem);
                    workScheduler2.pending.put(str3, hashSet);
                }
                // Logged after the lock is released.
                WorkLog.get().debug(WorkScheduler.TAG, WorkScheduler.class.getSimpleName() + ": processing " + workSpecId);
                return;
            // Maps the outcome of one worker run to database state and stores whether the work
            // must run again in the holder.
            case 9:
                ResultBase resultBase = (ResultBase) this.first;
                BooleanHolder booleanHolder = (BooleanHolder) this.second;
                WorkerWrapper workerWrapper3 = (WorkerWrapper) this.third;
                boolean needsReschedule = false;
                if (resultBase instanceof SuccessResult) {
                    WorkerResult workerResult = ((SuccessResult) resultBase).workerResult;
                    WorkSpecDao workSpecDao = workerWrapper3.workSpecDao;
                    String str4 = workerWrapper3.workSpecId;
                    WorkState state = workSpecDao.getState(str4);
                    ProgressDao progressDao = workerWrapper3.database.workProgressDao();
                    // Runs before the state check, so it happens for every success result,
                    // whatever the stored state is.
                    DbUtils.runQuery(progressDao.db, false, true, new WorkQuery(str4, 6));
                    // A missing state changes nothing, and the holder ends up false.
                    if (state != null) {
                        // Only a RUNNING worker has its result applied. A state that is neither
                        // running nor finished is rescheduled with -512. A finished state is left
                        // alone, and reschedule stays false.
                        if (state == WorkState.RUNNING) {
                            WorkSpec runningSpec = workerWrapper3.workSpec;
                            String description = workerWrapper3.description;
                            // Periodic work is reset for its next period instead of being marked
                            // done. One-time work is marked SUCCEEDED, its output is stored, and
                            // its dependents are checked.
                            if (workerResult instanceof WorkerSuccess) {
                                WorkLog.get().info(WorkTag.TAG, "Worker result SUCCESS for " + description);
                                if (runningSpec.isPeriodic()) {
                                    workerWrapper3.resetPeriodic();
                                } else {
                                    workSpecDao.setState(WorkState.SUCCEEDED, str4);
                                    OutputData outputData = ((WorkerSuccess) workerResult).outputData;
                                    Intrinsics.checkNotNullExpressionValue(outputData, "getOutputData(...)");
                                    DbUtils.runQuery(workSpecDao.db, false, true, new OutputStore(7, outputData, str4));
                                    // Read once, so every dependent enqueued in this pass gets the
                                    // same enqueue time.
                                    long currentTimeMillis = System.currentTimeMillis();
                                    DependencyDao dependencyDao = workerWrapper3.dependencyDao;
                                    // Blocked dependents whose prerequisites are all done get enqueued.
                                    for (String dependent : (List<String>) dependencyDao.getDependents(str4)) {
                                        if (workSpecDao.getState(dependent) == WorkState.BLOCKED
                                                && (Boolean) DbUtils.runQuery(dependencyDao.db, true, false, new WorkQuery(dependent, 2))) {
                                            WorkLog.get().info(WorkTag.TAG, "Setting status to enqueued for ".concat(dependent));
                                            workSpecDao.setState(WorkState.ENQUEUED, dependent);
                                            workSpecDao.setLastEnqueueTime(currentTimeMillis, dependent);
                                            // Records which dependents this run moved to ENQUEUED.
                                            workerWrapper3.enqueuedDependents.add(dependent);
                                        }
                                    }
                                }
                            } else if (!(workerResult instanceof WorkerRetry)) {
                                WorkLog.get().info(WorkTag.TAG, "Worker result FAILURE for " + description);
                                if (runningSpec.isPeriodic()) {
                                    workerWrapper3.resetPeriodic();
                                } else {
                                    workerWrapper3.markFailed(workerResult);
                                }
                            } else {
                                WorkLog.get().info(WorkTag.TAG, "Worker result RETRY for " + description);
                                // A retry is rescheduled with -256, unlike the -512 used for a
                                // worker that was no longer running.
                                workerWrapper3.reschedule(-256);
                                needsReschedule = true;
                            }
                        } else if (!state.isFinished()) {
                            workerWrapper3.reschedule(-512);
                            needsReschedule = true;
                        }
                    }
                    booleanHolder.value = needsReschedule;
                } else if (resultBase instanceof StopResult) {
                    WorkerWrapper.setFailed(workerWrapper3, new WorkerFailure());
                    booleanHolder.value = false;
                } else if (resultBase instanceof RescheduleResult) {
                    // The reschedule answer is whatever rescheduleWithCode returns for the
                    // result's own code.
                    booleanHolder.value = WorkerWrapper.rescheduleWithCode(workerWrapper3, ((RescheduleResult) resultBase).code);
                } else {
                    if (!(resultBase instanceof ConditionalResult)) {
                        // Thrown for any result type other than the four handled here.
                        throw new UnknownResultException();
                    }
                    // A retry goes through the same -256 path as a worker retry. Otherwise the
                    // work is marked failed, and needsReschedule stays false.
                    if (((ConditionalResult) resultBase).retry) {
                        needsReschedule = WorkerWrapper.rescheduleWithCode(workerWrapper3, -256);
                    } else {
                        WorkerWrapper.setFailed(workerWrapper3, new WorkerFailure());
                    }
                    booleanHolder.value = needsReschedule;
                }
                return;
            case 10:
                // Cases 10 through 15 only unpack the slots and pass them on, so the slots must be
                // filled in the order these calls expect.
                CapacitorSQLitePlugin.f((CapacitorSQLitePlugin) this.first, (Exception) this.second, (com.getcapacitor.d0_2) this.third);
                return;
            case 11:
                CapacitorSQLitePlugin.e((CapacitorSQLitePlugin) this.first, (String) this.second, (com.getcapacitor.d0_2) this.third);
                return;
            case 12:
                ((MockCordovaWebViewImpl) this.first).h.evaluateJavascript((String) this.second, (ValueCallback) this.third);
                return;
            // Cancels every id that the name query returns, passing the same callback to each
            // cancellation; an empty result cancels nothing.
            case 13:
                WorkDatabase workDatabase = (WorkDatabase) this.first;
                String str5 = (String) this.second;
                ResultCallback resultCallback = (ResultCallback) this.third;
                WorkSpecDao specDao = workDatabase.workSpecDao();
                specDao.getClass();
                // Throws if the name is null, before the database is queried.
                Intrinsics.checkNotNullParameter(str5, "name");
                Object runQuery = DbUtils.runQuery(specDao.db, true, false, new WorkQuery(str5, 16));
                Iterator it2 = ((List) runQuery).iterator();
                while (it2.hasNext()) {
                    CancellationHelper.cancel(resultCallback, (String) it2.next());
                }
                return;
            case 14:
                NativeBridgePlugin.forwardPickContactsResult((NativeBridgePlugin) this.first, (com.getcapacitor.d0_2) this.second, (Uri) this.third);
                return;
            case 15:
                NativeBridgePlugin.forwardFileSelectionResult((NativeBridgePlugin) this.first, (com.getcapacitor.d0_2) this.second, (LocationEnableRequest) this.third);
                return;
            case 16:
                // The finally block releases the callback even when launch throws; the exception
                // still propagates afterwards.
                ActivityLauncher activityLauncher = (ActivityLauncher) this.first;
                Intent intent = (Intent) this.second;
                ReleaseCallback releaseCallback = (ReleaseCallback) this.third;
                try {
                    activityLauncher.launch(intent);
                    return;
                } finally {
                    releaseCallback.release(null);
                }
            // Processes each Uri in order. The first result whose "error" string is present and
            // non-empty passes that string to the call's h and stops; earlier results are dropped.
            // For example, with three Uris where the second fails, the one collected result is
            // never sent.
            case 17:
                PhotoProcessor photoProcessor = (PhotoProcessor) this.first;
                List list = (List) this.second;
                com.getcapacitor.d0_2 pluginCall = (com.getcapacitor.d0_2) this.third;
                com.getcapacitor.v_2 jSObject = new com.getcapacitor.v_2();
                JSONArray jSArray = new com.getcapacitor.t_2();
                Iterator it3 = list.iterator();
                while (it3.hasNext()) {
                    try {
                        com.getcapacitor.v_2 processUri = photoProcessor.processUri((Uri) it3.next());
                        if (processUri.e("error", null) != null && !processUri.e("error", null).isEmpty()) {
                            pluginCall.h(processUri.e("error", null), null, null, null);
                            return;
                        }
                        jSArray.put(processUri);
                    } catch (SecurityException e2) {
                        pluginCall.h("SecurityException", null, null, null);
                        return;
                    }
                }
                // Reached only when every Uri succeeded; an empty list still sends an empty
                // "photos" array.
                jSObject.h(jSArray, "photos");
                pluginCall.j(jSObject);
                return;
            // Handles every kind other than 0 to 17, including negative values.
            default:
                CampaignService.a((CampaignService) this.first, (String) this.second, (CampaignCallback) this.third);
                return;
        }
    }

    /**
     * The general constructor, which takes the three slots first and the kind last. Callers such
     * as case 8 use it to pick any branch.
     */
    public TaskRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }
}
