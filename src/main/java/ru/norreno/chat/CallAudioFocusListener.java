package ru.norreno.chat;

import android.media.AudioManager;

/**
 * Audio focus listener of the active call; keeps the call state's audioFocus flag current.
 */
public final class CallAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  /**
   * Each callback overwrites the flag. A change value of zero counts as not granted.
   */
  @Override
  public void onAudioFocusChange(int change) {
    // Gains are positive and every kind of loss is negative.
    CallForegroundService.audioFocusGranted = change > 0;
  }
}
