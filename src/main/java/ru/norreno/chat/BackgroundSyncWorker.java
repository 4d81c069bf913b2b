package ru.norreno.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class BackgroundSyncWorker extends Worker {
    public BackgroundSyncWorker(Context context, WorkerParameters workerParameters) { super(context, workerParameters); }

    @Override
    public final i2.s_2 d() {
        Context context = this.a_4;
        boolean failed = false;
        BackgroundServiceController.refresh(context, false);
        try {
            BackgroundDatabase.getInstance(context).migrateLegacyShares(context);
            LiveLocationService.startService(context, false, false);
            // Sync is skipped once the worker has been stopped; a sync failure or any exception
            // above marks the run as failed.
            if (!b()) failed = LocationSyncer.runSync(context);
        } catch (Exception ignored) { failed = true; }
        // A failed or stopped run returns one result type, and only a clean run returns the other.
        return failed || b() ? new i2.q_2() : new i2.r_2();
    }
}
