/*
 * Keeps an SQLite table of push receipts keyed by owner and event, and turns them into chat
 * notifications. storeReceipt writes the incoming data map, passed through PayloadCodec.encrypt,
 * into the payload column, inserting each (owner, event) pair only once, and then calls
 * deliverPendingReceipts. deliverPendingReceipts reads back up to 32 of the oldest payloads, shows
 * each one through showMessageNotification and nulls the payload, so the row stays behind as a
 * delivery mark that getPendingEvents and acknowledgeEvents then read and flag. Chat notifications
 * use the tag "native:owner:chatId" with id 1. The shared preferences "native_push_order_v1" hold,
 * per tag, the highest message id shown and, under "read:" plus the tag, the highest message id
 * read; markRead and showMessageNotification both rely on them. storeReceipt, acknowledgeEvents,
 * getPendingEvents, clearOwner and markRead are synchronized on the class, and each opens and
 * closes its own helper.
 */
package ru.norreno.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Хранилище полученных push-уведомлений: полезная нагрузка хранится до показа уведомления,
// после показа остаётся только отметка о доставке.
public final class PushInboxHelper extends SQLiteOpenHelper {
    /**
     * Zero means "no message id": only ids above it take part in read and order checks.
     */
    public static final int NO_MESSAGE_ID = 0;

    /**
     * Schema version 2: a new database goes through onCreate, and an existing version-1 database
     * goes through onUpgrade, which adds the acked column.
     */
    public PushInboxHelper(Context context) {
        super(
                    context,
                    "native_push_inbox_v1.db",
                    null,
                    2
            );
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The primary key on (owner, event) is what lets storeReceipt's CONFLICT_IGNORE insert
        // drop a repeated event. payload is nullable because a shown row keeps only its key,
        // created time and acked flag. acked starts at 0.
        db.execSQL(
                    "CREATE TABLE receipts(" +
                            "owner TEXT NOT NULL," +
                            "event TEXT NOT NULL," +
                            "payload TEXT," +
                            "created INTEGER NOT NULL," +
                            "acked INTEGER NOT NULL DEFAULT 0," +
                            "PRIMARY KEY(owner,event)" +
                            ")"
            );
    }

    @Override
    public final void onUpgrade(
                        SQLiteDatabase db,
                        int oldVersion,
                        int newVersion
                )
    {
        // Only the step from 1 to 2 is known, and any other pair of versions throws, so opening
        // fails instead of running against an unknown schema.
        if (
                        oldVersion != 1 ||
                        newVersion != 2
        ) {
            throw new IllegalStateException("Unknown push schema");
        }
        // Rows already in a version-1 database get acked = 0 from the DEFAULT, so their delivery
        // marks show up as pending in getPendingEvents.
        db.execSQL(
                    "ALTER TABLE receipts ADD COLUMN acked INTEGER NOT NULL DEFAULT 0"
           );
    }

    // Отмечает события уже показанных уведомлений как подтверждённые.
    public static synchronized void acknowledgeEvents(
                        Context context,
                        String owner,
                        JSONArray events
                )
    {
        try (var helper = new PushInboxHelper(context)) {
            var values = new ContentValues();
            values.put("acked", 1);
            // Each element is read with optString as an event id. An empty array leaves the table
            // unchanged.
            for (int index = 0; index < events.length(); index++) {
                // The condition payload IS NULL limits acknowledgement to rows already shown. A
                // listed event whose payload is still waiting keeps acked = 0, and an unknown
                // event matches no row.
                helper.getWritableDatabase().update(
                            "receipts",
                            values,
                            "owner=? AND event=? AND payload IS NULL",
                            new String[]{owner, events.optString(index)}
                     );
            }
        }
    }

