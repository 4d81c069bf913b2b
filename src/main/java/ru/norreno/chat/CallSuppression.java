/*
 * Marks incoming calls as suppressed for ten minutes by storing an expiry time per call id in
 * private preferences, and later reports whether a call id is still inside that window;
 * suppressing a call also prunes stale entries and cancels its notification.
 */
package ru.norreno.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public abstract class CallSuppression {
  private static final String CALL_STATE = "incoming_call_state";

  public static synchronized void suppressCall(Context context, String callId) {
    if (callId == null || callId.isEmpty()) return;
    long now = System.currentTimeMillis();
    SharedPreferences p = context.getSharedPreferences(CALL_STATE, Context.MODE_PRIVATE);
    SharedPreferences.Editor e = p.edit();
    for (var entry : p.getAll().entrySet()) {
      // Values that are not longs, or whose expiry has passed, are removed in the same edit, so
      // only live calls stay stored.
      if (!(entry.getValue() instanceof Long) || (Long) entry.getValue() <= now) e.remove(entry.getKey());
    }
    e.putLong(callId, now + 600_000L).apply();
    // The notification id is 930000 plus abs(hashCode % 50000), which falls in 930000–979999; a
    // hash of -123456 leaves -23456, giving id 953456.
    var nm = context.getSystemService(NotificationManager.class);
    // Cancel the notification still shown for this call.
    if (nm != null) nm.cancel(930000 + Math.abs(callId.hashCode() % 50000));
  }

  public static synchronized boolean isCallSuppressed(ContextWrapper context, String callId) {
    // Unknown ids read as 0, which is never in the future, so they count as not suppressed.
    return context.getSharedPreferences(CALL_STATE, Context.MODE_PRIVATE).getLong(callId, 0) > System.currentTimeMillis();
  }
}
