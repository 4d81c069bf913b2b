/*
 * When the Wi-Fi Direct channel disconnects, clears the service's channel reference and emits a
 * "wifi_channel_lost" event.
 */
package ru.norreno.chat;

import android.net.wifi.p2p.WifiP2pManager;

public final class WifiChannelListener implements WifiP2pManager.ChannelListener {
  public final NearbyForegroundService service;

  public WifiChannelListener(NearbyForegroundService service) {
    this.service = service;
  }

  public final void onChannelDisconnected() {
    service.wifiP2pChannel = null;
    NearbyForegroundService.emitEvent("wifi_channel_lost");
  }
}