    // Показанные, но ещё не подтверждённые события владельца (не больше 100, от старых к новым).
    public static synchronized JSONArray getPendingEvents(
                        Context context,
                        String owner
                )
    {
        var events = new JSONArray();
        try (var helper = new PushInboxHelper(context)) {
            // Oldest marks come first, by created. Because acknowledged rows drop out of the
            // query, any rows past the first 100 are returned by a later call once earlier ones
            // are acknowledged or pruned.
            try (
                        var cursor = helper.getReadableDatabase().rawQuery(
                                            "SELECT event FROM receipts WHERE owner=? AND payload IS NULL AND acked=0 ORDER BY created LIMIT 100",
                                            new String[]{owner}
                                 )
                ) {
                while (cursor.moveToNext()) {
                    events.put(cursor.getString(0));
                }
            }
        }
        return events;
    }

    // Сохраняет зашифрованную полезную нагрузку и сразу пытается показать ожидающие уведомления.
    public static synchronized void storeReceipt(
                        Context context,
                        Map<String, String> data
                ) throws
                    IOException,
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    UnrecoverableKeyException,
                    CertificateException,
                    BadPaddingException,
                    IllegalBlockSizeException,
                    NoSuchPaddingException,
                    JSONException
    {
        // The owner comes from "recipientUserId" and the event id from "notificationId" in the
        // push data.
        var owner = data.get("recipientUserId");
        var event = data.get("notificationId");
        // A receipt for an account that PushRegistry does not report, or one without an event id,
        // is dropped without a trace in the table.
        if (
                        !PushRegistry.hasAccount(context, owner) ||
                        event == null ||
                        event.isEmpty()
        ) {
            return;
        }
        try (var helper = new PushInboxHelper(context)) {
            var values = new ContentValues();
            values.put("owner", owner);
            values.put("event", event);
            // The entire data map is stored as a JSON string passed through PayloadCodec.encrypt.
            // deliverPendingReceipts reverses this with decrypt and rebuilds the map.
            values.put(
                        "payload",
                        PayloadCodec.encrypt(new JSONObject(data).toString())
                   );
            // created, in epoch milliseconds, drives the delivery order, the 30-day pruning and
            // the cap of 1000 shown rows.
            values.put(
                        "created",
                        System.currentTimeMillis()
                   );
            // Повторно пришедшее событие не перезаписывает уже сохранённую строку.
            helper.getWritableDatabase().insertWithOnConflict(
                        "receipts",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
            );
            // Delivery covers pending rows of every owner, not only this receipt, at most 32 per
            // call. Its retry result is discarded here, and a JSONException from it propagates to
            // the caller.
            helper.deliverPendingReceipts(context);
        }
    }

