package ru.norreno.chat;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the due share rows of BackgroundDatabase to the server with each share's own credential:
 * the pending point of an active share, or the stop of a stopping one.
 */
public abstract class LocationSyncer {
  /** The upload loop of the running service. */
  public static void sync(LiveLocationService service) {
    // The failure flag from runSync is not used here.
    runSync(service);
  }

  /** Returns true when the run failed and a share is left waiting for a retry. */
  public static boolean runSync(Context context) {
    BackgroundDatabase database = BackgroundDatabase.getInstance(context);
    JSONArray shares = database.loadShares();
    long now = System.currentTimeMillis();
    boolean failed = false;
    for (int index = 0; index < shares.length(); index++) {
      // An interrupt ends the run early and counts as a failure; the remaining shares are not
      // attempted.
      if (Thread.currentThread().isInterrupted()) return true;
      JSONObject share = shares.optJSONObject(index);
      boolean stopping = "stopping".equals(share.optString("state"));
      // Nothing is due before next_attempt, and an active share sends only a pending point.
      if (share.optLong("next_attempt") > now || (!stopping && share.isNull("point"))) continue;
      String base = "/chats/" + Uri.encode(share.optString("chat_id")) + "/location-shares/"
          + Uri.encode(share.optString("share_id"));
      try {
        // A stop carries only the revision; a point sends the stored point JSON with the revision
        // added.
        JSONObject body = stopping
            ? new JSONObject().put("revision", share.optLong("revision"))
            : new JSONObject(share.getString("point")).put("revision", share.optLong("revision"));
        ApiClient.Response response = ApiClient.post(stopping ? base + "/stop" : base + "/points",
            PayloadCodec.decrypt(share.getString("credential")), body);
        int status = response.status;
        // A stop that went through ends the share; so does a refusal that a retry cannot change
        // (a client error other than 408, 425 and 429).
        boolean terminal = stopping && response.isSuccessful()
            || status >= 400 && status < 500 && status != 408 && status != 425 && status != 429;
        if (response.isSuccessful() || terminal) {
          database.recordShareResult(share, terminal);
        } else {
          database.scheduleRetry(share, response.retryDelayMs);
          failed = true;
        }
      } catch (Exception error) {
        // A network or parse error retries with no server-set delay.
        database.scheduleRetry(share, 0);
        failed = true;
      }
    }
    return failed;
  }
}
