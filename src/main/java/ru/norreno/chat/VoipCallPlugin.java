/*
 * Bridges a web call UI to Android's call surfaces through a Capacitor plugin whose
 * JavaScript-facing methods and static helpers show, place, mark and end calls. An incoming call
 * first goes to the system Telecom framework through CallConnectionService. When that attempt
 * returns false (API below 26 or any exception), the same data is shown as a high-importance
 * full-screen notification instead. Both paths carry chatId, isVideo and the caller name. The
 * notification channel and the fixed notification id are the state shared between showing and
 * dismissing.
 */
package ru.norreno.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Groups the two Android permissions the notification path relies on under Capacitor aliases.
 */
@CapacitorPlugin(
    name = "VoipCall",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { "android.permission.POST_NOTIFICATIONS" }
        ),
        @Permission(
            alias = "wakeup",
            strings = { "android.permission.WAKE_LOCK" }
        )
    }
)
public class VoipCallPlugin extends Plugin {

    // An existing channel's sound and vibration cannot be changed by creating it again, so the
    // settings in createCallChannel apply only under an id not yet created on the device.
    private static final String CHANNEL_CALL = "chat_call_v3";
    // Package-visible single id: each incoming-call notification replaces the previous one instead
    // of stacking, and cancelling by this id removes whichever one is showing.
    static final int    CALL_NOTIF_ID = 7001;

