/*
 * Each action intent removes the incoming-call notification before the action is checked. A
 * missing or unknown action therefore still clears it, and only "decline_call" goes on to
 * broadcast CALL_DECLINED.
 */
package ru.norreno.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Принимает действия уведомления входящего звонка: убирает уведомление, а при отклонении
// рассылает broadcast CALL_DECLINED с chatId звонка.
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled for every action, including when the action extra is null.
        nm.cancel(VoipCallPlugin.CALL_NOTIF_ID);
        if ("decline_call".equals(action)) {
            Intent declined = new Intent("ru.norreno.chat.CALL_DECLINED");
            // chatId is passed on as received and may be null; unlike CallConnection, no
            // empty-string default applies.
            declined.putExtra("chatId", intent.getStringExtra("chatId"));
            context.sendBroadcast(declined);
        }
    }
}
