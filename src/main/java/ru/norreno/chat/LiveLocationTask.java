/*
 * Runnable posted to the live-location service's handler that acts on its code. Code 0 restarts
 * tracking and schedules an upload, code 1 runs the upload loop under a wake lock, and any other
 * code, including 2, just schedules an upload. The loop clears the pending flag before each sync
 * and repeats while a new request arrived meanwhile and the service is alive.
 */
package ru.norreno.chat;

import android.os.PowerManager;
import android.os.SystemClock;

public final class LiveLocationTask implements Runnable {
  public final int action;
  public final LiveLocationService service;

  public LiveLocationTask(LiveLocationService service, int action) {
    this.action = action;
    this.service = service;
  }

  public final void run() {
    switch (this.action) {
      case 0:
        service.startedAt = SystemClock.elapsedRealtime();
        service.tracker.restart();
        service.scheduleUpload();
        break;
      case 1:
        try {
          PowerManager.WakeLock wakeLock = service.wakeLock;
          if (wakeLock != null) {
            // The 150000 ms timeout releases the lock after 2.5 minutes even if a sync never
            // returns.
            wakeLock.acquire(150000L);
          }
          do {
            service.uploadPending.set(false);
            LocationSyncer.sync(service);
          } while (service.uploadPending.get() && !service.destroyed);
          break;
        } finally {
          // This cleanup runs even when sync throws. It frees the lock and clears uploadRunning,
          // and a request that arrived after the last loop check is posted as action 2, which
          // schedules a fresh upload.
          PowerManager.WakeLock wakeLock = service.wakeLock;
          if (wakeLock != null && wakeLock.isHeld()) {
            service.wakeLock.release();
          }
          service.uploadRunning.set(false);
          if (service.uploadPending.get() && !service.destroyed) {
            service.handler.post(new LiveLocationTask(service, 2));
          }
        }
      default:
        service.scheduleUpload();
    }
  }
}
