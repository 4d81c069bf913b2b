package ru.norreno.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class PushRestartReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Turning the setting off also stops future heartbeats, since the alarm is cancelled here.
        if (!PushKeepAliveService.isPushKeepAliveEnabled(context)) {
            PushKeepAliveService.cancelHeartbeatAlarm(context);
            return;
        }

        Log.i("ChatPushRestart", "Heartbeat received; ensuring PushKeepAliveService is running");
        // On Android 12 and later the service is not started from the alarm; the heartbeat only
        // keeps itself scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ only the heartbeat alarm is rescheduled; the service is not started from here.
            PushKeepAliveService.scheduleHeartbeatAlarm(context);
            return;
        }

        // Any exception while starting the service is only logged, so the broadcast never crashes
        // the app; the next heartbeat tries again.
        try {
            Intent svc = new Intent(context, PushKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.startForegroundServiceCompat(
                        context,
                        svc
                );
            } else {
                context.startService(svc);
            }
        } catch (Exception e) {
            Log.e("ChatPushRestart", "Failed to start PushKeepAliveService from heartbeat", e);
        }
    }
}
