/*
 * Gathers the app's notification channels in one place: builders for new channels with fixed ids,
 * user-visible labels and importance, and lookups of existing channels by id on a
 * NotificationManager. It also wraps platform calls that exist only from API 26: starting a
 * foreground service, requesting AudioFocusRequest-based focus, and entering picture-in-picture.
 * Nothing here checks the SDK level, so callers must do that first.
 */
package ru.norreno.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class NotificationChannels {
    /**
     * Low importance means the system plays no sound for this channel and shows no heads-up.
     */
    public static NotificationChannel createEmergencySoundChannel() {
        return new NotificationChannel(
            "chat_emergency_sound_v1",
            "Активная аварийная тревога",
            NotificationManager.IMPORTANCE_LOW
        );
    }

    /**
     * Like the other lookups here, this returns null when no channel with this id has been
     * created.
     */
    public static NotificationChannel getEmergencyV2Channel(NotificationManager manager) {
        return manager.getNotificationChannel("chat_emergency_v2");
    }

    /**
     * This looks up a different id than getEmergencyV2Channel, so the two are separate channels.
     */
    public static NotificationChannel getEmergencyChannel(NotificationManager manager) {
        return manager.getNotificationChannel("chat_emergency_v3");
    }

    /**
     * Once a channel id exists, the system keeps its settings and the user's changes, so a
     * different importance or sound takes effect only under a new id.
     */
    public static NotificationChannel createMessagesChannel() {
        return new NotificationChannel(
            "chat_messages_v4",
            "В.Чат сообщения",
            NotificationManager.IMPORTANCE_HIGH
        );
    }

    public static void setMessagesDescription(NotificationChannel channel) {
        channel.setDescription("Сообщения и уведомления В.Чат");
    }

    public static NotificationChannel getMessagesChannel(NotificationManager manager) {
        return manager.getNotificationChannel("chat_messages_v4");
    }

    /**
     * The id is fixed, while the user-visible name comes from the caller.
     */
    public static NotificationChannel createFcmFallbackChannel(String name) {
        return new NotificationChannel(
            "fcm_fallback_notification_channel",
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    public static void startForegroundServiceCompat(Context context, Intent serviceIntent) {
        // The system expects a service started this way to call startForeground promptly, or it
        // treats the start as an error.
        context.startForegroundService(serviceIntent);
    }

    public static NotificationChannel getIncomingCallsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("chat_incoming_calls_v3");
    }

    public static void requestAudioFocus(AudioManager manager, AudioFocusRequest request) {
        // The returned grant result is not passed back to the caller.
        manager.requestAudioFocus(request);
    }

    public static PictureInPictureParams.Builder createPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void enterPictureInPicture(
        MainActivity activity,
        PictureInPictureParams parameters
    ) {
        // The platform throws here if the activity does not support picture-in-picture.
        activity.enterPictureInPictureMode(parameters);
    }

    public static NotificationChannel createUploadsChannel() {
        // Low importance means upload notices make no sound and show no heads-up.
        return new NotificationChannel(
            "chat_active_uploads_v1",
            "Отправка файлов",
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static void setUploadDescription(NotificationChannel channel) {
        channel.setDescription("Показывает активную фоновую отправку файлов");
    }

    public static NotificationChannel getUploadsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("chat_active_uploads_v1");
    }

    public static NotificationChannel createLocationChannel() {
        return new NotificationChannel(
            "chat_live_location_v2",
            "Передача геолокации",
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * Besides the description, this also turns off the launcher badge for the channel.
     */
    public static void configureLocationChannel(NotificationChannel channel) {
        channel.setDescription("Показывает, что передача местоположения включена");
        hideBadge(channel);
    }

    public static NotificationChannel createNearbyChannel() {
        // IMPORTANCE_MIN is the quietest level: no sound, and the notification is collapsed in the
        // shade.
        return new NotificationChannel(
            "chat_nearby_quiet_v2",
            "В.Чат — прямая связь",
            NotificationManager.IMPORTANCE_MIN
        );
    }

    public static void setNearbyDescription(NotificationChannel channel) {
        channel.setDescription("Nearby device discovery and local transfer");
    }

    public static NotificationChannel getNearbyQuietChannel(NotificationManager manager) {
        return manager.getNotificationChannel("chat_nearby_quiet_v2");
    }
}
