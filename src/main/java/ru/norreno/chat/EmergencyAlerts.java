/*
 * Decides whether an emergency alert payload is shown and records what the user did with it, all
 * in SharedPreferences. savePendingAlert checks a payload's id, user expiry and dismissal before
 * storing it. loadPendingAlert and shouldPresent run the same checks again at read time, and
 * loadPendingAlert drops entries that fail. dismissAlert tears everything down for one id: it
 * silences the siren, records a time-limited dismissal, clears a matching pending payload, and
 * cancels the notification and any alarm or activity PendingIntent. Every method that touches
 * preferences directly is synchronized on the class, so reads and writes of these files do not
 * interleave.
 */
package ru.norreno.chat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps at most one pending emergency payload in chat_prefs and, in a separate file, a map of
 * alert id to the time until which that alert stays suppressed; a third file marks the alerts the
 * web layer acknowledged.
 */
public abstract class EmergencyAlerts {
    private static final String EMERGENCY_STATE_PREFS = "emergency_alert_state";
    private static final String CHAT_PREFS = "chat_prefs";
    private static final String PENDING_EMERGENCY_KEY = "pending_emergency_alert";
    private static final String ACKNOWLEDGED_PREFS = "emergency_alert_ack";
    /**
     * Thirty days in milliseconds is 2,592,000,000. The long literals matter because the same
     * product in int arithmetic exceeds Integer.MAX_VALUE and would overflow.
     */
    private static final long HISTORY_TTL_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * There is one slot, so a newly accepted payload replaces any earlier one. The method returns
     * false without writing when the id is empty, a user alert has expired, or the id is still
     * dismissed; otherwise it returns whether commit succeeded.
     */
    public static synchronized boolean savePendingAlert(Context context, JSONObject payload) {
        String id = getAlertId(payload);
        if (id.isEmpty() || isUserExpired(payload) || isAlertDismissed(context, id)) return false;
        return context.getSharedPreferences(CHAT_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PENDING_EMERGENCY_KEY, payload.toString())
            .commit();
    }

