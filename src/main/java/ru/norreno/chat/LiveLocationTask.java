package ru.norreno.chat;

import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveLocationTask implements Runnable {
  public final int action;
  public final LiveLocationService service;

  public LiveLocationTask(LiveLocationService service, int action) {
    this.action = action;
    this.service = service;
  }

  /**
   * Action 0 restarts tracking, 1 runs the upload loop, and any other value only schedules an
   * upload.
   */
  public final void run() {
    switch (this.action) {
      case 0:
        final LiveLocationService service = this.service;
        service.startedAt = SystemClock.elapsedRealtime();
        service.tracker.restart();
        service.scheduleUpload();
        break;
      case 1:
        final LiveLocationService service2 = this.service;
        final Handler handler = service2.handler;
        final AtomicBoolean uploadRunning = service2.uploadRunning;
        final AtomicBoolean uploadPending = service2.uploadPending;
        try {
          PowerManager.WakeLock wakeLock = service2.wakeLock;
          if (wakeLock != null) {
            // The 150 second timeout releases the lock even if a sync hangs.
            wakeLock.acquire(150000L);
          }
          do {
            // Cleared before each sync, so a request arriving during the sync causes one more
            // pass.
            uploadPending.set(false);
            LocationSyncer.sync(service2);
          } while (uploadPending.get() && !service2.destroyed);
          // Leaves the switch after the finally block runs; the default branch is not reached from
          // here.
          break;
        } finally {
          PowerManager.WakeLock wakeLock = service2.wakeLock;
          if (wakeLock != null && wakeLock.isHeld()) {
            service2.wakeLock.release();
          }
          uploadRunning.set(false);
          // A request that arrives after the loop exits but before uploadRunning is cleared is
          // picked up here.
          if (uploadPending.get() && !service2.destroyed) {
            handler.post(new LiveLocationTask(service2, 2));
          }
        }
      default:
        final LiveLocationService service3 = this.service;
        service3.scheduleUpload();
    }
  }
}