    // Показывает сохранённые уведомления. Показанная строка остаётся без полезной нагрузки как отметка о доставке.
    // Возвращает true, если что-то осталось для повторной попытки.
    public final boolean deliverPendingReceipts(Context context) throws
                    JSONException
    {
        var db = getWritableDatabase();
        // Rows older than 30 days are removed first, whether shown or not. 30L keeps the
        // arithmetic in long: 30·24·60·60·1000 = 2,592,000,000, which exceeds Integer.MAX_VALUE
        // (2,147,483,647).
        db.delete(
                    "receipts",
                    "created < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)}
                 );

        // Set when a row keeps its payload on purpose during this pass.
        var retry = false;
        // Rows are taken oldest first, 32 per pass. Any that do not fit stay in the table and are
        // caught by the final check below.
        try (
                    var cursor = db.rawQuery(
                                        "SELECT owner,event,payload FROM receipts WHERE payload IS NOT NULL ORDER BY created LIMIT 32",
                                        null
                             )
            ) {
            while (cursor.moveToNext()) {
                var owner = cursor.getString(0);
                var event = cursor.getString(1);

                // Строки учётных записей, которых больше нет на устройстве, удаляются.
                if (!PushRegistry.hasAccount(context, owner)) {
                    db.delete(
                                "receipts",
                                "owner=? AND event=?",
                                new String[]{
                                                    owner,
                                                    event
                                }
                         );
                    continue;
                }

                JSONObject payload;
                try {
                    // If decryption or JSON parsing fails, for any exception, the row is deleted
                    // rather than retried, so an unreadable payload never blocks later passes.
                    payload = new JSONObject(PayloadCodec.decrypt(cursor.getString(2)));
                } catch (Exception ignored) {
                    db.delete(
                                "receipts",
                                "owner=? AND event=?",
                                new String[]{
                                                    owner,
                                                    event
                                }
                         );
                    continue;
                }

                // optLong returns 0 when pushExpiresAt is missing or not numeric, and 0 is never
                // later than the current time, so such a payload counts as expired and is deleted.
                // Values stored as numeric strings are coerced.
                if (payload.optLong("pushExpiresAt") <= System.currentTimeMillis()) {
                    db.delete(
                                "receipts",
                                "owner=? AND event=?",
                                new String[]{
                                                    owner,
                                                    event
                                }
                         );
                    continue;
                }

                var notifications = NotificationManagerCompat.from(context);
                // При выключенных уведомлениях полезная нагрузка остаётся для повторной попытки.
                if (!notifications.areNotificationsEnabled()) {
                    // The payload stays, and the final check would report a retry anyway because
                    // the row still has a payload.
                    retry = true;
                    continue;
                }
                // Rebuilds the string map that storeReceipt serialized, in the shape
                // showMessageNotification expects.
                HashMap<String, String> data = new HashMap<>();
                for (var keys = payload.keys(); keys.hasNext(); ) {
                    var key = keys.next();
                    data.put(
                                key,
                                payload.getString(key)
                           );
                }

                // false comes from a blocked messages channel or a SecurityException from notify.
                // The row keeps its payload for the next pass. A true result also covers messages
                // skipped as already read or out of date, and those rows are then marked delivered
                // without anything being shown.
                if (!showMessageNotification(context, owner, event, data)) {
                    retry = true;
                    continue;
                }
                // The type defaults to "message" when absent, the same default that
                // showMessageNotification uses. The widget is updated only after a successful
                // show.
                if (
                                    "message".equals(
                                                data.getOrDefault(
                                                            "type",
                                                            "message"
                                               )
                                )
                ) {
                    ChatWidgetProvider.recordIncomingMessage(
                                context,
                                owner,
                                data
                           );
                }

                // Nulling the payload instead of deleting the row keeps the (owner, event) key. A
                // repeated push with the same event then hits CONFLICT_IGNORE and is not shown
                // again. acked stays 0, so the event is listed by getPendingEvents.
                var values = new ContentValues();
                values.putNull("payload");
                db.update(
                            "receipts",
                            values,
                            "owner=? AND event=?",
                            new String[]{owner, event}
                 );
            }
        }

        // Из показанных строк хранятся только 1000 последних — по ним отсеиваются повторы.
        db.execSQL(
                    "DELETE FROM receipts WHERE payload IS NULL AND rowid NOT IN " +
                            "(SELECT rowid FROM receipts ORDER BY created DESC LIMIT 1000)"
           );

        // Если остались непоказанные строки, нужна повторная попытка.
        try (
                    var cursor = db.rawQuery(
                                        "SELECT 1 FROM receipts WHERE payload IS NOT NULL LIMIT 1",
                                        null
                             )
            ) {
            // The result is true whenever any payload row remains, including rows beyond this
            // batch of 32 and rows kept because notifications were disabled or the show failed.
            retry |= cursor.moveToFirst();
        }
        return retry;
    }