    public static synchronized JSONObject loadPendingAlert(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CHAT_PREFS, Context.MODE_PRIVATE);
        String raw = preferences.getString(PENDING_EMERGENCY_KEY, "");
        // The default is the empty string, so a missing key also lands here.
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject payload = new JSONObject(raw);
            String id = getAlertId(payload);
            if (!id.isEmpty() && !isUserExpired(payload) && !isAlertDismissed(context, id)) return payload;
        } catch (Exception ignored) {}
        // This is reached for bad JSON or for a payload that no longer passes the checks, so the
        // stale entry is removed instead of being rechecked on every load.
        preferences.edit().remove(PENDING_EMERGENCY_KEY).commit();
        return null;
    }

    public static synchronized boolean isAlertDismissed(Context context, String alertId) {
        if (alertId.isEmpty()) return false;
        // Each entry maps an id to the time its dismissal ends. The default 0 means an unknown id
        // counts as not dismissed, and a dismissal lapses once that time passes.
        return context.getSharedPreferences(EMERGENCY_STATE_PREFS, Context.MODE_PRIVATE)
            .getLong(alertId, 0) > System.currentTimeMillis();
    }

    public static synchronized void dismissAlert(Context context, String rawAlertId) {
        if (rawAlertId == null || rawAlertId.isEmpty()) return;
        // Callers may pass a notification tag such as "emergency:abc"; stripping the prefix leaves
        // the bare id abc, which is the preference key.
        String alertId = rawAlertId.replaceFirst("^emergency:", "");
        EmergencySirenService.silenceAlert(context, alertId);
        long now = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(EMERGENCY_STATE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Drop every entry that is not a still-valid expiry timestamp
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Long) || (Long) entry.getValue() <= now) {
                editor.remove(entry.getKey());
            }
        }
        // The pruning removals and this put go out in one commit, and the new dismissal lasts
        // until now plus thirty days.
        editor.putLong(alertId, now + HISTORY_TTL_MS).commit();

        SharedPreferences chatPreferences = context.getSharedPreferences(CHAT_PREFS, Context.MODE_PRIVATE);
        try {
            // With no pending payload, the default "{}" yields an empty id, which does not match a
            // non-empty alertId, so nothing is removed.
            JSONObject payload = new JSONObject(chatPreferences.getString(PENDING_EMERGENCY_KEY, "{}"));
            if (alertId.equals(getAlertId(payload))) chatPreferences.edit().remove(PENDING_EMERGENCY_KEY).commit();
        } catch (Exception ignored) {}

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Both forms a notification may have been posted under are cancelled: the tag with id
            // 870000, and a bare id of 870000 plus the same 0 to 9999 code that cancelAlertIntents
            // uses.
            manager.cancel("emergency:" + alertId, 870000);
            manager.cancel(870000 + Math.abs(alertId.hashCode() % 10000));
        }
        cancelAlertIntents(context, alertId, true);
    }

    public static void cancelAlertIntents(Context context, String alertId, boolean cancelActivity) {
        // The remainder is taken before abs, so the code stays within 0..9999 even for an
        // Integer.MIN_VALUE hash. For example, a hash of -12345 gives -2345 and then 2345.
        int requestCode = Math.abs(alertId.hashCode() % 10000);
        for (boolean attachUri : new boolean[] { false, true }) {
            Intent intent = new Intent(context, MainActivity.class);
            if (!attachUri) intent.setData(buildAlertUri(alertId));
            // FLAG_NO_CREATE only finds an existing PendingIntent and returns null when none
            // matches, so nothing is created here.
            int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, flags);
            if (pending == null) continue;
            AlarmManager alarm = context.getSystemService(AlarmManager.class);
            if (alarm != null) alarm.cancel(pending);
            // Cancelling the PendingIntent itself is optional, but any alarm using it is cancelled
            // either way.
            if (cancelActivity) pending.cancel();
        }
    }

    public static Uri buildAlertUri(String alertId) {
        // Uri.encode escapes the id, so characters such as / or spaces stay within one path
        // segment.
        return Uri.parse("wchat://emergency/" + Uri.encode(alertId));
    }

    /**
     * Takes the first non-empty value of alertId, id and notificationId. optString gives an empty
     * string for a missing key, so a payload with none of them yields the empty id that the checks
     * here treat as invalid.
     */
    public static String getAlertId(JSONObject payload) {
        String value = payload.optString("alertId");
        if (value.isEmpty()) value = payload.optString("id");
        if (value.isEmpty()) value = payload.optString("notificationId");
        return value.replaceFirst("^emergency:", "");
    }

    /**
     * Only payloads whose source is "user" can expire. For them, a missing expiresAt reads as 0
     * and counts as expired; payloads from other sources never expire here.
     */
    public static boolean isUserExpired(JSONObject payload) {
        return "user".equals(payload.optString("source"))
            && payload.optLong("expiresAt", 0L) <= System.currentTimeMillis();
    }

    /**
     * Shows a pending alert the user has not acknowledged when the activity starts without an
     * alert of its own, for example after a blocked background launch.
     */
    public static void initialize(MainActivity activity) {
        Intent intent = activity.getIntent();
        // An intent that already carries a payload keeps it, so an explicit alert launch is not
        // replaced by the stored one.
        if (intent == null || intent.hasExtra("emergency_payload")) return;
        JSONObject pending = loadPendingAlert(activity);
        if (pending != null && shouldPresent(activity, pending)) {
            // The added extras make this launch intent look like one that arrived with the alert.
            intent.putExtra("chat_emergency_alert", true).putExtra("emergency_payload", pending.toString());
        }
    }

    /**
     * The flag is stored per id, and passing false lets shouldPresent show the alert again. An
     * empty id is ignored.
     */
    public static synchronized void setAcknowledged(Context context, String alertId, boolean acknowledged) {
        if (alertId.isEmpty()) return;
        context.getSharedPreferences(ACKNOWLEDGED_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(alertId, acknowledged).commit();
    }

    /** An alert is presented when it has an id, is not expired or dismissed, and is unacknowledged. */
    public static synchronized boolean shouldPresent(Context context, JSONObject payload) {
        String id = getAlertId(payload);
        return !id.isEmpty() && !isUserExpired(payload) && !isAlertDismissed(context, id)
            && !context.getSharedPreferences(ACKNOWLEDGED_PREFS, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    /** Stops the siren of whatever alert is sounding. */
    public static void stopAlarm(Context context) {
        context.stopService(new Intent(context, EmergencySirenService.class));
    }

    public static void createChannels(Context context) {
        // NotificationChannel exists only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            NotificationChannel channel = NotificationChannels.createMessagesChannel();
            NotificationChannels.setMessagesDescription(channel);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            // Bypassing Do Not Disturb is requested only when the app holds notification policy
            // access.
            if (manager.isNotificationPolicyAccessGranted()) channel.setBypassDnd(true);
            manager.createNotificationChannel(channel);
        } catch (RuntimeException exception) {
            BackgroundServiceController.reportDeferred(
                context,
                "push",
                "notification_channel_failed",
                exception
            );
        }
    }
}
