/*
 * Runs one background pass: it schedules maintenance, registers the push token with the server,
 * delivers pending receipts, fetches the inbox and processes pending actions, in that order. Each
 * step has its own try block, so a throw in one step does not stop the rest; a throw or a true
 * result sets retry. The inbox fetch and pending actions are skipped once the worker is stopped.
 * The work succeeds only when no step asked for a retry and the worker was not stopped.
 */
package ru.norreno.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class NativePushWorker extends Worker {

  public NativePushWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    BackgroundServiceController.scheduleMaintenance(getApplicationContext());
    boolean retry = false;

    try {
      retry = PushRegistry.registerTokenWithServer(getApplicationContext());
    } catch (Exception ignored) {
      retry = true;
    }
    try {
      Context context = getApplicationContext();
      // Receipt delivery and the inbox fetch are each serialized on a lock, so other code holding
      // the same lock cannot run them at the same time.
      synchronized (PushInboxHelper.class) {
        try (PushInboxHelper database = new PushInboxHelper(context)) {
          // The call sits before || so it still runs when retry is already true, and an earlier
          // retry request is kept.
          retry = database.deliverPendingReceipts(context) || retry;
        }
      }
    } catch (Exception ignored) {
      retry = true;
    }
    try {
      if (!isStopped()) {
        Context context = getApplicationContext();
        synchronized (PushRegistry.lock) {
          retry = PushRegistry.fetchInbox(context) || retry;
        }
      }
    } catch (Exception ignored) {
      retry = true;
    }
    try {
      if (!isStopped()) BackgroundDatabase.processPendingActions(getApplicationContext());
    } catch (Exception ignored) {
      retry = true;
    }

    // A stopped worker returns retry, so WorkManager runs the pass again later.
    return !retry && !isStopped() ? Result.success() : Result.retry();
  }
}