    /**
     * A null owner clears every account: the where clause and its arguments both become null, so
     * each delete removes all rows.
     */
    public static synchronized void clearOwner(Context context, String owner) {
        var account = owner == null ? null : new String[]{owner};
        try (
                    var accounts = new BackgroundDatabase(context)
            ) {
            // This delete sits outside the try/catch below, so an exception from the "actions"
            // table of BackgroundDatabase reaches the caller.
            accounts.getWritableDatabase().delete(
                        "actions",
                        owner == null ? null : "owner=?",
                        account
                 );
        }
        // The catch for RuntimeException covers the receipts delete as well as the notification
        // loop.
        try (
                    var helper = new PushInboxHelper(context)
            ) {
            // Отметки о доставке удаляются вместе с учётной записью (или все, если owner == null),
            // затем снимаются её активные уведомления.
            helper.getWritableDatabase().delete(
                        "receipts",
                        owner == null ? null : "owner=?",
                        account
                 );
            var notifications = context.getSystemService(NotificationManager.class);
            // The trailing colon in the prefix keeps owners apart: clearing owner "1" matches
            // "native:1:5" but not "native:12:5".
            for (var notification : notifications.getActiveNotifications()) {
                var tag = notification.getTag();
                if (
                                    tag != null &&
                                    tag.startsWith(
                                                owner == null
                                                        ? "native:"
                                                        : "native:" + owner + ":"
                                       )
                ) {
                    notifications.cancel(
                                tag,
                                notification.getId()
                       );
                }
            }
        } catch (RuntimeException ignored) {
            // Ошибки очистки уведомлений игнорируются.
        }
    }

    // Запоминает прочитанное и убирает из уведомления чата сообщения не новее messageId.
    public static synchronized void markRead(
                        Context context,
                        String owner,
                        String chatId,
                        long messageId
                )
    {
        // Uses the same tag format as showMessageNotification, so the read mark and the order mark
        // line up per chat.
        var tag = "native:" + owner + ":" + chatId;
        var orderStore = context.getSharedPreferences(
                    "native_push_order_v1",
                    Context.MODE_PRIVATE
           );
        // Math.max keeps the read mark from going backwards. If it holds 50, markRead with 40
        // leaves 50. commit writes synchronously, so a showMessageNotification that follows sees
        // the new value.
        orderStore.edit()
                .putLong(
                            "read:" + tag,
                            Math.max(
                                        messageId,
                                        orderStore.getLong("read:" + tag, 0L)
                               )
               )
                .commit();
        ChatWidgetProvider.markChatRead(
                    context,
                    owner,
                    chatId,
                    messageId
           );
        var current = findNotification(
                    context,
                    owner,
                    chatId
           );
        if (current == null)
            return;
        // If the newest id shown is not above messageId, every message in the notification is
        // read, and the whole notification (id 1) is cancelled. A missing extra reads as 0 and
        // also cancels.
        if (current.extras.getLong("nativeLastMessageId") <= messageId) {
            context.getSystemService(NotificationManager.class).cancel(tag, 1);
            return;
        }
        var existingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(current);
        if (existingStyle == null)
            return;
        // A new style is built with the same user, group flag and title, and it receives only the
        // unread messages. For example, with messages 10, 11 and 12 and messageId 11, only 12 is
        // kept.
        var style = new NotificationCompat.MessagingStyle(existingStyle.getUser());
        style.setGroupConversation(existingStyle.isGroupConversation());
        style.setConversationTitle(existingStyle.getConversationTitle());
        for (var message : existingStyle.getMessages()) {
            if (message.getExtras().getLong("messageId", 0L) > messageId)
                style.addMessage(message);
        }
        var notifications = context.getSystemService(NotificationManager.class);
        var extras = new Bundle();
        // Setting both flags to false undoes the reply spinner and smart-reply hiding that
        // updateNotificationText may have turned on.
        extras.putBoolean("android.remoteInputSpinner", false);
        extras.putBoolean("android.hideSmartReplies", false);
        // Building from the current notification keeps its channel, actions and extras. The count
        // becomes the number of messages left, the status subtext is cleared, and the update makes
        // no sound.
        var builder = new NotificationCompat.Builder(
                    context,
                    current
           )
                .setStyle(style)
                .setNumber(style.getMessages().size())
                .setSubText(null)
                .addExtras(extras)
                .setSilent(true);
        notifications.notify(
                    tag,
                    1,
                    builder.build()
           );
    }

