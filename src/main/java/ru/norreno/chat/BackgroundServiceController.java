/*
 * Keeps background work and diagnostics for the chat app in one place. Static helpers enqueue
 * WorkManager jobs for push sync, notification actions, background sync and periodic maintenance,
 * every one needing a connected network, and they start or stop the keep-alive service. The
 * diagnostics log lives in a private SharedPreferences file as a JSON array of at most 80 events,
 * each carrying a snapshot of power, permission and location state. The first diagnostic call in a
 * process runs checkPreviousProcessExit. That method reports how the prior process ended if it had
 * a service marked running, then stores the current PID, start time and cleared running flags.
 */
package ru.norreno.chat;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.PermissionChecker;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackgroundServiceController {
    /**
     * A separate preferences file used only for diagnostics: the event log, per-operation deferral
     * timestamps, and the previous process's PID, start time and running flags.
     */
    private static final String PREFERENCES = "chat_background_diagnostics_v1";
    private static final String EVENTS = "events";
    private static final String PID = "pid";
    private static final String PROCESS_STARTED_AT = "processStartedAt";
    private static final String PUSH_RUNNING = "pushRunning";
    private static final String LOCATION_RUNNING = "locationRunning";
    /**
     * Log cap: recordEvent keeps the newest 79 stored events plus the new one.
     */
    private static final int MAX_EVENTS = 80;
    /**
     * Five minutes (300000 ms) must pass between two deferred events with the same service and
     * operation.
     */
    private static final long DEFERRED_COOLDOWN_MS = 5L * 60L * 1000L;
    /**
     * Set once per process by checkPreviousProcessExit, so the exit check runs only on the first
     * call; being static, it resets only when a new process loads the class.
     */
    public static boolean recoveryChecked;

    /**
     * Entry point for recording a deferred operation; it delegates to recordDeferredEvent while
     * holding the class lock.
     */
    public static synchronized void reportDeferred(
        Context context,
        String service,
        String operation,
        Exception error
    ) {
        recordDeferredEvent(context, service, operation, error);
    }

    public static synchronized void recordDeferredEvent(
        Context context,
        String service,
        String operation,
        Exception error
    ) {
        // The one-time exit check runs first so the previous process's record is written before
        // this process's state replaces it.
        checkPreviousProcessExit(context);
        // Each service and operation pair gets its own cooldown timestamp, e.g.
        // "deferred:push:keep_alive_start_denied".
        String key = "deferred:" + service + ":" + operation;
        long now = System.currentTimeMillis();
        SharedPreferences preferences = prefs(context);
        long last = preferences.getLong(key, 0);
        // Drops repeats within the cooldown: with last 1000 and now 200000, the gap of 199000 is
        // under 300000, so nothing is logged. If the clock went backwards (now < last), the event
        // is logged and the timestamp is reset. A missing key reads as 0, so a first call is
        // logged.
        if (now >= last && now - last < DEFERRED_COOLDOWN_MS) {
            return;
        }
        // The timestamp is stored with commit, so it is written synchronously before the event is
        // added.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, now)
            .commit();
        recordEvent(
            context,
            service,
            "deferred",
            operation,
            error,
            null
        );
    }


    /**
     * One-time push sync with a 15 s exponential backoff. Expedited callers REPLACE any queued or
     * running sync; other callers use APPEND_OR_REPLACE so the new run follows the current one.
     */
    public static void enqueuePushSync(Context context, boolean expedited) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NativePushWorker.class)
            .setConstraints(buildConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS);
        // On Android 12 and later the request asks to be expedited, and it runs as ordinary work
        // once the expedited quota is used up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "wchat.push.sync.v1",
                expedited ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND_OR_REPLACE,
                builder.build()
            );
    }

    /**
     * Queues the worker for one notification action and passes actionId as input. The unique name
     * includes the id, and KEEP ignores a second enqueue while that action's work is still pending
     * or running.
     */
    public static void enqueueNotificationAction(Context context, String actionId) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
            NotificationActionWorker.class
        )
            .setInputData(new Data.Builder().putString("actionId", actionId).build())
            .setConstraints(buildConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "wchat.notification.action:" + actionId,
                ExistingWorkPolicy.KEEP,
                builder.build()
            );
    }

    /**
     * One-time background sync; because of KEEP, a call made while a sync is already queued or
     * running does nothing.
     */
    public static void scheduleBackgroundSync(Context context) {
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "wchat.background.sync.v2",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(BackgroundSyncWorker.class)
                    .setConstraints(buildConstraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .build()
            );
    }

    /**
     * Registers two periodic jobs under UPDATE, which changes an existing registration in place
     * rather than restarting it. One is push maintenance every 15 minutes; the other is background
     * maintenance whose period depends on keep-alive and stored shares.
     */
    public static void scheduleMaintenance(Context context) {
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "wchat.push.maintenance.v1",
                ExistingPeriodicWorkPolicy.UPDATE,
                new PeriodicWorkRequest.Builder(
                    NativePushWorker.class,
                    15,
                    TimeUnit.MINUTES
                )
                    .setConstraints(buildConstraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .build()
            );
        SharedPreferences settings = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        // Frequent maintenance is needed when keep-alive is on or BackgroundDatabase holds at
        // least one share; the period is then 15 minutes, otherwise 1440 minutes (one day).
        boolean livePushRequired =
            settings.getBoolean("push_keep_alive_enabled", false)
                || BackgroundDatabase.getInstance(context).loadShares().length() > 0;
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "wchat.background.maintenance.v2",
                ExistingPeriodicWorkPolicy.UPDATE,
                new PeriodicWorkRequest.Builder(
                    BackgroundSyncWorker.class,
                    livePushRequired
                        ? 15
                        : 1440,
                    TimeUnit.MINUTES
                )
                    .setConstraints(buildConstraints())
                    .setInputData(
                        new Data.Builder()
                            .putBoolean("maintenance", true)
                            .build()
                    )
                    .build()
            );
    }

    /**
     * Applies the keep-alive setting: the maintenance period follows it, and turning it off stops
     * the keep-alive service and its heartbeat.
     */
    public static void updateKeepAlive(Context context) {
        scheduleMaintenance(context);
        if (!PushKeepAliveService.isPushKeepAliveEnabled(context)) {
            PushKeepAliveService.cancelHeartbeatAlarm(context);
            context.stopService(new Intent(context, PushKeepAliveService.class));
        }
    }

    /** Starts the keep-alive service and its heartbeat; a refused start is only recorded. */
    public static void startKeepAlive(Context context) {
        try {
            NotificationChannels.startForegroundServiceCompat(context, new Intent(context, PushKeepAliveService.class));
        } catch (RuntimeException error) {
            reportDeferred(context, "push", "keep_alive_start_denied", error);
        }
        // The heartbeat alarm is scheduled whether or not the service start succeeded.
        PushKeepAliveService.scheduleHeartbeatAlarm(context);
    }

    /**
     * Rebuilds all background scheduling. A failed share migration is logged as deferred and does
     * not stop the scheduling that follows. livePushRequired is passed on only to
     * LiveLocationService.startService.
     */
    public static void rescheduleAll(Context context, boolean livePushRequired) {
        try {
            BackgroundDatabase.getInstance(context).migrateLegacyShares(context);
        } catch (Exception error) {
            reportDeferred(context, "location", "migration_failed", error);
        }
        scheduleMaintenance(context);
        enqueuePushSync(context, false);
        scheduleBackgroundSync(context);
        LiveLocationService.startService(context, livePushRequired, false);
    }

    /**
     * Marks whether the location service is running, so the next process can tell in
     * checkPreviousProcessExit that it died while running. The exit check runs first because it
     * resets the flags and would otherwise erase a value written before it.
     */
    public static synchronized void setLocationRunning(LiveLocationService service, boolean running) {
        checkPreviousProcessExit(service);
        prefs(service).edit().putBoolean(LOCATION_RUNNING, running).commit();
    }

    /**
     * Appends one diagnostic event and swallows every failure, so callers never see diagnostics
     * errors. A state snapshot that fails becomes an empty object rather than dropping the event.
     */
    public static void recordEvent(
        Context context,
        String service,
        String type,
        String reason,
        Exception error,
        JSONObject details
    ) {
        JSONObject state;
        try {
            state = buildState(context);
        } catch (Exception ignored) {
            state = new JSONObject();
        }
        try {
            // Each event holds a random id, wall-clock time, service, event type, reason and the
            // state snapshot. Only the error's simple class name is kept, not its message.
            JSONObject event = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("at", System.currentTimeMillis())
                .put("service", service)
                .put("event", type)
                .put("reason", reason)
                .put("state", state);
            if (error != null) {
                event.put("errorClass", error.getClass().getSimpleName());
            }
            if (details == null) {
                details = new JSONObject();
            }
            // details is created when null so LiveLocationService can add its registry stats to
            // it.
            LiveLocationService.addRegistryStats(context, details);
            event.put("details", details);
            JSONArray source = events(context);
            JSONArray trimmed = new JSONArray();
            // Copies only the newest MAX_EVENTS - 1 entries: with 100 stored, copying starts at
            // index 21 and takes 79, and the new event brings the total to 80.
            for (
                int index = Math.max(0, source.length() - (MAX_EVENTS - 1));
                index < source.length();
                index++
            ) {
                trimmed.put(source.get(index));
            }
            trimmed.put(event);
            // Written with commit, so the log is on disk when this returns.
            prefs(context).edit().putString(EVENTS, trimmed.toString()).commit();
        } catch (Exception ignored) {
            // Diagnostics are best-effort.
        }
    }

    /**
     * A snapshot of the conditions that affect background work, read fresh on each call; a missing
     * system service reads as false instead of failing.
     */
    public static JSONObject buildState(Context context) throws JSONException {
        JSONObject state = new JSONObject();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ActivityManager activity =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        LocationManager location =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        state.put(
            "backgroundEnabled",
            context
                .getSharedPreferences("chat_prefs", Context.MODE_PRIVATE)
                .getBoolean("push_keep_alive_enabled", false)
        );
        state.put("pushServiceRunning", false);
        // Location service state comes from whether LiveLocationService.instance is set.
        state.put("locationServiceRunning", LiveLocationService.instance != null);
        state.put("batteryExempt", power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
        state.put("powerSave", power != null && power.isPowerSaveMode());
        state.put("deviceIdle", power != null && power.isDeviceIdleMode());
        // isBackgroundRestricted exists from Android 9, so older versions report false.
        state.put(
            "backgroundRestricted",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && activity != null
                && activity.isBackgroundRestricted()
        );
        state.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        state.put("fineLocation", PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED);
        state.put("coarseLocation", PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED);
        // Before Android 10 there is no separate background location permission, so it counts as
        // granted.
        state.put(
            "backgroundLocation",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PermissionChecker.PERMISSION_GRANTED
        );
        // A failure reading the GPS provider leaves the gps key out instead of failing the whole
        // snapshot.
        try {
            state.put(
                "gps",
                location != null && location.isProviderEnabled(LocationManager.GPS_PROVIDER)
            );
        } catch (Exception ignored) {
        }
        return state;
    }

    /**
     * Runs once per process: the flag is set before any work, so even a failing check is not
     * retried.
     */
    public static synchronized void checkPreviousProcessExit(Context context) {
        if (recoveryChecked) return;
        recoveryChecked = true;
        try {
            SharedPreferences preferences = prefs(context);
            int previousPid = preferences.getInt(PID, 0);
            long startedAt = preferences.getLong(PROCESS_STARTED_AT, 0);
            boolean pushRunning = preferences.getBoolean(PUSH_RUNNING, false);
            boolean locationRunning = preferences.getBoolean(LOCATION_RUNNING, false);
            // Only a previous process that had a stored PID and a service marked running is
            // reported; on a first launch the PID reads as 0 and this is skipped.
            if (
                previousPid != 0
                    && (pushRunning || locationRunning)
            ) {
                JSONObject details = new JSONObject()
                    .put("previousPushRunning", pushRunning)
                    .put("previousLocationRunning", locationRunning);
                boolean exitFound = false;
                try {
                    // Exit reasons are available from Android 11, and the lookup asks for at most
                    // one record for the previous PID.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ActivityManager activity =
                            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        if (activity != null) {
                            for (
                                ApplicationExitInfo exit
                                : activity.getHistoricalProcessExitReasons(
                                    context.getPackageName(),
                                    previousPid,
                                    1
                                )
                            ) {
                                // An exit older than the recorded start time belongs to an earlier
                                // process that had the same PID, so it is skipped.
                                if (exit.getTimestamp() < startedAt) continue;
                                // Lifetime is the exit time minus the recorded start, floored at
                                // 0: started at 1000 and exited at 61000 gives 60000 ms.
                                details
                                    .put("exitReason", exit.getReason())
                                    .put("exitStatus", exit.getStatus())
                                    .put("exitAt", exit.getTimestamp())
                                    .put("exitImportance", exit.getImportance())
                                    .put("exitPssKb", exit.getPss())
                                    .put("exitRssKb", exit.getRss())
                                    .put(
                                        "exitLifetimeMs",
                                        Math.max(0, exit.getTimestamp() - startedAt)
                                    )
                                    .put(
                                        "exitSubreason",
                                        toExitSubreason(exit.getDescription())
                                    );
                                recordEvent(
                                    context,
                                    "process",
                                    "exited",
                                    "android_exit_info",
                                    null,
                                    details
                                );
                                exitFound = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Exit diagnostics are best-effort.
                }
                // Without a matching exit record (older Android, a failed lookup or only a stale
                // record), the exit is still logged, with reason_unavailable.
                if (!exitFound && (pushRunning || locationRunning)) {
                    recordEvent(
                        context,
                        "process",
                        "exited",
                        "reason_unavailable",
                        null,
                        details
                    );
                }
            }
            // Stores this process as the new baseline; the running flags start false until the
            // services set them.
            preferences
                .edit()
                .putInt(PID, Process.myPid())
                .putLong(PROCESS_STARTED_AT, System.currentTimeMillis())
                .putBoolean(PUSH_RUNNING, false)
                .putBoolean(LOCATION_RUNNING, false)
                .commit();
        } catch (Exception ignored) {
            // Recovery diagnostics are best-effort.
        }
    }

    /**
     * Reduces a free-form exit description to a short fixed token. Only a bracketed prefix from
     * the known list is kept, lowercased with spaces turned into underscores, so "[KILL
     * BACKGROUND] ..." gives kill_background. Anything else, including null, gives unknown.
     */
    public static String toExitSubreason(String description) {
        if ("manual_swipUpClean".equals(description)
            || "[Swipe-up clean] manual_swipUpClean".equals(description)) {
            return "swipe_up_clean";
        }
        if (description == null || !description.startsWith("[")) {
            return "unknown";
        }
        int end = description.indexOf(']');
        // The closing bracket must leave at least one character inside and fall within the first
        // 61 characters.
        if (end < 2 || end > 60) {
            return "unknown";
        }
        String subreason = description.substring(1, end);
        // Allow-list of accepted subreasons; each one falls through to the conversion below.
        switch (subreason) {
            case "UNDELIVERED BROADCAST":
            case "STOP APP":
            case "TRIM EMPTY":
            case "LARGE CACHED":
            case "KILL BACKGROUND":
            case "TOO MANY CACHED PROCS":
            case "TOO MANY EMPTY PROCS":
            case "FORCE STOP":
            case "PACKAGE UPDATE":
            case "IMPERCEPTIBLE":
            case "FREEZER BINDER TRANSACTION":
            case "FREEZER BINDER ASYNC FULL":
            case "FREEZER BINDER IOCTL":
            case "INVALID STATE":
            case "INVALID START":
            case "WAIT FOR DEBUGGER":
            case "ISOLATED NOT NEEDED":
            case "KILL ALL BG EXCEPT":
            case "KILL ALL FG":
            case "EXCESSIVE BINDER OBJECTS":
            case "EXCESSIVE_OUTGOING_BROADCASTS_WHILE_CACHED":
            case "MEMORY PRESSURE":
            case "OOM KILL":
            case "KILL PID":
            case "KILL UID":
            case "SYSTEM UPDATE_DONE":
            case "REMOVE LRU":
            case "REMOVE TASK":
            case "EXCESSIVE CPU USAGE":
                break;
            default:
                return "unknown";
        }
        return subreason.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Reads the stored log, returning an empty array when none is stored or the text does not
     * parse.
     */
    public static JSONArray events(Context context) {
        try {
            return new JSONArray(prefs(context).getString(EVENTS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Every request built in this class requires a connected network.
     */
    public static Constraints buildConstraints() {
        return new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    }
}
