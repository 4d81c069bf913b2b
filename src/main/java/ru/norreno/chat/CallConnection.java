/*
 * Maps Telecom callbacks for one call onto app behaviour. Showing the ringing UI goes to
 * VoipCallPlugin's notification, and answering opens MainActivity with the chatId and video flag.
 * Reject, disconnect and abort all end in finish, each with a different DisconnectCause. finish
 * clears CallConnectionService.activeConnection only while it still points to this instance, so
 * ending an older call does not drop a newer one.
 */
package ru.norreno.chat;

import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

// Один звонок, описанный как самоуправляемый Telecom-Connection. Все хендлеры
// завёрнуты в try/catch, чтобы исключения тихо проглатывались вместо краша сервиса.
public class CallConnection extends Connection {
    /**
     * The application context keeps the connection from holding a shorter-lived component and
     * pairs with FLAG_ACTIVITY_NEW_TASK below.
     */
    private final Context ctx;
    private final String chatId;
    private final boolean isVideo;
    private final String callerName;

    CallConnection(Context ctx, String chatId, boolean isVideo, String callerName) {
        this.ctx = ctx.getApplicationContext();
        // Null inputs become defaults here, so getChatId and the extras sent later are never null.
        this.chatId = chatId != null ? chatId : "";
        this.isVideo = isVideo;
        this.callerName = callerName != null ? callerName : "Входящий звонок";
    }

    String getChatId() {
        return chatId;
    }

    @Override public void onShowIncomingCallUi() {
        try { VoipCallPlugin.showIncomingCallNotification(ctx, callerName, chatId, isVideo); }
        catch (Exception ignored) {}
    }

    @Override public void onAnswer() {
        try {
            setActive();
            Intent open = new Intent(ctx, MainActivity.class);
            open.putExtra("action", "accept_call");
            open.putExtra("chatId", chatId);
            open.putExtra("isVideo", isVideo);
            // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an existing MainActivity in the task.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(open);
            VoipCallPlugin.dismissIncomingCallNotification(ctx);
        } catch (Exception ignored) {}
    }

    @Override public void onReject() {
        // Сообщаем приложению об отклонении звонка.
        try {
            Intent i = new Intent("ru.norreno.chat.CALL_DECLINED");
            i.putExtra("chatId", chatId);
            ctx.sendBroadcast(i);
        } catch (Exception ignored) {}
        // Outside the try, so the connection is disconnected even if the broadcast throws.
        finish(new DisconnectCause(DisconnectCause.REJECTED));
    }

    @Override public void onDisconnect() {
        finish(new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override public void onAbort() {
        finish(new DisconnectCause(DisconnectCause.CANCELED));
    }

    void finish(DisconnectCause cause) {
        try {
            setDisconnected(cause);
            destroy();
            VoipCallPlugin.dismissIncomingCallNotification(ctx);
        } catch (Exception ignored) {}
        // Also runs after a failure inside the try, so the static reference is released either
        // way.
        if (CallConnectionService.activeConnection == this) {
            CallConnectionService.activeConnection = null;
        }
    }
}
