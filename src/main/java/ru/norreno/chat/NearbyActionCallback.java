/*
 * Reacts to the result of a Wi-Fi P2P action on behalf of the owning service, choosing the
 * behaviour by kind. Kind 0 marks discovery as started or failed and reports it; kind 1 calls
 * createWifiGroup whether the action succeeded or failed. Any other kind starts the service's
 * server and emits group_created on success, or reports group_create_failed with the reason.
 */
package ru.norreno.chat;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Общий коллбэк для действий WifiP2pManager; реакция на успех и ошибку
 * выбирается по значению kind.
 */
public final class NearbyActionCallback implements WifiP2pManager.ActionListener {
    public final NearbyForegroundService service;
    public final int kind;

    public NearbyActionCallback(NearbyForegroundService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onSuccess() {
        switch (kind) {
            case 0:
                // Set before buildStatus so the dispatched state snapshot already includes it.
                service.discovering = true;
                NearbyForegroundService.emitEvent("wifi_discovery_started");
                NearbyForegroundService.dispatchEvent("state", service.buildStatus());
                break;
            case 1:
                NearbyForegroundService.createWifiGroup(service);
                break;
            default:
                service.startServer();
                NearbyForegroundService.emitEvent("group_created");
                break;
        }
    }

    @Override
    public final void onFailure(int reason) {
        switch (kind) {
            case 0:
                // Cleared so the flag matches the rejected request; reason is passed through to
                // the emitted event.
                service.discovering = false;
                NearbyForegroundService.emitReasonEvent(service, "wifi_discovery_failed", reason);
                break;
            case 1:
                // группа создаётся и при неудаче предыдущего действия
                NearbyForegroundService.createWifiGroup(service);
                break;
            default:
                NearbyForegroundService.emitReasonEvent(service, "group_create_failed", reason);
                break;
        }
    }
}