    // Возвращает false, если уведомление не удалось показать и его нужно повторить позже.
    public static boolean showMessageNotification(
                        Context context,
                        String owner,
                        String event,
                        HashMap<String, String> data
                )
    {
        // shownData may be replaced below by the context of a newer push already shown. data stays
        // the incoming push and still supplies the body, sender, silent flag and chatId.
        var shownData = data;
        EmergencyAlerts.createChannels(context);
        // On Android 8 and later, a messages channel set to IMPORTANCE_NONE makes the method
        // return false, so the caller keeps the payload and retries later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                        NotificationChannels.getMessagesChannel(context.getSystemService(NotificationManager.class));
            if (
                            channel != null &&
                            channel.getImportance() == NotificationManager.IMPORTANCE_NONE
            ) {
                return false;
            }
        }

        // One notification per chat. Without a chatId the event id is used instead, so each such
        // push gets its own tag.
        var tag = "native:" + owner + ":" +
                data.getOrDefault(
                            "chatId",
                            event
               );
        var orderStore = context.getSharedPreferences(
                    "native_push_order_v1",
                    Context.MODE_PRIVATE
           );
        // Only "message" pushes carry a message id. A missing or non-numeric messageId, such as
        // "abc", becomes 0, as does every other type, and an id of 0 skips the read and order
        // checks and the messaging style.
        long messageId;
        if ("message".equals(data.getOrDefault("type", "message"))) {
            try {
                messageId = Long.parseLong(
                            data.getOrDefault(
                                        "messageId",
                                        "0"
                               )
                   );
            } catch (NumberFormatException ignored) {
                messageId = 0L;
            }
        } else {
            messageId = 0L;
        }
        // Сообщения, уже отмеченные прочитанными, не показываются.
        if (
                                messageId > NO_MESSAGE_ID &&
                                messageId <= orderStore.getLong(
                                         "read:" + tag,
                                        NO_MESSAGE_ID
                                )
        ) {
            // Returning true tells the caller the receipt is handled, so it is marked delivered
            // without being shown.
            return true;
        }

        var notifications = context.getSystemService(NotificationManager.class);
        Notification existing = null;
        var existingReceipt = false;
        // All active notifications of the app are scanned, and the last one with this tag wins.
        // existingReceipt marks a repeat of the very event already on screen.
        for (var active : notifications.getActiveNotifications()) {
            if (tag.equals(active.getTag())) {
                existing = active.getNotification();
                existingReceipt = event.equals(
                        existing.extras.getString(
                                    "nativePushEvent"
                           )
                );
            }
        }
        // Сообщение старее уже показанного пропускается, если уведомления чата больше нет.
        if (
                                messageId > NO_MESSAGE_ID &&
                                messageId < orderStore.getLong(
                                         tag,
                                        NO_MESSAGE_ID
                                ) &&
                                existing == null
        ) {
            // For example, if the highest shown id is 20 and message 15 arrives while no
            // notification exists for the chat, nothing is posted and true is returned.
            return true;
        }
        // Для сообщения старее последнего показанного заголовок и действия берутся из сохранённого контекста.
        if (
                                existing != null &&
                                messageId > NO_MESSAGE_ID &&
                                messageId < existing.extras.getLong("nativeLastMessageId")
        ) {
            try {
                var replayContext = existing.extras.getString(
                            "nativePushContext",
                            "{}"
                   );
                var storedPayload = new JSONObject(replayContext);
                // The stored context takes over only when it parses into a non-empty object.
                // Otherwise the incoming data is kept.
                if (storedPayload.length() > 0) {
                    var replayData = new HashMap<String, String>();
                    shownData = replayData;
                    for (
                                var keys = storedPayload.keys();
                                keys.hasNext();
                    ) {
                        var key = keys.next();
                        replayData.put(
                                    key,
                                    storedPayload.getString(key)
                               );
                    }
                }
            } catch (Exception ignored) {
                // Повреждённый контекст не мешает показать уведомление.
            }
        }
        // Example: if the notification already holds 30 and message 25 arrives, 30 stays as
        // nativeLastMessageId. A new chat or id 0 yields the incoming id.
        var newestMessageId = Math.max(
                    messageId,
                    existing == null
                            ? 0L
                            : existing.extras.getLong(
                                          "nativeLastMessageId"
                                 )
           );