    // Runs when Capacitor loads the plugin, so the channel and phone account exist before a call
    // arrives. The static helpers create both again on demand because they can run without this
    // instance.
    @Override
    public void load() {
        // Создаём канал уведомлений
        createCallChannel(getContext());
        // Регистрируем ConnectionService как PhoneAccount (API 26+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CallConnectionService.registerPhoneAccount(getContext());
        }
    }

    // ---- Входящий звонок через Telecom ----

    // Регистрируем входящий звонок через telecom (ConnectionService).
    // Любое исключение → безопасный откат на уведомление.
    private static boolean tryTelecomIncoming(Context ctx, String callerName, String chatId, boolean isVideo) {
        // Below API 26 Telecom is skipped, and false sends presentIncomingCall to the notification
        // fallback. Any exception from registration or addNewIncomingCall also returns false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return false;
        try {
            CallConnectionService.registerPhoneAccount(ctx);
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            PhoneAccountHandle handle = CallConnectionService.getHandle(ctx);
            // Данные звонка для ConnectionService
            android.os.Bundle callExtras = new android.os.Bundle();
            // Nulls become empty strings, so the connection service reads non-null values for
            // these keys.
            callExtras.putString("chatId", chatId != null ? chatId : "");
            callExtras.putBoolean("isVideo", isVideo);
            callExtras.putString("callerName", callerName != null ? callerName : "");
            // Extras для добавления звонка
            android.os.Bundle attrs = new android.os.Bundle();
            attrs.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            // The nested bundle under EXTRA_INCOMING_CALL_EXTRAS is the part Telecom hands on with
            // the incoming connection request.
            attrs.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);
            // Добавляем звонок — Telecom вызовет CallConnectionService.onCreateIncomingConnection.
            tm.addNewIncomingCall(handle, attrs);
            // True means only that Telecom accepted the request without throwing, not that any
            // call UI appeared.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Исходящий звонок через ConnectionService (вне Activity) ----

    // Пробуем запустить исходящий звонок через TelecomManager.placeCall().
    private static boolean tryTelecomOutgoing(Context ctx, String chatId, boolean isVideo, String peerName) {
        // Same API-level and exception rules as the incoming path; the result tells only whether
        // placeCall threw.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return false;
        try {
            CallConnectionService.registerPhoneAccount(ctx);
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            PhoneAccountHandle handle = CallConnectionService.getHandle(ctx);
            // chatId/isVideo/callerName кладём в extras исходящего звонка
            android.os.Bundle extras = new android.os.Bundle();
            extras.putString("chatId", chatId != null ? chatId : "");
            extras.putBoolean("isVideo", isVideo);
            extras.putString("callerName", peerName != null ? peerName : "");
            android.os.Bundle attrs = new android.os.Bundle();
            attrs.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            // Outgoing data travels under EXTRA_OUTGOING_CALL_EXTRAS, and the peer name is stored
            // under the same callerName key that the incoming path uses.
            attrs.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
            // sip:wchat — фиктивный адрес звонка
            tm.placeCall(android.net.Uri.fromParts("sip", "wchat", null), attrs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Запуск исходящего звонка через Telecom; результат на ответ не влияет.
    @PluginMethod
    public void startOutgoingCall(PluginCall call) {
        // The boolean result is ignored: the promise resolves even when Telecom is unavailable, so
        // the web side gets no signal that no system call was placed.
        tryTelecomOutgoing(
            getContext(),
            call.getString("chatId", ""),
            Boolean.TRUE.equals(call.getBoolean("isVideo", false)),
            call.getString("peerName", "В.Чат")
        );
        call.resolve();
    }

    // Показать входящий звонок через Telecom; если Telecom недоступен — уведомление.
    public static void presentIncomingCall(Context ctx, String callerName, String chatId, boolean isVideo) {
        // The notification is shown only after Telecom refused, so this method never shows both
        // for one call.
        if (!tryTelecomIncoming(ctx, callerName, chatId, isVideo)) {
            showIncomingCallNotification(ctx, callerName, chatId, isVideo);
        }
    }

    // ---- Каналы уведомлений ----

    private static void createCallChannel(Context ctx) {
        // Channels exist only from API 26. On older versions the builder's own sound, vibration
        // and priority settings in showIncomingCallNotification take effect instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;

        // Звук рингтона для канала.
        android.net.Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes audioAttr = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_CALL,
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH  // высокий — нужен для fullScreenIntent
        );
        channel.setSound(ringtoneUri, audioAttr);
        channel.enableVibration(true);
        // Pattern in milliseconds: wait 0, vibrate 500, pause 300, vibrate 500.
        channel.setVibrationPattern(new long[]{0, 500, 300, 500});
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        channel.setBypassDnd(true);   // звонок звучит даже при DND

        // Creating a channel whose id already exists does not reset settings the user changed, so
        // calling this before each notification is harmless.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
    }

    // ---- Метод для вызова из TypeScript: показать уведомление о входящем ----

    // Показать входящий звонок по запросу из TS.
    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        // Defaults let the TypeScript side omit every field.
        String callerName = call.getString("callerName", "Входящий звонок");
        String chatId = call.getString("chatId", "");
        // Boolean.TRUE.equals turns a null from getBoolean into false, so a missing isVideo means
        // an audio call.
        boolean isVideo = Boolean.TRUE.equals(call.getBoolean("isVideo", false));
        Context ctx = getContext();
        // Будим экран (не только CPU).
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wl = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "chat:incoming_call");
        // The 20000 ms timeout releases the lock automatically, and nothing here releases it
        // earlier. The notification fallback acquires another lock of its own under the same tag.
        wl.acquire(20000);
        // The promise resolves whichever path was taken.
        presentIncomingCall(ctx, callerName, chatId, isVideo);
        call.resolve();
    }

    // Сигнал от Activity: звонок установлен — помечаем Telecom-соединение активным.
    @PluginMethod
    public void reportCallConnected(PluginCall call) {
        // Below API 26 there is no Telecom connection, so the call just resolves.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CallConnectionService.reportActive();
        }
        call.resolve();
    }

    // Завершить активный Telecom-звонок (hangup).
    @PluginMethod
    public void endManagedCall(PluginCall call) {
        // Same guard as reportCallConnected. The promise resolves without reporting whether
        // anything was ended.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CallConnectionService.endActive();
        }
        call.resolve();
    }

    // Builds three PendingIntents with request codes 1, 2 and 3. Accept and full-screen both
    // target MainActivity, and intent matching ignores extras. With a shared request code,
    // FLAG_UPDATE_CURRENT would merge them into one PendingIntent and overwrite the other's
    // extras.
    public static void showIncomingCallNotification(Context ctx, String callerName, String chatId, boolean isVideo) {
        // Static callers may reach this without load having run, so the channel is ensured first.
        // On API 26 and later, a notification posted to a missing channel is not shown.
        createCallChannel(ctx);

        // Intent принятия — открывает MainActivity
        Intent acceptIntent = new Intent(ctx, MainActivity.class);
        // Accept carries action=accept_call plus isVideo, whereas the full-screen intent carries
        // only incoming_call and chatId, so the activity can tell the two launches apart.
        acceptIntent.putExtra("action", "accept_call");
        acceptIntent.putExtra("chatId", chatId);
        acceptIntent.putExtra("isVideo", isVideo);
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent acceptPending = PendingIntent.getActivity(
            ctx, 1, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Intent отклонения
        Intent declineIntent = new Intent(ctx, CallActionReceiver.class);
        declineIntent.putExtra("action", "decline_call");
        declineIntent.putExtra("chatId", chatId);
        // Decline goes to a broadcast receiver rather than an activity, so rejecting the call does
        // not open the app.
        PendingIntent declinePending = PendingIntent.getBroadcast(
            ctx, 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Full-screen intent: запускает MainActivity экран входящего звонка
        Intent fullScreenIntent = new Intent(ctx, MainActivity.class);
        fullScreenIntent.putExtra("incoming_call", true);
        fullScreenIntent.putExtra("chatId", chatId);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent fullScreenPending = PendingIntent.getActivity(
            ctx, 3, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        android.net.Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // PRIORITY_MAX and the explicit sound and vibration matter on pre-26 devices, where the
        // channel is not used. setTimeoutAfter removes this ongoing notification after 60000 ms if
        // no button is pressed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_CALL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(isVideo ? "Видеозвонок" : "Входящий звонок")
            .setContentText(callerName)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Full-screen intent — открывает экран поверх блокировки
            .setFullScreenIntent(fullScreenPending, true)
            .setOngoing(true)
            .setAutoCancel(false)
            // setOnlyAlertOnce(false): каждый повторный show заново играет звонок+вибро
            .setOnlyAlertOnce(false)
            .setTimeoutAfter(60000)
            // Явно задаём звук и вибрацию и в самом уведомлении.
            .setSound(ringtoneUri)
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
            .setVibrate(new long[]{0, 500, 300, 500})
            .addAction(R.mipmap.ic_launcher, "Отклонить", declinePending)
            .addAction(R.mipmap.ic_launcher, "Ответить", acceptPending);

        // Будим экран на 20с для full-screen UI звонка.
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wl = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "chat:incoming_call");
        // The lock lasts 20000 ms, a third of the 60000 ms notification timeout, so the screen may
        // sleep while the notification is still ringing.
        wl.acquire(20000);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(CALL_NOTIF_ID, builder.build());
    }

    // ---- Метод из TypeScript: убрать уведомление ----

    @PluginMethod
    public void dismissIncomingCall(PluginCall call) {
        // Resolves right after the cancel; it does not touch any Telecom connection, which
        // endManagedCall handles.
        dismissIncomingCallNotification(getContext());
        call.resolve();
    }

    public static void dismissIncomingCallNotification(Context ctx) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing has no effect, so dismiss can be called repeatedly
        // or after the timeout.
        nm.cancel(CALL_NOTIF_ID);
    }
}
