/*
 * Keeps two separate SQLite stores behind one helper class, selected by which constructor built
 * it: a queue of encrypted notification actions (replies and read marks) and a ledger of live
 * location shares. The static action methods open a short-lived helper for each call.
 * processPendingActions enqueues every non-failed id, and deliverAction then leases one row, posts
 * it through ApiClient, and deletes it, marks it failed, or leaves it for another attempt. Share
 * methods run on the getInstance helper and are synchronized on it, and the share queries read
 * through loadShares, which first ends expired rows.
 */
package ru.norreno.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundDatabase extends SQLiteOpenHelper {
  public static BackgroundDatabase instance;

  /**
   * Used for the share ledger: mode 0 makes onCreate build location_shares, and onUpgrade rejects
   * every version change.
   */
  public BackgroundDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
    mode = 0;
  }

  /**
   * Enqueues each non-failed action, oldest first; rows still under lease are enqueued too,
   * because deliverAction decides for itself whether it can take one.
   */
  public static void processPendingActions(Context context) {
    try (SQLiteOpenHelper opener = new BackgroundDatabase(context);
        Cursor cursor =
            opener
                .getReadableDatabase()
                .rawQuery("SELECT id FROM actions WHERE failed=0 ORDER BY created", null)) {
      while (cursor.moveToNext())
        BackgroundServiceController.enqueueNotificationAction(context, cursor.getString(0));
    }
  }

  /**
   * Accepts only the exact UTC form with milliseconds and a literal Z; a null, differently shaped
   * or out-of-range value yields 0, which every expiry check here treats as already expired.
   */
  public static long parseTimestamp(String value) {
    try {
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Strict parsing makes a month of 13 or an hour of 25 fail instead of rolling over into the
      // next year or day.
      format.setLenient(false);
      return format.parse(value).getTime();
    } catch (Exception exception) {
      return 0L;
    }
  }

  // Returns true while the action stays queued for another attempt.
  public static boolean deliverAction(Context context, String id)
      throws IOException,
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
          JSONException {
    try (SQLiteOpenHelper opener = new BackgroundDatabase(context)) {
      SQLiteDatabase database = opener.getWritableDatabase();
      String owner;
      JSONObject action;
      long now = System.currentTimeMillis();
      ContentValues lease = new ContentValues();
      // The lease works as an optimistic lock: the update matches only when no unexpired lease
      // exists, so two calls for the same id cannot both post it, and a lease that is never
      // released lapses after 30 seconds.
      lease.put("lease_until", now + 30_000L);
      if (database.update(
              "actions",
              lease,
              "id=? AND failed=0 AND lease_until<=?",
              new String[] {id, String.valueOf(now)})
          != 1) {
        // Lease not taken: another attempt holds it while the row still exists, which reports it
        // as queued, or the row was failed or deleted, which reports false.
        try (Cursor current =
            database.rawQuery("SELECT 1 FROM actions WHERE id=? AND failed=0", new String[] {id})) {
          return current.moveToFirst();
        }
      }
      try (Cursor cursor =
          database.rawQuery("SELECT owner,payload FROM actions WHERE id=?", new String[] {id})) {
        // A row deleted after the lease was taken ends the action.
        if (!cursor.moveToFirst()) return false;
        owner = cursor.getString(0);
        // Decoding errors propagate out of the method with the lease still set, so the row becomes
        // leasable again only when the 30 seconds run out.
        action = new JSONObject(PayloadCodec.decrypt(cursor.getString(1)));
      }
      String token;
      try {
        token = PushRegistry.getAccountToken(context, owner);
      } catch (Exception unreadable) {
        // An unreadable account store is rethrown as IOException, which also leaves the 30 second
        // lease in place.
        throw new IOException("Push accounts unreadable", unreadable);
      }
      // Without a token the action is deleted outright, with no notification update and no retry.
      if (token == null) {
        database.delete("actions", "id=?", new String[] {id});
        return false;
      }
      String chatId = action.getString("chatId");
      boolean reply = "reply".equals(action.getString("action"));
      String receiptId = null;
      boolean confirmed = false;
      boolean receipted = false;
      try {
        // Replies send the text, the action id as clientId, and the optional thread fields as
        // empty strings when absent; read marks send only messageId. For chat c1 a reply posts to
        // /chats/c1/messages and a read mark to /chats/c1/read.
        JSONObject body =
            reply
                ? new JSONObject()
                    .put("text", action.getString("text"))
                    .put("clientId", id)
                    .put("replyToId", action.getString("messageId"))
                    .put("parentMessageId", action.optString("parentMessageId", ""))
                    .put("topicId", action.optString("topicId", ""))
                : new JSONObject().put("messageId", action.getString("messageId"));
        String path =
            "/chats/" + chatId + (reply ? "/messages" : "/read");
        ApiClient.Response result = ApiClient.post(path, token, body);
        int status = result.status;
        // A 2xx status is not enough on its own: the body, or its data object when present, must
        // hold a message object for a reply or a chatId for a read mark.
        if (status >= 200 && status < 300) {
          JSONObject data = result.body;
          JSONObject payload = data.optJSONObject("data");
          JSONObject messageData = payload != null ? payload : data;
          confirmed =
              reply ? messageData.optJSONObject("message") != null : messageData.has("chatId");
        }
        if (!confirmed) {
          // Other 4xx statuses are final: failed=1 hides the row from processPendingActions and
          // from leasing, and the user is asked to retry by hand. 408, 425, 429, 5xx and
          // unconfirmed 2xx responses fall through to a retry.
          if (status >= 400
              && status < 500
              && status != 408
              && status != 425
              && status != 429) {
            ContentValues failure = new ContentValues();
            failure.put("failed", 1);
            failure.put("lease_until", 0);
            database.update("actions", failure, "id=?", new String[] {id});
            synchronized (PushInboxHelper.class) {
              PushInboxHelper.updateNotificationText(
                  context,
                  owner,
                  chatId,
                  reply
                      ? "Ответ не отправлен. Откройте чат и повторите."
                      : "Не удалось отметить прочитанным. Повторите.",
                  false);
            }
            return false;
          }
          // Retryable failures push the lease out by the server's retry delay, negative values
          // counting as zero.
          extendLease(database, id, result.retryDelayMs);
        } else {
          // A confirmed reply queues a follow-up read action, so id a1 gives a1:read, but only
          // while the owner still has an account. The insert and the delete share one transaction,
          // so the reply row is removed only together with the receipt insert.
          receiptId = reply ? id + ":read" : null;
          database.beginTransaction();
          try {
            if (reply && PushRegistry.hasAccount(context, owner)) {
              insertAction(
                  database,
                  new JSONObject()
                      .put("owner", owner)
                      .put("chatId", chatId)
                      .put("messageId", action.getString("messageId"))
                      .put("action", "read")
                      .put("clientId", receiptId));
              receipted = true;
            }
            database.delete("actions", "id=?", new String[] {id});
            database.setTransactionSuccessful();
          } finally {
            database.endTransaction();
          }
        }
      } catch (Exception failure) {
        // Any exception, including one from the transaction above, clears confirmed and sets
        // lease_until to now, so the row can be leased again at once.
        confirmed = false;
        extendLease(database, id, 0);
      }
      if (!confirmed) {
        synchronized (PushInboxHelper.class) {
          PushInboxHelper.updateNotificationText(
              context,
              owner,
              chatId,
              reply
                  ? "Ответ сохранён. Повторим отправку при соединении."
                  : "Повторим отметку прочтения при соединении.",
              false);
        }
        return true;
      }
      // Once confirmed, the server has the action and the row is gone, so failures in this local
      // bookkeeping are ignored rather than retried; optLong gives 0 for a non-numeric messageId.
      try {
        PushInboxHelper.markRead(context, owner, chatId, action.optLong("messageId"));
        if (receipted) BackgroundServiceController.enqueueNotificationAction(context, receiptId);
      } catch (Exception ignored) {
      }
      return false;
    }
  }

  /**
   * Selects the schema: 1 for the notification actions database, 0 for the share ledger.
   */
  public final int mode;

  public BackgroundDatabase(Context context) {
    // Version 2 of the actions database; onUpgrade knows only the step from 1 to 2.
    super(context, "notification_actions_v1.db", null, 2);
    mode = 1;
  }

  /**
   * Synchronized so that concurrent first calls build a single helper, which uses the application
   * context and mode 0.
   */
  public static synchronized BackgroundDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new BackgroundDatabase(context.getApplicationContext(), "background-v2.db", null, 1);
    }
    return instance;
  }

  /**
   * Row id for location_shares: chat c1 and share s2 give c1:s2.
   */
  public static String shareKey(String chatId, String shareId) {
    return chatId + ":" + shareId;
  }

  public static void extendLease(SQLiteDatabase database, String id, long delayMs) {
    ContentValues values = new ContentValues();
    long now = System.currentTimeMillis();
    // A delay of 0 sets lease_until to now, which the lease_until<=now check in deliverAction
    // accepts at once; failed rows are not touched, so they stay out of the queue.
    values.put("lease_until", now + Math.max(0, delayMs));
    database.update("actions", values, "id=? AND failed=0", new String[] {id});
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    switch (mode) {
      case 1:
        database.execSQL("CREATE TABLE actions(id TEXT PRIMARY KEY,owner TEXT NOT NULL,payload TEXT NOT NULL,created INTEGER NOT NULL,failed INTEGER NOT NULL DEFAULT 0,lease_until INTEGER NOT NULL DEFAULT 0)");
        break;
      default:

        database.execSQL("CREATE TABLE location_shares (id TEXT PRIMARY KEY, chat_id TEXT NOT NULL, share_id TEXT NOT NULL, owner TEXT NOT NULL, credential TEXT NOT NULL, expires INTEGER NOT NULL, state TEXT NOT NULL, point TEXT, measured INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL DEFAULT 1, retry_epoch INTEGER NOT NULL DEFAULT 0, attempts INTEGER NOT NULL DEFAULT 0, next_attempt INTEGER NOT NULL DEFAULT 0, last_sent INTEGER NOT NULL DEFAULT 0)");

        // Indexes the state and next_attempt columns that loadShares filters and orders by.
        database.execSQL("CREATE INDEX location_due ON location_shares(state,next_attempt)");
        break;
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    switch (mode) {
      case 1:
        // Fresh installs already get lease_until from onCreate, so only an upgrade from 1 to 2
        // needs the column; any other pair stops the open instead of guessing.
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Unknown action schema");
        database.execSQL("ALTER TABLE actions ADD COLUMN lease_until INTEGER NOT NULL DEFAULT 0");
        break;
      default:
        // The share ledger has no migration; any version change throws when the database is
        // opened.
        throw new IllegalStateException("Unknown ledger migration");
    }
  }

  public void migrateLegacyShares(Context context)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    SharedPreferences preferences =
        context.getSharedPreferences("chat_live_location_v1", Context.MODE_PRIVATE);
    // A missing preference means there is nothing to migrate, including after a completed run,
    // which removes it.
    String encoded = preferences.getString("shares", null);
    if (encoded == null) return;
    JSONArray input = new JSONArray(encoded);
    for (int index = 0; index < input.length(); index++) {
      JSONObject share = input.optJSONObject(index);
      // Non-object entries and shares whose expiresAt is past or unparseable are skipped, and they
      // are lost when the preference is removed below.
      if (share != null && parseTimestamp(share.optString("expiresAt")) > System.currentTimeMillis()) {
        try {
          upsertShare(share);
        } catch (IllegalArgumentException invalid) {
          // A share upsertShare rejects can never be migrated; it is dropped.
        }
      }
    }
    // The preference is removed only after every valid unexpired share was inserted, so a failure
    // midway leaves it to be migrated again.
    if (!preferences.edit().remove("shares").commit()) {
      throw new IllegalStateException("Migration cleanup failed");
    }
  }

  public synchronized void upsertShare(JSONObject share)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    String chatId = share.optString("chatId");
    String shareId = share.optString("shareId");
    String owner = share.optString("ownerId");
    long expires = parseTimestamp(share.optString("expiresAt"));
    // Any empty field, a shareId over 80 characters, or a past or unparseable expiry throws before
    // the database is touched.
    if (chatId.isEmpty()
        || shareId.isEmpty()
        || shareId.length() > 80
        || owner.isEmpty()
        || share.optString("refreshToken").isEmpty()
        || expires <= System.currentTimeMillis()) {
      throw new IllegalArgumentException("Invalid location session");
    }
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      // Active shares of any other owner become stopping with their point cleared and are due at
      // once, so active rows then belong only to this owner; this runs even when the insert below
      // is ignored.
      database.execSQL(
          "UPDATE location_shares SET state='stopping', point=NULL, revision=revision+1, next_attempt=0 WHERE owner<>? AND state='active'",
          new Object[] {owner});
      ContentValues values = new ContentValues();
      values.put("id", shareKey(chatId, shareId));
      values.put("chat_id", chatId);
      values.put("share_id", shareId);
      values.put("owner", owner);
      values.put("expires", expires);
      values.put("state", share.optBoolean("stopped") ? "stopping" : "active");
      values.put("credential", PayloadCodec.encrypt(share.getString("refreshToken")));
      // An existing row with the same chat and share id is kept unchanged, so a repeated call does
      // not replace its state, expiry or credential.
      database.insertWithOnConflict("location_shares", null, values, SQLiteDatabase.CONFLICT_IGNORE);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  public synchronized JSONArray loadShares() {
    SQLiteDatabase database = getWritableDatabase();
    long now = System.currentTimeMillis();
    // Expired rows end in place with point and credential wiped and revision bumped, so
    // recordShareResult calls still holding the old revision no longer match.
    database.execSQL(
        "UPDATE location_shares SET state='ended', point=NULL, credential='', revision=revision+1 WHERE expires<=? AND state<>'ended'",
        new Object[] {now});
    // Rows stay for a week past expiry and are then deleted; a share that expired eight days ago
    // is removed here.
    database.delete("location_shares", "expires<?", new String[] {String.valueOf(now - 7 * 24 * 3600_000L)});
    JSONArray output = new JSONArray();
    // Every column is read as a string, and SQL NULL becomes JSONObject.NULL so that
    // isNull("point") works; stopping rows come first, then the soonest next_attempt.
    try (Cursor cursor = database.rawQuery(
        "SELECT * FROM location_shares WHERE state<>'ended' ORDER BY CASE state WHEN 'stopping' THEN 0 ELSE 1 END, next_attempt",
        null)) {
      while (cursor.moveToNext()) {
        JSONObject row = new JSONObject();
        try {
          for (int column = 0; column < cursor.getColumnCount(); column++) {
            row.put(cursor.getColumnName(column), cursor.isNull(column) ? JSONObject.NULL : cursor.getString(column));
          }
          output.put(row);
        } catch (Exception exception) {
          throw new IllegalStateException(exception);
        }
      }
    }
    return output;
  }

  public synchronized boolean hasActiveShares() {
    JSONArray shares = loadShares();
    for (int index = 0; index < shares.length(); index++) {
      if ("active".equals(shares.optJSONObject(index).optString("state"))) return true;
    }
    return false;
  }

  public synchronized boolean hasStoppingShares() {
    JSONArray shares = loadShares();
    for (int index = 0; index < shares.length(); index++) {
      JSONObject share = shares.optJSONObject(index);
      // A row counts when it is stopping, or when it still holds a point in any state except
      // ended.
      if ("stopping".equals(share.optString("state")) || !share.isNull("point")) return true;
    }
    return false;
  }

  /**
   * Returns the fresh row, or null when the id is unknown, ended, or expired during this call.
   */
  public synchronized JSONObject findShare(String id) {
    JSONArray shares = loadShares();
    for (int index = 0; index < shares.length(); index++) {
      if (id.equals(shares.optJSONObject(index).optString("id"))) return shares.optJSONObject(index);
    }
    return null;
  }

  public synchronized void recordShareResult(JSONObject share, boolean terminal) {
    SQLiteDatabase database = getWritableDatabase();
    String id = share.optString("id");
    if (terminal) {
      database.execSQL(
          "UPDATE location_shares SET state='ended', point=NULL, credential='', revision=revision+1 WHERE id=?",
          new Object[] {id});
      return;
    }
    // The two updates are guarded separately: the point is cleared only while revision still
    // equals the snapshot's, and last_sent is stamped only while retry_epoch matches, so a share
    // stopped or reset after its snapshot keeps the newer values.
    database.execSQL(
        "UPDATE location_shares SET point=NULL, attempts=0, next_attempt=0 WHERE id=? AND revision=? AND state='active'",
        new Object[] {id, share.optLong("revision")});
    database.execSQL(
        "UPDATE location_shares SET last_sent=? WHERE id=? AND retry_epoch=? AND state='active'",
        new Object[] {System.currentTimeMillis(), id, share.optLong("retry_epoch")});
  }

  public synchronized void scheduleRetry(JSONObject share, long inactivityMs) {
    // Attempt 1 waits 15 s, attempt 2 waits 30 s and attempt 3 waits 60 s. From attempt 7 the
    // shift is capped at 6, and 15 s shifted by 6 is 960 s, which the 15 minute cap cuts to 900 s.
    int attempts = Math.min(10, share.optInt("attempts") + 1);
    long delay = Math.min(15_000L << Math.min(attempts - 1, 6), 15 * 60_000L);
    // The caller's inactivity period, capped at one day, acts as a floor: an inactivityMs of one
    // hour turns a 15 s backoff into one hour.
    delay = Math.max(delay, Math.min(24L * 3600_000L, inactivityMs));
    SQLiteDatabase database = getWritableDatabase();
    // Matching state and retry_epoch drops the update when the share changed state or resetRetries
    // ran after the snapshot was read.
    database.execSQL(
        "UPDATE location_shares SET attempts=?, next_attempt=? WHERE id=? AND state=? AND retry_epoch=?",
        new Object[] {
          attempts,
          System.currentTimeMillis() + delay,
          share.optString("id"),
          share.optString("state"),
          share.optLong("retry_epoch")
        });
  }

  public synchronized void resetRetries() {
    // Makes every live share due now and bumps retry_epoch, which voids pending scheduleRetry and
    // last_sent updates from earlier snapshots.
    getWritableDatabase()
        .execSQL("UPDATE location_shares SET next_attempt=0, retry_epoch=retry_epoch+1 WHERE state<>'ended'");
  }

  public static void insertAction(SQLiteDatabase database, JSONObject input)
      throws IOException,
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
          JSONException {
    // The whole input JSON is stored encrypted under its clientId, and insertOrThrow fails on a
    // duplicate id instead of overwriting. New rows start unfailed with lease_until 0, so
    // deliverAction can lease them at once.
    ContentValues values = new ContentValues();
    values.put("id", input.getString("clientId"));
    values.put("owner", input.getString("owner"));
    values.put("payload", PayloadCodec.encrypt(input.toString()));
    values.put("created", System.currentTimeMillis());
    database.insertOrThrow("actions", null, values);
  }
}
