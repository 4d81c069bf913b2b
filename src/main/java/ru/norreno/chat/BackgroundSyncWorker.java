/*
 * WorkManager job that reschedules background services, migrates legacy shares, starts the live
 * location service and then runs a location sync. It returns retry when the sync returns true,
 * when any step throws, or when the work was stopped; otherwise it returns success.
 */
package ru.norreno.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class BackgroundSyncWorker extends Worker {
    public BackgroundSyncWorker(Context context, WorkerParameters workerParameters) { super(context, workerParameters); }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        boolean failed = false;
        BackgroundServiceController.rescheduleAll(context, false);
        try {
            BackgroundDatabase.getInstance(context).migrateLegacyShares(context);
            LiveLocationService.startService(context, false, false);
            if (!isStopped()) failed = LocationSyncer.runSync(context);
        } catch (Exception ignored) { failed = true; }
        return failed || isStopped() ? Result.retry() : Result.success();
    }
}
