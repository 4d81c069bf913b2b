/*
 * Reports the outcome of a Wi-Fi Direct connect request to the nearby service: a failure emits
 * connect_failed with the framework reason code, and a success dispatches connect_started carrying
 * the peer address.
 */
package ru.norreno.chat;

import android.net.wifi.p2p.WifiP2pManager;

import org.json.JSONObject;

public final class ConnectListener implements WifiP2pManager.ActionListener {

  public final String address;
  public final NearbyForegroundService service;

  public ConnectListener(NearbyForegroundService service, String address) {
    this.service = service;
    this.address = address;
  }

  @Override
  public void onFailure(int reason) {
    NearbyForegroundService.emitReasonEvent(service, "connect_failed", reason);
  }

  @Override
  public void onSuccess() {
    JSONObject event = new JSONObject();
    try {
      event.put("address", address);
    } catch (Exception ignored) {
    }
    // Success only means the request was accepted, not that the link is up, so the event is
    // connect_started.
    NearbyForegroundService.dispatchEvent("connect_started", event);
  }
}
