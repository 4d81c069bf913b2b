/*
 * Connects the app's calls to Android Telecom as a self-managed ConnectionService. Telecom routes
 * calls here for the PhoneAccount that registerPhoneAccount registers under the handle from
 * getHandle. Telecom then calls onCreateIncomingConnection or onCreateOutgoingConnection, each of
 * which builds a CallConnection from the nested call extras and stores it in the static
 * activeConnection. reportActive and endActive let other code drive that single current call. When
 * Telecom refuses an incoming call, the failure callback falls back to the plain notification.
 */
package ru.norreno.chat;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

// VoIP-звонки приложения оформлены как самоуправляемые Telecom-подключения через ConnectionService.
public class CallConnectionService extends ConnectionService {
    // Идентификатор PhoneAccount приложения.
    static final String ACCOUNT_ID = "wchat_calls";

    // Текущее телеком-подключение или null.
    static CallConnection activeConnection;

    /**
     * Built fresh on each call. Telecom matches handles by component name and ACCOUNT_ID, so both
     * must stay unchanged for the registration to keep applying.
     */
    static PhoneAccountHandle getHandle(Context ctx) {
        return new PhoneAccountHandle(
                new ComponentName(ctx.getApplicationContext(), CallConnectionService.class),
                ACCOUNT_ID);
    }

    /**
     * Регистрирует самоуправляемый PhoneAccount (API 26+). Повторный вызов безопасен,
     * ошибки игнорируются.
     */
    static void registerPhoneAccount(Context ctx) {
        // Self-managed accounts need API 26, so older devices register nothing and get no Telecom
        // integration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            // getSystemService may return null; the method then exits quietly, like any other
            // failure here.
            if (tm == null) return;
            PhoneAccountHandle handle = getHandle(ctx);
            PhoneAccount account = PhoneAccount.builder(handle, "")
                    // "Самоуправляемый" — звонки ведёт само приложение, а не системная телефония.
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme("")
                    .build();
            // Registering again with the same handle updates the existing account rather than
            // adding a second one.
            tm.registerPhoneAccount(account);
        } catch (Exception ignored) {}
    }

    @Override public Connection onCreateIncomingConnection(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        // Call details sit in a nested bundle under EXTRA_INCOMING_CALL_EXTRAS. If the request,
        // its extras or that bundle is absent, each field falls back to its default.
        Bundle extras = request != null ? request.getExtras() : null;
        Bundle vExtras = extras != null
                ? extras.getBundle(android.telecom.TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
                : null;
        String chatId = vExtras != null ? vExtras.getString("chatId", "") : "";
        boolean isVideo = vExtras != null && vExtras.getBoolean("isVideo", false);
        // Uses the same default as CallConnection, so a missing name produces the same label on
        // either path.
        String callerName = vExtras != null ? vExtras.getString("callerName", "Входящий звонок") : "Входящий звонок";

        CallConnection conn = new CallConnection(getApplicationContext(), chatId, isVideo, callerName);
        // Marks the connection self-managed, matching the account capability, so the app draws its
        // own call UI.
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        conn.setAudioModeIsVoip(true);
        conn.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
        conn.setAddress(Uri.fromParts("", "wchat", null), TelecomManager.PRESENTATION_ALLOWED);
        // The ringing state is what leads Telecom to call onShowIncomingCallUi for a self-managed
        // connection.
        conn.setRinging();
        // Overwrites any earlier connection without finishing it.
        activeConnection = conn;
        return conn;
    }

    @Override public Connection onCreateOutgoingConnection(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        Bundle extras = request != null ? request.getExtras() : null;
        Bundle vExtras = extras != null
                ? extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
                : null;
        String chatId = vExtras != null ? vExtras.getString("chatId", "") : "";
        boolean isVideo = vExtras != null && vExtras.getBoolean("isVideo", false);
        // Outgoing calls default the name to an empty string, which CallConnection keeps because
        // it only replaces null.
        String callerName = vExtras != null ? vExtras.getString("callerName", "") : "";
        CallConnection conn = new CallConnection(getApplicationContext(), chatId, isVideo, callerName);
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        conn.setAudioModeIsVoip(true);
        // Starts in the dialing state; reportActive later moves it to active.
        conn.setDialing();
        activeConnection = conn;
        return conn;
    }

    @Override public void onCreateIncomingConnectionFailed(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        // Подключение создать не удалось — показываем обычное уведомление о звонке,
        // чтобы пользователь всё равно его увидел.
        Bundle extras = request != null ? request.getExtras() : null;
        Bundle vExtras = extras != null
                ? extras.getBundle(android.telecom.TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
                : null;
        // Without the nested extras no notification is shown at all.
        if (vExtras != null) {
            try {
                VoipCallPlugin.showIncomingCallNotification(
                        getApplicationContext(),
                        vExtras.getString("callerName", "Входящий звонок"),
                        vExtras.getString("chatId", ""),
                        vExtras.getBoolean("isVideo", false));
            } catch (Exception ignored) {}
        }
    }

    /** Помечает текущий звонок активным. */
    static void reportActive() {
        try {
            // Read once into a local, so a concurrent finish that nulls the field cannot cause a
            // NullPointerException between the check and the call.
            CallConnection c = activeConnection;
            if (c != null) c.setActive();
        } catch (Exception ignored) {}
    }

    /** Завершает текущий звонок с причиной LOCAL и сбрасывает activeConnection. */
    static void endActive() {
        try {
            CallConnection c = activeConnection;
            if (c != null) c.finish(new DisconnectCause(DisconnectCause.LOCAL));
        } catch (Exception ignored) {}
        // Cleared even if finish threw, so the next call starts from null.
        activeConnection = null;
    }

}
