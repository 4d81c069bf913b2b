/*
 * A ContentObserver tied to an EmergencySirenService. On each change callback, delivered on the
 * given handler, it compares the live alarm, music and ring stream levels with the boostedVolume,
 * musicVolume and ringVolume the service holds. It also checks the alarm stream's mute state, then
 * calls silenceAlert with the service's activeAlertId.
 */
package ru.norreno.chat;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

// Следит за громкостью во время тревоги: если будильник выключен или громкость
// будильника, музыки или звонка стала ниже заданной, тревога заглушается.
public final class SirenVolumeObserver extends ContentObserver {
    public final EmergencySirenService service;

    public SirenVolumeObserver(
                EmergencySirenService service,
                Handler handler
        )
    {
        super(handler);
        this.service = service;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // Nothing happens while audioManager is null. Only a strictly lower level triggers, so a
        // volume that stays equal or rises leaves the alert running.
        if (
                    service.audioManager != null &&
                    (
                                    service.audioManager.isStreamMute(AudioManager.STREAM_ALARM) ||
                    service.audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                            < service.boostedVolume ||
                    service.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            < service.musicVolume ||
                    service.audioManager.getStreamVolume(AudioManager.STREAM_RING)
                            < service.ringVolume
                    )
        ) {
            EmergencySirenService.silenceAlert(service, service.activeAlertId);
        }
    }
}
