package ru.norreno.chat;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Background body of NotificationActionReceiver: delivers one queued reply or read action at once,
 * leaves a retry scheduled while it stays queued, and then finishes the broadcast.
 */
public final class ReplySendTask implements Runnable {
  public final Context context;
  public final String clientId;
  public final String owner;
  public final String chatId;
  public final boolean reply;
  public final BroadcastReceiver.PendingResult pending;

  public ReplySendTask(Context context, String clientId, String owner, String chatId, boolean reply,
      BroadcastReceiver.PendingResult pending) {
    this.context = context;
    this.clientId = clientId;
    this.owner = owner;
    this.chatId = chatId;
    this.reply = reply;
    this.pending = pending;
  }

  @Override
  public void run() {
    try {
      // A true result also schedules the worker. Every path below still reaches pending.finish
      // exactly once.
      if (BackgroundDatabase.deliverAction(context, clientId)) {
        BackgroundServiceController.enqueueNotificationAction(context, clientId);
      }
    } catch (Exception failure) {
      // The action stays queued for the scheduled worker; the notification says so.
      BackgroundServiceController.enqueueNotificationAction(context, clientId);
      // Holding this lock keeps this text change from interleaving with other updates made under
      // the same lock.
      synchronized (PushInboxHelper.class) {
        PushInboxHelper.updateNotificationText(context, owner, chatId,
            reply ? "Ответ сохранён. Повторим отправку при соединении." : "Повторим отметку прочтения при соединении.",
            false);
      }
    } finally {
      // In finally so that the broadcast ends even if enqueueing or the notification update
      // throws.
      pending.finish();
    }
  }
}
