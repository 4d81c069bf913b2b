/*
 * Keeps an encrypted JSON snapshot of chats and notes in private preferences and draws it into
 * three kinds of home-screen widgets. recordIncomingMessage, markChatRead and clearForOwner load
 * the snapshot, change it and save it. Every save stamps an update time and redraws all widgets
 * through updateAllWidgets and updateWidget. The snapshot belongs to one owner string, and changes
 * for any other owner are dropped. Widget rows and headers open MainActivity through
 * buildOpenPendingIntent, with the target id carried in the intent's data and extras.
 */
package ru.norreno.chat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatWidgetProvider extends AppWidgetProvider {
    /**
     * The widget providers that updateAllWidgets refreshes. updateWidget compares the class
     * against Notes and Favorites, and any other class renders as the unread list.
     */
    public static final Class[] widgetClasses = {ChatWidgets.Unread.class, ChatWidgets.Favorites.class, ChatWidgets.Notes.class};

    /**
     * Wipes every widget preference, both the snapshot and the update time, when owner is null or
     * matches the stored owner, then redraws so widgets show the sign-in text. A null owner
     * short-circuits before loadSnapshot, so it clears even an undecryptable snapshot. With a
     * non-null owner, a load failure is swallowed and nothing is cleared.
     */
    public static synchronized void clearForOwner(Context context, String owner) {
        try {
            if (owner == null || owner.equals(loadSnapshot(context).optString("owner"))) {
                context.getSharedPreferences("launcher_widgets_v1", Context.MODE_PRIVATE).edit().clear().commit();
                updateAllWidgets(context);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Counts one more unread message for a chat only when the snapshot belongs to owner and the
     * message is newer than both the read mark in "native_push_order_v1" and the chat's
     * lastMessageId. Unknown chats are appended with the pushed title. Example: read mark 40,
     * lastMessageId 41, message 42 makes unread go up by one and lastMessageId become "42". A
     * repeated 42 then stops at the lastMessageId check, so duplicates are not counted twice. Any
     * failure drops the message silently.
     */
    public static synchronized void recordIncomingMessage(Context context, String owner, HashMap<String, String> data) {
        try {
            JSONObject snapshot = loadSnapshot(context);
            if (!owner.equals(snapshot.optString("owner"))) return;
            JSONArray chats = snapshot.optJSONArray("chats");
            if (chats == null) chats = new JSONArray();
            String chatId = data.getOrDefault("chatId", "");
            // A missing messageId becomes 0 and is rejected below. A non-numeric one throws and
            // ends in the catch.
            long messageId = Long.parseLong(data.getOrDefault("messageId", "0"));
            if (chatId.isEmpty() || messageId <= 0L) return;
            long delivered = context.getSharedPreferences("native_push_order_v1", Context.MODE_PRIVATE).getLong("read:native:" + owner + ":" + chatId, 0L);
            if (messageId <= delivered) return;
            JSONObject target = null;
            // The loop does not break, so if several entries share the id, the last one is used.
            for (int i = 0; i < chats.length(); i += 1) if (chatId.equals(chats.getJSONObject(i).optString("id"))) target = chats.getJSONObject(i);
            if (target == null) {
                target = new JSONObject().put("id", chatId).put("title", data.getOrDefault("title", "Чат"));
                chats.put(target);
            }
            // lastMessageId is stored as a string, and optLong parses it back for this comparison.
            if (messageId <= target.optLong("lastMessageId")) return;
            target.put("lastMessageId", String.valueOf(messageId)).put("unread", target.optInt("unread") + 1);
            snapshot.put("chats", chats);
            saveSnapshot(context, snapshot);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the tap action for a widget row or header. The kind and the URI-encoded owner and id
     * go into the data URI, so each target is a distinct intent. That keeps the shared request
     * code 0 from merging different targets into one PendingIntent whose extras
     * FLAG_UPDATE_CURRENT would overwrite.
     */
    public static PendingIntent buildOpenPendingIntent(Context context, String owner, String kind, String id) {
        Intent intent = new Intent(context, MainActivity.class)
            .setAction("ru.norreno.chat.PUSH_OPEN")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setData(Uri.parse("wchat-widget://" + kind + "/" + Uri.encode(owner) + "/" + Uri.encode(id)))
            .putExtra("google.message_id", "widget:" + kind + ":" + id)
            .putExtra("recipientUserId", owner)
            .putExtra("type", "notes".equals(kind) ? "reminder" : "widget");
        // For notes, noteId is set even when the id is empty. For chats, an empty id leaves chatId
        // out so the app opens without a chat.
        if ("notes".equals(kind)) intent.putExtra("noteId", id);
        else if (!id.isEmpty()) intent.putExtra("chatId", id);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Zeroes the matching chat's unread count only when messageId reaches its lastMessageId.
     * Example: with lastMessageId 50, a read mark of 48 leaves the count, and a read mark of 50
     * sets it to 0. It saves and redraws even when no chat changed.
     */
    public static synchronized void markChatRead(Context context, String owner, String chatId, long messageId) {
        try {
            JSONObject snapshot = loadSnapshot(context);
            if (!owner.equals(snapshot.optString("owner"))) return;
            JSONArray chats = snapshot.optJSONArray("chats");
            if (chats == null) return;
            for (int i = 0; i < chats.length(); i += 1) {
                JSONObject chat = chats.getJSONObject(i);
                if (chatId.equals(chat.optString("id")) && chat.optLong("lastMessageId") <= messageId) chat.put("unread", 0);
            }
            saveSnapshot(context, snapshot);
        } catch (Exception ignored) {}
    }

    /**
     * Redraws every placed instance of each widget class. A class with no placed instances yields
     * no ids and is skipped.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class widget : widgetClasses) for (int id : manager.getAppWidgetIds(new ComponentName(context, widget))) updateWidget(context, manager, id, widget);
    }

    /**
     * Renders one widget instance from the snapshot. Chats are filtered to pinned ones for
     * Favorites and to unread > 0 for Unread, while notes are all listed. total counts every match
     * but at most maxRows are drawn. On any exception, the header and rows added so far stay, and
     * the status text becomes a prompt to open the app. The views are pushed either way.
     */
    public static void updateWidget(Context context, AppWidgetManager manager, int id, Class widget) {
        Bundle options = manager.getAppWidgetOptions(id);
        boolean isNotes = widget == ChatWidgets.Notes.class;
        boolean isFavorites = widget == ChatWidgets.Favorites.class;
        String title = isNotes ? "Заметки и напоминания" : isFavorites ? "Избранные чаты" : "Непрочитанные";
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chat_widget);
        views.setTextViewText(R.id.widget_header, "В.Чат · " + title);
        views.removeAllViews(R.id.widget_rows);
        try {
            JSONObject snapshot = loadSnapshot(context);
            String owner = snapshot.optString("owner", "");
            JSONArray items = snapshot.optJSONArray(isNotes ? "notes" : "chats");
            // Number of rows that fit into the widget's minimum height, between one and six
            int maxRows = Math.max(1, Math.min(6, (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 220) - 72) / 42));
            int shown = 0;
            int total = 0;
            // Without an owner nothing is listed, and the status text asks the user to sign in.
            if (items != null && !owner.isEmpty()) for (int i = 0; i < items.length(); i += 1) {
                JSONObject item = items.getJSONObject(i);
                if (!isNotes && !(isFavorites ? item.optBoolean("pinned") : item.optInt("unread") > 0)) continue;
                total += 1;
                // Past the limit, matches are still counted for the status text but not drawn.
                if (shown >= maxRows) continue;
                RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.chat_widget_row);
                row.setTextViewText(R.id.widget_row_title, item.optString("title", "Без названия"));
                String value = isNotes
                    ? item.optString("reminderAt", "")
                    : item.optInt("unread") > 0 ? item.optInt("unread") + " новых сообщений" : "Открыть чат";
                // reminderAt is read as UTC in the yyyy-MM-dd'T'HH:mm:ss form and shown in the
                // device's date and time formats. parse stops after the seconds, so trailing text
                // is ignored. If parsing fails, the raw string is shown.
                if (isNotes && !value.isEmpty()) try {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = parser.parse(value);
                    value = DateFormat.getMediumDateFormat(context).format(date) + " · " + DateFormat.getTimeFormat(context).format(date);
                } catch (Exception ignored) {}
                row.setTextViewText(R.id.widget_row_detail, value);
                row.setOnClickPendingIntent(R.id.widget_row, buildOpenPendingIntent(context, owner, isNotes ? "notes" : "chat", item.optString("id")));
                views.addView(R.id.widget_rows, row);
                shown += 1;
            }
            // Example: 8 matches with 3 rows drawn give "Всего: 8" plus the hint to open the app.
            // With exactly as many matches as rows drawn, only the count is shown.
            views.setTextViewText(R.id.widget_empty, owner.isEmpty()
                ? "Войдите в В.Чат"
                : total == 0
                    ? isNotes ? "Нет заметок" : isFavorites ? "Закрепите нужные чаты в В.Чат" : "Новых сообщений нет"
                    : "Всего: " + total + (total > shown ? " · Откройте приложение, чтобы увидеть все" : ""));
            // "updated" is written by saveSnapshot, so 0 means nothing has been saved since the
            // last clear.
            long updated = context.getSharedPreferences("launcher_widgets_v1", Context.MODE_PRIVATE).getLong("updated", 0L);
            views.setTextViewText(R.id.widget_updated, updated == 0 ? "Открыть В.Чат" : "Обновлено " + DateFormat.getTimeFormat(context).format(new Date(updated)));
            // The header and the update line open the list without a target id.
            views.setOnClickPendingIntent(R.id.widget_header, buildOpenPendingIntent(context, owner, isNotes ? "notes" : "chat", ""));
            views.setOnClickPendingIntent(R.id.widget_updated, buildOpenPendingIntent(context, owner, isNotes ? "notes" : "chat", ""));
        } catch (Exception error) {
            views.setTextViewText(R.id.widget_empty, "Откройте В.Чат для обновления");
        }
        manager.updateAppWidget(id, views);
    }

    /**
     * Returns an empty object when nothing is stored, so callers read an empty owner and no lists.
     * PayloadCodec failures and malformed JSON propagate as the declared checked exceptions.
     */
    public static JSONObject loadSnapshot(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String encrypted = context.getSharedPreferences("launcher_widgets_v1", Context.MODE_PRIVATE).getString("snapshot", null);
        return encrypted == null ? new JSONObject() : new JSONObject(PayloadCodec.decrypt(encrypted));
    }

    /**
     * Writes the encrypted snapshot and the current time synchronously in one commit. A failed
     * commit throws IllegalStateException before any redraw.
     */
    public static synchronized void saveSnapshot(Context context, JSONObject snapshot) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!context.getSharedPreferences("launcher_widgets_v1", Context.MODE_PRIVATE).edit().putString("snapshot", PayloadCodec.encrypt(snapshot.toString())).putLong("updated", System.currentTimeMillis()).commit()) throw new IllegalStateException("Cannot save widgets");
        updateAllWidgets(context);
    }

    /**
     * Redraws the instances the system names, using the concrete subclass as the widget kind.
     * Being final, it leaves subclasses only the choice of class.
     */
    @Override public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) updateWidget(context, manager, id, getClass());
    }

    /**
     * A resize changes the minimum height, so the row limit is recomputed.
     */
    @Override public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        updateWidget(context, manager, id, getClass());
    }
}
