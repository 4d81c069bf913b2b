/*
 * Application start-up undoes a leftover alarm volume boost, initializes analytics and reschedules
 * background services. It then creates the alert channels and queues the processing of pending
 * actions for the main thread.
 */
package ru.norreno.chat;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.my.tracker.MyTracker;

public class ChatApplication extends Application {
  public static final int DEFAULT_VALUE = 0;

  @Override public void onCreate() {
    super.onCreate();
    SharedPreferences preferences = getSharedPreferences("emergency_siren", MODE_PRIVATE);
    // Restore the alarm volume left boosted by a siren that is no longer running.
    if (EmergencySirenService.instance == null && preferences.contains("boostOwner")) {
      AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (audioManager != null) {
        try {
          int originalVolume = preferences.getInt("originalVolume", -1);
          int boostedVolume = preferences.getInt("boostedVolume", -1);
          int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
          // The volume is restored only when both saved values exist and the stream is still at
          // the boosted level, so a volume changed since is left alone. For example, original 3
          // and boosted 7 with the stream at 7 restores 3, while a stream at 5 is kept.
          if (originalVolume >= 0 && boostedVolume >= 0 && streamVolume == boostedVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, preferences.getInt("originalVolume", 0), 0);
            if (preferences.getBoolean("originalMuted", false)) {
              audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
            }
          }
        } catch (RuntimeException ignored) {
        }
      }
      // The saved keys are removed whether or not a restore happened, so a leftover boost is
      // handled only once.
      preferences.edit().remove("boostOwner").remove("originalVolume").remove("boostedVolume")
          .remove("originalMuted").apply();
    }
    MyTracker.initTracker("YOUR_MYTRACKER_SDK_KEY", this);
    BackgroundServiceController.rescheduleAll(this, false);
    EmergencyAlerts.createChannels(this);
    // Deferred start-up step: queued notification actions left by an earlier process are scheduled
    // again once the main thread is free.
    new Handler(Looper.getMainLooper()).post(() -> BackgroundDatabase.processPendingActions(this));
  }
}
