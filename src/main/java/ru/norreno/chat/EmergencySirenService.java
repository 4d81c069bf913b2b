/*
 * Plays a looping synthesized alarm tone for one emergency alert at a time, as a foreground
 * media-playback service. startAlert and silenceAlert are the static entry points: they keep a
 * per-alert deadline and a per-alert mute time in private preferences, then either start the
 * service or post a stop to the running instance held in the static instance field. onStartCommand
 * boosts the alarm stream to its maximum, records the prior volume in preferences, takes audio
 * focus on Android O and later, holds a wake lock and plays a generated sweep until the deadline,
 * at most one minute. stopAlarm undoes this setup before each new alert and again in onDestroy.
 */
package ru.norreno.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public final class EmergencySirenService extends Service {

    private static final String PREFS = "emergency_siren";
    /**
     * Key prefix, followed by the alert id, for the stored deadline in epoch milliseconds; once
     * stored, it caps every later start of the same alert.
     */
    private static final String PREFIX_DEADLINE = "deadline:";
    /**
     * Key prefix for the epoch time until which an alert stays muted; any value later than now
     * suppresses starts.
     */
    private static final String PREFIX_MUTED = "muted:";
    private static final String ACTION_SILENCE = "ru.norreno.chat.SILENCE_EMERGENCY";
    private static final String EXTRA_ID = "alertId";
    private static final String EXTRA_DEADLINE = "deadline";
    /**
     * Sample rate of the generated tone in Hz, used for mono 16-bit PCM.
     */
    private static final int SAMPLE_RATE = 24_000;

    /**
     * Set in onStartCommand once a siren begins and cleared in onDestroy; volatile so the static
     * methods see the main thread's write from whatever thread calls them.
     */
    public static volatile EmergencySirenService instance;

    /**
     * Main-thread handler: the timed stop, posted stopIfActive calls and audio focus callbacks run
     * on it, and stopAlarm clears every message it holds.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public PowerManager.WakeLock wakeLock;
    public AudioTrack audioTrack;
    public SirenVolumeObserver volumeObserver;
    /**
     * Id of the alert this instance is sounding; empty until the first start, so comparisons with
     * a real id fail.
     */
    public String activeAlertId = "";
    /**
     * Alarm-stream volume before and right after the boost; -1 means not captured, and stopAlarm
     * restores originalVolume only while the stream still sits at boostedVolume.
     */
    public int originalVolume = -1;
    public int boostedVolume = -1;
    public int musicVolume;
    public int ringVolume;
    /**
     * Whether the alarm stream was muted before the boost, so stopAlarm can mute it again.
     */
    public boolean streamWasMuted;

    /**
     * Returns true when the alert is handled: it is started, muted, or already past its deadline.
     * Returns false for a missing id, an alert the user already dismissed, or a failed
     * service start.
     */
    public static boolean startAlert(Context context, String alertId, long deadline) {
        if (alertId == null || alertId.isEmpty() || EmergencyAlerts.isAlertDismissed(context, alertId)) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (preferences.getLong(PREFIX_MUTED + alertId, 0L) > now) {
            return true;
        }
        // A first start with nothing stored gets now plus 60 s; later starts keep the stored
        // value, and a positive caller deadline can only shorten it. Example: stored 0, now
        // 1,000,000, deadline 1,030,000 gives min(1,060,000, 1,030,000) = 1,030,000.
        long storedDeadline = preferences.getLong(PREFIX_DEADLINE + alertId, 0L);
        long effectiveDeadline = storedDeadline > 0L ? storedDeadline : now + 60_000L;
        if (deadline > 0L) {
            effectiveDeadline = Math.min(effectiveDeadline, deadline);
        }
        // Stored before the expiry check, so a repeated start of an expired alert stays expired
        // instead of getting a fresh minute.
        preferences.edit().putLong(PREFIX_DEADLINE + alertId, effectiveDeadline).apply();
        if (effectiveDeadline <= now) {
            return true;
        }
        try {
            // The extras carry the capped deadline, which onStartCommand turns into the remaining
            // play time.
            ContextCompat.startForegroundService(context, new Intent(context, EmergencySirenService.class)
                    .putExtra(EXTRA_ID, alertId).putExtra(EXTRA_DEADLINE, effectiveDeadline));
            return true;
        } catch (Exception error) {
            Log.w("EmergencySiren", "Alarm start unavailable", error);
            return false;
        }
    }

    /**
     * Mutes an alert for 30 days from now, stops the siren if the running instance is sounding
     * that alert, and reports the mute through NativeBridgePlugin only when no earlier mute is
     * still in effect.
     */
    public static void silenceAlert(Context context, String alertId) {
        if (alertId == null || alertId.isEmpty()) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Read before the write below, so a repeated silence inside the mute window is recognized
        // and not reported twice.
        boolean alreadySilenced = preferences.getLong(PREFIX_MUTED + alertId, 0L)
                > System.currentTimeMillis();
        preferences.edit().putLong(PREFIX_MUTED + alertId,
                System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000).apply();
        EmergencySirenService current = instance;
        if (current != null && alertId.equals(current.activeAlertId)) {
            // Posted to the main handler, where the service's fields are used; stopIfActive checks
            // the id again in case another alert has replaced it before the post runs.
            current.handler.post(() -> current.stopIfActive(alertId));
        }
        if (!alreadySilenced) {
            NativeBridgePlugin.dispatchEmergencySilenced(alertId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no alert to play, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String alertId = intent.getStringExtra(EXTRA_ID);
        // The notification's silence action arrives here; the stop itself comes from the
        // stopIfActive that silenceAlert posts.
        if (ACTION_SILENCE.equals(intent.getAction())) {
            silenceAlert(this, alertId);
            return START_NOT_STICKY;
        }
        long deadline = intent.getLongExtra(EXTRA_DEADLINE, 0L);
        long remaining = deadline - System.currentTimeMillis();
        // Checked again at delivery time, since the alert may have been dismissed, muted or run
        // out after startAlert sent this intent.
        if (alertId == null || remaining <= 0L
                || EmergencyAlerts.isAlertDismissed(this, alertId)
                || getSharedPreferences(PREFS, MODE_PRIVATE)
                .getLong(PREFIX_MUTED + alertId, 0L) > System.currentTimeMillis()) {
            // An expired or muted start for a different alert leaves the current siren running;
            // the service stops only when no instance is registered, the id is missing, or the
            // rejected id is the one playing.
            if (instance == null || alertId == null || alertId.equals(activeAlertId)) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // A duplicate start for the alert already playing is ignored, so the tone and the volume
        // baselines are not reset.
        if (alertId.equals(activeAlertId) && audioTrack != null) {
            return START_NOT_STICKY;
        }
        // Tears down any previous alert's playback and restores its volume before this alert takes
        // over.
        stopAlarm();
        activeAlertId = alertId;
        instance = this;
        try {
            Notification notification = buildAlertNotification(alertId);
            // From Android Q the foreground start declares the media-playback type; older releases
            // use the untyped call.
            int foregroundType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, 980001, notification, foregroundType);
            } else {
                startForeground(980001, notification);
            }
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager = audio;
            if (audio == null) {
                throw new IllegalStateException("Audio service unavailable");
            }
            // The pre-boost volume and mute state are committed synchronously under boostOwner
            // before any change, so they are on disk even if the process dies while boosted.
            originalVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            streamWasMuted = audio.isStreamMute(AudioManager.STREAM_ALARM);
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("boostOwner", alertId)
                    .putInt("originalVolume", originalVolume)
                    .putBoolean("originalMuted", streamWasMuted)
                    .putInt("boostedVolume", audio.getStreamMaxVolume(AudioManager.STREAM_ALARM))
                    .commit();
            // If the system refuses the unmute or the new volume, the failure is logged and the
            // siren plays at whatever level the stream has.
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_ALARM,
                        AudioManager.ADJUST_UNMUTE, 0);
                audio.setStreamVolume(AudioManager.STREAM_ALARM,
                        audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            } catch (RuntimeException error) {
                Log.w("EmergencySiren", "System denied alarm volume", error);
            }
            // Reads back the level actually reached, which stopAlarm later compares with to tell
            // whether the user changed it.
            boostedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("boostOwner", alertId)
                    .putInt("originalVolume", originalVolume)
                    .putInt("boostedVolume", boostedVolume)
                    .commit();
            // Baselines for the volume observer: lowering any of these streams silences the siren,
            // as the notification text tells the user.
            musicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            ringVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // The focus request object exists only from Android O; focus changes reach
            // SirenAudioFocusListener on the main handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(
                                new SirenAudioFocusListener(this), handler)
                        .build();
                NotificationChannels.requestAudioFocus(audio, focusRequest);
            }
            // One 1.2 s tone sweeping between 700 and 1150 Hz, faded at both ends so the loop has no clicks.
            int samples = SAMPLE_RATE * 6 / 5;
            // 24,000 × 6 / 5 = 28,800 samples, or 57,600 bytes of 16-bit PCM, matching the buffer
            // size given below.
            short[] pcm = new short[samples];
            double phase = 0;
            for (int index = 0; index < samples; index++) {
                // progress goes once round a full circle over the buffer, so the frequency starts
                // and ends at 700 Hz and peaks at 1150 Hz at sample 14,400.
                double progress = (double) index * Math.PI * 2 / samples;
                double frequency = 700 + 450 * (1 - Math.cos(progress)) / 2;
                // Phase is summed from the instantaneous frequency rather than computed as
                // frequency times time, so the sweep has no phase jumps.
                phase += 2 * Math.PI * frequency / SAMPLE_RATE;
                // Linear 240-sample ramps, 10 ms at 24 kHz, at each end; in between the envelope
                // stays at 1.
                double envelope = Math.min(1, Math.min(index / 240.0,
                        (samples - index - 1) / 240.0));
                // 29,490 is about 90 percent of the 16-bit maximum 32,767, leaving headroom below
                // clipping.
                pcm[index] = (short) (Math.sin(phase) * 29490.0 * envelope);
            }
            // Static mode keeps the whole tone in the track's own buffer, which write must fill
            // before play.
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(samples * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            audioTrack = track;
            // A short write would leave part of the loop unplayed, so it counts as a failure and
            // the catch below stops the service.
            if (track.write(pcm, 0, pcm.length) != pcm.length) {
                throw new IllegalStateException("Incomplete alarm audio");
            }
            // A loop count of -1 repeats the whole buffer without end; only the delayed stop or
            // stopAlarm ends it.
            track.setLoopPoints(0, pcm.length, -1);
            // Asks for the built-in speaker when one is listed among the outputs, so the siren
            // sounds aloud rather than only in connected headphones.
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    track.setPreferredDevice(device);
                    break;
                }
            }
            track.setVolume(1.0F);
            track.play();
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                // The lock times out 2 s after the latest stop time, so it lapses even if
                // stopAlarm never runs.
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chat:emergency_siren");
                wakeLock.acquire(Math.min(remaining, 60_000L) + 2_000L);
            }
            // Registered on all of Settings.System including descendants, so volume setting
            // changes reach SirenVolumeObserver.
            volumeObserver = new SirenVolumeObserver(this, handler);
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                    true, volumeObserver);
            // Timed stop: the siren ends by itself at the alert's deadline, at most a minute.
            handler.postDelayed(this::stopSelf,
                    Math.min(remaining, 60_000L));
        } catch (Exception error) {
            // Any failure in setup stops the service; onDestroy then runs stopAlarm, which undoes
            // whichever steps had completed.
            Log.w("EmergencySiren", "Could not play alarm", error);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // instance is cleared only while it still points here, so a newer instance stays
        // registered.
        stopAlarm();
        if (instance == this) {
            instance = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Builds the ongoing, silent siren notification: a tap opens MainActivity at the alert's URI,
     * and its action sends ACTION_SILENCE back to this service.
     */
    public final Notification buildAlertNotification(String alertId) {
        Intent open = new Intent(this, MainActivity.class)
                .setData(EmergencyAlerts.buildAlertUri(alertId))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject payload = EmergencyAlerts.loadPendingAlert(this);
        // The pending payload is attached only when it belongs to this alert, so the activity
        // never receives another alert's data.
        if (payload != null && alertId.equals(EmergencyAlerts.getAlertId(payload))) {
            open.putExtra("emergency_payload", payload.toString())
                    .putExtra("chat_emergency_alert", true);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code, so the newest alert id is the one delivered.
        PendingIntent openIntent = PendingIntent.getActivity(this, 980001, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent silence = PendingIntent.getService(this, 980002,
                new Intent(this, EmergencySirenService.class)
                        .setAction(ACTION_SILENCE).putExtra(EXTRA_ID, alertId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = NotificationChannels.createEmergencySoundChannel();
            // The channel's own sound is cleared because all audio comes from the AudioTrack.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "chat_emergency_sound_v1")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle("Аварийная тревога")
                .setContentText("Уменьшите громкость, чтобы отключить сирену")
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setSilent(true)
                .addAction(0, "Отключить звук", silence);
        return builder.build();
    }

    /**
     * silenceAlert posts this, so a stop that runs after a newer alert has begun leaves that alert
     * playing.
     */
    public final void stopIfActive(String alertId) {
        if (alertId.equals(activeAlertId)) {
            stopSelf();
        }
    }

    /**
     * Undoes onStartCommand's setup; it runs before every new alert and in onDestroy, so each step
     * checks for null and copes with a partial setup.
     */
    public final void stopAlarm() {
        // Drops every posted callback, including the timed stop, so an old alert's timer cannot
        // end the next one.
        handler.removeCallbacksAndMessages(null);
        if (volumeObserver != null) {
            getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }

        if (audioTrack != null) {
            try {
                // stop throws on a track that never initialized; release and the rest of the
                // teardown still run.
                audioTrack.stop();
            } catch (Exception ignored) {
            }
            audioTrack.release();
            audioTrack = null;
        }
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
            try {
                // The level is put back only if the user has not moved it since the boost.
                // Example: original 3, boosted 7, current 7 restores 3 and mutes again if it was
                // muted; current 2 is left at 2.
                boolean stillBoosted = originalVolume >= 0 && boostedVolume >= 0
                        && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == boostedVolume;
                if (stillBoosted) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                            originalVolume, 0);
                    if (streamWasMuted) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
                                AudioManager.ADJUST_MUTE, 0);
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        // The persisted boost record is cleared once the stream has been handled.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("boostOwner")
                .remove("originalVolume").remove("boostedVolume")
                .remove("originalMuted").apply();
        focusRequest = null;
        originalVolume = -1;
        // The lock may already have lapsed through its timeout, so it is released only while held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
