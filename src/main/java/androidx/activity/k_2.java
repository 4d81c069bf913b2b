/*
 * Runnable that carries a kind number and two objects; run casts the objects to the types that
 * kind expects and performs one small step. The steps include finishing a job, handing a component
 * to a provider, running a task under a thread priority or on a serial executor, completing a
 * future, notifying listeners, evaluating queued JavaScript, tunnelling a proxied socket
 * connection, or reporting a download. Kinds with no case of their own, such as 16, 17, 21 and 22,
 * fall into the default case and are treated as a failed download. The three-argument constructor
 * always makes kind 19.
 */
package androidx.activity;

import android.app.job.JobParameters;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.StrictMode;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import bridge.JsMessageQueue;
import callbacks.LayerCallback;
import completion.ResultSink;
import components.LazyValueSet;
import components.OnceProvider;
import coroutines.SuspendedTask;
import dispatch.HandlerDispatcher;
import downloads.DownloadTask;
import fonts.TypefaceCallback;
import futures.BaseFuture;
import handlers.ProviderHandler;
import inject.ValueProvider;
import layers.LayerHolder;
import listeners.StateListener;
import location.LocationProvider;
import messaging.IntentHandler;
import messaging.ValueTask;
import model.JobId;
import scheduling.StopRequest;
import serial.SerialExecutor;
import tasks.FutureHolder;
import text.Strings;
import threads.PriorityThreadFactory;
import threads.TaskFuture;
import trackers.ConstraintTrackerState;
import transitions.AnimationState;
import transitions.PreDrawCallback;
import transitions.ViewController;
import utils.WorkOps;
import work.JobListener;
import work.JobProcessor;
import work.RunToken;
import work.WorkRuntime;

import ru.norreno.chat.LocalSocksProxy;
import ru.norreno.chat.NativeBridgePlugin;

/**
 * Runs one of several small deferred tasks, selected by {@link #kind}, on the two captured values.
 */
public final class k_2 implements Runnable {
    public final Object first;

    public final Object second;

    /**
     * Fixed at construction and selects the case in run, which decides how first and second are
     * cast.
     */
    public final int kind;

