/*
 * Silences the service's currently active alert when another app takes audio focus permanently,
 * while transient losses and ducking requests leave the siren playing.
 */
package ru.norreno.chat;

import android.media.AudioManager;

public final class SirenAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final EmergencySirenService service;

    public SirenAudioFocusListener(EmergencySirenService service) {
        this.service = service;
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            EmergencySirenService.silenceAlert(service, service.activeAlertId);
        }
    }
}