        // These extras are read back later. nativePushEvent is used for repeat detection,
        // nativePushContext for replays of older messages, and nativeLastMessageId by markRead and
        // the ordering checks.
        var extras = new Bundle();
        var storedContext = new JSONObject(shownData);
        extras.putString(
                    "nativePushEvent",
                    event
           );
        extras.putString(
                    "nativePushContext",
                    storedContext.toString()
           );
        extras.putLong(
                    "nativeLastMessageId",
                    newestMessageId
           );
        // The data URI differs per owner and event. Intent.filterEquals compares data, so request
        // code 0 with FLAG_UPDATE_CURRENT still gives each event its own PendingIntent.
        var open = new Intent(
                    context,
                    MainActivity.class
            )
                .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .setAction("ru.norreno.chat.PUSH_OPEN")
                .setData(
                            Uri.parse("wchat-push://open/" + Uri.encode(owner) + '/' + Uri.encode(event))
                );
        for (
                    var entry : shownData.entrySet()
        ) {
            open.putExtra(
                        entry.getKey(),
                        entry.getValue()
               );
        }
        // Added after the shownData extras, so it overrides any key of the same name with the
        // event id.
        open.putExtra(
                    "google.message_id",
                    event
           );
        var launchIntent = PendingIntent.getActivity(
                    context,
                    0,
                    open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
           );