    public k_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Each case casts first and second to the types it expects; pairing a kind with other types fails with
     * ClassCastException.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                t_2 activity = (t_2) first;
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) second;
                // Hands the lifecycle's a method a g_2 built from the dispatcher and the activity.
                activity.getLifecycle().a(new g_2(0, dispatcher, activity));
                return;
            case 1:
                JobInfoSchedulerService jobService = (JobInfoSchedulerService) first;
                JobParameters params = (JobParameters) second;
                // false tells the platform the job is not to be rescheduled.
                jobService.jobFinished(params, false);
                return;
            case 2:
                OnceProvider onceProvider = (OnceProvider) first;
                ValueProvider component = (ValueProvider) second;
                if (onceProvider.delegate != OnceProvider.EMPTY) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                ProviderHandler handler;
                // The handler is read and cleared and the component stored under the object's
                // lock, and the handler is then called outside it.
                synchronized (onceProvider) {
                    handler = onceProvider.handler;
                    onceProvider.handler = null;
                    onceProvider.delegate = component;
                }
                // The pending handler is handed the new component.
                handler.handle(component);
                return;
            case 3:
                LazyValueSet valueSet = (LazyValueSet) first;
                ValueProvider component2 = (ValueProvider) second;
                synchronized (valueSet) {
                    // While values is still null the provider is queued unevaluated; once values
                    // exists, the provider's get runs right away and only its result is stored.
                    if (valueSet.values == null) {
                        valueSet.providers.add(component2);
                    } else {
                        valueSet.values.add(component2.get());
                    }
                }
                return;
            case 4:
                PriorityThreadFactory threadFactory = (PriorityThreadFactory) first;
                Runnable task = (Runnable) second;
                // The priority and the optional StrictMode policy apply to the current thread
                // before the wrapped task runs on it.
                android.os.Process.setThreadPriority(threadFactory.priority);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                task.run();
                return;
            case 5:
                Callable callable = (Callable) first;
                BaseFuture future = (TaskFuture) ((FutureHolder) second).future;
                try {
                    // Any Exception from call lands in the future instead of escaping run.
                    future.set(callable.call());
                    return;
                } catch (Exception e) {
                    future.setException(e);
                    return;
                }
            case 6:
                TypefaceCallback fontCallback = (TypefaceCallback) first;
                Typeface typeface = (Typeface) second;
                fontCallback.onTypefaceRetrieved(typeface);
                return;
            case 7:
                SerialExecutor executor = (SerialExecutor) first;
                Runnable toBePosted = (Runnable) second;
                try {
                    toBePosted.run();
                } finally {
                    // finally makes the next queued task start even when this one throws.
                    executor.scheduleNext();
                }
                return;
            case 8:
                PreDrawCallback preDrawCallback = (PreDrawCallback) first;
                // Cleanup happens only once the animation has ended: the controller is marked idle
                // and this callback stops receiving pre-draw events.
                if (((AnimationState) second).ended) {
                    ViewController controller = (ViewController) preDrawCallback.controller;
                    controller.running = false;
                    controller.current = null;
                    controller.view.getViewTreeObserver().removeOnPreDrawListener(preDrawCallback);
                }
                return;
            case 9:
                JobProcessor processor = (JobProcessor) first;
                JobId event = (JobId) second;
                ArrayList listenerCopy;
                synchronized (processor.lock) {
                    // Listeners are copied under the lock and notified outside it, so a listener
                    // may add or remove listeners without disturbing the loop.
                    listenerCopy = new ArrayList<>(processor.listeners);
                }
                for (Object listener : listenerCopy) {
                    ((JobListener) listener).onExecuted(event, false);
                }
                return;
            case 10:
                StopRequest stopRequest = (StopRequest) first;
                RunToken token = (RunToken) second;
                stopRequest.launcher.stop(token, 3);
                return;
            case 11:
                LayerHolder layerHolder = (LayerHolder) first;
                LayerCallback layerCallback = (LayerCallback) second;
                ((LocationProvider) layerHolder.host).getView().bringToFront();
                layerCallback.onLayer(layerHolder);
                return;
            case 12:
                Runnable runnable = (Runnable) first;
                // Same as kind 7, with the runnable and the executor in swapped positions.
                SerialExecutor lock = (SerialExecutor) second;
                try {
                    runnable.run();
                } finally {
                    lock.scheduleNext();
                }
                return;
            case 13:
                List listeners = (List) first;
                ConstraintTrackerState state = (ConstraintTrackerState) second;
                Iterator<StateListener> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    StateListener stateListener = iterator.next();
                    // Every listener gets the same currentState value, in list order.
                    stateListener.onStateChanged(state.currentState);
                }
                return;
            case 14:
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode evalBridge = (MockCordovaWebViewImpl.CapacitorEvalBridgeMode) first;
                JsMessageQueue pending = (JsMessageQueue) second;
                String js = pending.popAsJs();
                // When popAsJs returns null nothing is evaluated.
                if (js != null) {
                    evalBridge.a.evaluateJavascript(js, null);
                    return;
                }
                return;
            case 15:
                WorkRuntime runtime = (WorkRuntime) first;
                UUID id = (UUID) second;
                // The UUID is passed on in its string form.
                String stringId = id.toString();
                WorkOps.runForId(runtime, stringId);
                return;
            case 18:
                // Answers an HTTP CONNECT request by tunnelling it through the upstream proxy.
                LocalSocksProxy proxy = (LocalSocksProxy) first;
                Socket client = (Socket) second;
                Socket socket = null;
                try {
                    client.setTcpNoDelay(true);
                    InputStream in = client.getInputStream();
                    // The first line is the request line; a null read drops the client with no
                    // reply.
                    String requestLine = LocalSocksProxy.readLine(in);
                    if (requestLine == null) {
                        LocalSocksProxy.closeQuietly(client);
                        return;
                    }
                    // Remaining header lines are read and discarded up to the blank line or the
                    // end of the stream.
                    while (true) {
                        String line = LocalSocksProxy.readLine(in);
                        if (line == null || line.isEmpty()) {
                            break;
                        }
                    }
                    // Example: "CONNECT example.com:443 HTTP/1.1" splits into three parts and
                    // parts[1] is example.com:443; any method other than CONNECT gets 405.
                    String[] parts = requestLine.split(" ");
                    if (parts.length < 2 || !"CONNECT".equalsIgnoreCase(parts[0])) {
                        LocalSocksProxy.writeHttpStatus(client, "405 Method Not Allowed");
                        LocalSocksProxy.closeQuietly(client);
                        return;
                    }
                    String target = parts[1];
                    // The last colon splits host from port, so "[::1]:8080" gives host "[::1]",
                    // stripped of brackets to ::1, and port 8080; no colon, or one at index 0,
                    // gives 400.
                    int separator = target.lastIndexOf(':');
                    if (separator <= 0) {
                        LocalSocksProxy.writeHttpStatus(client, "400 Bad Request");
                        LocalSocksProxy.closeQuietly(client);
                        return;
                    }
                    String host = target.substring(0, separator);
                    // A non-numeric port throws NumberFormatException, which the catch handles by
                    // closing the sockets.
                    int port = Integer.parseInt(target.substring(separator + 1).trim());
                    if (host.startsWith("[") && host.endsWith("]")) {
                        host = host.substring(1, host.length() - 1);
                    }
                    Socket upstream = new Socket();
                    socket = upstream;
                    // 15000 ms bounds the upstream connect and, through the socket timeout, each
                    // read during the upstream handshake.
                    upstream.connect(new InetSocketAddress(proxy.upstreamHost, proxy.upstreamPort), 15000);
                    socket.setTcpNoDelay(true);
                    socket.setSoTimeout(15000);
                    if (!proxy.connectUpstream(socket, host, port)) {
                        LocalSocksProxy.writeHttpStatus(client, "502 Bad Gateway");
                        LocalSocksProxy.closeQuietly(socket);
                        LocalSocksProxy.closeQuietly(client);
                        return;
                    }
                    // The timeout is lifted to 0, meaning no limit, once the tunnel is up, so idle
                    // tunnelled traffic does not time out.
                    socket.setSoTimeout(0);
                    OutputStream out = client.getOutputStream();
                    // The 200 reply is sent only after the upstream accepted the target, and
                    // before any relayed bytes.
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // Kind 19 runs pipe with client and upstream on the executor while this thread
                    // runs pipe with them swapped, so both directions are served at once.
                    proxy.executor.execute(new k_2(proxy, client, socket));
                    LocalSocksProxy.pipe(socket, client);
                    return;
                } catch (Exception e) {
                    // Any failure closes both sockets; socket is still null if the failure came
                    // before the upstream socket was created.
                    LocalSocksProxy.closeQuietly(socket);
                    LocalSocksProxy.closeQuietly(client);
                    return;
                }

            case 19:
                // Runs pipe with the sockets in the order given; the proxy starts one of these per
                // tunnel alongside its own pipe call.
                LocalSocksProxy.pipe((Socket) first, (Socket) second);
                return;
            case 20:
                NativeBridgePlugin.forwardAuthenticateBiometric((androidx.biometric.x_2) first, (androidx.biometric.w_2) second);
                return;
            case 23:
                SuspendedTask suspendedTask = (SuspendedTask) first;
                HandlerDispatcher handle = (HandlerDispatcher) second;
                suspendedTask.resumeOn(handle);
                return;
            case 24:
                IntentHandler intentHandler = (IntentHandler) first;
                Intent intent = (Intent) second;
                intentHandler.handle(intent);
                return;
            case 25:
                ValueTask valueTask = (ValueTask) first;
                ResultSink sink = (ResultSink) second;
                try {
                    // Like kind 5 but with a ResultSink: either the computed value or the thrown
                    // Exception is delivered, never both.
                    sink.setResult(valueTask.compute());
                    return;
                } catch (Exception e) {
                    sink.setException(e);
                    return;
                }
            case 26:
                DownloadTask download = (DownloadTask) first;
                com.getcapacitor.v_2 call = (com.getcapacitor.v_2) second;
                FilesystemPlugin filesystemPlugin = (FilesystemPlugin) download.plugin;
                // The media scan runs only when legacyImplementation is set and the directory is
                // DOCUMENTS or EXTERNAL_STORAGE, using the path read from the call; j on the
                // stored call runs in every case.
                if (filesystemPlugin.legacyImplementation != null && ("DOCUMENTS".equals((String) download.directory) || "EXTERNAL_STORAGE".equals((String) download.directory))) {
                    MediaScannerConnection.scanFile(filesystemPlugin.getContext(), new String[] { call.e("path", null) }, null, null);
                }
                ((com.getcapacitor.d0_2) download.call).j(call);
                return;
            default:
                // Kinds without their own case end here and must carry a DownloadTask and an
                // Exception.
                DownloadTask failedDownload = (DownloadTask) first;
                Exception error = (Exception) second;
                ((com.getcapacitor.d0_2) failedDownload.call).h(Strings.concat("Error downloading file: ", error.getLocalizedMessage()), null, error, null);
                return;
        }
    }

    /**
     * Makes a kind 19 runnable that pipes the two sockets in the order given.
     */
    public k_2(LocalSocksProxy proxy, Socket first, Socket second) {
        kind = 19;
        this.first = first;
        this.second = second;
    }
}
