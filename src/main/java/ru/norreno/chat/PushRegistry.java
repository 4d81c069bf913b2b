/*
 * Keeps push registration state in private preferences: the device id, the FCM token and the
 * encrypted account sessions, plus a generation counter bumped on each change.
 * registerTokenWithServer posts the token for each account and records the acknowledged
 * generation. fetchInbox pulls envelopes per account, decrypts them and stores receipts. Both read
 * state under the class lock, make network calls outside it, and stop with true if the generation
 * moved meanwhile; a true return from either marks unfinished work.
 */
package ru.norreno.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PushRegistry {
  static final String PREF = "push_registry_v2", ACCOUNTS = "accounts", TOKEN = "token", DEVICE = "device", GENERATION = "generation", ACK_GENERATION = "ack_generation", PROTOCOL = "protocol", REGISTERED_AT = "registered_at", TRANSPORT_ID = "wchat-native-1";
  public static final Object lock = new Object();

  /**
   * Returns an empty array when nothing is stored; otherwise it decrypts and parses the stored
   * string, throwing if either step fails.
   */
  public static JSONArray loadAccounts(Context context) throws Exception {
    String stored = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(ACCOUNTS, null);
    if (stored == null) return new JSONArray();
    return new JSONArray(PayloadCodec.decrypt(stored));
  }

  /**
   * Linear search over the stored accounts; returns null when no account id matches.
   */
  public static synchronized String getAccountToken(Context context, String accountId) throws Exception {
    JSONArray accounts = loadAccounts(context);
    for (int i = 0; i < accounts.length(); i++) if (accountId.equals(accounts.getJSONObject(i).optString("accountId"))) return accounts.getJSONObject(i).getString("token");
    return null;
  }

  public static synchronized void storeFcmToken(Context context, String token) {
    SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    // A missing stored token reads as "", so the first real token always counts as a change.
    boolean changed = !token.equals(p.getString(TOKEN, ""));
    // Bumping the generation invalidates the acknowledged registration, so the next
    // registerTokenWithServer posts again.
    if (changed) commitOrThrow(p.edit().putString(TOKEN, token).putLong(GENERATION, p.getLong(GENERATION, 0) + 1));
    if (changed) BackgroundServiceController.enqueuePushSync(context, true);
  }

  public static void refreshFcmToken(Context context) {
    // The token arrives asynchronously through the success listener; runtime exceptions from the
    // call are swallowed.
    try { FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> storeFcmToken(context, t)); } catch (RuntimeException ignored) {}
  }

  public static void commitOrThrow(SharedPreferences.Editor editor) {
    // commit rather than apply, so a failed write surfaces as an exception instead of being lost.
    if (!editor.commit()) throw new IllegalStateException("Could not persist push registration");
  }

  public static void setKeepAliveEnabled(Context context, boolean enabled) {
    if (!context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE).edit().putBoolean("push_keep_alive_enabled", enabled).commit()) throw new IllegalStateException("Could not save background preference");
    BackgroundServiceController.updateKeepAlive(context);
    if (enabled) BackgroundServiceController.startKeepAlive(context);
  }

  public static synchronized void registerDevice(Context context, String deviceId, JSArray accounts, String fcmToken) throws Exception {
    // Allows a device id of 1–128 characters and at most 20 accounts; any violation throws before
    // anything is stored.
    if (deviceId == null || deviceId.isEmpty() || deviceId.length() > 128 || accounts.length() > 20) throw new IllegalArgumentException("Invalid push configuration");
    JSONArray packed = new JSONArray(); boolean changed = false;
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.getJSONObject(i);
      if (account.optString("accountId").isEmpty() || account.optString("token").isEmpty()) throw new IllegalArgumentException("Missing account session");
      // Only accountId and token are kept, so extra fields in the input cannot make the comparison
      // below see a change.
      packed.put(new JSONObject().put("accountId", account.getString("accountId")).put("token", account.getString("token")));
    }
    SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    // The comparison is on the string form, so the same accounts in a different order still count
    // as changed.
    if (!deviceId.equals(p.getString(DEVICE, "")) || !packed.toString().equals(loadAccounts(context).toString())) changed = true;
    if (changed) {
      commitOrThrow(p.edit().putString(DEVICE, deviceId).putString(ACCOUNTS, PayloadCodec.encrypt(packed.toString())).putLong(GENERATION, p.getLong(GENERATION, 0) + 1));
    }
    // storeFcmToken synchronizes on the same class lock, so this call simply re-enters it.
    if (fcmToken != null && !fcmToken.isEmpty()) storeFcmToken(context, fcmToken);
    // A sync is queued on every call; changed reports whether the stored state actually differs.
    BackgroundServiceController.enqueuePushSync(context, changed);
  }

  public static synchronized void removeAccount(Context context, String accountId) throws Exception {
    SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    JSONArray old = loadAccounts(context), packed = new JSONArray();
    for (int i = 0; i < old.length(); i++) if (accountId != null && !accountId.equals(old.getJSONObject(i).optString("accountId"))) packed.put(old.getJSONObject(i));
    // The generation is bumped even when no account matched.
    commitOrThrow(p.edit().putString(ACCOUNTS, PayloadCodec.encrypt(packed.toString())).putLong(GENERATION, p.getLong(GENERATION, 0) + 1));
  }

  /**
   * Returns false when there is nothing to do: no accounts, or this generation was acknowledged
   * under protocol 1 within the last 24 hours. Returns true when registration could not finish.
   */
  public static boolean registerTokenWithServer(Context context) {
    long generation;
    JSONArray accounts;
    String token, device;
    try {
      synchronized (PushRegistry.class) {
        SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        generation = p.getLong(GENERATION, 0);
        // 86_400_000 ms is 24 hours; an acknowledged registration older than that is posted again.
        if (p.getInt(PROTOCOL, 0) == 1 && generation == p.getLong(ACK_GENERATION, -1)
            && System.currentTimeMillis() - p.getLong(REGISTERED_AT, 0) < 86_400_000L)
          return false;
        accounts = loadAccounts(context); token = p.getString(TOKEN, ""); device = p.getString(DEVICE, "");
      }
    } catch (Exception ignored) { return true; }
    if (accounts.length() == 0) return false;
    if (token.isEmpty() || device.isEmpty()) {
      // Without a token or device id, ask Firebase for the token again and retry later.
      refreshFcmToken(context);
      return true;
    }
    boolean failed = false;
    for (int i = 0; i < accounts.length(); i++) {
      // Interruption is checked between accounts so a cancelled worker stops early with true.
      if (Thread.currentThread().isInterrupted()) return true;
      try {
        JSONObject account = accounts.getJSONObject(i);
        synchronized (PushRegistry.class) {
          // A registration change during the loop makes the remaining posts stale, so the method
          // stops and returns true.
          if (context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(GENERATION, 0) != generation) return true;
        }
        // Every post sends the same token and device data, plus the native push key that
        // decryptEnvelope uses.
        JSONObject body = new JSONObject().put("token", token).put("provider", "fcm").put("deviceId", device).put("preferred", true).put("dataOnly", true).put("nativePushKey", PushEnvelopeCrypto.getOrCreatePushKey(context));
        if (!ApiClient.post("/push/token", account.getString("token"), body).isSuccessful()) failed = true;
      } catch (Exception ignored) { failed = true; }
    }
    // The acknowledgement is recorded only after a pass with no failures, and only if the
    // generation is still the one that was posted.
    if (!failed) synchronized (PushRegistry.class) {
      SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
      if (generation != p.getLong(GENERATION, 0)) return true;
      commitOrThrow(p.edit().putInt(PROTOCOL, 1).putLong(ACK_GENERATION, generation).putLong(REGISTERED_AT, System.currentTimeMillis()));
    }
    return failed;
  }

  /**
   * Returns false for a null, empty or unknown id, and also when the stored accounts cannot be
   * read.
   */
  public static synchronized boolean hasAccount(Context context, String id) {
    if (id == null || id.isEmpty()) return false;
    try {
      JSONArray accounts = loadAccounts(context);
      for (int i = 0; i < accounts.length(); i++) if (id.equals(accounts.getJSONObject(i).optString("accountId"))) return true;
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * Returns true when a step failed or more inbox work remains, false when every account was
   * drained.
   */
  public static boolean fetchInbox(Context context) {
    try {
      JSONArray accounts; String device; long gen; synchronized (PushRegistry.class) { accounts = loadAccounts(context); device = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(DEVICE, ""); gen = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(GENERATION, 0); }
      if (accounts.length() == 0) return false;
      if (device.isEmpty()) return true;
      // keyHash is the lowercase hex SHA-256 of the key string, 64 characters long; b & 255 makes
      // each signed byte 0–255, so -1 prints as "ff".
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(PushEnvelopeCrypto.getOrCreatePushKey(context).getBytes(StandardCharsets.UTF_8));
      StringBuilder keyHash = new StringBuilder(); for (byte b : digest) keyHash.append(String.format(Locale.ROOT, "%02x", b & 255)); boolean pending = false;
      for (int i = 0; i < accounts.length(); i++) {
        if (Thread.currentThread().isInterrupted()) return true;
        // hasAccount rereads storage, which skips accounts removed since the snapshot above.
        JSONObject account = accounts.getJSONObject(i); String accountId = account.getString("accountId"); if (!hasAccount(context, accountId)) continue;
        // Pending events are sent as acknowledged, but they are marked done only after a reply
        // with a usable envelope list.
        JSONArray acknowledged = PushInboxHelper.getPendingEvents(context, accountId);
        JSONObject body = new JSONObject().put("deviceId", device).put("keyHash", keyHash.toString()).put("acknowledged", acknowledged);
        var response = ApiClient.post("/push/inbox", account.getString("token"), body); if (!response.isSuccessful()) { pending = true; continue; }
        synchronized (PushRegistry.class) { if (gen != context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(GENERATION, 0)) return true; }
        // Accepts the envelope list at the top level or wrapped in a data object.
        JSONObject json = response.body; JSONObject data = json.optJSONObject("data"); if (data != null) json = data;
        // A missing list or more than 8 envelopes counts as a bad reply: nothing is acknowledged
        // and the account stays pending.
        JSONArray envelopes = json.optJSONArray("envelopes"); if (envelopes == null || envelopes.length() > 8) { pending = true; continue; }
        PushInboxHelper.acknowledgeEvents(context, accountId, acknowledged);
        for (int j = 0; j < envelopes.length(); j++) {
          JSONObject o = envelopes.getJSONObject(j); java.util.Map<String,String> m = new HashMap<>(); for (Iterator<String> it = o.keys(); it.hasNext();) { String k = it.next(); m.put(k, o.getString(k)); }
          // A throwing decryptEnvelope ends the whole pass through the outer catch, which returns
          // true.
          Map<String,String> opened = PushEnvelopeCrypto.decryptEnvelope(context, m);
          if (opened == null) continue;
          // Only envelopes addressed to this account and flagged nativeVisible "true" become
          // receipts; the others are dropped once opened.
          if (accountId.equals(opened.get("recipientUserId")) && "true".equals(opened.get("nativeVisible"))) PushInboxHelper.storeReceipt(context, opened);
        }
        // Another pass is requested when envelopes arrived or the acknowledged batch reached 100
        // entries.
        pending |= envelopes.length() > 0 || acknowledged.length() == 100;
      }
      return pending;
    } catch (Exception ignored) { return true; }
  }

}
