/*
 * Merges each Wi-Fi Direct peer list into the service's shared peer map and stamps every entry
 * with the same discovery time. It then dispatches a "peers" event holding the whole map as JSON
 * plus its size. Peers absent from a new list are not removed here, so the count also includes
 * earlier entries.
 */
package ru.norreno.chat;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class WifiPeerListListener implements WifiP2pManager.PeerListListener {
  public final NearbyForegroundService service;

  public WifiPeerListListener(NearbyForegroundService service) {
    this.service = service;
  }

  public final void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
    ConcurrentHashMap<String, PeerInfo> peers = service.peers;
    long currentTimeMillis = System.currentTimeMillis();
    // A null list adds nothing but still dispatches the current map.
    if (wifiP2pDeviceList != null) {
      for (WifiP2pDevice wifiP2pDevice : wifiP2pDeviceList.getDeviceList()) {
        String address = NearbyForegroundService.trimOrEmpty(wifiP2pDevice.deviceAddress);
        // The id is "wifi:" plus the trimmed device address, so a peer seen again replaces its
        // earlier entry.
        PeerInfo peer = new PeerInfo("wifi:" + address, NearbyForegroundService.trimOrEmpty(wifiP2pDevice.deviceName), address, "wifi-direct");
        int status = wifiP2pDevice.status;
        // Maps the five platform status constants to names; any other value becomes "unknown".
        peer.status = status != WifiP2pDevice.CONNECTED ? status != WifiP2pDevice.INVITED ? status != WifiP2pDevice.FAILED ? status != WifiP2pDevice.AVAILABLE ? status != WifiP2pDevice.UNAVAILABLE ? "unknown" : "unavailable" : "available" : "failed" : "invited" : "connected";
        peer.lastSeen = currentTimeMillis;
        peers.put(peer.id, peer);
      }
    }
    JSONObject json = new JSONObject();
    // JSON errors are swallowed, so the event is still sent, possibly missing peers or count.
    try {
      json.put("peers", service.peersToJson());
      json.put("count", peers.size());
    } catch (Exception unused) {
    }
    NearbyForegroundService.dispatchEvent("peers", json);
  }
}