        // Title and short text come from shownData, but the expanded text comes from the incoming
        // data's body. A repeat of the same event updates the notification without alerting.
        var builder = new NotificationCompat.Builder(
                    context,
                    "chat_messages_v4"
            )
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(shownData.getOrDefault("title", "В.Чат"))
                .setContentText(
                            shownData.getOrDefault(
                                        "body",
                                        "Новое сообщение"
                               )
                   )
                .setStyle(
                            new NotificationCompat.BigTextStyle().bigText(
                                        data.getOrDefault(
                                                    "body",
                                                    "Новое сообщение"
                                           )
                               )
                   )
                .setContentIntent(launchIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(existingReceipt)
                .addExtras(extras)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // Only pushes with a positive message id get MessagingStyle. Others post a plain big-text
        // notification under the tag, which replaces whatever was shown there.
        if (messageId > NO_MESSAGE_ID) {
            var me = new Person.Builder().setBot(false).setName("Вы").setKey(owner).setImportant(false).build();
            var style = new NotificationCompat.MessagingStyle(me);
            var chatKind = shownData.getOrDefault("chatKind", "");
            // Chats of kind "group" and "channel" are shown as group conversations, and only those
            // get a conversation title.
            style.setGroupConversation(
                        "group".equals(chatKind) ||
                                "channel".equals(chatKind)
            );
            if (style.isGroupConversation())
                style.setConversationTitle(
                            shownData.getOrDefault("title", "В.Чат")
                   );

            // История берётся из текущего уведомления; сообщение с тем же messageId повторно не добавляется.
            ArrayList<NotificationCompat.MessagingStyle.Message> messages = new ArrayList<>();
            var existingStyle = existing == null
                    ? null
                    : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(existing);
            if (existingStyle != null)
                messages.addAll(existingStyle.getMessages());
            // The message list is searched for the incoming messageId, so a repeated push does not
            // add a duplicate line.
            var hasCurrentMessage = false;
            for (var existingMessage : messages) {
                if (existingMessage.getExtras().getLong(
                            "messageId"
                   ) == messageId) {
                    hasCurrentMessage = true;
                    break;
                }
            }
            if (!hasCurrentMessage) {
                // В группах префикс «Имя: » убирается из текста, так как автор показан отдельно.
                var senderName = data.getOrDefault("senderName", data.getOrDefault("title", "В.Чат"));
                String senderId;
                var senderBotId = data.getOrDefault("senderBotId", "");
                // Bot senders get the key "bot:" plus their id, for example "bot:7", so they never
                // share a Person key with a user whose id is also "7".
                if (senderBotId.isEmpty()) {
                    senderId = data.getOrDefault("senderId", "sender");
                } else {
                    senderId = "bot:" + data.get("senderBotId");
                }
                var sender = new Person.Builder().setBot(false).setName(senderName).setImportant(false).setKey(senderId).build();
                var body = data.getOrDefault("body", "Новое сообщение");
                var groupSenderName = data.getOrDefault("senderName", "");
                // Example: senderName "N" and body "N: hi" give "hi". The offset of length + 2
                // skips the colon and the space.
                if (style.isGroupConversation() && !groupSenderName.isEmpty() && body.startsWith(groupSenderName + ": ")) {
                    body = body.substring(groupSenderName.length() + 2);
                }
                // The timestamp is the time of display. Ordering relies on the messageId extra,
                // not on this time.
                var message = new NotificationCompat.MessagingStyle.Message(
                            body,
                            System.currentTimeMillis(),
                            sender
                );
                message.getExtras().putLong(
                            "messageId",
                            messageId
                   );
                messages.add(message);
            }
            // Sorting by messageId places a late-arriving older message where it belongs instead
            // of at the end.
            messages.sort(
                        Comparator.comparingLong(
                                    message -> message.getExtras().getLong("messageId")
                           )
               );
            // В стиль попадают только 25 последних сообщений.
            var keptMessages = 25;
            // With 30 messages the loop starts at index 5 and keeps the last 25, while setNumber
            // below still reports the full count of 30.
            for (
                        int index = Math.max(
                                    0,
                                    messages.size() - keptMessages
                           );
                        index < messages.size();
                        index++
            ) {
                var message = messages.get(index);
                if (message != null)
                    style.addMessage(message);
            }
            // The update makes no sound for a repeat of the same event, or for a message older
            // than the highest id shown in this chat.
            builder.setStyle(style)
                    .setNumber(messages.size())
                    .setOnlyAlertOnce(
                                existingReceipt ||
                                        messageId < orderStore.getLong(
                                                tag,
                                                NO_MESSAGE_ID
                                       )
                    );
            var chatId = data.getOrDefault("chatId", "");
            // Actions are added only for a chatId that is a positive decimal without a leading
            // zero. Values such as "0", "" or "07" get none.
            if (chatId.matches("[1-9][0-9]*")) {
                // The actions target the newest message id shown, not necessarily the incoming
                // one.
                var incomingMessageId = extras.getLong("nativeLastMessageId");
                // Reply is offered for the dm, private, group and bot kinds, and for a channel
                // message that has a parentMessageId. Mark-as-read is added for every numeric
                // chat.
                var directChat =
                            Arrays.asList(
                                                "dm",
                                                "private",
                                                "group",
                                                "bot"
                                   )
                                        .contains(chatKind) ||
                                    (
                                                "channel".equals(chatKind) &&
                                                        !shownData.getOrDefault("parentMessageId", "")
                                        .isEmpty()
                               );
                if (
                                        directChat
                ) {
                    builder.addAction(
                                new NotificationCompat.Action.Builder(
                                            R.drawable.ic_stat_chat,
                                            "Ответить",
                                            buildActionIntent(
                                                        context,
                                                        owner,
                                                        chatId,
                                                        incomingMessageId,
                                                        shownData,
                                                        true
                                           )
                                )
                                        .addRemoteInput(
                                                    new RemoteInput.Builder("reply")
                                                            .setLabel("Сообщение")
                                                            .build()
                                           )
                                        .setAllowGeneratedReplies(true)
                                        .setSemanticAction(
                                                    NotificationCompat.Action.SEMANTIC_ACTION_REPLY
                                           )
                                        .build()
                       );
                }
                builder.addAction(
                            new NotificationCompat.Action.Builder(
                                        R.drawable.ic_stat_chat,
                                        "Прочитано",
                                        buildActionIntent(
                                                    context,
                                                    owner,
                                                    chatId,
                                                    incomingMessageId,
                                                    shownData,
                                                    false
                                       )
                            )
                                    .setSemanticAction(
                                                NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ
                                       )
                                    .build()
                   );
            }
        }

        // Only the incoming push can silence the notification, even when shownData was replayed.
        if (
                                "true".equals(
                                            data.get("silent")
                                )
        )
            builder.setSilent(true);
        try {
            // The order mark advances only after notify succeeds, and never downwards. A
            // SecurityException returns false and leaves the mark untouched.
            notifications.notify(
                        tag,
                        1,
                        builder.build()
               );
            if (messageId > NO_MESSAGE_ID) {
                orderStore.edit()
                        .putLong(
                                    tag,
                                    Math.max(
                                                messageId,
                                                orderStore.getLong(
                                                             tag,
                                                             NO_MESSAGE_ID
                                                )
                                       )
                       )
                        .commit();
            }
        } catch (SecurityException ignored) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first active notification of this app tagged "native:owner:chatId", or null when
     * the chat has none.
     */
    public static Notification findNotification(
                        Context context,
                        String owner,
                        String chatId
                )
    {
        var expected = "native:" + owner + ':' + chatId;
        for (
                    var active : context.getSystemService(NotificationManager.class).getActiveNotifications()
        ) {
            if (expected.equals(active.getTag()))
                return active.getNotification();
        }
        return null;
    }

    // Показывает статус подзаголовком в существующем уведомлении чата, без звука.
    public static void updateNotificationText(
                        Context context,
                        String owner,
                        String chatId,
                        String status,
                        boolean removeReplyChrome
                )
    {
        var current = findNotification(
                    context,
                    owner,
                    chatId
           );
        // With no notification for the chat there is nothing to update, so the status is not
        // shown.
        if (current == null)
            return;
        var notifications = context.getSystemService(NotificationManager.class);
        var tag = "native:" + owner + ':' + chatId;
        var extras = new Bundle();
        // removeReplyChrome controls both the remote-input spinner and smart-reply hiding.
        // markRead later resets both flags to false.
        extras.putBoolean("android.remoteInputSpinner", removeReplyChrome);
        extras.putBoolean("android.hideSmartReplies", removeReplyChrome);
        // Copies the current notification, with its style, actions and extras, and puts the status
        // in the subtext without sound.
        var builder = new NotificationCompat.Builder(
                    context,
                    current
           )
                .setSubText(status)
                .addExtras(extras)
                .setSilent(true);
        notifications.notify(
                    tag,
                    1,
                    builder.build()
           );
    }

    public static PendingIntent buildActionIntent(
                        Context context,
                        String owner,
                        String chatId,
                        long messageId,
                        Map<String, String> data,
                        boolean reply
                )
    {
        var intent = new Intent(
                    context,
                    NotificationActionReceiver.class
           )
                .setAction(
                            reply
                                    ? "ru.norreno.chat.NOTIFICATION_REPLY"
                                    : "ru.norreno.chat.NOTIFICATION_READ"
               )
                // Отдельный data URI для каждого действия, чата и сообщения, чтобы PendingIntent не совпадали.
                .setData(
                            Uri.parse(
                                        "wchat-action://" +
                                                (
                                                            reply
                                                                    ? "reply"
                                                                    : "read"
                                               ) + '/'
                                                + Uri.encode(owner) + '/'
                                                + chatId + '/'
                                                + messageId
                               )
                   )
                .putExtra(
                            "owner",
                            owner
                   )
                .putExtra(
                            "chatId",
                            chatId
                   )
                .putExtra(
                            "messageId",
                            String.valueOf(messageId)
                   )
                .putExtra(
                            "parentMessageId",
                            data.get("parentMessageId")
                   )
                .putExtra(
                            "topicId",
                            data.get("topicId")
                   );
        // On Android 12 and later, the reply intent must be mutable so the system can attach the
        // RemoteInput text. The read intent stays immutable.
        var mutability =
                    reply && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_IMMUTABLE;
        // Below Android 12, the reply intent gets only FLAG_UPDATE_CURRENT, with no mutability
        // flag. Request code 0 is shared, and the data URI keeps intents apart.
        return PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    !reply || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | mutability
                            : PendingIntent.FLAG_UPDATE_CURRENT
           );
    }
}
