/*
 * Keeps a foreground location service running while any live location share stored in
 * BackgroundDatabase is active, feeding fixes from a LocationTracker and uploading on one
 * background thread. Static methods update rows of the location_shares table while holding the
 * lock of the database object, then either start the service or post work to the running instance
 * held in the static instance field. Once running, a main-thread tick every minute, power, screen
 * and location-provider broadcasts, and task removal request uploads through scheduleUpload, which
 * queues a task only when none is queued or running. The service stops itself when uploadOrStop
 * finds no active share, and onDestroy tears down the tracker, receivers, network callback and
 * executor.
 */
package ru.norreno.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveLocationService extends Service {

    /**
     * Set only after onStartCommand's checks pass and cleared in onDestroy; static methods use it
     * to post work to the running service instead of starting another.
     */
    public static volatile LiveLocationService instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so upload tasks run one after another; onDestroy shuts it down.
     */
    public final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * scheduleUpload sets uploadRunning when it queues a task; a request that finds it already set
     * raises uploadPending instead of queueing a second task.
     */
    public final AtomicBoolean uploadRunning = new AtomicBoolean();
    public final AtomicBoolean uploadPending = new AtomicBoolean();
    public long startedAt;
    /**
     * Set first in onDestroy; tick, scheduleUpload, the state receiver and onTaskRemoved check it
     * so no new work starts during teardown.
     */
    public boolean destroyed;
    public ConnectivityManager connectivityManager;
    public NetworkChangeCallback networkCallback;
    public BroadcastReceiver stateReceiver;
    /**
     * Created in onCreate without reference counting, so one release frees it however many times
     * it was acquired.
     */
    public PowerManager.WakeLock wakeLock;
    /** Period of the service's tick, which keeps uploads going while a share is active. */
    public static final long TICK_INTERVAL_MS = 60_000L;
    /**
     * A single Runnable instance, so removeCallbacks in onStartCommand can find and drop an
     * earlier posted tick.
     */
    public final Runnable tickRunnable = this::tick;
    public LocationTracker tracker;

    /**
     * Returns true when a start was requested or an instance already runs, and false when no share
     * is active, access is lacking, or the system refuses the start.
     */
    public static boolean startService(Context context, boolean foreground,
            boolean allowUnrestrictedBattery) {
        if (!BackgroundDatabase.getInstance(context).hasActiveShares()) {
            return false;
        }
        if (instance != null) {
            return true;
        }
        // The background location permission exists only from Android Q; below it the check counts
        // as granted.
        boolean hasBackgroundLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean batteryExempt = allowUnrestrictedBattery || (power != null
                && power.isIgnoringBatteryOptimizations(context.getPackageName()));
        // A foreground caller needs nothing more; otherwise Android Q and later need background
        // location, and Android S and later also need a battery exemption, reported by
        // PowerManager or asserted by the caller. Example: Android S, foreground false, background
        // location granted and no exemption gives false.
        boolean hasRequiredAccess = foreground
                || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasBackgroundLocation)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || batteryExempt));
        if (!LocationTracker.canTrack(context) || !hasRequiredAccess) {
            return false;
        }
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, LiveLocationService.class));
            return true;
        } catch (RuntimeException error) {
            // A refused start is reported to BackgroundServiceController and returns false.
            BackgroundServiceController.reportDeferred(context, "location", "start_denied", error);
            return false;
        }
    }

    /**
     * Returns false when the share is missing, not active, or owned by someone other than a
     * non-null owner; a null owner skips the owner check.
     */
    public static boolean stopShare(Context context, String chatId, String card,
            String owner) {
        JSONObject share = BackgroundDatabase.getInstance(context)
                .findShare(BackgroundDatabase.shareKey(chatId, card));
        if (share == null || !"active".equals(share.optString("state")) || (owner != null
                && !owner.equals(share.optString("owner")))) {
            return false;
        }
        // The row keeps state 'active': the update clears point, increments revision and
        // retry_epoch, and zeros last_sent and next_attempt, under the same database lock the
        // other blocks here take.
        synchronized (BackgroundDatabase.getInstance(context)) {
            BackgroundDatabase.getInstance(context).getWritableDatabase().execSQL(
                    "UPDATE location_shares SET point=NULL, "
                            + "revision=revision+1, last_sent=0, next_attempt=0, "
                            + "retry_epoch=retry_epoch+1 WHERE id=? AND state='active'",
                    new Object[] {BackgroundDatabase.shareKey(chatId, card)});
        }
        LiveLocationService current = instance;
        if (current != null) {
            // A running service gets a LiveLocationTask posted to its main handler; otherwise a
            // background start is tried, which may decline for lack of access.
            current.handler.post(new LiveLocationTask(current, 0));
        } else {
            startService(context, false, false);
        }
        BackgroundServiceController.scheduleBackgroundSync(context);
        return true;
    }

    /**
     * Moves active shares to 'stopping' with point cleared and attempts reset; a null chatId
     * affects every active share, otherwise only the one keyed by chatId and card.
     */
    public static void stopAllShares(Context context, String chatId, String card) {
        synchronized (BackgroundDatabase.getInstance(context)) {
            BackgroundDatabase.getInstance(context).getWritableDatabase().execSQL(
                    "UPDATE location_shares SET state='stopping', point=NULL, "
                            + "revision=revision+1, next_attempt=0, attempts=0 "
                            + "WHERE state='active'"
                            + (chatId == null ? "" : " AND id=?"),
                    chatId == null ? new Object[0]
                            : new Object[] {BackgroundDatabase.shareKey(chatId, card)});
        }
        BackgroundServiceController.scheduleBackgroundSync(context);
        LiveLocationService current = instance;
        if (current != null) {
            // The running instance re-checks on its main thread through uploadOrStop, using the
            // caller's context.
            current.handler.post(() -> current.uploadOrStop(context));
        }
    }

    /**
     * Counts unexpired shares that have not ended, grouped by state: the 'active' count goes to
     * savedLocationShares and a non-active state's count to pendingLocationStops; expires is
     * compared with the current epoch time in milliseconds.
     */
    public static void addRegistryStats(Context context, JSONObject target) throws JSONException {
        long now = System.currentTimeMillis();
        int active = 0;
        int stopping = 0;
        synchronized (BackgroundDatabase.getInstance(context)) {
            Cursor cursor = BackgroundDatabase.getInstance(context).getReadableDatabase().rawQuery(
                    "SELECT state,COUNT(*) FROM location_shares WHERE expires>? "
                            + "AND state<>'ended' GROUP BY state",
                    new String[] {String.valueOf(now)});
            try {
                while (cursor.moveToNext()) {
                    if ("active".equals(cursor.getString(0))) {
                        active = cursor.getInt(1);
                    } else {
                        stopping = cursor.getInt(1);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading throws.
                cursor.close();
            }
        }
        target.put("locationRegistryReadable", true)
                .put("savedLocationShares", active)
                .put("pendingLocationStops", stopping);
    }

    /**
     * Moves every active share whose owner differs from keeperId to 'stopping', leaving the
     * keeper's shares active, then requests a start as a foreground caller; a null or empty
     * keeperId changes nothing.
     */
    public static void stopOtherShares(Context context, String keeperId) {
        if (keeperId == null || keeperId.isEmpty()) {
            return;
        }
        synchronized (BackgroundDatabase.getInstance(context)) {
            if (!keeperId.isEmpty()) {
                BackgroundDatabase.getInstance(context).getWritableDatabase().execSQL(
                        "UPDATE location_shares SET state='stopping', point=NULL, "
                                + "revision=revision+1, next_attempt=0 "
                                + "WHERE owner<>? AND state='active'",
                        new Object[] {keeperId});
            }
        }
        BackgroundServiceController.scheduleBackgroundSync(context);
        startService(context, true, false);
    }

    /**
     * Builds the ongoing, silent notification for the foreground service; its Stop action sends
     * LOCATION_STOP_V2 back to onStartCommand, which stops every share.
     */
    public final Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent openIntent = PendingIntent.getActivity(this, 9014, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, LiveLocationService.class)
                .setAction("ru.norreno.chat.LOCATION_STOP_V2");
        // Sharing request code 9014 with the open intent does not merge them, because an activity
        // PendingIntent and a service PendingIntent are distinct.
        PendingIntent stopIntent = PendingIntent.getService(this, 9014, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "chat_live_location_v2")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle("В.Чат · Геолокация")
                .setContentText("Передача местоположения включена")
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .addAction(0, "Остановить", stopIntent);
        return builder.build();
    }

    /**
     * Uploads while any share is active and otherwise ends the service; its callers run it on the
     * main thread.
     */
    public final void uploadOrStop(Context ctx) {
        if (BackgroundDatabase.getInstance(ctx).hasActiveShares()) {
            scheduleUpload();
        } else {
            stopSelf();
        }
    }

    /** The repeating tick: uploads or ends the service as uploadOrStop does, then re-posts itself. */
    public final void tick() {
        if (destroyed) {
            return;
        }
        uploadOrStop(this);
        handler.postDelayed(tickRunnable, TICK_INTERVAL_MS);
    }

    /**
     * Queues one upload unless one is already queued or running. Example: three calls during a
     * running upload queue nothing more and only leave uploadPending set.
     */
    public final void scheduleUpload() {
        if (destroyed) {
            return;
        }
        if (!uploadRunning.compareAndSet(false, true)) {
            uploadPending.set(true);
            return;
        }
        uploadExecutor.execute(new LiveLocationTask(this, 1));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = new LocationTracker(this, new LocationUpdateConsumer(this));
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createLocationChannel();
            channel.setSound(null, null);
            NotificationChannels.configureLocationChannel(channel);
            manager.createNotificationChannel(channel);
        }
        PowerManager power = getSystemService(PowerManager.class);
        if (power != null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wchat:location-upload");
            wakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Stop action stops every share and ends the service without entering
        // the foreground.
        if (intent != null && "ru.norreno.chat.LOCATION_STOP_V2".equals(
                intent.getAction())) {
            stopAllShares(this, null, null);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // startForeground comes before the share check because a service started with
            // startForegroundService must enter the foreground even when it is about to stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, 9014,
                        buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(9014, buildNotification());
            }
            if (!BackgroundDatabase.getInstance(this).hasActiveShares()
                    || !LocationTracker.canTrack(this)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Published only after the checks pass, so static callers see an instance only while
            // it is tracking.
            instance = this;
            BackgroundServiceController.setLocationRunning(this, true);
            tracker.startUpdates();
            tracker.requestFreshLocation();
            startedAt = SystemClock.elapsedRealtime();
            // The receiver and network callback are registered once per service; a repeated start
            // reuses them.
            if (stateReceiver == null) {
                stateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (!destroyed) {
                            tracker.refresh();
                            // A power, screen or location-provider change refreshes the tracker,
                            // resets upload retries and asks for an upload at once.
                            BackgroundDatabase.getInstance(context).resetRetries();
                            scheduleUpload();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(
                        PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                ContextCompat.registerReceiver(this, stateReceiver, filter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            if (networkCallback == null) {
                connectivityManager = getSystemService(ConnectivityManager.class);
                networkCallback = new NetworkChangeCallback(this);
                if (connectivityManager != null) {
                    connectivityManager.registerDefaultNetworkCallback(networkCallback);
                }
            }
            // Removing before posting keeps a single tick chain when onStartCommand runs again;
            // the first tick runs straight away.
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
            // START_STICKY asks the system to recreate the service after it is killed; the restart
            // brings a null intent, which passes the stop-action check and takes this same path.
            return START_STICKY;
        } catch (RuntimeException error) {
            // A refused foreground start or any runtime failure in setup is reported and ends the
            // service.
            BackgroundServiceController.reportDeferred(this, "location", "foreground_denied", error);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!destroyed) {
            BackgroundDatabase.getInstance(this).resetRetries();
            tracker.requestFreshLocation();
            scheduleUpload();
        }
        BackgroundServiceController.scheduleBackgroundSync(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Set first so broadcasts, ticks and posted tasks that still arrive do nothing once
        // teardown begins.
        destroyed = true;
        if (instance == this) {
            instance = null;
        }
        // Drops the tick chain and any posted tasks.
        handler.removeCallbacksAndMessages(null);
        // Cancel the tracker's pending requests and remove its location listeners.
        tracker.stopped = true;
        tracker.handler.removeCallbacksAndMessages(null);
        CancellationTokenSource cancellationSource = tracker.cancellationSource;
        if (cancellationSource != null) {
            cancellationSource.cancel();
            tracker.cancellationSource = null;
        }
        CancellationSignal cancellationSignal = tracker.cancellationSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            tracker.cancellationSignal = null;
        }
        FusedLocationProviderClient locationClient = tracker.locationClient;
        if (locationClient != null) {
            LocationCallback callback = tracker.locationCallback;
            if (callback != null) {
                locationClient.removeLocationUpdates(callback);
            }
        }
        tracker.locationCallback = null;
        LocationManager locationManager = tracker.locationManager;
        if (locationManager != null) {
            try {
                // The tracker itself is the LocationManager listener, so it is removed by
                // reference; a failure here does not stop the rest of the teardown.
                locationManager.removeUpdates(tracker);
            } catch (RuntimeException ignored) {
            }
        }
        tracker.updatesRequested = false;
        if (stateReceiver != null) {
            try {
                unregisterReceiver(stateReceiver);
            } catch (RuntimeException ignored) {
            }
        }
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        // shutdownNow interrupts a running upload and discards queued ones.
        uploadExecutor.shutdownNow();
        // The controller is told the service stopped, and a background sync is scheduled before
        // foreground ends.
        BackgroundServiceController.setLocationRunning(this, false);
        BackgroundServiceController.scheduleBackgroundSync(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
