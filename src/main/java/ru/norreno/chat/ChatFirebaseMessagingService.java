/*
 * Receives Firebase Cloud Messaging pushes through the Capacitor push plugin's messaging service
 * and turns some of them into native Android notifications. onMessageReceived first decrypts
 * messages whose "transport" field marks an encrypted envelope, then branches on the "type" field.
 * Incoming-call messages become a CallStyle notification with open, answer and decline activity
 * intents. Call-end messages mark the call suppressed, and emergency messages go to
 * showEmergencyAlert. Everything else is forwarded to the plugin. Notifications are posted while
 * holding a lock on CallSuppression.class or EmergencyAlerts.class, and the suppression or
 * dismissal state is rechecked under that lock.
 */
package ru.norreno.chat;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class ChatFirebaseMessagingService extends MessagingService {
    /**
     * Android vibration pattern in milliseconds, alternating wait and buzz: no initial delay, buzz
     * 700, pause 350, buzz 700, pause 350, buzz 1000. Used by both the incoming-call channel and
     * each call notification.
     */
    public static final long[] vibrationPattern = new long[] {
        0,
        700,
        350,
        700,
        350,
        1000,
    };

    @Override
    public final void onNewToken(String fcmToken) {
        // The token is kept in PushRegistry for native use and is also handed to the plugin so its
        // listeners see the refreshed token.
        PushRegistry.storeFcmToken(this, fcmToken);
        PushNotificationsPlugin.onNewToken(fcmToken);
    }

    @Override
    public final void onDeletedMessages() {
        // FCM calls this when pending messages were dropped on its side. Nothing is recovered
        // here; background work is rescheduled instead.
        BackgroundServiceController.rescheduleAll(this, false);
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Keep the untouched message; the non-encrypted path forwards the original message, not
        // this map.
        Map<String, String> rawData = message.getData();
        Map<String, String> data = rawData;
        // Only a "transport" value equal to PushRegistry.TRANSPORT_ID counts as encrypted. Any
        // other value, including a missing one, takes the plain path.
        boolean encryptedEnvelope = PushRegistry.TRANSPORT_ID.equals(rawData.get("transport"));
        if (encryptedEnvelope) {
            try {
                data = PushEnvelopeCrypto.decryptEnvelope(this, data);
                // A null result drops the message silently, while a thrown error drops it and also
                // reschedules background work.
                if (data == null) return;
            } catch (Exception ignored) {
                BackgroundServiceController.rescheduleAll(this, false);
                return;
            }
        }
        String type = data.get("type");
        // Four spellings of the incoming-call type are accepted.
        if ("call_incoming".equals(type) || "incoming_call".equals(type) || "call_invite".equals(type) || "call.invite".equals(type)) {
            String callId = firstNonEmpty(data.get("callId"), data.get("call_id")).trim();
            // The id is capped at 128 characters, so suppression lookups and the hash-derived ids
            // below work on bounded input.
            if (callId.length() > 128) callId = callId.substring(0, 128);
            // An empty id, or one already suppressed because a cancel arrived first, shows
            // nothing.
            if (callId.isEmpty() || CallSuppression.isCallSuppressed(this, callId)) return;
            String expiresTtl = firstNonEmpty(data.get("expiresAt"), data.get("expires_at"));
            try {
                long expiresAt = Long.parseLong(expiresTtl);
                // Values below 10,000,000,000 are taken as epoch seconds, e.g. 5000 becomes
                // 5,000,000 ms. A missing or non-numeric value throws, is caught, and the call is
                // still shown.
                if (expiresAt > 0 && expiresAt < 10_000_000_000L) expiresAt *= 1000L;
                if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) return;
            } catch (Exception ignored) {}
            String videoValue = firstNonEmpty(data.get("isVideo"), data.get("is_video"), data.get("video"));
            // Video when the flag is "true", "1" or "yes", or when the first non-empty kind field
            // equals "video", case-insensitive. Anything else means audio.
            boolean isVideo =
                "true".equalsIgnoreCase(videoValue) ||
                    "1".equals(videoValue) ||
                    "yes".equalsIgnoreCase(videoValue) ||
                    "video".equalsIgnoreCase(firstNonEmpty(data.get("callKind"), data.get("kind"), data.get("call_kind"), data.get("callType"), data.get("call_type"), data.get("media")));
            String title = "В.Чат";
            String body = isVideo ? "Входящий видеозвонок" : "Входящий аудиозвонок";
            // hashCode % 50000 lies in -49999..49999, so the id lands in 930000..979999. The same
            // callId always maps to the same id, so a repeated invite replaces its earlier
            // notification.
            int notificationId = 930000 + Math.abs(callId.hashCode() % 50000);
            Person caller = new Person.Builder().setName(title).setBot(false).setImportant(true).build();

            createIncomingCallChannel(this);
            // The absolute deadline is carried in every call intent, so the receiving screen can
            // tell when the ring window has passed.
            long expiresAbsoluteAt = System.currentTimeMillis() + computeTimeoutMillis(data);
            // Each action gets its own request code in createCallPendingIntent, so these three
            // intents do not overwrite each other's extras.
            PendingIntent openIntent = createCallPendingIntent(callId, isVideo, "open", notificationId, expiresAbsoluteAt);
            PendingIntent answerIntent = createCallPendingIntent(callId, isVideo, "answer", notificationId, expiresAbsoluteAt);
            PendingIntent declineIntent = createCallPendingIntent(callId, isVideo, "decline", notificationId, expiresAbsoluteAt);

            String summary = "Входящий звонок";
            String detail = "Откройте В.Чат, чтобы ответить";

            // Redacted variant shown on the lock screen.
            NotificationCompat.Builder lockScreenBuilder = new NotificationCompat.Builder(this, "chat_incoming_calls_v3")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(summary)
                .setContentText(detail)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // Set below as the public version, so a locked screen shows this generic text instead
            // of the call details.
            Notification lockScreen = lockScreenBuilder.build();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "chat_incoming_calls_v3")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(title)
                .setContentText(body);
            // CallStyle.forIncomingCall needs both intents; these checks fail with a named message
            // instead of inside the library.
            Objects.requireNonNull(declineIntent, "declineIntent is required");
            Objects.requireNonNull(answerIntent, "answerIntent is required");
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent));
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setPublicVersion(lockScreen);
            builder.setContentIntent(openIntent);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            // Sound and vibration set on the builder apply where channels do not exist. From
            // Android 8 the channel's own settings govern.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            builder.setVibrate(vibrationPattern);
            // The system removes the notification after the ring window, which is 15 to 120
            // seconds or less if the message expires sooner.
            builder.setTimeoutAfter(computeTimeoutMillis(data));
            // Full-screen launch is requested only when the platform permits it; otherwise the
            // call shows as a heads-up notification.
            if (canShowFullScreenIntent(this)) {
                builder.setFullScreenIntent(openIntent, true);
            }
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) try {
                synchronized (CallSuppression.class) {
                    // Rechecked under the class lock: a cancel processed after the first check
                    // must still stop the notification from being posted.
                    if (CallSuppression.isCallSuppressed(this, callId)) return;
                    Notification notification = builder.build();
                    // FLAG_INSISTENT repeats the ringtone until the notification is opened or
                    // removed.
                    notification.flags |= Notification.FLAG_INSISTENT;
                    manager.notify(notificationId, notification);
                }
            } catch (SecurityException securityException) {
                // notify can throw SecurityException when notification permission is missing. It
                // is logged and the invite is dropped.
                Log.w("ChatFCM", "Incoming call notification permission denied", securityException);
            }
            return;
        }

        if ("call_cancelled".equals(type) ||
            "call_canceled".equals(type) ||
            "call_ended".equals(type) ||
            "call.end".equals(type)) {
            String callId = firstNonEmpty(data.get("callId"), data.get("call_id")).trim();
            if (callId.length() > 128) callId = callId.substring(0, 128);
            // Suppression does not remove an already posted notification here. It makes later
            // checks for this id, including the one under the lock, return early.
            CallSuppression.suppressCall(this, callId);
            return;
        }

        if ("emergency_alert".equals(type)) {
            showEmergencyAlert(this, data);
            return;
        }

        if ("emergency_cancel".equals(type)) {
            // The "emergency:" prefix is stripped, so an id copied from a notification tag matches
            // the plain alert id.
            String alertId = firstNonEmpty(data.get("alertId"), data.get("id"), data.get("notificationId")).replaceFirst("^emergency:", "");
            EmergencyAlerts.dismissAlert(this, alertId);
            // Tells the web layer the alert ended, in addition to the native dismissal.
            NativeBridgePlugin.dispatchEmergencyCancelled(alertId);
            return;
        }

        if ("live_location_refresh".equals(type)) {
            String chatId = firstNonEmpty(data.get("chatId"), data.get("chat_id"));
            String shareId = firstNonEmpty(data.get("shareId"), data.get("share_id"));
            // This message type asks for a fresh point of the given live location share.
            LiveLocationService.stopShare(this, chatId, shareId, null);
            return;
        }

        if (encryptedEnvelope) {
            // For payloads the native side displays, a receipt is stored and "nativeDisplayed" is
            // set before forwarding. This requires the decrypted map to be mutable. A storage
            // failure only reschedules work and does not stop forwarding.
            if ("true".equals(data.get("nativeVisible"))) {
                try {
                    PushInboxHelper.storeReceipt(this, data);
                } catch (Exception storeError) {
                    BackgroundServiceController.rescheduleAll(this, false);
                }
                data.put("nativeDisplayed", "true");
            }
            // Hand the decrypted payload to the plugin as a regular remote message.
            PushNotificationsPlugin.sendRemoteMessage(new RemoteMessage.Builder("native").setData(data).build());
            BackgroundServiceController.rescheduleAll(this, false);
        } else {
            // Plain messages reach the plugin unchanged.
            PushNotificationsPlugin.sendRemoteMessage(message);
        }
    }

    /**
     * Shows an emergency alert in several layers: it checks expiry and dismissal, creates
     * channels, builds a normalized payload and saves it as pending, wakes the screen, and tries
     * to start the siren service. It then posts a colorized ongoing notification and, where
     * full-screen intents are allowed, tries three ways to open MainActivity. Any early return
     * skips everything after it, including the launch attempts.
     */
    public static void showEmergencyAlert(Context context, Map<String, String> data) {
        JSONObject eventPayload = new JSONObject(data);
        // Expiry and dismissal are first judged on the raw message before any work is done.
        if (EmergencyAlerts.isUserExpired(eventPayload)) return;
        String eventId = EmergencyAlerts.getAlertId(eventPayload);
        if (EmergencyAlerts.isAlertDismissed(context, eventId)) return;
        // Two channels are created: v2 plays an alarm sound itself, while v3 is silent for when
        // the siren service plays the sound separately. A channel failure is logged and the alert
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    NotificationChannel alarmChannel = new NotificationChannel("chat_emergency_v2", "Экстренные уведомления", NotificationManager.IMPORTANCE_HIGH);
                    alarmChannel.setDescription("Экстренные уведомления со звуком тревоги");
                    alarmChannel.enableVibration(true);
                    alarmChannel.setVibrationPattern(new long[] {
                        0,
                        800,
                        200,
                        800,
                        200,
                        1200,
                    });
                    alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    // Devices with no default alarm tone fall back to the notification tone.
                    if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    alarmChannel.setSound(
                        sound,
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    );
                    // Bypassing Do Not Disturb is requested only when the app holds notification
                    // policy access.
                    if (manager.isNotificationPolicyAccessGranted()) {
                        alarmChannel.setBypassDnd(true);
                    }
                    manager.createNotificationChannel(alarmChannel);
                    NotificationChannel silentChannel = new NotificationChannel("chat_emergency_v3", "Экстренные уведомления без звука", NotificationManager.IMPORTANCE_HIGH);
                    silentChannel.setDescription("Экстренные уведомления, когда сирена звучит отдельно");
                    silentChannel.setSound(null, null);
                    silentChannel.enableVibration(true);
                    silentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    manager.createNotificationChannel(silentChannel);
                }
            } catch (Exception channelError) {
                Log.w("ChatFCM", "emergency notification channel failed", channelError);
            }
        }

        // The shade title and the in-app modal title are resolved separately. With only
        // "title":"X", both become "X"; with no title keys, both get the default.
        String title = firstNonEmpty(data.get("notificationTitle"), data.get("pushTitle"), data.get("title"));
        if (title.isEmpty()) title = "Экстренное уведомление | В.Чат";
        String modalTitle = firstNonEmpty(
            data.get("noticeTitle"),
            data.get("modalTitle"),
            data.get("displayTitle"),
            data.get("title")
        );
        if (modalTitle.isEmpty()) modalTitle = title;
        String content = trustedEmergencyBody(data);
        if (content.isEmpty()) content = "";
        String color = normalizedEmergencyColor(data.get("color"));
        JSONObject normalizedPayload = new JSONObject();
        try {
            // Every non-null key and value is copied first, then the fixed fields below overwrite
            // them, so the app always sees type, title, content and color in normalized form.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) normalizedPayload.put(
                    entry.getKey(),
                    entry.getValue()
                );
            }
            normalizedPayload.put("type", "emergency_alert");
            normalizedPayload.put("emergency", "true");
            normalizedPayload.put("title", modalTitle);
            normalizedPayload.put("noticeTitle", modalTitle);
            normalizedPayload.put("modalTitle", modalTitle);
            normalizedPayload.put("content", content);
            normalizedPayload.put("body", content);
            normalizedPayload.put("color", color);
            if (EmergencyAlerts.getAlertId(normalizedPayload).isEmpty()) {
                // Without any id, one is derived from the title and content, so the same text
                // yields the same "system:" id each time.
                normalizedPayload.put("alertId", "system:" + Math.abs((modalTitle + ":" + content).hashCode()));
            }
        } catch (Exception ignored) {}
        String payload = normalizedPayload.toString();
        JSONObject verifiedPayload;
        try {
            // The payload is parsed back from its string form. If the save is refused or parsing
            // fails, nothing is shown. The id is re-read so that a generated id is used from here
            // on.
            verifiedPayload = new JSONObject(payload);
            if (!EmergencyAlerts.savePendingAlert(context, verifiedPayload)) return;
            eventId = EmergencyAlerts.getAlertId(verifiedPayload);
        } catch (Exception ignored) {
            return;
        }
        // Request codes fall in 0..9999 and are stable per alert id.
        int requestCode = Math.abs(eventId.hashCode() % 10_000);

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                int wakeFlags =
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE;
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeFlags, "chat:emergency_alert");
                // The wake lock turns the screen on and is released by its 30-second timeout.
                wakeLock.acquire(30_000);
            }
        } catch (Exception wakeLockError) {
            Log.w("ChatFCM", "emergency wake lock failed", wakeLockError);
        }

        // Whether the siren service started decides the channel and whether the notification makes
        // sound itself.
        boolean sirenStarted = EmergencySirenService.startAlert(
            context,
            eventId,
            eventPayload.optLong("expiresAt", 0L)
        );
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setData(EmergencyAlerts.buildAlertUri(eventId));
        launchIntent.putExtra("chat_emergency_alert", true);
        launchIntent.putExtra("emergency_payload", payload);
        // These extras come from the raw message and can be empty when the id was generated. The
        // generated id is in the payload and the data URI.
        launchIntent.putExtra("id", firstNonEmpty(data.get("alertId"), data.get("id"), data.get("notificationId")));
        launchIntent.putExtra("alertId", firstNonEmpty(data.get("alertId"), data.get("id")));
        launchIntent.putExtra("title", modalTitle);
        launchIntent.putExtra("content", content);
        launchIntent.putExtra("body", content);
        launchIntent.putExtra("color", color);
        launchIntent.putExtra("emergency_request_code", requestCode);
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // On Android 15 and later, the pending intent is explicitly allowed to start the activity
        // from the background.
        Bundle activityOptions =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                ? ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
                : null;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request
        // code, so a re-sent alert carries its newest payload.
        PendingIntent contentIntent =
            PendingIntent.getActivity(
                context,
                requestCode,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_IMMUTABLE,
                activityOptions
            );
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarmSound == null) alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // v3 is the silent channel, so the siren is not doubled by a channel sound.
        String channelId = sirenStarted ? "chat_emergency_v3" : "chat_emergency_v2";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(title)
            .setContentText(content);
        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle().bigText(content);
        builder.setStyle(notificationStyle);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        // Maps the normalized color name to ARGB. Unknown names are normalized to red, e.g. "Gray"
        // becomes "grey" and 0xff65748b, while "purple" becomes red 0xffdc2626.
        builder.setColor(normalizedEmergencyColor(color).equals("black") ? 0xff000000 : normalizedEmergencyColor(color).equals("white") ? 0xffffffff : normalizedEmergencyColor(color).equals("blue") ? 0xff0075ff : normalizedEmergencyColor(color).equals("yellow") ? 0xfff59e0b : normalizedEmergencyColor(color).equals("green") ? 0xff10b981 : normalizedEmergencyColor(color).equals("grey") ? 0xff65748b : 0xffdc2626);
        builder.setColorized(true);
        // The siren service plays its own sound when it started.
        builder.setSound(sirenStarted ? null : alarmSound);
        builder.setVibrate(new long[] {
            0,
            800,
            200,
            800,
            200,
            1200,
        });

        if (canShowFullScreenIntent(context)) {
            builder.setFullScreenIntent(contentIntent, true);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) try {
            synchronized (EmergencyAlerts.class) {
                // Rechecked under the lock so a dismissal that arrives meanwhile prevents posting
                // and skips the launch attempts below.
                if (EmergencyAlerts.isAlertDismissed(context, eventId)) return;
                if ("user".equals(eventPayload.optString("source"))) {
                    // Only user-sourced alerts expire automatically. For example, expiresAt 5
                    // seconds ahead gives a 5000 ms timeout, and a past value gives 1 ms.
                    builder.setTimeoutAfter(Math.max(1L, eventPayload.optLong("expiresAt") - System.currentTimeMillis()));
                }
                // All emergency notifications share id 870000 and are told apart by the
                // "emergency:" tag, which emergency_cancel strips again.
                manager.notify("emergency:" + eventId, 870_000, builder.build());
            }
        } catch (SecurityException securityException) {
            Log.w("ChatFCM", "Emergency notification permission denied", securityException);
        }

        // Three independent attempts to bring up the alert screen: an alarm-clock trigger 350 ms
        // later, sending the pending intent, and a direct activity start. Each failure is only
        // logged.
        if (canShowFullScreenIntent(context)) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    long triggerAt = System.currentTimeMillis() + 350L;
                    alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(triggerAt, contentIntent),
                        contentIntent
                    );
                }
            } catch (Exception alarmError) {
                Log.w("ChatFCM", "emergency alarm fallback failed", alarmError);
            }
            try {
                contentIntent.send();
            } catch (Exception directIntentError) {
                Log.w("ChatFCM", "emergency fullscreen pending intent blocked", directIntentError);
            }
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } catch (Exception direct) {
                Log.w("ChatFCM", "emergency activity direct start blocked", direct);
            }
        }
    }

    /**
     * The first non-empty body wins, in this order of keys. The result is "" when none is set.
     */
    private static String trustedEmergencyBody(Map<String, String> data) {
        return firstNonEmpty(
            data.get("noticeBody"),
            data.get("notice_body"),
            data.get("notificationBody"),
            data.get("notification_body"),
            data.get("pushBody"),
            data.get("push_body"),
            data.get("modalBody"),
            data.get("modal_body"),
            data.get("displayBody"),
            data.get("display_body"),
            data.get("content"),
            data.get("body"),
            data.get("message"),
            data.get("text")
        );
    }

    /**
     * Trims and lowercases the input, treats "gray" as "grey", and returns one of seven names.
     * Null and unknown values give "red".
     */
    private static String normalizedEmergencyColor(String value) {
        String color = value == null ? "" : value.trim().toLowerCase();
        if ("gray".equals(color)) color = "grey";
        switch (color) {
            case "black":
            case "blue":
            case "green":
            case "grey":
            case "red":
            case "white":
            case "yellow":
                return color;
            default:
                return "red";
        }
    }

    /**
     * Builds the activity intent for one call action. The request code lies in 980000..1029999 and
     * depends on both callId and action, so open, answer and decline for one call coexist.
     */
    public final PendingIntent createCallPendingIntent(
        String callId,
        boolean isVideo,
        String action,
        int notificationId,
        long expiresAt
    ) {
        Intent intent = CallForegroundService.buildCallIntent(this, callId, "В.Чат", isVideo, action, notificationId);
        intent.putExtra("call_expires_at", expiresAt);
        Bundle activityOptions =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                ? ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle()
                : null;
        int requestCode = Math.abs((callId + ":" + action).hashCode() % 50000) + 980000;
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
            activityOptions
        );
    }

    /**
     * Never returns null, so callers can trim or compare the result without checks.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Ring window in milliseconds. A timeout of 300 seconds is clamped to 120000 ms and 5 seconds
     * becomes 15000 ms. A non-numeric timeout leaves 60 seconds. An expiresAt 10 seconds away
     * shortens the window to 10000 ms, and a past expiresAt gives the floor of 1000 ms.
     */
    public static long computeTimeoutMillis(Map<String, String> data) {
        long timeoutSeconds = 60;
        try {
            timeoutSeconds = Long.parseLong(firstNonEmpty(data.get("timeoutSeconds"), data.get("timeout_seconds"), "60"));
        } catch (Exception ignored) {}
        long timeoutMs = Math.max(15, Math.min(120, timeoutSeconds)) * 1000L;
        try {
            long expiresAt = Long.parseLong(firstNonEmpty(data.get("expiresAt"), data.get("expires_at")));
            // Small values are epoch seconds rather than milliseconds.
            if (expiresAt > 0 && expiresAt < 10_000_000_000L) expiresAt *= 1000L;
            if (expiresAt > 0) timeoutMs = Math.min(timeoutMs, Math.max(1000, expiresAt - System.currentTimeMillis()));
        } catch (Exception ignored) {}
        return timeoutMs;
    }

    /**
     * Creates the incoming-call channel on Android 8 and later. It uses the ringtone with ringtone
     * audio usage and the shared vibration pattern, and failures are only logged.
     */
    public static void createIncomingCallChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel("chat_incoming_calls_v3", "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Входящие аудио- и видеозвонки");
            channel.enableVibration(true);
            channel.setVibrationPattern(vibrationPattern);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            );
            manager.createNotificationChannel(channel);
        } catch (Exception exception) {
            Log.w("ChatFCM", "Incoming call notification channel failed", exception);
        }
    }

    public static boolean canShowFullScreenIntent(Context context) {
        // Before Android 14, full-screen intents need no runtime check. From then on, the
        // NotificationManager's permission answer decides, and any error counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.canUseFullScreenIntent();
        } catch (Exception ignored) {
            return false;
        }
    }
}
